/*
 * Stand-in for Adjust's IMEI plugin (com.adjust.sdk.imei.AdjustImei), whose artifact is not on
 * Maven Central. Reading the IMEI is left to the device; here there is none to read.
 */
package com.adjust.sdk.imei;

public class AdjustImei {

    public static void readImei() {
    }
}
