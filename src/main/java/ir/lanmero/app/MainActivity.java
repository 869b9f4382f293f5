package ir.lanmero.app;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Rational;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.PluginHandle;

import java.lang.ref.WeakReference;

public class MainActivity extends BridgeActivity {
    // The running activity, so that disableCallPip can reach it when a call ends.
    private static volatile WeakReference<MainActivity> current = new WeakReference<>(null);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, which builds the bridge from the
        // registered plugins; a plugin registered afterwards would not be in the bridge.
        registerPlugin(AtarCallServicePlugin.class);
        registerPlugin(AtarDownloadPlugin.class);
        super.onCreate(savedInstanceState);
        // Set only after the bridge exists. The weak reference still lets a destroyed activity be
        // collected.
        current = new WeakReference<>(this);
        // Without a WebView Capacitor shows its no_webview layout and makes no bridge.
        if (getBridge() == null) return;
        // Downloads that the WebView starts go through the download plugin.
        PluginHandle downloads = getBridge().getPlugin("AtarDownload");
        // The plugin handle is looked up once, but its instance is fetched on each download.
        getBridge().getWebView().setDownloadListener((url, userAgent, disposition, mimetype, length) ->
                ((AtarDownloadPlugin) downloads.getInstance())
                        .startFromWebView(url, userAgent, disposition, mimetype));
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPip, Configuration newConfig) {
        super.onPictureInPictureModeChanged(inPip, newConfig);
        AtarCallServicePlugin.emitPip(inPip);
    }

    static boolean pipSupported(Activity activity) {
        return activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    /** Applies the call's aspect ratio and turns auto-enter on or off; answers whether it is on. */
    static boolean setCallPip(Activity activity, boolean enabled, int width, int height) {
        // Auto-enter exists from Android S; before it call PiP cannot be turned on.
        if (!pipSupported(activity) || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false;
        try {
            // A ratio the system will not accept, such as 1:3, throws; the call then answers that
            // PiP is off.
            activity.setPictureInPictureParams(new PictureInPictureParams.Builder()
                    .setAspectRatio(new Rational(width, height))
                    .setAutoEnterEnabled(enabled)
                    .build());
            // Disabling answers false, so the answer always says whether auto-enter is now on.
            return enabled;
        } catch (IllegalArgumentException outOfRange) {
            return false;
        }
    }

    static void disableCallPip() {
        MainActivity activity = current.get();
        // This can be called from any thread, so the change is posted to the UI thread. 9:16 is
        // only a valid ratio to carry the switch-off.
        if (activity != null) activity.runOnUiThread(() -> setCallPip(activity, false, 9, 16));
    }
}
