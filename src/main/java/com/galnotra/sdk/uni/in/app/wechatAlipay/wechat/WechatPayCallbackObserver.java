/*
 * Observer that unpacks WeChat callback notifications and passes only pay responses to onPayResp.
 * For the callback command it reads slot 0 as a BaseResp. Empty payloads, other commands and
 * non-PayResp responses are ignored, and onPayResp does nothing unless overridden.
 */
package com.galnotra.sdk.uni.in.app.wechatAlipay.wechat;

import com.galnotra.sdk.uni.in.app.wechatAlipay.BaseUniWechatAlipayProxy;
import com.galnotra.sdk.uni.inde.observer.BaseObserver;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

public abstract class WechatPayCallbackObserver extends BaseObserver {
	public WechatPayCallbackObserver() {
	}

	@Override
	public final void onUpdate(int arg, Object[] obj) {
		switch(arg) {
		case BaseUniWechatAlipayProxy.CMD_WECHAT_PAY_CALLBACK:
			if(obj == null || obj.length <= 0) {
				return;
			}

			BaseResp resp = (BaseResp)obj[0];
			if(resp instanceof PayResp) {
				this.onPayResp((PayResp)resp);
			}
		default:
		}
	}

	protected void onPayResp(PayResp resp) {
	}
}
