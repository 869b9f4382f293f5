/*
 * Saves remote or inline files into a subfolder of the public Downloads area and lets the web
 * layer check and open them through a Capacitor plugin. download and startFromWebView register a
 * cancel flag in `cancels` and queue runDownload on a three-thread pool; saveBase64 queues a
 * decode-and-write task on the same pool. Each worker writes through openTarget, then either
 * finishTarget and emitComplete, or discard and emitFailed, and reports to JavaScript through
 * "progress", "complete" and "failed" events. Completed keys are stored as JSON in
 * SharedPreferences, which status and open read back, dropping entries whose file has vanished.
 */
package ir.lanmero.app;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

@CapacitorPlugin(name = "AtarDownload")
public class AtarDownloadPlugin extends Plugin {

    /**
     * Appended under the Downloads directory on both the MediaStore and the legacy path, so every
     * saved file lands in one folder.
     */
    private static final String SUBDIR = "Harbor";
    /**
     * SharedPreferences file mapping each logical key to a JSON object with uri, name and mime.
     */
    private static final String PREFS = "atar_downloads";
    private static final int REQ_LEGACY_STORAGE = 2402;
    /**
     * isAllowedUrl accepts only this exact origin or URLs under it, and runDownload sends it as
     * the Referer.
     */
    private static final String ORIGIN = "https://portal.example";

    /**
     * At most three transfers run at once; further tasks wait in the pool's queue.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(3);
    /**
     * Download id to cancel flag; entries are added before the worker is queued and removed in
     * runDownload's finally, so cancelling a finished id does nothing.
     */
    private final Map<String, AtomicBoolean> cancels = new ConcurrentHashMap<>();
    /**
     * Only read and written inside the synchronized nextId.
     */
    private int seq = 0;

    // ===== download(url, key, name, mime) =====
    @PluginMethod
    public void download(PluginCall call) {
        // A missing url becomes "", which isAllowedUrl rejects.
        String url = call.getString("url", "");
        if (!isAllowedUrl(url)) { call.reject("URL not allowed"); return; }
        // Without a key the full URL is used, so the result is still recorded in the registry.
        String key = call.getString("key", url);
        String name = call.getString("name", "");
        String mime = call.getString("mime", "");

        // The id is resolved to the caller before any bytes move; JavaScript matches later events
        // by it.
        String id = nextId();
        AtomicBoolean cancel = new AtomicBoolean(false);
        cancels.put(id, cancel);
        maybeAskLegacyPermission();
        // Read on the calling thread before queueing, because userAgent may block up to two
        // seconds waiting on the UI thread.
        String ua = userAgent();

        JSObject res = new JSObject();
        res.put("id", id);
        call.resolve(res);

        pool.execute(() -> runDownload(id, key, url, name, mime, ua, cancel));
    }

    // ===== saveBase64 — decode base64 (optionally a data: URL) and write the raw bytes =====
    @PluginMethod
    public void saveBase64(PluginCall call) {
        String data = call.getString("data", "");
        String key = call.getString("key", "");
        String name = safeName(call.getString("name", "file"));
        String mime = normalizeMime(call.getString("mime", ""), name);
        if (data == null || data.isEmpty()) { call.reject("empty"); return; }
        // No cancel flag is registered for this id, so cancel(id) has no effect on a base64 write.
        String id = nextId();
        maybeAskLegacyPermission();

        JSObject res = new JSObject();
        res.put("id", id);
        call.resolve(res);

        pool.execute(() -> {
            Target tgt = null;
            try {
                String payload = data;
                int comma = payload.indexOf(',');
                // For "data:text/plain;base64,QUJD" everything up to and including the first comma
                // is dropped, leaving "QUJD"; input without the data: prefix is decoded whole.
                if (payload.startsWith("data:") && comma > 0) payload = payload.substring(comma + 1);
                // Invalid base64 throws IllegalArgumentException, which ends up as a "failed"
                // event below.
                byte[] bytes = android.util.Base64.decode(payload, android.util.Base64.DEFAULT);
                tgt = openTarget(name, mime);
                // The stream is closed before finishTarget so all bytes are written before the
                // entry is published.
                try (OutputStream out = tgt.out) { out.write(bytes); }
                finishTarget(tgt);
                emitComplete(id, key, tgt);
            } catch (Exception e) {
                // As in runDownload, a failed write removes the partial file or pending row.
                discard(tgt);
                // getMessage() may be null; emitFailed then reports "error".
                emitFailed(id, key, e.getMessage(), false);
            }
        });
    }

