package com.galnotra.sdk.uni.inde.common;

/**
 * The server's answer to a gift code: success, whether it is a discount, the error code and the
 * item it names.
 */
public interface CDkeyDialogResultListener
{

    /**
     * Both flags are positional booleans, so callers must keep status before isDiscount.
     */
    public void itemIdCheckCallBack(boolean status, boolean isDiscount, int errorCode, String itemId);

}
