/*
 * Tests how the FCM service handles data messages. A "dismiss" carrying a well-formed conversation
 * id cancels every notification tagged "conv-<id>" and is not passed to the web layer, while other
 * messages, and a dismiss that carries a notification payload, reach the PushNotifications
 * listener. Messages are built as Bundles and handed straight to a newly created service.
 * Notifications are planted and read back through Robolectric's shadow NotificationManager.
 */
package ir.lanmero.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends BridgeTestBase {
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /** An FCM message as Firebase hands it to the service that the manifest names for it. */
    private static void deliver(boolean withNotification, String... data) {
        Bundle bundle = new Bundle();
        // Arguments alternate key and value, so ("type", "dismiss") becomes type=dismiss; an odd
        // count would index past the end.
        for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
        if (withNotification) {
            // "gcm.n.e" set to "1" marks the bundle as having a notification part, so the
            // RemoteMessage carries a title.
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", "Hello");
        }
        Robolectric.buildService(AtarMessagingService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
    }

    private void show(String tag, int id) {
        notifications.notify(tag, id, new Notification.Builder(app, "chat").setSmallIcon(R.drawable.ic_stat_notify).build());
    }

    private Set<String> active() {
        Set<String> shown = new TreeSet<>();
        // Tag and id joined as "tag/id", e.g. "conv-12/4", in a sorted set, so the asserts do not
        // depend on posting order.
        for (StatusBarNotification n : shadowOf(notifications).getActiveNotifications()) shown.add(n.getTag() + "/" + n.getId());
        return shown;
    }

    @Test
    public void aDismissCancelsItsConversationAndOtherMessagesReachTheWebLayer() throws Exception {
        Intent fcm = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // Confirms that the manifest routes MESSAGING_EVENT to this service, so deliver exercises
        // the class the system would start.
        assertEquals(AtarMessagingService.class.getName(),
                app.getPackageManager().queryIntentServices(fcm, 0).get(0).serviceInfo.name);
        String received = listen("PushNotifications", "pushNotificationReceived");
        show("conv-12", 0);
        show("conv-12", 4);
        show("conv-123", 0);
        // Id 12 removes conv-12/0 and conv-12/4 but keeps conv-123/0, which shows the tag is
        // matched exactly and not by prefix.
        deliver(false, "type", "dismiss", "conversation_id", "12");
        assertEquals(Set.of("conv-123/0"), active());
        assertEquals(0, events(received).size());

        deliver(false, "type", "message", "conversation_id", "123");
        assertEquals("message", events(received).get(0).getJSONObject("data").getString("type"));
    }

    @Test
    public void aMalformedIdCancelsNothingAndADismissWithANotificationGoesOn() throws Exception {
        String received = listen("PushNotifications", "pushNotificationReceived");
        show("conv-12", 0);
        // A non-numeric id, an empty id, an eleven-digit id beyond the int range and an already
        // prefixed id must each cancel nothing.
        for (String id : new String[] {"12a", "", "12345678901", "conv-12"}) deliver(false, "type", "dismiss", "conversation_id", id);
        deliver(false, "type", "dismiss");
        assertEquals(Set.of("conv-12/0"), active());
        assertEquals(0, events(received).size());

        // With a notification payload the dismiss cancels nothing and is forwarded, and the
        // listener sees its title.
        deliver(true, "type", "dismiss", "conversation_id", "12");
        assertEquals(Set.of("conv-12/0"), active());
        assertEquals("Hello", events(received).get(0).getString("title"));
    }
}
