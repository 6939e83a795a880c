/*
 * Parses the result string from the Alipay PayTask into a status code and three quoted fields
 * using regular expressions. parse sets a field only when its pattern matches, so a fresh instance
 * keeps status 0 and null strings for anything unmatched; the getters trim the strings.
 */
package com.galnotra.sdk.uni.in.app.wechatAlipay.alipay;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResultParser {

    /**
     * The named status values are compared in AliPayStrategy's switch; any other value goes to its
     * default branch.
     */
    public static final int PAY_SUCCESS = 9000;

    public static final int PAY_PROCESSING = 8000;

    public static final int PAY_FAILED = 4000;

    public static final int PAY_CANCELED = 6001;

    public static final int PAY_NETWORK_ERR = 6002;

    private int mResultStatus;

    private String mSuccess;

    private String mOutTradeNO;

    private String mSign;

    public void parse(String result) {

        if (result != null && result.length() > 0) {

            // For example, "resultStatus={9000};memo={}" yields 9000; only the first occurrence is
            // read.
            Pattern pattern = Pattern.compile("resultStatus=\\{(\\d+)\\}");
            Matcher m = pattern.matcher(result);
            if (m.find()) {
                try {
                    // A digit run too long for an int throws, and the status keeps its previous
                    // value.
                    mResultStatus = Integer.parseInt(m.group(1));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            // Captures lazily up to the first quote not preceded by a backslash, with no
            // whitespace allowed. For example, sign="x\"y" captures x\"y, and an empty value
            // sign="" does not match.
            Pattern psign = Pattern.compile("sign=\\\"(\\S*?[^\\\\])\\\"");
            Matcher m_sign = psign.matcher(result);
            if (m_sign.find()) {
                mSign = m_sign.group(1);
            }

            Pattern pOut = Pattern.compile("out_trade_no=\\\"(\\S*?[^\\\\])\\\"");
            Matcher m_out_trade_no = pOut.matcher(result);
            if (m_out_trade_no.find()) {
                mOutTradeNO = m_out_trade_no.group(1);
            }

            // Only the literal true or false is captured; any other value leaves mSuccess
            // unchanged.
            Pattern pSuccess = Pattern.compile("success=\\\"(true|false)\\\"");
            Matcher m_success = pSuccess.matcher(result);
            if (m_success.find()) {
                mSuccess = m_success.group(1);
            }

        }

    }

    public int getResultStatus() {
        return mResultStatus;
    }

    public String getSign() {
        return mSign == null ? null : mSign.trim();
    }

    public String getOutTradeNO() {
        return mOutTradeNO == null ? null : mOutTradeNO.trim();
    }

    public String getSuccess() {
        return mSuccess == null ? null : mSuccess.trim();
    }
}
