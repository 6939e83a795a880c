/*
 * Drives the game-facing native entry points through callNative after launch() and checks three
 * things: what they return, what they leave in the captured output, and what they ask of the
 * simulated backend and Android shadows. Query methods return fixed channel facts. Channel-less
 * actions must not print a "[native]" callback. Permission checks travel from a request or a
 * rationale dialog back to the game as onPermissionCallback with true or false.
 */
package com.galvadex.abi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class NativeBridgeTest extends AppTestBase {

    @Test
    public void queriesAnswerTheNativeGame() throws Exception {
        launch();
        // The type, version and channel strings are constants of this build, so a change in any of
        // them breaks the exact match here.
        assertEquals("taptap_inapp", callNative("getType"));
        assertEquals("5.0.0", callNative("getThirdPartyVersion"));
        assertEquals("taptap", callNative("getChannelID"));
        assertEquals(0, callNative("getInitErrorCode"));
        // Login, switch, quit, exit and SKU queries report as unavailable, while pay, phone
        // linking, gift codes and in-app unlocking report as available.
        assertEquals(false, callNative("isLoginValid"));
        assertEquals(false, callNative("isSwitchValid"));
        assertEquals(false, callNative("isQuitValid"));
        assertEquals(false, callNative("isExitValid"));
        assertEquals(false, callNative("isQuerySkuValid"));
        assertEquals(true, callNative("isPayValid"));
        assertEquals(true, callNative("isLinkPhoneValid"));
        assertEquals(true, callNative("isGiftCodeValid"));
        assertEquals(true, callNative("shouldUnlockInApp"));
        // No login flow is offered, so both user queries answer null.
        assertNull(callNative("getCurrentUser"));
        assertNull(callNative("getLastUser"));
    }

    @Test
    public void channelLessCallsDoNothingAndGameStartAsksForThePhone() throws Exception {
        launch();
        callNative("login");
        callNative("switchAccount");
        callNative("quit");
        callNative("exit");
        // The cast keeps the String array as one argument instead of letting varargs spread it
        // into separate arguments.
        callNative("querySkus", (Object) new String[] {"sku1"});
        callNative("onGameStart");
        // onGameStart is the only call here with a visible effect: it asks the backend whether the
        // phone is linked, and the wait ends once that request is recorded.
        await(() -> !backend.requests("/api/sdk/phone/linked").isEmpty());
        // None of the earlier calls may report back to the native game.
        assertFalse(output().contains("[native]"));
    }

    @Test
    public void sensitivePermissionsAreRequestedAndTheAnswerReachesTheGame() throws Exception {
        launch();
        assertEquals(true, callNative("shouldCheckPermissions"));
        callNative("checkPermissions");
        // The phone-state permission is the first one requested, so element zero of the shadow's
        // last request must be it.
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Denying first and granting second shows that both answers are forwarded and that a
        // refusal does not block asking again.
        answerPermissions(shadowOf(activity).getNextStartedActivityForResult(), false);
        assertTrue(output().contains("[native] onPermissionCallback(false)"));

        callNative("checkPermissions");
        answerPermissions(shadowOf(activity).getNextStartedActivityForResult(), true);
        assertTrue(output().contains("[native] onPermissionCallback(true)"));
    }

    @Test
    public void rationaleDialogLeadsToSettingsOrRefusal() throws Exception {
        launch();
        // With rationale turned on, checkPermissions shows an explaining dialog instead of
        // requesting straight away.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        callNative("checkPermissions");
        settle();
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(rationale).getMessage().toString().startsWith("艾彼"));
        // The positive button sends the player to this app's system settings page rather than
        // requesting again.
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());

        callNative("checkPermissions");
        settle();
        // The negative button on a second rationale dialog counts as a refusal and reaches the
        // game as false.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(output().contains("[native] onPermissionCallback(false)"));
    }
}
