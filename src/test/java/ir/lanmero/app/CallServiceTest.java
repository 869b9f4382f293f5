/*
 * Drives the call plugin and the call foreground service end to end through the bridge that
 * BridgeTestBase starts. Plugin calls go in as the web layer sends them, and the service is built
 * from the intent the plugin asked the OS to start. Notification actions are sent as broadcasts,
 * and time is advanced on the main looper for the timed guard and the hang-up failsafe. Each test
 * reads the outcome back from several places: the shadowed AudioManager's mode and communication
 * device, the notification posted under NOTIF_ID, the queue of stopped services, and events sent
 * back under listener callback ids. start() must run before any helper that reads the service or
 * its notification.
 */
package ir.lanmero.app;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Person;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;

import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics gives bitmaps real pixels, which the avatar checks need for PNG compression and
 * getPixel.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallServiceTest extends BridgeTestBase {
    /**
     * One device per type; device() gives each a distinct id so the router can tell them apart.
     */
    private final AudioDeviceInfo earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
    private final AudioDeviceInfo speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
    private final AudioDeviceInfo wired = device(AudioDeviceInfo.TYPE_WIRED_HEADSET);
    private final AudioDeviceInfo bluetooth = device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
    /**
     * Set by start(), so tests can destroy the running service or call onTaskRemoved on it.
     */
    private ServiceController<CallForegroundService> service;

    /** A device whose id, as on a phone, tells it apart from the others. */
    private static AudioDeviceInfo device(int type) {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        // The id sits in the port's handle and is reached by reflection; using the type as the id
        // gives the earpiece id 1 and the speaker id 2, so no two of these devices share one.
        ReflectionHelpers.setField(ReflectionHelpers.getField(ReflectionHelpers.getField(device, "mPort"), "mHandle"), "mId", type);
        return device;
    }

    private AudioManager audioManager() {
        return app.getSystemService(AudioManager.class);
    }

    private ShadowAudioManager audio() {
        return shadowOf(audioManager());
    }

    /** The web layer's start; the OS then starts the service that the plugin asked for. */
    private JSONObject start(JSONObject options) throws Exception {
        // Earpiece and speaker are offered before the start call so the router has them when it
        // picks the first route.
        audio().addAvailableCommunicationDevice(earpiece, false);
        audio().addAvailableCommunicationDevice(speaker, false);
        JSONObject answer = call("AtarCallService", "start", options);
        // The plugin only asks for the service; the recorded intent builds it here with one start
        // command (flags 0, startId 1), as the OS would.
        Intent started = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(CallForegroundService.class, started).create().startCommand(0, 1);
        // Runs the main-looper work that the service's start posted before the answer is checked.
        idle();
        return answer.getJSONObject("data");
    }

    private Notification notification() {
        // Idling first lets a rebuild posted by an update land before the notification is read.
        idle();
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(CallForegroundService.NOTIF_ID);
    }

    private static String text(Notification n, String extra) {
        // String.valueOf turns a missing extra into "null" instead of throwing, so the asserts
        // fail with readable text.
        return String.valueOf(n.extras.getCharSequence(extra));
    }

    /** The notification's action for CallActionReceiver's hangup, mute or speaker. */
    private static NotificationCompat.Action action(Notification n, String name) {
        for (int i = 0; i < NotificationCompat.getActionCount(n); i++) {
            NotificationCompat.Action action = NotificationCompat.getAction(n, i);
            // Actions are matched by the "a" extra of their saved broadcast intent, not by title,
            // so a changed label does not hide an action; null means no action carries that name.
            if (name.equals(shadowOf(action.getActionIntent()).getSavedIntent().getStringExtra("a"))) return action;
        }
        return null;
    }

    /** A notification action as the OS delivers it: the broadcast reaches CallActionReceiver. */
    private void tap(Notification n, String name) throws Exception {
        // send() fires the PendingIntent, and the idle delivers the broadcast to
        // CallActionReceiver and runs whatever it posts.
        action(n, name).getActionIntent().send();
        idle();
    }

    private int communicationDevice() {
        return audioManager().getCommunicationDevice().getType();
    }

    @Test
    public void prepareAsksForBluetoothAndAnswersAfterTheChoice() throws Exception {
        // post, not call, because this first prepare must stay unanswered until the permission
        // prompt closes.
        String denied = post("AtarCallService", "prepare", new JSONObject());
        await(() -> shadowOf(activity).getLastRequestedPermission() != null);
        // The request has been made, yet no message has come back under the callback id.
        assertTrue(messages(denied).isEmpty());
        // Feeds the denial back with the request code the plugin used, as the OS does when the
        // user refuses.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.BLUETOOTH_CONNECT}, new int[] {PackageManager.PERMISSION_DENIED});
        await(() -> !messages(denied).isEmpty());
        assertFalse(messages(denied).get(0).getJSONObject("data").getBoolean("bluetoothPermission"));

        // With the permission already granted, prepare answers at once, and the answer is true.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertTrue(call("AtarCallService", "prepare", new JSONObject())
                .getJSONObject("data").getBoolean("bluetoothPermission"));
    }

    @Test
    public void startRunsTheCallNotificationAndRoutesADirectAudioCallToTheEarpiece() throws Exception {
        // Listening before start captures the route event the start itself sends.
        String routes = listen("AtarCallService", "audioRouteChanged");
        // A direct audio call with no headset offered goes to the earpiece, with the mode set to
        // in-communication.
        JSONObject answer = start(new JSONObject().put("audio", true).put("kind", "direct").put("name", "Sara"));
        assertTrue(answer.getBoolean("started"));
        assertEquals("earpiece", answer.getString("route"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager().getMode());
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, communicationDevice());
        assertEquals("earpiece", events(routes).get(0).getString("route"));

        assertTrue(CallForegroundService.running);
        Notification n = notification();
        assertEquals("Sara", text(n, Notification.EXTRA_TITLE));
        assertEquals("در حال برقراری تماس…", text(n, Notification.EXTRA_TEXT));
        // The CallStyle template and the ongoing flag show which notification layout start chose.
        assertEquals("android.app.Notification$CallStyle", n.extras.getString(Notification.EXTRA_TEMPLATE));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertNotNull(action(n, "speaker"));
        // No callAction listener is registered in this test, so the notification offers speaker
        // but not mute.
        assertNull("no mute action while nobody listens", action(n, "mute"));
    }

    @Test
    public void routingRulesForVideoHeadsetsAndTheUsersChoice() throws Exception {
        // A wired headset present at start wins over the speaker even though the call has video.
        audio().addAvailableCommunicationDevice(wired, false);
        assertEquals("wired", start(new JSONObject().put("audio", true).put("video", true)).getString("route"));
        // Removing with the notify flag lets the router react to the unplug.
        audio().removeAvailableCommunicationDevice(wired, true);
        idle();
        assertEquals("video without a headset prefers the speaker", AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, communicationDevice());

        String routes = listen("AtarCallService", "audioRouteChanged");
        // Turning video off on a call started without kind "direct" answers speaker.
        JSONObject off = call("AtarCallService", "setVideo", new JSONObject().put("on", false)).getJSONObject("data");
        assertEquals("group calls start on the speaker", "speaker", off.getString("route"));
        // Choosing the earpiece explicitly is both answered and sent as the latest
        // audioRouteChanged event.
        JSONObject earpieceOn = call("AtarCallService", "setSpeaker", new JSONObject().put("on", false)).getJSONObject("data");
        assertEquals("earpiece", earpieceOn.getString("route"));
        List<JSONObject> changes = events(routes);
        assertEquals("earpiece", changes.get(changes.size() - 1).getString("route"));

        // Bluetooth appearing takes the route even after the earpiece choice.
        audio().addAvailableCommunicationDevice(bluetooth, true);
        idle();
        JSONObject state = call("AtarCallService", "getAudioState", new JSONObject()).getJSONObject("data");
        assertEquals("bluetooth", state.getString("route"));
        assertTrue(state.getBoolean("bluetooth"));
        // The state reports the bluetooth route while BLUETOOTH_CONNECT stays ungranted.
        assertFalse(state.getBoolean("bluetoothPermission"));

        // Choosing the speaker while on bluetooth is kept when bluetooth then disappears.
        call("AtarCallService", "setSpeaker", new JSONObject().put("on", true));
        audio().removeAvailableCommunicationDevice(bluetooth, true);
        idle();
        assertEquals("the user's speaker choice survives the unplug", AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, communicationDevice());
    }

    @Test
    public void theGuardReappliesTheRouteAtMostSixTimesAWindow() throws Exception {
        start(new JSONObject().put("audio", true).put("kind", "direct"));
        // Three seconds pass after start before the first move.
        ShadowLooper.idleMainLooper(3, SECONDS);
        for (int moved = 1; moved <= 7; moved++) {
            // Each round moves the call to the speaker and fires the change listener as the system
            // would, then lets 300 ms pass.
            audioManager().setCommunicationDevice(speaker);
            audio().callOnCommunicationDeviceChangedListeners(speaker);
            ShadowLooper.idleMainLooper(300, MILLISECONDS);
            // Moves 1 to 6 are undone back to the earpiece; the seventh, 2.1 s after the first, is
            // left on the speaker because the guard has used up its six re-applies.
            assertEquals("move " + moved, moved <= 6 ? AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                    : AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, communicationDevice());
        }
    }

    @Test
    public void updateShowsTheCallInfoOnTheRebuiltNotification() throws Exception {
        start(new JSONObject().put("audio", true).put("kind", "direct").put("name", "Sara"));
        // One update sets several fields together: a new name, video, a connected state with its
        // start time, and mute.
        JSONObject answer = call("AtarCallService", "update", new JSONObject().put("name", "Reza")
                .put("callVideo", true).put("state", "connected").put("connectedAt", 1_700_000_000_000L).put("muted", true));
        assertTrue(answer.getJSONObject("data").getBoolean("running"));
        Notification n = notification();
        assertEquals("Reza", text(n, Notification.EXTRA_TITLE));
        // With video and mute both set, the text joins the video-call label and the
        // muted-microphone suffix.
        assertEquals("تماس تصویری آتاروان · میکروفون خاموش", text(n, Notification.EXTRA_TEXT));
        // The notification's when equals connectedAt, so the chronometer counts from the moment
        // the call connected.
        assertEquals(1_700_000_000_000L, n.when);
        assertTrue(n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));

        // Later updates send only some fields; kind room with mute off gives the room label with
        // no suffix.
        call("AtarCallService", "update", new JSONObject().put("callKind", "room").put("muted", false));
        assertEquals("اتاق تماس آتاروان", text(notification(), Notification.EXTRA_TEXT));
        call("AtarCallService", "update", new JSONObject().put("callKind", "video"));
        assertEquals("an unknown kind counts as a group", "تماس گروهی آتاروان", text(notification(), Notification.EXTRA_TEXT));
        // Leaving the connected state hides the chronometer again.
        call("AtarCallService", "update", new JSONObject().put("state", "connecting"));
        assertFalse(notification().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
    }

    @Test
    public void theConnectedTimerStartsOnceAndTheNameFallsBackByKind() {
        // Connected with no connectedAt, so build sets when to about now, checked within 5 s.
        CallForegroundService.setInfo(null, null, null, null, null, "group", null, "connected", null, null);
        long started = CallForegroundService.build(app, true).when;
        assertTrue(Math.abs(System.currentTimeMillis() - started) < 5000);
        // A connectedAt of 0 does not restart the timer: when stays at the first value.
        CallForegroundService.setInfo(null, null, null, null, null, null, null, "connected", 0L, null);
        Notification plain = CallForegroundService.build(app, false);
        assertEquals(started, plain.when);
        // With no name given, the title falls back to the group-call title.
        assertEquals("تماس گروهی", text(plain, Notification.EXTRA_TITLE));
        assertEquals("the plain layout has its own hang-up", "قطع تماس", action(plain, "hangup").getTitle().toString());
        assertNotNull(plain.getLargeIcon());
    }

    /**
     * Integer.MIN_VALUE is the one int whose Math.abs is still negative; build must still return a
     * notification for such a name.
     */
    @Test
    public void aCallerWhoseNameHashesToMinValueStillGetsANotification() {
        // Proves the chosen name really hashes to Integer.MIN_VALUE before it is used.
        assertEquals(Integer.MIN_VALUE, "polygenelubricants".hashCode());
        CallForegroundService.setInfo("polygenelubricants", null, null, null, null, null, null, null, null, null);
        assertNotNull(CallForegroundService.build(app, true));
    }

    @Test
    public void stopEndsTheServiceRoutingAndCallPip() throws Exception {
        start(new JSONObject().put("audio", true));
        // stop must undo everything start set up: the service, the audio mode, the communication
        // device and the router's active state.
        assertTrue(call("AtarCallService", "stop", new JSONObject()).getBoolean("success"));
        assertEquals(CallForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(AudioManager.MODE_NORMAL, audioManager().getMode());
        assertNull(audioManager().getCommunicationDevice());
        assertFalse(CallAudioRouter.get(app).isActive());
    }

    @Test
    public void setPipAnswersThroughMainActivityAndPipChangesReachTheWebLayer() throws Exception {
        // pipSupported needs this system feature on top of Android O, so the test turns it on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        JSONObject pip = call("AtarCallService", "setPip", new JSONObject().put("enabled", true)).getJSONObject("data");
        assertTrue(pip.getBoolean("supported"));
        assertTrue(pip.getBoolean("enabled"));
        // Turning auto-enter off answers enabled false.
        assertFalse(call("AtarCallService", "setPip", new JSONObject().put("enabled", false))
                .getJSONObject("data").getBoolean("enabled"));

        String changes = listen("AtarCallService", "pipChanged");
        // Calling the callback directly runs emitPip, which sends pipChanged to the listener
        // registered above.
        activity.onPictureInPictureModeChanged(true, new Configuration());
        idle();
        assertTrue(events(changes).get(0).getBoolean("pip"));
    }

    @Test
    public void hangupReachesTheWebLayerAndEndsTheCallAfterSixSeconds() throws Exception {
        String actions = listen("AtarCallService", "callAction");
        start(new JSONObject().put("audio", true));
        Notification n = notification();
        // A callAction listener is registered, so the mute action is shown this time.
        assertEquals("the mute action shows while the web layer listens", "بی\u200cصدا", action(n, "mute").getTitle().toString());
        tap(n, "mute");
        tap(n, "hangup");
        // Both taps reach the web layer as callAction events, in tap order.
        assertEquals("mute", events(actions).get(0).getString("action"));
        assertEquals("hangup", events(actions).get(1).getString("action"));
        // With a listener present, hang-up waits for the web layer: after 5 s nothing is stopped,
        // and by 7 s the failsafe has stopped the service and released routing.
        ShadowLooper.idleMainLooper(5, SECONDS);
        assertNull(shadowOf(app).getNextStoppedService());
        ShadowLooper.idleMainLooper(2, SECONDS);
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertFalse(CallAudioRouter.get(app).isActive());
    }

    @Test
    public void theHangupFailsafeLeavesANewerCallAlone() throws Exception {
        listen("AtarCallService", "callAction");
        start(new JSONObject().put("audio", true));
        tap(notification(), "hangup");
        // The first call's service is destroyed and a second call starts while the first hang-up's
        // failsafe is still pending.
        service.destroy();
        start(new JSONObject().put("audio", true));
        // Past the failsafe's delay, the second call is neither stopped nor marked as not running.
        ShadowLooper.idleMainLooper(7, SECONDS);
        assertNull(shadowOf(app).getNextStoppedService());
        assertTrue(CallForegroundService.running);
    }

    @Test
    public void hangupWithNobodyListeningEndsTheCallAtOnce() throws Exception {
        start(new JSONObject().put("audio", true));
        // Without a callAction listener, hang-up stops the service and releases routing without
        // waiting.
        tap(notification(), "hangup");
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertFalse(CallAudioRouter.get(app).isActive());
    }

    @Test
    public void theSpeakerActionTogglesTheRouteAndItsLabel() throws Exception {
        start(new JSONObject().put("audio", true).put("kind", "direct"));
        // The speaker action's label shows the state it would switch to, and it changes after each
        // tap.
        assertEquals("اسپیکر", action(notification(), "speaker").getTitle().toString());
        tap(notification(), "speaker");
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, communicationDevice());
        assertEquals("خاموش کردن اسپیکر", action(notification(), "speaker").getTitle().toString());
        tap(notification(), "speaker");
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, communicationDevice());
    }

    @Test
    public void aNotificationTapOpensTheCall() throws Exception {
        String actions = listen("AtarCallService", "callAction");
        start(new JSONObject().put("audio", true));
        // The content intent opens MainActivity; handing it to the running activity as a new
        // intent sends an "open" callAction.
        Intent open = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        controller.newIntent(open);
        idle();
        assertEquals("open", events(actions).get(0).getString("action"));
    }

    @Test
    public void removingTheTaskEndsRoutingAndStopsTheService() throws Exception {
        start(new JSONObject().put("audio", true));
        // Removing the task stops the service through stopSelf and also ends routing.
        service.get().onTaskRemoved(null);
        idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(CallForegroundService.running);
        assertFalse(CallAudioRouter.get(app).isActive());
    }

    private int avatarCentre() {
        Person caller = notification().extras.getParcelable(Notification.EXTRA_CALL_PERSON, Person.class);
        // Reads one fixed pixel at (96, 96) of the caller icon's bitmap, so two avatars can be
        // compared by colour.
        return caller.getIcon().getBitmap().getPixel(96, 96);
    }

    private void showAvatar(String url) throws Exception {
        call("AtarCallService", "update", new JSONObject().put("avatar", url));
        // The service records in avatarLoadedFor every URL it has handled, whether fetched or
        // refused, so this wait ends in both cases.
        await(() -> url.equals(ReflectionHelpers.getStaticField(CallForegroundService.class, "avatarLoadedFor")));
        idle();
    }

    @Test
    public void anAvatarOnTheAllowedHostsIsFetchedWithTheCookieAndCappedAt3MiB() throws Exception {
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        List<String> requests = new CopyOnWriteArrayList<>();
        HttpsServer server = LocalHttpsServer.start(exchange -> {
            requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("Cookie"));
            // Every path except /big.png gets a 400 by 300 green PNG; /big.png gets 3,145,729 zero
            // bytes, one byte over 3 MiB.
            byte[] body = exchange.getRequestURI().getPath().equals("/big.png") ? new byte[3 * 1024 * 1024 + 1] : png.toByteArray();
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        try {
            // A session cookie for the app's host, which the avatar fetch must send.
            CookieManager.getInstance().setCookie("https://app.example", "session=s1");
            start(new JSONObject().put("audio", true).put("name", "Sara"));
            // The centre pixel of the avatar drawn before any fetch, kept to show a refused
            // picture changes nothing.
            int letter = avatarCentre();
            showAvatar("https://portal.example/a.png");
            showAvatar("http://app.example/a.png");
            // Neither the other host nor plain http reaches the server, so no request is recorded.
            assertEquals("other hosts and plain http are not fetched", List.of(), requests);
            showAvatar("https://app.example/big.png");
            // The oversized picture is fetched once, with the cookie, but the centre pixel stays
            // that of the first avatar.
            assertEquals(1, requests.size());
            assertTrue(requests.get(0).startsWith("/big.png session=s1"));
            assertEquals(letter, avatarCentre());

            // A subdomain of the allowed host is fetched, and its green picture replaces the
            // avatar.
            showAvatar("https://www.app.example/a.png");
            assertEquals(Color.GREEN, avatarCentre());
        } finally {
            server.stop(0);
        }
    }
}
