/*
 * Callback that receives a single result value of type T from a dialog.
 */
package com.galnotra.sdk.uni.inde.common;

public interface IProtocolDialogResultListener<T>
{

    public void onDataResult(T result);

}
