package ir.lanmero.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class CallActionReceiver extends BroadcastReceiver {
  static final String ACTION = "ir.lanmero.app.CALL_ACTION";
  static final String EXTRA_ACTION = "a";

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent == null || !ACTION.equals(intent.getAction())) return;
    String action = intent.getStringExtra(EXTRA_ACTION);
    Context ctx = context.getApplicationContext();
    Handler main = new Handler(Looper.getMainLooper());
    if ("hangup".equals(action)) {
      // Captured before emitting so the failsafe below can tell whether the call it fires for is
      // still this one.
      final int session = CallForegroundService.session;
      final boolean fired = AtarCallServicePlugin.emitAction("hangup");
      if (!fired) {
        // The action could not be delivered to the web layer: clean up directly.
        forceEnd(ctx);
        return;
      }
      // Bounded failsafe, tied to THIS exact call session: if the call is still
      // running after the delay, force-stop it.
      // The session check makes it a no-op if a new call already started.
      main.postDelayed(() -> {
        if (CallForegroundService.running && CallForegroundService.session == session) {
          forceEnd(ctx);
        }
      }, 6000);
    } else if ("mute".equals(action)) {
      AtarCallServicePlugin.emitAction("mute");
    } else if ("speaker".equals(action)) {
      // The router is touched only on the main looper, where its own handler and callbacks also
      // run, so the toggle does not race them.
      main.post(() -> {
        CallAudioRouter r = CallAudioRouter.get(ctx);
        if (!r.isActive()) return;
        // Reads the actual route, not the requested flag, so the toggle flips what the user hears;
        // a missing key counts as off.
        boolean next = !Boolean.TRUE.equals(r.state().getBool("speaker"));
        r.setSpeaker(next);
        CallForegroundService.refresh(ctx);
      });
    }
  }

  /** Stops the call service and ends the call audio routing on the main thread. */
  private static void forceEnd(Context ctx) {
    AtarCallServicePlugin.stopAll(ctx);
    // Stopping the service is done inline; the audio teardown is posted so it runs on the main
    // thread like all other router state changes.
    new Handler(Looper.getMainLooper()).post(() -> CallAudioRouter.get(ctx).end());
  }
}
