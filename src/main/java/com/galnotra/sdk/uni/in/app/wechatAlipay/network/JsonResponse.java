/*
 * Parses a reply body into an error code, an error message and the parsed JSON object. A reply
 * counts as success only when it parsed, carries no message and has code 0.
 */
package com.galnotra.sdk.uni.in.app.wechatAlipay.network;

import org.json.JSONException;
import org.json.JSONObject;

final class JsonResponse {
	private int errCode;
	private String errMsg;
	private String jsonResponse;
	private JSONObject data;

	public static final JsonResponse parseData(String jsonResponse) {
		JsonResponse response = new JsonResponse(jsonResponse);

		try {
			response.data = new JSONObject(response.jsonResponse);
			// With an "error" key the code is -1 unless error holds a "code". For example,
			// {"error":{"code":1001,"message":"m"}} gives 1001 and message m. A non-object error,
			// or a code without a message, throws and falls back to -1.
			if(response.data.has("error")) {
				response.errCode = -1;
				response.errMsg = null;
				JSONObject error = response.data.getJSONObject("error");
				if(error != null && error.has("code")) {
					response.errCode = error.getInt("code");
					response.errMsg = error.getString("message");
				}
			} else {
				response.errCode = 0;
                response.errMsg = null;
			}
		} catch (JSONException e) {
			response.errCode = -1;
			response.errMsg = null;
		}

		return response;
	}

	private JsonResponse(String jsonResponse) {
		this.jsonResponse = jsonResponse;
	}

	public int getErrCode() {
		return errCode;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public String getJsonResponse() {
		return jsonResponse;
	}

	public JSONObject getData() {
		return data;
	}

	public boolean isSuccess() {
		return data != null && errMsg == null && errCode == 0;
	}
}
