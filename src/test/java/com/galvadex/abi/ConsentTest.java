/*
 * Checks privacy consent on a launched app: agreeing stores the flag in protocol_sharePererence,
 * notifies SDK observers and opens the real-name dialog. Refusing on both pages ends the process
 * without storing consent, and Unity's ShowPrivacy or the native showProtocol brings the terms
 * back.
 */
package com.galvadex.abi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.galnotra.sdk.uni.inde.UniIndeSDK;
import com.galnotra.sdk.uni.inde.dialog.UserIDCardDialog;
import com.galnotra.sdk.uni.inde.observer.UniIndeSDKObserver;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ConsentTest extends AppTestBase {

    private final List<Boolean> protocolResults = new ArrayList<>();
    /**
     * Records each isAgree the SDK reports, so a test sees how many notifications arrived and in
     * what order.
     */
    private final UniIndeSDKObserver observer = new UniIndeSDKObserver() {
        @Override
        protected void onProtocol(boolean isAgree) {
            protocolResults.add(isAgree);
        }
    };

    private boolean agreed() {
        return activity.getSharedPreferences("protocol_sharePererence", 0).getBoolean("isAgreeProtocol", false);
    }

    @Test
    public void agreeingStoresConsentNotifiesAndAsksRealName() {
        launch();
        UniIndeSDK.getInstance().addObserver(observer);
        tap(R.id.btn_protocol_confirm);
        assertTrue(agreed());
        assertEquals(List.of(true), protocolResults);
        assertTrue(UserIDCardDialog.isShowUserIDCardDialog());
        assertTrue(dialog().isShowing());
        assertTrue(dialog().findViewById(R.id.et_userCode) != null);
    }

    @Test
    public void refusingTwiceEndsTheApp() {
        launch();
        tap(R.id.btn_protocol_cancle);
        // The first refusal only swaps the first page of text for the second, inside the same
        // dialog.
        assertEquals(View.GONE, view(R.id.ll_domestic_protocol_content_1).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.ll_domestic_protocol_content_2).getVisibility());
        assertExits(() -> view(R.id.btn_protocol_noagree).performClick());
        assertTrue(activity.isFinishing());
        assertFalse(agreed());
    }

    @Test
    public void unityShowPrivacyAsksAgainAndSecondPageAgreeCounts() throws Exception {
        launch();
        tap(R.id.btn_protocol_confirm);
        assertTrue(agreed());
        // Added after the first agree, so the single true expected later comes from the second
        // page's agree button alone.
        UniIndeSDK.getInstance().addObserver(observer);
        assertEquals("", activity.ShowPrivacy(""));
        settle();
        // ShowPrivacy answers an empty string and clears the stored consent before asking again.
        assertFalse(agreed());
        tap(R.id.btn_protocol_cancle);
        tap(R.id.btn_protocol_agree);
        assertTrue(agreed());
        assertEquals(List.of(true), protocolResults);
        callNative("showProtocol");
        settle();
        assertTrue(view(R.id.btn_protocol_confirm).isShown());
    }
}