    // ===== cancel(id) =====
    @PluginMethod
    public void cancel(PluginCall call) {
        // An unknown or already finished id has no flag, yet the call still resolves.
        AtomicBoolean c = cancels.get(call.getString("id", ""));
        // runDownload only checks the flag after in.read returns, so a stalled read delays
        // cancellation up to the read timeout.
        if (c != null) c.set(true);
        call.resolve();
    }

    // ===== status(keys) → {done:{key:{uri,name,mime}}} =====
    @PluginMethod
    public void status(PluginCall call) {
        JSObject done = new JSObject();
        try {
            JSArray keys = call.getArray("keys", new JSArray());
            SharedPreferences sp = prefs();
            for (int i = 0; i < keys.length(); i++) {
                String k = keys.getString(i);
                // Keys without a record are left out of done.
                String json = sp.getString(k, null);
                if (json == null) continue;
                JSONObject o = new JSONObject(json);
                Uri u = Uri.parse(o.optString("uri"));
                // For content URIs this opens the file for reading, so a deleted file or lost
                // access both count as missing.
                if (exists(u)) {
                    JSObject e = new JSObject();
                    e.put("uri", o.optString("uri"));
                    e.put("name", o.optString("name"));
                    e.put("mime", o.optString("mime"));
                    done.put(k, e);
                } else {
                    // File no longer exists — drop the stale pref so it reads as not-downloaded.
                    sp.edit().remove(k).apply();
                }
            }
        } catch (Exception ignored) {}
        // A malformed record or non-string key aborts the loop; keys collected before it are still
        // returned.
        JSObject res = new JSObject();
        res.put("done", done);
        call.resolve(res);
    }

    // ===== open(uri, mime) — system chooser =====
    // Accepts a key OR a uri+mime. When only a key is given, resolve the file
    // from the saved registry at call time.
    @PluginMethod
    public void open(PluginCall call) {
        String uriStr = call.getString("uri", "");
        String mime = call.getString("mime", "");
        String key = call.getString("key", "");
        // The registry is consulted only when no uri is passed, so an explicit uri wins over a
        // key.
        if ((uriStr == null || uriStr.isEmpty()) && key != null && !key.isEmpty()) {
            try {
                String json = prefs().getString(key, null);
                if (json != null) {
                    JSONObject o = new JSONObject(json);
                    uriStr = o.optString("uri");
                    // Fall back to the stored mime when the caller gave none.
                    if (mime == null || mime.isEmpty()) mime = o.optString("mime");
                }
            } catch (Exception ignored) {}
        }
        if (uriStr == null || uriStr.isEmpty()) { call.reject("not_found"); return; }

        Uri uri = Uri.parse(uriStr);
        if (!exists(uri)) {
            // File is gone — forget the stale pref and report not_found.
            if (key != null && !key.isEmpty()) prefs().edit().remove(key).apply();
            call.reject("not_found"); return;
        }
        if ("file".equals(uri.getScheme())) {
            uri = FileProvider.getUriForFile(getContext(),
                    getContext().getPackageName() + ".fileprovider", new File(uri.getPath()));
        }
        if (mime == null || mime.isEmpty()) {
            String r = getContext().getContentResolver().getType(uri);
            mime = r != null ? r : "*/*";
        }
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(uri, mime);
        // The read grant is set on both the inner intent and the chooser so the picked app can
        // read the content URI.
        view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // Wrap in a chooser so "open" always shows an app picker.
            getActivity().startActivity(
                Intent.createChooser(view, "باز کردن با").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            call.resolve();
        } catch (ActivityNotFoundException e) {
            // Thrown when no installed app can handle the intent.
            call.reject("no_app");
        }
    }

    // =========================================================================
    // Internal download worker (used by `download` and WebView-initiated
    // downloads).
    // =========================================================================

    /** Entry point for WebView-initiated downloads. */
    void startFromWebView(String url, String userAgent, String contentDisposition, String mimetype) {
        // Disallowed URLs are dropped without any event.
        if (!isAllowedUrl(url)) return;
        // This guess becomes nameHint, which runDownload prefers over the response's
        // Content-Disposition header.
        String guessed = URLUtil.guessFileName(url, contentDisposition, mimetype);
        String id = nextId();
        AtomicBoolean cancel = new AtomicBoolean(false);
        cancels.put(id, cancel);
        maybeAskLegacyPermission();
        String ua = (userAgent == null || userAgent.isEmpty()) ? userAgent() : userAgent;
        // The key comes from the URL, so later status or open calls must use the same derived key.
        String key = keyFor(url);
        // No id is returned here; listeners first see it in the progress or final event.
        pool.execute(() -> runDownload(id, key, url, guessed, mimetype, ua, cancel));
    }

