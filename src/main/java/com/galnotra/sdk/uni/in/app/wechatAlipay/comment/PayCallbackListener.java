/*
 * Callback contract that reports whether a payment check succeeded, along with the request and an
 * error description.
 */
package com.galnotra.sdk.uni.in.app.wechatAlipay.comment;

import com.galnotra.sdk.uni.inde.model.PayRequest;

/**
 *  支付回调接口
 */
public interface PayCallbackListener {
    void payCheckCallBack(boolean success, PayRequest payRequest , String  errDes);
}
