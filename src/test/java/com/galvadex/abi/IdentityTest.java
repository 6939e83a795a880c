/*
 * Checks real-name verification and the minor play-time rules against the app's server, with both
 * the server's clock and the app's view of it moved to a chosen time. Adults are stored as
 * identified and get no play limit. A twelve-year-old outside the allowed hours gets a dialog that
 * ends the process; inside those hours a repeating check runs until the activity is destroyed.
 * Input faults are toasted before any request is sent, and the ID number, age and month helpers
 * are tested directly.
 */
package com.galvadex.abi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.galnotra.sdk.uni.in.app.taptap.UniInappTapTap;
import com.galnotra.sdk.uni.inde.Utils;
import com.galnotra.sdk.uni.inde.base.IdentifyHelp;
import com.galnotra.sdk.uni.inde.base.LoaclUser;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class IdentityTest extends AppTestBase {

    static final String ADULT = "110105199003070017";
    static final String AGED_12 = "110105201406010019";
    static final String UNDER_8 = "110105202001010015";

    @Test
    public void adultIsVerifiedStoredAndUnlimited() {
        launchIdentified("张三", ADULT);
        // The verify form carries the ID number exactly as typed.
        assertEquals(ADULT, backend.requests("/api/sdk/identity/verify").get(0).get("identity_code"));
        LoaclUser stored = (LoaclUser) IdentifyHelp.readObject(activity);
        assertTrue(stored.isIdentified());
        assertEquals("19900307", stored.getBirthDate());
        settle();
        assertFalse(dialog().isShowing());
        assertEquals(null, playTimeDialog());
    }

    /** The play-time dialog, the only plain AlertDialog with a message. */
    private AlertDialog playTimeDialog() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence message = alert == null ? null : shadowOf(alert).getMessage();
        return message != null && message.toString().equals(string(R.string.lilith_uni_inde_sdk_play_invalid_time)) ? alert : null;
    }

    /** Sets the server's clock, and what the app knows of it, to that local time; null puts both back. */
    private void serverTime(Calendar at) throws Exception {
        // The offset is the target minus now: a target one hour ahead gives 3,600,000 ms, and null
        // gives 0, which puts both clocks back to real time.
        long offset = at == null ? 0 : at.getTimeInMillis() - System.currentTimeMillis();
        backend.clockOffset = offset;
        Field known = IdentifyHelp.class.getDeclaredField("timeOffset");
        known.setAccessible(true);
        // IdentifyHelp.timeOffset is static, so it is set with a null receiver and outlives the
        // test unless serverClockBack clears it.
        known.setLong(null, offset);
    }

    @After
    public void serverClockBack() throws Exception {
        serverTime(null);
    }

    /** Launches with the server's clock at that local time and identifies a twelve-year-old. */
    private void launchMinorAt(Calendar at) throws Exception {
        launch();
        // The launch's own time reply is in before the clock is set.
        await(() -> !backend.requests("/api/sdk/time").isEmpty());
        settle();
        // The clock is set after launch and before identifying, so the age and play-hour checks
        // see the chosen time.
        serverTime(at);
        identify("李四", AGED_12);
    }

    @Test
    public void minorOutsidePlayHoursIsToldToLeave() throws Exception {
        // The play-time dialog ends the process it appears in; this process has shown none yet.
        Field shown = UniInappTapTap.class.getDeclaredField("showDialog");
        shown.setAccessible(true);
        shown.setBoolean(channel(), false);
        // Wednesday 20:30 by the server's clock is outside the window.
        launchMinorAt(new GregorianCalendar(2025, Calendar.MARCH, 12, 20, 30));
        await(() -> playTimeDialog() != null);
        AlertDialog timeUp = playTimeDialog();
        // Its positive button calls System.exit, which assertExits turns into a caught exception.
        assertExits(() -> timeUp.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void minorsPlayCheckEndsWithTheActivity() throws Exception {
        // Friday 20:30 is inside the window, so the minute check keeps running.
        launchMinorAt(new GregorianCalendar(2025, Calendar.MARCH, 14, 20, 30));
        assertEquals(null, playTimeDialog());
        Field timer = UniInappTapTap.class.getDeclaredField("timer");
        timer.setAccessible(true);
        // The channel's Timer for the repeating check, read before the activity goes away.
        Timer playCheck = (Timer) timer.get(channel());
        controller.pause().stop().destroy();
        // Timer.schedule throws IllegalStateException for a fresh task only when the timer was
        // cancelled or its thread ended, so the throw shows that destroy stopped the check.
        assertThrows(IllegalStateException.class, () -> playCheck.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    @Test
    public void emptyNameBadIdAndRefusalEachToast() throws Exception {
        launch();
        tap(R.id.btn_protocol_confirm);
        type(R.id.et_userCode, ADULT);
        tap(R.id.btn_dialog_confirm);
        // With the name empty and a valid ID number, the name check fires first.
        assertEquals(string(R.string.lilith_uni_inde_sdk_user_name_invalid), toast());

        type(R.id.et_userName, "张三");
        // One character differs from ADULT, so the number fails validation and no verify request
        // is sent.
        type(R.id.et_userCode, "110105199003070018");
        tap(R.id.btn_dialog_confirm);
        assertEquals(string(R.string.lilith_uni_inde_sdk_user_id_invalid), toast());
        assertTrue(backend.requests("/api/sdk/identity/verify").isEmpty());

        // The same ID was verified before under another name.
        backendPost("/api/sdk/identity/verify", "identity_code=" + ADULT + "&name=王五&nonce_str=1&sign=2");
        type(R.id.et_userCode, ADULT);
        tap(R.id.btn_dialog_confirm);
        await(() -> string(R.string.lilith_uni_inde_sdk_user_invalid).equals(toast()));
        assertFalse(LoaclUserNow().isIdentified());
    }

    private LoaclUser LoaclUserNow() {
        return com.galnotra.sdk.uni.inde.base.LoaclUserManager.getLoaclUserInstance(activity);
    }

    @Test
    public void idNumberAgeAndMonthRules() {
        // A valid number gives an empty string and any fault gives a message; a final X counts in
        // either case, while a 16-character number fails.
        assertEquals("", IdentifyHelp.IDCardValidate(null, "11010519491231002X"));
        assertEquals("", IdentifyHelp.IDCardValidate(null, "11010519491231002x"));
        assertNotEquals("", IdentifyHelp.IDCardValidate(null, "110105194912310021"));
        assertNotEquals("", IdentifyHelp.IDCardValidate(null, "110105199902300012"));
        assertNotEquals("", IdentifyHelp.IDCardValidate(null, "1101051949123100"));

        // The age is reached on the birthday itself, not on the day before.
        assertFalse(IdentifyHelp.hasReachedAge(18, "20080615", "20260614"));
        assertTrue(IdentifyHelp.hasReachedAge(18, "20080615", "20260615"));

        long dec = new GregorianCalendar(2025, Calendar.DECEMBER, 31, 23, 0).getTimeInMillis();
        long jan = new GregorianCalendar(2026, Calendar.JANUARY, 1, 1, 0).getTimeInMillis();
        long decBefore = new GregorianCalendar(2024, Calendar.DECEMBER, 5).getTimeInMillis();
        // isSameMonth needs both year and month to match: an hour either side of a new year
        // differs, as does the same month a year earlier, while 20 days of 86,400,000 ms back
        // stays in the month.
        assertFalse(IdentifyHelp.isSameMonth(dec, jan));
        assertFalse(IdentifyHelp.isSameMonth(dec, decBefore));
        assertTrue(IdentifyHelp.isSameMonth(dec, dec - 86400000L * 20));
    }

    @Test
    public void playWindowFollowsTheServersClock() throws Exception {
        // Friday and Wednesday at 20:30 by the server, whatever day the device shows.
        serverTime(new GregorianCalendar(2025, Calendar.MARCH, 14, 20, 30));
        // dateIsValid takes no time argument, so only the offset set above can change its answer.
        assertTrue(Utils.dateIsValid());
        serverTime(new GregorianCalendar(2025, Calendar.MARCH, 12, 20, 30));
        assertFalse(Utils.dateIsValid());
    }
}
