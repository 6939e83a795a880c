/*
 * Checks that reportEvent from the native game writes one JSON object per line into log files
 * under the app's external data folder, tagged with the app, game and channel ids. It also checks
 * that the logger deletes its oldest file when the folder outgrows its size cap.
 */
package com.galvadex.abi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.galnotra.sdk.logger.LogManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class ReportTest extends AppTestBase {

    private File logFolder() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.galvadex.abi/lilith_sdk/log");
    }

    /**
     * Scans every log file line by line and keeps the last item whose event matches, so later
     * reports of the same event win; it returns null when none is found.
     */
    private JSONObject lastItem(String event) throws Exception {
        JSONObject found = null;
        for (File f : logFolder().listFiles()) {
            for (String line : Files.readAllLines(f.toPath())) {
                JSONObject item = new JSONObject(line);
                if (event.equals(item.optString("event"))) {
                    found = item;
                }
            }
        }
        return found;
    }

    @Test
    public void reportEventIsLoggedWithTheGamesIds() throws Exception {
        launch();
        callNative("reportEvent", "level_up", new String[] {"3", "x"});
        JSONObject item = lastItem("level_up");
        assertEquals("3", item.getJSONArray("args").getString(0));
        assertEquals("x", item.getJSONArray("args").getString(1));
        // A game may pass no argument array at all.
        callNative("reportEvent", "tutorial_done", null);
        // A null argument array is logged as an empty args array.
        assertEquals(0, lastItem("tutorial_done").getJSONArray("args").length());
        assertEquals("1003001", item.getString("app_id"));
        assertEquals("10047", item.getString("game_id"));
        assertEquals("taptap", item.getString("channel_id"));
        // The first launch after install is recorded too.
        assertTrue(lastItem("install") != null);
    }

    @Test
    public void fullLogFolderDropsItsOldestFile() throws Exception {
        launch();
        File old = new File(logFolder(), "20200101.log");
        // A 4096-byte file dated thirty days back is larger than the 1024-byte cap set below and
        // older than the current log.
        Files.write(old.toPath(), new byte[4096]);
        old.setLastModified(System.currentTimeMillis() - 86400000L * 30);
        // The cap is a private static field, so reflection lowers it for this one call, and the
        // finally block restores it so later tests keep the usual limit.
        Field cap = LogManager.class.getDeclaredField("sMaxFolderSize");
        cap.setAccessible(true);
        long before = cap.getLong(null);
        cap.setLong(null, 1024);
        try {
            callNative("reportEvent", "first_pay", new String[] {"600"});
        } finally {
            cap.setLong(null, before);
        }
        assertFalse(old.exists());
        assertTrue(lastItem("first_pay") != null);
        List<String> left = List.of(logFolder().list());
        // Only the file holding first_pay remains after the pruning.
        assertEquals(1, left.size());
    }
}
