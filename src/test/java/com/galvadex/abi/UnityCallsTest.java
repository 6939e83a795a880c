package com.galvadex.abi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.galnotra.sdk.uni.inde.UniIndeSDK;

import org.junit.Test;

public class UnityCallsTest extends AppTestBase {

    @Test
    public void channelLoginLoadsSaveAndPurchasesOnFirstLaunchOnly() throws Exception {
        backendPost("/api/sdk/save/upload", "plat_uid=&record=level%3D7");
        backendPost("/pay/new_report_single_pay", "plat_uid=&item_id=gold_pack");
        launchIdentified("张三", IdentityTest.ADULT);
        assertEquals("", activity.channelLogin(""));
        await(() -> output().contains("[native] onGameRecordCallback(level=7)"));
        await(() -> output().contains("[native] onPurchaseResumedCallback([\"gold_pack\"])"));
        assertTrue(UniIndeSDK.getInstance().shouldShowLinkPhoneButton());
        assertFalse(UniIndeSDK.getInstance().isLoginValid());

        activity.channelLogin("");
        await(() -> backend.requests("/api/sdk/phone/linked").size() == 2);
        settle();
        assertEquals(1, backend.requests("/api/sdk/save/load").size());
    }

    @Test
    public void smallCallsAnswerUnity() {
        launch();
        assertEquals("taptap_inapp", activity.getChannel(""));
        // The signature check stays in force: this build is not signed with the release key.
        assertEquals("", activity.checkAPP(""));
        assertEquals("", activity.showToast("你好"));
        assertEquals("你好", toast());
        assertEquals("", activity.scanPath("/sdcard/DCIM/a.png"));

        activity.checkExternalStoragePermission("");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answerPermissions(shadowOf(activity).getNextStartedActivityForResult(), false);
        assertTrue(unity().get(0).contains("OnCheckExternalStoragePermissionResult") && unity().get(0).contains("-1"));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.checkExternalStoragePermission("");
        assertTrue(unity().get(1).contains("OnCheckExternalStoragePermissionResult") && unity().get(1).contains("\\\"code\\\":0"));
    }
}
