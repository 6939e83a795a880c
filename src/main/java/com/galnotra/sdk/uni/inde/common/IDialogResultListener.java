package com.galnotra.sdk.uni.inde.common;

/**
 * The result of a dialog or a request, handed to the caller through onDataResult(T).
 */
public interface IDialogResultListener<T> extends IProtocolDialogResultListener<T>
{
}
