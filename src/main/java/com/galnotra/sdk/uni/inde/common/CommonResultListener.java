package com.galnotra.sdk.uni.inde.common;

/**
 * A result together with the server's data as text.
 */
public interface CommonResultListener<T>
{

    /**
     * In the save-load reply, data is null whenever result is false.
     */
    public void onDataResult(T result, String data);

}
