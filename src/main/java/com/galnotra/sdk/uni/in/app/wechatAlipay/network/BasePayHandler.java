/*
 * Base for handlers that POST a parameter map over HTTPS and hand the outcome to a subclass's
 * onReceive. The host depends on the helper's debug flag. Each reply is reduced to a success flag,
 * an error code and the response data before handleReceive forwards it.
 */
package com.galnotra.sdk.uni.in.app.wechatAlipay.network;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.galnotra.sdk.uni.inde.network.HttpsEngine;
import com.galnotra.sdk.uni.inde.network.WrapHttpsHelper;

import java.util.Map;

import org.json.JSONObject;

public abstract class BasePayHandler {
	private static final String TAG = "BasePayHandler";

	/**
	 * Shortcut that posts to the fixed single-apply pay path.
	 */
	protected final void sendHttpsRequest(final int cmd, final Map<String, String> attrs, Bundle bundle) {
		String path = "/api/sdk/pay/single_apply";
		this.sendHttpsRequest(cmd, path, attrs, bundle);
	}

	protected final void sendHttpsRequest(final int cmd, final String path, final Map<String, String> attrs, Bundle bundle) {
		// An empty path returns with no request and no callback, so onReceive is never called for
		// it.
		if(TextUtils.isEmpty(path)) {
			return ;
		}
		// Debug mode uses the test host on port 8443; otherwise port 0 is passed to the engine.
		WrapHttpsHelper.getInstance().getHttpEngine().postHttpRequestAsync("https", WrapHttpsHelper.getInstance().mIsDebug?"apptest.paysdk.example":"app.paysdk.example", WrapHttpsHelper.getInstance().mIsDebug?8443:0, path, attrs, bundle, new HttpsEngine.HttpRequestListener() {
			public void onSuccess(int statusCode, String content, Bundle bundle) {
				JsonResponse response = JsonResponse.parseData(content);
				// Error codes are -1 when there is no response object, the server's code when the
				// reply reports an error, and -2 when the request itself fails. Data is passed
				// only on success.
				if(response == null) {
					BasePayHandler.this.handleReceive(cmd, attrs, bundle, false, -1, null);
				} else if(!response.isSuccess()) {
					BasePayHandler.this.handleReceive(cmd, attrs, bundle, false, response.getErrCode(), null);
				} else {
					BasePayHandler.this.handleReceive(cmd, attrs, bundle, true, 0, response.getData());
				}

			}

			public void onFail(int statusCode, Exception e, Bundle bundle) {
				BasePayHandler.this.handleReceive(cmd, attrs, bundle, false, -2, null);
			}
		});
	}

	protected abstract void onReceive(int cmd, Map<String, String> attrs, Bundle bundle, boolean bSuccess, int errCode, JSONObject data);

	/**
	 * Synchronized, so onReceive calls made through here on one handler never overlap, even when
	 * replies arrive on different threads.
	 */
	protected final synchronized void handleReceive(int cmd, Map<String, String> attrs, Bundle bundle, boolean bSuccess, int errCode, JSONObject data) {
		Log.d(TAG, "https request received, cmd = " + cmd + ", bSuccess = " + bSuccess + ", errCode = " + errCode);
		this.onReceive(cmd, attrs, bundle, bSuccess, errCode, data);
	}

}
