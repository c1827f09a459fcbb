/*
 * Checks the startup sweep of cached files. Each test fakes cache entries as JSON records backed
 * by real empty files, lets app.onCreate() process the stored list, then checks which files
 * survive and which counters are written back.
 */
package com.quasazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quasazo.config.Config;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;

public class ImagesTest extends AppTestCase {

    private final JSONArray list = new JSONArray();

    private File cached(String key, int counter, int daysAgo) throws Exception {
        // The value is in epoch seconds, not milliseconds; for example, daysAgo 20 gives now minus
        // 1728000.
        long lastAccess = System.currentTimeMillis() / 1000 - daysAgo * 86400L;
        list.put(new JSONObject().put("key", key).put("counter", String.valueOf(counter)).put("last_access", String.valueOf(lastAccess)));
        File file = new File(Config.CACHE_DIR, key);
        // This fails if a file with that key already sits in the cache directory, so keys must
        // differ within a test.
        assertTrue(file.createNewFile());
        return file;
    }

    private JSONObject sweep() throws Exception {
        app.localVariable.setString("KEY_CACHE_FILES", list.toString());
        // onCreate reads KEY_CACHE_FILES, so the list has to be stored before it runs.
        app.onCreate();
        JSONObject byKey = new JSONObject();
        JSONArray left = new JSONArray(app.localVariable.getString("KEY_CACHE_FILES"));
        for (int i = 0; i < left.length(); i++) {
            byKey.put(left.getJSONObject(i).getString("key"), left.getJSONObject(i).getString("counter"));
        }
        return byKey;
    }

    @Test
    public void sweepKeepsOftenUsedEntriesAndReachesEveryOldOne() throws Exception {
        File once = cached("a_png", 1, 20);
        File never = cached("b_png", 0, 20);
        File often = cached("c_png", 3, 20);
        // This entry is only 14 days old with no uses, and it is expected to survive unchanged.
        File edge = cached("d_png", 0, 14);
        JSONObject left = sweep();
        assertFalse(once.exists());
        assertFalse(never.exists());
        assertTrue(often.exists());
        assertTrue(edge.exists());
        assertEquals(2, left.length());
        // The kept old entry's counter drops from 3 to 2.
        assertEquals("2", left.getString("c_png"));
        assertEquals("0", left.getString("d_png"));
    }
}
