/*
 * Exposes call controls to the web layer through a Capacitor plugin and relays native events back
 * as listener notifications. Calls from JavaScript store call details in CallForegroundService,
 * start or stop that service, and post CallAudioRouter and picture-in-picture work to the main
 * thread before resolving. A static weak reference to the latest loaded instance lets static
 * helpers such as emitAction, emitPip and stopAll reach the plugin from elsewhere. It does not
 * keep the plugin alive. Audio-route changes flow back as "audioRouteChanged" events and also
 * refresh the service notification.
 */
package ir.lanmero.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.ref.WeakReference;

@CapacitorPlugin(
        name = "AtarCallService",
        permissions = {
                @Permission(alias = "bluetooth", strings = {Manifest.permission.BLUETOOTH_CONNECT})
        }
)
public class AtarCallServicePlugin extends Plugin {
    // Holds a weak reference so static callers see the most recently loaded instance. It is
    // volatile so a reference written in load is visible to other threads.
    private static volatile WeakReference<AtarCallServicePlugin> current =
            new WeakReference<>(null);
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    public void load() {
        current = new WeakReference<>(this);
        final Context context = getContext().getApplicationContext();
        // Registering here means route changes are forwarded only after Capacitor has loaded the
        // plugin. A later load replaces the listener through the same router instance.
        CallAudioRouter.get(getContext()).setListener(info -> {
            notifyListeners("audioRouteChanged", info);
            // با تغییرِ مسیرِ صدا، اعلانِ سرویس هم به‌روز می‌شود
            CallForegroundService.refresh(context);
        });
    }

    // Returns false when no instance is loaded or the check throws. Callers can then handle the
    // action natively instead.
    static boolean hasActionListener() {
        final AtarCallServicePlugin plugin = current.get();
        try {
            return plugin != null && plugin.hasListeners("callAction");
        } catch (Exception error) {
            return false;
        }
    }

