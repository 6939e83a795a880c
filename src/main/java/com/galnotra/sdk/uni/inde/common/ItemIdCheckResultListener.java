package com.galnotra.sdk.uni.inde.common;

/**
 * The items the server has recorded as bought, and whether the asked item is among them.
 */
public interface ItemIdCheckResultListener
{

    /**
     * Arguments in order: the outcome, the recorded item ids, and the asked item.
     */
    public void itemIdCheckCallBack(boolean bRet, String[] itemIdList, String curItemId);

}
