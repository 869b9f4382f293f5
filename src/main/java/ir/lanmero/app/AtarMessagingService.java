package ir.lanmero.app;

import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class AtarMessagingService extends MessagingService {

  @Override
  public void onMessageReceived(RemoteMessage message) {
    Map<String, String> data = message.getData();
    // Data-only "dismiss" push: cancel the matching notification and stop — never surface it.
    if (message.getNotification() == null && data != null && "dismiss".equals(data.get("type"))) {
      // Only a 1 to 10 digit id is accepted, so the tag built from it never matches another
      // conversation's prefix pattern and a malformed id cancels nothing.
      String cid = data.get("conversation_id");
      if (cid != null && cid.matches("^[0-9]{1,10}$")) cancelConversation(this, cid);
      return;
    }
    // Any message that is not a data-only dismiss falls through to the plugin's normal handling,
    // including dismiss types that carry a notification payload.
    super.onMessageReceived(message);
  }

  /** Removes ONLY the notifications for exactly this conversation id: a direct
      `cancel(tag, 0)`, then a walk over the active list to cancel any other
      notification with the same tag. Never touches another conversation. */
  static void cancelConversation(Context ctx, String cid) {
    NotificationManager nm =
        (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    // The tag is exact, not a prefix match: "conv-12" never cancels "conv-123".
    final String tag = "conv-" + cid;
    try {
      // Direct removal; scoped to this exact conversation.
      nm.cancel(tag, 0);
      // Cleanup any other notifications carrying the same tag.
      // Catches notifications posted under the same tag with a non-zero id, which the direct
      // cancel above misses.
      for (StatusBarNotification sbn : nm.getActiveNotifications()) {
        if (tag.equals(sbn.getTag())) nm.cancel(tag, sbn.getId());
      }
    } catch (Exception ignored) {
      // Best effort; never crash the push handler.
    }
  }
}
