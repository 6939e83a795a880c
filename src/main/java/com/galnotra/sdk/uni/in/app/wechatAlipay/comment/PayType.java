/*
 * Payment methods with numeric codes, 3 for Alipay and 4 for WeChat, read through getPayType.
 */
package com.galnotra.sdk.uni.in.app.wechatAlipay.comment;

import java.io.Serializable;

public enum PayType implements Serializable {
    TYPE_ALI(3),
    TYPE_WECHAT(4),
    ;

    private int payType;
    PayType(int payType) {
        this.payType = payType ;
    }

    public int getPayType() {
        return payType;
    }
}
