/*
 * Seeds a stored save through the backend and loads it into the game via channelLogin. It then
 * checks that a new saveRecord is uploaded promptly rather than on the ten-second fallback.
 */
package com.galvadex.abi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveRecordTest extends AppTestBase {

    @Test
    public void recordIsSavedOnceTheSaveHasLoaded() throws Exception {
        // The seed counts as the first upload, so the game's own save is the second.
        backendPost("/api/sdk/save/upload", "plat_uid=&record=level%3D7");
        launch();
        activity.channelLogin("");
        await(() -> output().contains("[native] onGameRecordCallback(level=7)"));
        long asked = System.currentTimeMillis();
        callNative("saveRecord", "level=9");
        await(() -> backend.requests("/api/sdk/save/upload").size() == 2);
        assertEquals("level=9", backend.requests("/api/sdk/save/upload").get(1).get("record"));
        // Sent as soon as asked, not after the 10 s fallback.
        assertEquals(true, System.currentTimeMillis() - asked < 9000);
    }
}
