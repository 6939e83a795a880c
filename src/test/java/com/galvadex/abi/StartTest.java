package com.galvadex.abi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galnotra.sdk.uni.inde.UniIndeSDK;
import com.galnotra.sdk.uni.inde.dialog.ProtocolDialog;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void appStartsFromManifestWithProxyAndConsent() throws Exception {
        launch();
        assertEquals("taptap_inapp", activity.getChannel(""));
        assertEquals("taptap_inapp", callNative("getType"));
        assertTrue(activity.getFragmentManager().findFragmentByTag("DialogFragmentHelper:insertshowProcol") instanceof ProtocolDialog);
        assertEquals("taptap", UniIndeSDK.getInstance().getChannelID(activity));
        await(() -> !backend.requests("/api/sdk/time").isEmpty());
    }
}
