package ir.lanmero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.sun.net.httpserver.HttpsServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class DownloadTest extends BridgeTestBase {
    private TestMediaStore media;
    private HttpsServer server;
    private final CountDownLatch cancelled = new CountDownLatch(1);
    private String complete;
    private String failed;

    @Before
    public void serve() throws Exception {
        media = Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        server = LocalHttpsServer.start(exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/missing")) {
                exchange.sendResponseHeaders(404, -1);
            } else if (path.startsWith("/slow")) {
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(new byte[70_000]);
                exchange.getResponseBody().flush();
                try {
                    cancelled.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                exchange.getResponseBody().write(new byte[70_000]);
            } else {
                exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
                exchange.getResponseHeaders().add("Content-Disposition",
                        "attachment; filename=\"plain.pdf\"; filename*=UTF-8''%DA%AF%D8%B2%D8%A7%D8%B1%D8%B4.pdf");
                exchange.sendResponseHeaders(200, 5);
                exchange.getResponseBody().write("%PDF-".getBytes(StandardCharsets.US_ASCII));
            }
            exchange.close();
        });
        complete = listen("AtarDownload", "complete");
        failed = listen("AtarDownload", "failed");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private JSONObject download(JSONObject options) throws Exception {
        return finished(call("AtarDownload", "download", options));
    }

    private JSONObject save(JSONObject options) throws Exception {
        return finished(call("AtarDownload", "saveBase64", options));
    }

    /** The complete or failed event of the transfer whose id the call answered. */
    private JSONObject finished(JSONObject answer) throws Exception {
        String id = answer.getJSONObject("data").getString("id");
        await(() -> ended(complete, id) != null || ended(failed, id) != null);
        return ended(complete, id) != null ? ended(complete, id) : ended(failed, id);
    }

    private JSONObject ended(String listener, String id) {
        for (JSONObject message : messages(listener)) {
            JSONObject data = message.optJSONObject("data");
            if (id.equals(data.optString("id"))) return data;
        }
        return null;
    }

    private ContentValues row(JSONObject event) {
        return media.rows.get(Uri.parse(event.optString("uri")));
    }

    private String bytes(JSONObject event) throws Exception {
        return new String(Files.readAllBytes(media.file(Uri.parse(event.getString("uri"))).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void downloadSavesUnderHarborAndRemembersTheKey() throws Exception {
        String progress = listen("AtarDownload", "progress");
        JSONObject done = download(new JSONObject().put("url", "https://portal.example/files/report?x=1").put("key", "r1"));
        assertEquals("گزارش.pdf", done.getString("name"));
        assertEquals("application/pdf", done.getString("mime"));
        assertEquals("%PDF-", bytes(done));
        assertEquals("Download/Harbor", row(done).getAsString(MediaStore.Downloads.RELATIVE_PATH));
        assertEquals(0, (int) row(done).getAsInteger(MediaStore.Downloads.IS_PENDING));
        assertEquals(5, events(progress).get(0).getLong("loaded"));

        JSONObject status = call("AtarDownload", "status", new JSONObject().put("keys", new JSONArray().put("r1").put("r2")));
        JSONObject saved = status.getJSONObject("data").getJSONObject("done");
        assertEquals(1, saved.length());
        assertEquals(done.getString("uri"), saved.getJSONObject("r1").getString("uri"));
    }

    @Test
    public void theCallersNameWinsAndFailuresEndInFailed() throws Exception {
        JSONObject named = download(new JSONObject().put("url", "https://portal.example/f").put("name", "a/b.txt").put("mime", "Text/Plain"));
        assertEquals("a_b.txt", named.getString("name"));
        assertEquals("text/plain", named.getString("mime"));

        JSONObject missing = download(new JSONObject().put("url", "https://portal.example/missing.pdf"));
        assertEquals("HTTP 404", missing.getString("error"));
        assertFalse(missing.getBoolean("cancelled"));

        for (String url : new String[] {"https://portal.example.evil/x", "http://portal.example/x"}) {
            JSONObject answer = call("AtarDownload", "download", new JSONObject().put("url", url));
            assertEquals("URL not allowed", answer.getJSONObject("error").getString("message"));
        }
    }

    @Test
    public void cancelEndsARunningDownloadAndLeavesNoFile() throws Exception {
        String progress = listen("AtarDownload", "progress");
        String id = call("AtarDownload", "download", new JSONObject().put("url", "https://portal.example/slow.bin"))
                .getJSONObject("data").getString("id");
        await(() -> !messages(progress).isEmpty());
        assertTrue(call("AtarDownload", "cancel", new JSONObject().put("id", id)).getBoolean("success"));
        cancelled.countDown();
        await(() -> ended(failed, id) != null);
        assertTrue(ended(failed, id).getBoolean("cancelled"));
        assertTrue(media.rows.isEmpty());
    }

    @Test
    public void saveBase64TakesPlainBase64AndDataUrls() throws Exception {
        JSONObject plain = save(new JSONObject().put("data", "aGVsbG8=").put("name", "hi.txt").put("key", "k1"));
        assertEquals("hello", bytes(plain));
        assertEquals("text/plain", plain.getString("mime"));
        JSONObject dataUrl = save(new JSONObject().put("data", "data:text/plain;base64,aGk=").put("name", "b.txt"));
        assertEquals("hi", bytes(dataUrl));
        assertTrue(save(new JSONObject().put("data", "A").put("name", "c.txt")).has("error"));
        media.full = true;
        assertTrue(save(new JSONObject().put("data", "aGk=").put("name", "d.txt")).has("error"));
        assertEquals(2, media.rows.size());
        assertEquals("empty", call("AtarDownload", "saveBase64", new JSONObject()).getJSONObject("error").getString("message"));
    }

    @Test
    public void openShowsAChooserAndAGoneFileIsForgotten() throws Exception {
        JSONObject saved = save(new JSONObject().put("data", "aGVsbG8=").put("name", "hi.txt").put("key", "k1"));
        assertTrue(call("AtarDownload", "open", new JSONObject().put("key", "k1")).getBoolean("success"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(saved.getString("uri"), view.getData().toString());
        assertEquals("text/plain", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(call("AtarDownload", "open", new JSONObject().put("uri", saved.getString("uri"))).getBoolean("success"));

        activity.getContentResolver().delete(Uri.parse(saved.getString("uri")), null, null);
        JSONObject status = call("AtarDownload", "status", new JSONObject().put("keys", new JSONArray().put("k1")));
        assertEquals(0, status.getJSONObject("data").getJSONObject("done").length());
        assertFalse(activity.getSharedPreferences("atar_downloads", Context.MODE_PRIVATE).contains("k1"));
        assertEquals("not_found", call("AtarDownload", "open", new JSONObject().put("uri", saved.getString("uri")))
                .getJSONObject("error").getString("message"));
    }

    @Test
    public void aWebViewDownloadIsSavedUnderItsUrlKey() throws Exception {
        shadowOf(webView()).getDownloadListener().onDownloadStart("https://portal.example/get?f=docs/a.pdf",
                "UA", "attachment; filename=a.pdf", "application/pdf", 5);
        await(() -> !messages(complete).isEmpty());
        JSONObject done = messages(complete).get(0).getJSONObject("data");
        assertEquals("docs/a.pdf", done.getString("key"));
        assertEquals("a.pdf", done.getString("name"));
        assertEquals("%PDF-", bytes(done));
    }

    @Test
    public void namesKeysAndTypesFollowTheirRules() {
        assertEquals("file", AtarDownloadPlugin.safeName(" .. "));
        assertEquals("a_b_c_.pdf", AtarDownloadPlugin.safeName("a\\b:c\u0001.pdf"));
        String longName = AtarDownloadPlugin.safeName("x".repeat(200) + ".pdf");
        assertEquals(120, longName.length());
        assertTrue(longName.endsWith("x.pdf"));
        assertEquals("docs/a.pdf", AtarDownloadPlugin.keyFor("https://portal.example/get?f=docs/a.pdf"));
        assertEquals("files/a.pdf", AtarDownloadPlugin.keyFor("https://portal.example//files/a.pdf"));
        assertEquals("application/pdf", AtarDownloadPlugin.normalizeMime("application/force-download", "a.PDF"));
        assertEquals("application/x-thing", AtarDownloadPlugin.normalizeMime("application/x-thing", "a.pdf"));
        assertEquals("application/octet-stream", AtarDownloadPlugin.normalizeMime("", "a.unknown"));
        assertEquals("application/force-download", AtarDownloadPlugin.normalizeMime("application/force-download", "a"));
    }
}
