/*
 * Keeps one process-wide Toast built from a string resource: each initToastUtil cancels the toast
 * it held before making a short one, and show displays the latest.
 */
package com.galnotra.sdk.uni.inde.common;

import android.content.Context;
import android.widget.Toast;

/**
 * One toast at a time: a new message replaces the one still showing.
 */
public class ToastUtil
{

    private static ToastUtil sInstance;

    private Toast mToast;

    public static synchronized ToastUtil getInstance()
    {
        if (sInstance == null) {
            sInstance = new ToastUtil();
        }
        return sInstance;
    }

    public void initToastUtil(Context context, int resId)
    {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
    }

    public void show()
    {
        // Before the first initToastUtil there is nothing to show, and the call does nothing.
        if (mToast != null) {
            mToast.show();
        }
    }
}