    // The true or false result tells the caller whether a JavaScript listener actually received
    // the action. Both a missing plugin and a missing "callAction" listener give false.
    static boolean emitAction(String value) {
        final AtarCallServicePlugin plugin = current.get();
        try {
            if (plugin == null || !plugin.hasListeners("callAction")) return false;
            JSObject data = new JSObject();
            data.put("action", value);
            plugin.notifyListeners("callAction", data);
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        // Only intents carrying the open-call flag are handled. Removing the flag consumes it, so
        // the same intent cannot emit "open" a second time. The event is emitted only while the
        // service is still running.
        if (intent == null || !intent.getBooleanExtra(CallForegroundService.EXTRA_OPEN_CALL, false)) return;
        intent.removeExtra(CallForegroundService.EXTRA_OPEN_CALL);
        if (CallForegroundService.running) emitAction("open");
    }

    // Copies call details from the JavaScript arguments into the service's static info. The avatar
    // change is reported before setInfo so the service can react to a new URL.
    private static void applyInfo(PluginCall call, String fallbackKind) {
        String avatar = call.getString("avatar");
        if (avatar != null) CallForegroundService.avatarUrlChanged(avatar);

        // A whole number of ms, as Date.now() gives, arrives as a Long, which getDouble does not read.
        Double connectedAt = call.getDouble("connectedAt", (double) call.getLong("connectedAt", 0L));
        // Normalises the call kind. If callKind is absent, a fallback of "direct" stays "direct"
        // and any other fallback becomes "group". Then any unknown non-null value, for example
        // "video", is also turned into "group". With a null fallback, as from update, the kind may
        // stay null.
        String kind = call.getString("callKind");
        if (kind == null && fallbackKind != null) {
            kind = "direct".equals(fallbackKind)
                    ? "direct"
                    : "group";
        }
        if (
            kind != null &&
            !"direct".equals(kind) &&
            !"group".equals(kind) &&
            !"room".equals(kind)
        ) kind = "group";
        // When connectedAt is absent, both getters default to 0, so setInfo receives 0 rather than
        // null.
        CallForegroundService.setInfo(
                call.getString("name"),
                call.getString("title"),
                call.getString("text"),
                avatar,
                call.getString("letter"),
                kind,
                call.getBoolean("callVideo"),
                call.getString("state"),
                connectedAt == null ? null : connectedAt.longValue(),
                call.getBoolean("muted")
        );
    }

    @PluginMethod
    public void update(PluginCall call) {
        applyInfo(call, null);
        // Refreshes the notification with the new info, then reports whether the service is
        // running. This call never starts the service.
        CallForegroundService.refresh(getContext().getApplicationContext());
        JSObject data = new JSObject();
        data.put("running", CallForegroundService.running);
        call.resolve(data);
    }

    private CallAudioRouter router() {
        return CallAudioRouter.get(getContext());
    }

    private boolean bluetoothGranted() {
        // The BLUETOOTH_CONNECT runtime permission only exists from Android 12 (S). Below that it
        // is treated as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                getPermissionState("bluetooth") == PermissionState.GRANTED;
    }

    @PluginMethod
    public void prepare(PluginCall call) {
        if (bluetoothGranted()) {
            JSObject data = new JSObject();
            data.put("bluetoothPermission", true);
            call.resolve(data);
            return;
        }
        requestPermissionForAlias("bluetooth", call, "bluetoothPermissionCallback");
    }

    @PermissionCallback
    private void bluetoothPermissionCallback(PluginCall call) {
        boolean granted = bluetoothGranted();
        // The router is told about the new permission state on the main thread. The call is
        // resolved with the result either way, so a denial is reported rather than rejected.
        main.post(() -> router().onPermissionChanged());
        JSObject data = new JSObject();
        data.put("bluetoothPermission", granted);
        call.resolve(data);
    }

    @PluginMethod
    public void start(PluginCall call) {
        final boolean video = Boolean.TRUE.equals(call.getBoolean("video", false));
        final boolean audio = Boolean.TRUE.equals(call.getBoolean("audio", false));
        final String kind = call.getString("kind", "group");
        // The speaker defaults to on for every kind except "direct". For example, kind "room" with
        // no defaultSpeaker gives true.
        final boolean speaker = Boolean.TRUE.equals(
                call.getBoolean("defaultSpeaker", !"direct".equals(kind))
        );
        // اطلاعاتِ تماسِ قبلی فقط وقتی پاک می‌شود که سرویس در حالِ اجرا نباشد
        if (!CallForegroundService.running) CallForegroundService.resetInfo();
        // resetInfo runs before applyInfo, so the new values are the only ones left for a fresh
        // call.
        applyInfo(call, kind);
        try {
            Context context = getContext();
            Intent service = new Intent(context, CallForegroundService.class);
            // When title or text are not given, the defaults depend on whether the call is direct.
            service.putExtra(
                    "title",
                    call.getString(
                            "title",
                            "direct".equals(kind) ? "تماس نووا" : "تماس گروهی"
                    )
            );
            service.putExtra(
                    "text",
                    call.getString(
                            "text",
                            "direct".equals(kind)
                                    ? "تماس در جریان است"
                                    : "تماس گروهی در جریان است"
                    )
            );
            service.putExtra("video", video);
            // From Android O a foreground-service start is required. Failures are swallowed, so
            // the call still resolves with started true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(service);
            else context.startService(service);
        } catch (Exception ignored) {
        }
        main.post(() -> {
            final JSObject data;
            // Audio routing and the renderer priority change only happen when audio is requested.
            // Otherwise the result holds only the started flag.
            if (audio) {
                router().begin(speaker, video);
                setRendererImportant(true);
                data = router().state();
            } else {
                data = new JSObject();
            }
            data.put("started", true);
            call.resolve(data);
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // The service and PiP are stopped first. The router is ended and the renderer priority
        // restored on the main thread before resolving.
        stopAll(getContext());
        main.post(() -> {
            router().end();
            setRendererImportant(false);
            call.resolve();
        });
    }

    @PluginMethod
    public void setSpeaker(PluginCall call) {
        final boolean enabled = Boolean.TRUE.equals(call.getBoolean("on", false));
        main.post(() -> {
            router().setSpeaker(enabled);
            call.resolve(router().state());
        });
    }

    @PluginMethod
    public void setVideo(PluginCall call) {
        final boolean video = Boolean.TRUE.equals(call.getBoolean("on", false));
        main.post(() -> {
            router().setVideo(video);
            call.resolve(router().state());
        });
    }

    @PluginMethod
    public void setPip(PluginCall call) {
        final boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        // نسبتِ تصویرِ PiP؛ بدونِ مقدارِ معتبر ۹:۱۶ در نظر گرفته می‌شود
        final Integer width = call.getInt("width");
        final Integer height = call.getInt("height");
        // A missing or non-positive size falls back to 9 or 16. For example, width 0 and height
        // null give 9x16, while 1280 by 720 pass through unchanged.
        final int videoWidth = width != null && width > 0 ? width : 9;
        final int videoHeight = height != null && height > 0 ? height : 16;
        main.post(() -> {
            JSObject data = new JSObject();
            data.put("supported", MainActivity.pipSupported(getActivity()));
            data.put("enabled", MainActivity.setCallPip(getActivity(), enabled, videoWidth, videoHeight));
            call.resolve(data);
        });
    }

    // Unlike emitAction, this sends without checking for listeners and ignores any failure.
    static void emitPip(boolean inPip) {
        AtarCallServicePlugin plugin = current.get();
        if (plugin == null) return;
        try {
            JSObject data = new JSObject();
            data.put("pip", inPip);
            plugin.notifyListeners("pipChanged", data);
        } catch (Exception ignored) {
        }
    }

    @PluginMethod
    public void getAudioState(PluginCall call) {
        main.post(() -> {
            JSObject data = router().state();
            // Adds the permission flag to the router's state so the web layer sees both in one
            // result.
            data.put("bluetoothPermission", bluetoothGranted());
            call.resolve(data);
        });
    }

    static void stopAll(Context context) {
        // مسیر PiP با تماس پایان می‌یابد و پس از آن نباید پنجرهٔ شناور باقی بماند
        MainActivity.disableCallPip();
        try {
            // Stopping the service may throw. The exception is ignored so callers can always
            // finish their own cleanup.
            context.stopService(new Intent(context, CallForegroundService.class));
        } catch (Exception ignored) {
        }
    }

    /** اولویتِ رندرِ WebView را حینِ تماس بالا می‌برد و پس از آن به حالتِ عادی برمی‌گرداند */
    private void setRendererImportant(boolean important) {
        // setRendererPriorityPolicy needs Android O or later. On older versions the call is a
        // no-op.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            WebView webView = getBridge() != null ? getBridge().getWebView() : null;
            // The second argument is the waive-when-not-visible flag. During a call it is false,
            // so the renderer keeps its important priority even while the WebView is hidden, for
            // example in the background or in PiP.
            if (webView != null) webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, !important);
        } catch (Exception ignored) {
        }
    }
}