    /**
     * Fetches the URL with the WebView's cookies, picks a file name and type, streams into a
     * Target while checking the cancel flag, then publishes or cleans up and always emits exactly
     * one complete or failed event.
     */
    private void runDownload(String id, String key, String url, String nameHint,
                             String mimeHint, String userAgent, AtomicBoolean cancel) {
        HttpURLConnection conn = null;
        Target tgt = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            // Reuse the WebView's cookies for this URL.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) conn.setRequestProperty("Cookie", cookie);
            if (userAgent != null) conn.setRequestProperty("User-Agent", userAgent);
            conn.setRequestProperty("Referer", ORIGIN + "/");
            // Disable gzip so the byte count matches the Content-Length we report.
            conn.setRequestProperty("Accept-Encoding", "identity");

            int code = conn.getResponseCode();
            // For example a 404 fails as "HTTP 404" before any Target exists, so discard(null)
            // does nothing.
            if (code < 200 || code >= 300) throw new Exception("HTTP " + code);

            // When unknown, progress events carry total -1.
            long total = conn.getContentLengthLong(); // -1 if unknown
            String disposition = conn.getHeaderField("Content-Disposition");
            // Name order: non-blank hint, then Content-Disposition, then URLUtil's guess from URL,
            // header and type; the result is always passed through safeName.
            String name = (nameHint != null && !nameHint.trim().isEmpty()) ? nameHint : null;
            if (name == null) name = nameFromDisposition(disposition);
            if (name == null || name.trim().isEmpty())
                name = URLUtil.guessFileName(url, disposition, conn.getContentType());
            name = safeName(name);
            String mime = mimeHint;
            if (mime == null || mime.isEmpty()) {
                String ct = conn.getContentType();
                // "text/plain; charset=utf-8" becomes "text/plain".
                mime = ct != null ? ct.split(";")[0].trim() : "";
            }
            mime = normalizeMime(mime, name);

            tgt = openTarget(name, mime);
            byte[] buf = new byte[65536];
            long loaded = 0, lastEmit = 0;
            try (InputStream in = conn.getInputStream(); OutputStream out = tgt.out) {
                int n;
                // The loop ends when read returns -1 at end of stream.
                while ((n = in.read(buf)) > 0) {
                    // The flag is checked after a chunk arrives and before it is written, so that
                    // chunk is dropped.
                    if (cancel.get()) throw new InterruptedException("cancelled");
                    out.write(buf, 0, n);
                    loaded += n;
                    long now = System.currentTimeMillis();
                    // Throttles to one event per 150 ms; lastEmit starts at 0, so the first chunk
                    // always emits, and a chunk 100 ms after an emit is skipped. The last chunk
                    // may not emit; "complete" marks the end.
                    if (now - lastEmit > 150) {
                        JSObject p = new JSObject();
                        p.put("id", id); p.put("key", key);
                        p.put("loaded", loaded); p.put("total", total);
                        notifyListeners("progress", p);
                        lastEmit = now;
                    }
                }
            }
            // Runs after try-with-resources has closed the output stream.
            finishTarget(tgt);
            emitComplete(id, key, tgt);
        } catch (InterruptedException e) {
            discard(tgt);
            emitFailed(id, key, "cancelled", true);
        } catch (Exception e) {
            discard(tgt);
            emitFailed(id, key, e.getMessage(), false);
        } finally {
            // Removing the flag here covers success, failure and cancellation alike.
            cancels.remove(id);
            if (conn != null) conn.disconnect();
        }
    }

    // =========================================================================
    // Target output (public Downloads subfolder), API 29+ MediaStore / legacy file
    // =========================================================================

    private static final class Target {
        OutputStream out;
        Uri uri;
        File file;     // non-null on legacy (API<29) path
        String name;
        String mime;
    }

    private Target openTarget(String name, String mime) throws Exception {
        Context ctx = getContext();
        Target t = new Target(); t.name = name; t.mime = mime;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Downloads.DISPLAY_NAME, name);
            v.put(MediaStore.Downloads.MIME_TYPE, mime);
            v.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + SUBDIR);
            // IS_PENDING 1 keeps the row hidden from other apps until finishTarget sets it to 0;
            // t.name keeps the requested name on this path.
            v.put(MediaStore.Downloads.IS_PENDING, 1);
            ContentResolver cr = ctx.getContentResolver();
            t.uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
            if (t.uri == null) throw new Exception("MediaStore insert failed");
            t.out = cr.openOutputStream(t.uri);
            if (t.out == null) throw new Exception("open failed");
        } else {
            // Before API 29: use the PUBLIC Download dir when WRITE_EXTERNAL_STORAGE
            // is granted. If it isn't, fall back to app-scoped external files
            // (no permission needed) so the download never hard-fails.
            File dir;
            // The permission is checked at write time, not when it was requested.
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), SUBDIR);
            } else {
                dir = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), SUBDIR);
            }
            // mkdirs returns false on failure, which becomes a failed event.
            if (!dir.exists() && !dir.mkdirs()) throw new Exception("mkdir failed");
            // Picks a free name so an existing file is never overwritten, and stores it back into
            // t.name.
            File f = uniqueFile(dir, name);
            t.file = f; t.name = f.getName();
            t.uri = Uri.fromFile(f);
            t.out = new java.io.FileOutputStream(f);
        }
        return t;
    }

    private void finishTarget(Target t) {
        if (t == null) return;
        // A MediaStore row is published by clearing IS_PENDING; a legacy file is passed to the
        // media scanner so gallery and file apps see it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && t.file == null) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Downloads.IS_PENDING, 0);
            getContext().getContentResolver().update(t.uri, v, null, null);
        } else if (t.file != null) {
            MediaScannerConnection.scanFile(getContext(),
                    new String[]{t.file.getAbsolutePath()}, new String[]{t.mime}, null);
        }
    }

    /**
     * Closes the stream, then deletes the file or the pending row; errors are swallowed so cleanup
     * never replaces the failure event.
     */
    private void discard(Target t) {
        if (t == null) return;
        try { if (t.out != null) t.out.close(); } catch (Exception ignored) {}
        try {
            if (t.file != null) t.file.delete();
            else if (t.uri != null) getContext().getContentResolver().delete(t.uri, null, null);
        } catch (Exception ignored) {}
    }

    /**
     * Records the result only when key is non-empty; saveBase64 defaults key to "", so such files
     * still emit "complete" but status and open cannot find them by key.
     */
    private void emitComplete(String id, String key, Target t) {
        try {
            if (key != null && !key.isEmpty()) {
                JSONObject o = new JSONObject();
                // t.uri is never null here, since openTarget throws when it cannot set it.
                o.put("uri", t.uri.toString()); o.put("name", t.name); o.put("mime", t.mime);
                prefs().edit().putString(key, o.toString()).apply();
            }
        } catch (Exception ignored) {}
        JSObject p = new JSObject();
        p.put("id", id); p.put("key", key);
        p.put("uri", t.uri.toString()); p.put("name", t.name); p.put("mime", t.mime);
        notifyListeners("complete", p);
    }

    private void emitFailed(String id, String key, String error, boolean cancelled) {
        JSObject p = new JSObject();
        p.put("id", id); p.put("key", key);
        p.put("error", error == null ? "error" : error);
        p.put("cancelled", cancelled);
        notifyListeners("failed", p);
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    private boolean exists(Uri uri) {
        if (uri == null) return false;
        try {
            if ("file".equals(uri.getScheme())) return new File(uri.getPath()).isFile();
            ParcelFileDescriptor pfd = getContext().getContentResolver().openFileDescriptor(uri, "r");
            boolean ok = pfd != null;
            if (pfd != null) pfd.close();
            return ok;
        } catch (Exception e) { return false; }
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private boolean isAllowedUrl(String url) {
        // The trailing "/" matters: a host that merely begins with the same text, like ORIGIN +
        // "s.net/a", does not match.
        return url != null && (url.startsWith(ORIGIN + "/") || url.equals(ORIGIN));
    }

    /** Real WebView UA string, read on the UI thread. */
    private String userAgent() {
        try {
            if (bridge != null && bridge.getWebView() != null) {
                final String[] ua = new String[1];
                CountDownLatch latch = new CountDownLatch(1);
                getActivity().runOnUiThread(() -> {
                    try { ua[0] = bridge.getWebView().getSettings().getUserAgentString(); }
                    catch (Exception ignored) {}
                    latch.countDown();
                });
                // On the main thread the setting is read directly and the latch is never awaited.
                if (Looper.myLooper() == Looper.getMainLooper()) return bridge.getWebView().getSettings().getUserAgentString();
                // If the UI thread does not answer within two seconds, ua[0] stays null and the
                // http.agent system property, or the fixed fallback, is used.
                latch.await(2, TimeUnit.SECONDS);
                if (ua[0] != null) return ua[0];
            }
        } catch (Exception ignored) {}
        return System.getProperty("http.agent", "Harbor");
    }

    private void maybeAskLegacyPermission() {
        // Asked only below API 29 with an attached activity; no caller waits for the answer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && getActivity() != null
                && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            getActivity().runOnUiThread(() -> ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_LEGACY_STORAGE));
        }
    }

    /**
     * Gives ids like "d<millis>_3"; synchronized so concurrent callers never get the same seq.
     */
    private synchronized String nextId() { return "d" + System.currentTimeMillis() + "_" + (++seq); }

    /** Stable logical key: the ?f= param, else the URL path without leading slashes. */
    static String keyFor(String url) {
        try {
            Uri u = Uri.parse(url);
            String f = u.getQueryParameter("f");
            if (f != null && !f.isEmpty()) return f;
            String path = u.getPath();
            return path != null ? path.replaceFirst("^/+", "") : url;
        } catch (Exception e) { return url; }
    }

    /**
     * With "report.pdf" taken, tries "report (1).pdf" through "report (999).pdf", then
     * "report_<millis>.pdf". Since dot must be above 0, ".env" is treated as having no extension.
     */
    private static File uniqueFile(File dir, String name) {
        File f = new File(dir, name);
        if (!f.exists()) return f;
        String base = name, ext = "";
        int dot = name.lastIndexOf('.');
        if (dot > 0) { base = name.substring(0, dot); ext = name.substring(dot); }
        for (int i = 1; i < 1000; i++) {
            File c = new File(dir, base + " (" + i + ")" + ext);
            if (!c.exists()) return c;
        }
        return new File(dir, base + "_" + System.currentTimeMillis() + ext);
    }

    static String safeName(String n) {
        // Backslash, slash, colon, asterisk, question mark, quote, angle brackets, pipe and
        // control characters become "_"; "a/b:c.txt" becomes "a_b_c.txt".
        String s = (n == null ? "" : n).replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        if (s.isEmpty() || s.equals(".") || s.equals("..")) s = "file";
        // Over 120 characters, a final extension of at most 10 characters is kept: a 130-character
        // name ending ".pdf" becomes its first 116 characters plus ".pdf"; otherwise the first 120
        // characters are kept.
        if (s.length() > 120) {
            String base = s, ext = "";
            int dot = s.lastIndexOf('.');
            if (dot > 0 && s.length() - dot <= 10) { base = s; ext = s.substring(dot); }
            s = base.substring(0, 120 - ext.length()) + ext;
        }
        return s;
    }

    private static String nameFromDisposition(String disposition) {
        if (disposition == null) return null;
        // The RFC 5987 form is preferred: filename*=UTF-8''r%C3%A9sum%C3%A9.pdf decodes to
        // "résumé.pdf". URLDecoder also turns "+" into a space.
        Matcher star = Pattern.compile("filename\\*\\s*=\\s*(?:UTF-8|utf-8)''([^;]+)").matcher(disposition);
        try { if (star.find()) return URLDecoder.decode(star.group(1).trim(), "UTF-8"); } catch (Exception ignored) {}
        // Fallback for the plain form, with or without quotes; a decode error above also lands
        // here.
        Matcher m = Pattern.compile("filename\\s*=\\s*\"?([^\";]+)\"?").matcher(disposition);
        return m.find() ? m.group(1).trim() : null;
    }

    /** Replace a missing or generic type (application/octet-stream,
     *  application/force-download) with the one implied by the file extension. */
    static String normalizeMime(String mime, String name) {
        // "Application/PDF " becomes "application/pdf".
        String m = mime == null ? "" : mime.trim().toLowerCase(java.util.Locale.ROOT);
        if (!m.isEmpty() && !m.equals("application/octet-stream") && !m.equals("application/force-download")) return m;
        // dot >= 0, so a bare ".pdf" still yields the pdf type.
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            String guessed = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(java.util.Locale.ROOT));
            if (guessed != null) return guessed;
        }
        // With no known extension a generic type stays as given, and an empty one becomes
        // application/octet-stream.
        return m.isEmpty() ? "application/octet-stream" : m;
    }
}
