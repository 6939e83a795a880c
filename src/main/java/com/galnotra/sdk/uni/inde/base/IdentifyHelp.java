package com.galnotra.sdk.uni.inde.base;

import android.content.Context;

import com.galnotra.sdk.uni.inde.Utils;
import com.galnotra.sdk.uni.inde.common.IDialogResultListener;
import com.galnotra.sdk.uni.inde.network.WrapHttpsHelper;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

/**
 * Real-name helpers for the minors' play time and spending checks: ID number validation, age and
 * holiday checks, server time, and storage of the LoaclUser.
 */
public class IdentifyHelp
{

    /**
     * Preferences file and key under which the LoaclUser is stored.
     */
    private static final String NAME = "loacl_user";

    /**
     * Server time minus device time, in milliseconds; 0 until the server has replied.
     */
    private static volatile long timeOffset = 0;

    /**
     * Weights of the first 17 digits for the ISO 7064 MOD 11-2 check character.
     */
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};

    /**
     * Check character for each remainder of the weighted sum modulo 11.
     */
    private static final String CHECK_CODES = "10X98765432";

    /**
     * Statutory public holidays in mainland China (yyyyMMdd). 2025 and 2026 are the official
     * holiday periods of the State Council notices; 2027 holds the statutory days of the
     * national holiday rules (eve and first three days of the Spring Festival, May 1-2, Oct 1-3).
     */
    private static final Set<String> HOLIDAYS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            // 2025
            "20250101",
            "20250128", "20250129", "20250130", "20250131", "20250201", "20250202", "20250203", "20250204",
            "20250404", "20250405", "20250406",
            "20250501", "20250502", "20250503", "20250504", "20250505",
            "20250531", "20250601", "20250602",
            "20251001", "20251002", "20251003", "20251004", "20251005", "20251006", "20251007", "20251008",
            // 2026
            "20260101", "20260102", "20260103",
            "20260215", "20260216", "20260217", "20260218", "20260219", "20260220", "20260221", "20260222",
            "20260223",
            "20260404", "20260405", "20260406",
            "20260501", "20260502", "20260503", "20260504", "20260505",
            "20260619", "20260620", "20260621",
            "20260925", "20260926", "20260927",
            "20261001", "20261002", "20261003", "20261004", "20261005", "20261006", "20261007",
            // 2027
            "20270101",
            "20270205", "20270206", "20270207", "20270208",
            "20270405",
            "20270501", "20270502",
            "20270609",
            "20270915",
            "20271001", "20271002", "20271003")));

    /**
     * Stores the object (a Serializable LoaclUser) in the preferences.
     */
    public static void saveObject(Context context, Object obj)
    {
        Utils.saveObject(context, obj, NAME);
    }

    /**
     * Reads the stored object, or null when none is stored.
     */
    public static Object readObject(Context context)
    {
        return Utils.readObject(context, NAME);
    }

    /**
     * Asks the server for its time without blocking; the reply updates the kept offset. Returns
     * the time known now, in milliseconds, as a string.
     */
    public static String getTimeFromServer()
    {
        // The request is asynchronous. The value returned below uses the offset from an earlier
        // reply, so a first call returns device time.
        WrapHttpsHelper.getInstance().getServerTime(new IDialogResultListener<Long>()
        {
            @Override
            public void onDataResult(Long result)
            {
                // null means the request failed; the previous offset is kept.
                if (result != null && result > 0)
                {
                    // Measured when the reply arrives, so the offset lags by the network delay.
                    // For example, a server time of 1000500 with a device time of 1000000 gives
                    // +500.
                    timeOffset = result - System.currentTimeMillis();
                }
            }
        });
        return String.valueOf(getTime());
    }

    /**
     * Now by the server's clock once known, else by the device clock, in milliseconds.
     */
    public static long getTime()
    {
        // Before any reply this is plain device time.
        return System.currentTimeMillis() + timeOffset;
    }

    /**
     * True when a person born on bornDate (yyyyMMdd) has reached the given age in full years on
     * todayYyyyMMdd, the birthday included; false for null or malformed dates.
     */
    public static boolean hasReachedAge(int age, String bornDate, String todayYyyyMMdd)
    {
        if (!isValidDate(bornDate) || !isValidDate(todayYyyyMMdd))
        {
            return false;
        }
        // Example: born 20080315, today 20260314. 2026 - 2008 = 18, then 314 < 315 gives 17, so
        // age 18 is reached only on 20260315.
        int years = Integer.parseInt(todayYyyyMMdd.substring(0, 4)) - Integer.parseInt(bornDate.substring(0, 4));
        // MMdd is compared as numbers, e.g. 1231 against 0101 = 101. In other years, a 29 February
        // birthday counts as reached on 0301.
        if (Integer.parseInt(todayYyyyMMdd.substring(4)) < Integer.parseInt(bornDate.substring(4)))
        {
            years--;
        }
        return years >= age;
    }

    /**
     * True when both times fall in the same month of the same year (device time zone).
     */
    public static boolean isSameMonth(long time1, long time2)
    {
        // Calendar.getInstance uses the default time zone, so the month boundary moves with it.
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(time1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(time2);
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
    }

    /**
     * True when the time falls on a statutory public holiday in mainland China (device time zone).
     */
    public static boolean isHoliday(long time)
    {
        // Any day not in HOLIDAYS returns false, including every day after 20271003.
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date(time));
        return HOLIDAYS.contains(day);
    }

    /**
     * Checks an 18-character mainland ID number. Returns "" when valid, else a short reason.
     * The context is not used and may be null.
     */
    public static String IDCardValidate(Context context, String idCard)
    {
        // The length is checked first so the loops and substrings below stay in range.
        if (idCard == null || idCard.length() != 18)
        {
            return "身份证号码长度应该为18位";
        }
        for (int i = 0; i < 17; i++)
        {
            char c = idCard.charAt(i);
            if (c < '0' || c > '9')
            {
                return "身份证号码应为数字";
            }
        }
        // Characters 7-14, indices 6 to 13, hold the birth date.
        String birth = idCard.substring(6, 14);
        // Today is taken by server time once known, in the device time zone. Plain string
        // comparison works because both values are 8 digits.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date(getTime()));
        if (!isValidDate(birth) || Integer.parseInt(birth.substring(0, 4)) < 1900 || birth.compareTo(today) > 0)
        {
            return "身份证生日无效";
        }
        int sum = 0;
        for (int i = 0; i < 17; i++)
        {
            // Only the first 17 characters are weighted; the 18th is the check character.
            sum += (idCard.charAt(i) - '0') * WEIGHTS[i];
        }
        // Uppercased so that a lowercase x is accepted.
        char check = Character.toUpperCase(idCard.charAt(17));
        // Remainder r picks CHECK_CODES.charAt(r), e.g. r = 0 gives '1' and r = 2 gives 'X'.
        if (check != CHECK_CODES.charAt(sum % 11))
        {
            return "身份证校验码无效";
        }
        return "";
    }

    /**
     * True for an existing calendar date written as 8 digits, yyyyMMdd.
     */
    private static boolean isValidDate(String date)
    {
        if (date == null || date.length() != 8)
        {
            return false;
        }
        for (int i = 0; i < 8; i++)
        {
            char c = date.charAt(i);
            if (c < '0' || c > '9')
            {
                return false;
            }
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        // Strict parsing rejects dates like 20250230 instead of rolling them into March.
        format.setLenient(false);
        // UTC has no daylight saving gap at midnight, so every real date parses.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        ParsePosition position = new ParsePosition(0);
        // Index 8 means the whole string was consumed.
        return format.parse(date, position) != null && position.getIndex() == 8;
    }

}
