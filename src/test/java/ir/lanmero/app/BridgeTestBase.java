package ir.lanmero.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Starts MainActivity as Android would and talks to it the way the web layer does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeTestBase.RecordingWebView.class)
public abstract class BridgeTestBase {
    /** Every script the app evaluates in the WebView: Capacitor's answers and events. */
    static final List<String> scripts = new CopyOnWriteArrayList<>();
    /**
     * This is static and never reset, so callback ids stay unique across every test in the
     * process.
     */
    private static int callbackIds = 0;

    /**
     * Records each evaluated script and then defers to the normal shadow, so evaluation behaves as
     * before.
     */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startApp() throws Exception {
        // Process-wide state of the app's classes starts fresh, as in a new process.
        ReflectionHelpers.setStaticField(CallAudioRouter.class, "instance", null);
        // Tests share one process, so the singletons and the running flag of a previous test must
        // not leak into this one.
        ReflectionHelpers.setStaticField(CallForegroundService.class, "instance", null);
        CallForegroundService.running = false;
        CallForegroundService.resetInfo();
        scripts.clear();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.102";
        // Robolectric reports no WebView package by default. Without one at a version Capacitor
        // accepts, getBridge() stays null.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() takes the activity through create, start and resume, as a launch would.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    WebView webView() {
        return activity.getBridge().getWebView();
    }

    /** Sends a call as the web layer does; returns its callbackId. */
    String post(String pluginId, String method, JSONObject options) throws Exception {
        String callbackId = String.valueOf(++callbackIds);
        MessageHandler handler =
                (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject().put("callbackId", callbackId).put("pluginId", pluginId)
                .put("methodName", method).put("options", options).toString());
        return callbackId;
    }

    /** A plugin call and its answer: {success, data} or {success: false, error}. */
    JSONObject call(String pluginId, String method, JSONObject options) throws Exception {
        String callbackId = post(pluginId, method, options);
        // Answers arrive as scripts posted from plugin threads to the main looper, so they appear
        // only after idling.
        await(() -> !messages(callbackId).isEmpty());
        // The first message is the answer. For a listener call, any later messages are events.
        return messages(callbackId).get(0);
    }

    /** Registers a listener as the web layer does; its events come back under the returned id. */
    String listen(String pluginId, String event) throws Exception {
        String callbackId = post(pluginId, "addListener", new JSONObject().put("eventName", event));
        // addListener keeps its call saved instead of answering. Waiting for that stops events
        // from being fired before the listener exists.
        await(() -> activity.getBridge().getSavedCall(callbackId) != null);
        return callbackId;
    }

    /** The data of every message sent back under a callbackId so far. */
    List<JSONObject> events(String callbackId) throws Exception {
        // Run pending main-thread posts first, so that events already sent are counted.
        idle();
        List<JSONObject> data = new ArrayList<>();
        for (JSONObject message : messages(callbackId)) data.add(message.optJSONObject("data"));
        return data;
    }

    static List<JSONObject> messages(String callbackId) {
        List<JSONObject> found = new ArrayList<>();
        for (String script : scripts) {
            if (!script.startsWith("window.Capacitor.fromNative(")) continue;
            try {
                // 28 is the length of "window.Capacitor.fromNative(", and the final character is
                // the closing parenthesis.
                JSONObject message = new JSONObject(script.substring(28, script.length() - 1));
                // Scripts whose argument is not one JSON object are skipped by the catch below.
                if (callbackId.equals(message.optString("callbackId"))) found.add(message);
            } catch (Exception ignored) {
            }
        }
        return found;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; the plugins work on their own threads. */
    static void await(BooleanSupplier condition) throws Exception {
        // The deadline is 10 s of wall time, not looper time, because plugin threads run in real
        // time.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() > deadline) throw new AssertionError("timed out");
            // Gives the plugin threads real time to progress between looper runs.
            Thread.sleep(10);
        }
    }
}
