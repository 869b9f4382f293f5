/*
 * Checks that the activity built by BridgeTestBase registers three plugins and answers calls from
 * the web layer. The call service reports success with an inactive audio state. Asked for the
 * status of a key that has never been downloaded, the download plugin also reports success, with
 * an empty "done" object.
 */
package ir.lanmero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends BridgeTestBase {
    @Test
    public void startsWithItsPluginsAndAnswersTheWebLayer() throws Exception {
        assertNotNull(activity.getBridge().getPlugin("AtarCallService"));
        assertNotNull(activity.getBridge().getPlugin("AtarDownload"));
        assertNotNull(activity.getBridge().getPlugin("PushNotifications"));

        JSONObject state = call("AtarCallService", "getAudioState", new JSONObject());
        assertTrue(state.getBoolean("success"));
        assertEquals(false, state.getJSONObject("data").getBoolean("active"));

        // "nothing" names no download, so the done map must come back with zero entries.
        JSONObject status = call("AtarDownload", "status",
                new JSONObject().put("keys", new JSONArray().put("nothing")));
        assertTrue(status.getBoolean("success"));
        assertEquals(0, status.getJSONObject("data").getJSONObject("done").length());
    }
}
