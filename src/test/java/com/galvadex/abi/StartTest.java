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

    @Test
    public void illegalUserDialogClosesTheGame() throws Exception {
        launch();
        channel().userIllegalAndCloseGame(activity);
        settle();
        assertEquals(string(R.string.lilith_uni_inde_sdk_close_game),
                ((android.widget.Button) view(R.id.btn_dialog_confirm)).getText().toString());
        assertExits(() -> view(R.id.btn_dialog_confirm).performClick());
    }

    @Test
    public void lifecycleIsForwardedAndDestroyRemovesTheObservers() {
        launch();
        controller.pause().resume().newIntent(new android.content.Intent("again"));
        assertEquals("again", activity.getIntent().getAction());
        // A failed pay is heard by Unity and the native game while the activity lives.
        UniIndeSDK.getInstance().startPayWithApplyingOrderId(null, null, null);
        settle();
        assertTrue(unity().get(0).contains("OnPayResult") && unity().get(0).contains("-23"));
        assertTrue(output().contains("[native] onPayCallback(false, null, -23, null)"));

        controller.pause().stop().destroy();
        UniIndeSDK.getInstance().startPayWithApplyingOrderId(null, null, null);
        settle();
        assertEquals(1, unity().size());
        assertEquals(1, output().split("onPayCallback", -1).length - 1);
    }
}
