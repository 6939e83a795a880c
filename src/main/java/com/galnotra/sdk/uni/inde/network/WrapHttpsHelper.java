/*
 * Sends the SDK's own server requests for phone linking, loading and uploading game saves, gift
 * codes, real-name checks, phone codes and server time, each posted as a form through one
 * HttpsEngine. init must run first: it records the application, channel type and the app, game and
 * debug settings from the manifest meta-data. post reads those settings to add the common user
 * fields and to pick the host. Each public method builds its parameters, and an anonymous listener
 * or a StatusReply turns the parsed reply into one call on the caller's listener.
 */
package com.galnotra.sdk.uni.inde.network;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.galnotra.sdk.uni.inde.BaseUniIndeProxy;
import com.galnotra.sdk.uni.inde.SDKType;
import com.galnotra.sdk.uni.inde.UniIndeSDK;
import com.galnotra.sdk.uni.inde.Utils;
import com.galnotra.sdk.uni.inde.common.CDkeyDialogResultListener;
import com.galnotra.sdk.uni.inde.common.CommonResultListener;
import com.galnotra.sdk.uni.inde.common.IDialogResultListener;
import com.galnotra.sdk.uni.inde.model.User;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The SDK server's requests that the dialogs and the pay handlers make: form parameters through
 * HttpsEngine, each naming the user, and the JSON reply read as an error object or data. Replies
 * arrive on HttpsEngine's threads.
 */
public class WrapHttpsHelper {

    /**
     * Double-checked locking: volatile makes the fully built instance visible to threads that skip
     * the lock.
     */
    private static volatile WrapHttpsHelper sInstance;

    public static WrapHttpsHelper getInstance() {
        if (sInstance == null) {
            synchronized (WrapHttpsHelper.class) {
                if (sInstance == null) {
                    sInstance = new WrapHttpsHelper();
                }
            }
        }
        return sInstance;
    }

    public int mAppId;
    /**
     * True until init runs; init also passes true as the fallback to its meta-data lookup.
     */
    public Boolean mIsDebug = true;

    private int mGameId;
    private SDKType mType;
    private HttpsEngine mHttpsEngine;
    /**
     * Held weakly, so once the application is gone a late reply skips the discount store and post
     * fails instead of sending.
     */
    private WeakReference<Application> mApplicationRef;

    private WrapHttpsHelper() {
    }

    /**
     * Calling it again replaces the engine and the settings; requests made before any call fail in
     * post with code -2.
     */
    public void init(Application application, SDKType type) {
        mApplicationRef = new WeakReference<>(application);
        mType = type;
        mIsDebug = Utils.getMetaValue(application, Boolean.class, "lilith_uni_inde_debug", true);
        mAppId = Utils.getMetaValue(application, Integer.class, "lilith_uni_inde_app_id", 0);
        mGameId = Utils.getMetaValue(application, Integer.class, "lilith_uni_inde_game_id", 0);
        mHttpsEngine = new HttpsEngine();
        mHttpsEngine.onCreate(application);
    }

    public HttpsEngine getHttpEngine() {
        return mHttpsEngine;
    }

    public void isPhoneLinkedRequest(final IDialogResultListener<Boolean> listener) {
        post("/api/sdk/phone/linked", new HashMap<String, String>(), new BaseUniIndeProxy.LilithRequestListener() {
            @Override
            protected void onSuccess(JSONObject data, Bundle extraData) {
                // optBoolean gives false when linked is absent.
                listener.onDataResult(data.optBoolean("linked"));
            }

            @Override
            protected void onFail(int errorCode, String errorMsg, Bundle extraData) {
            }
        });
    }

    public void onGameStartLoadSave(final CommonResultListener<Boolean> listener) {
        post("/api/sdk/save/load", new HashMap<String, String>(), new BaseUniIndeProxy.LilithRequestListener() {
            @Override
            protected void onSuccess(JSONObject data, Bundle extraData) {
                boolean found = data.optBoolean("found");
                // The record is read only when found is true; otherwise, and on failure, the
                // caller gets false with null data, so a failed load looks the same as having no
                // save.
                listener.onDataResult(found, found ? data.optString("record") : null);
            }

            @Override
            protected void onFail(int errorCode, String errorMsg, Bundle extraData) {
                listener.onDataResult(false, null);
            }
        });
    }

    public void saveGameInfoToServer(String record, final IDialogResultListener<Boolean> listener) {
        Map<String, String> params = new HashMap<>();
        // post adds its common keys to this same map, which would overwrite a caller key of the
        // same name.
        params.put("record", record);
        post("/api/sdk/save/upload", params, new BaseUniIndeProxy.LilithRequestListener() {
            @Override
            protected void onSuccess(JSONObject data, Bundle extraData) {
                listener.onDataResult(true);
            }

            @Override
            protected void onFail(int errorCode, String errorMsg, Bundle extraData) {
                listener.onDataResult(false);
            }
        });
    }

    /**
     * A discount code keeps its factor for its item in discount_sharePerference, where the next
     * pay of that item reads it.
     */
    public void postCDKeyCodeRequest(String code, final CDkeyDialogResultListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("code", code);
        post("/api/sdk/cdkey/redeem", params, new BaseUniIndeProxy.LilithRequestListener() {
            @Override
            protected void onSuccess(JSONObject data, Bundle extraData) {
                boolean isDiscount = data.optBoolean("is_discount");
                String itemId = data.optString("item_id");
                // The factor is stored only when the reply marks a discount and the application is
                // still held; the caller hears of success either way.
                Application application = mApplicationRef.get();
                if (isDiscount && application != null) {
                    // commit writes synchronously on the reply thread, so the value is in place
                    // before the listener below runs; a reply with no discount field stores 1.
                    application.getSharedPreferences("discount_sharePerference", Context.MODE_PRIVATE).edit()
                            .putString(itemId, data.optString("discount", "1")).commit();
                }
                listener.itemIdCheckCallBack(true, isDiscount, 0, itemId);
            }

            @Override
            protected void onFail(int errorCode, String errorMsg, Bundle extraData) {
                // Failure carries the server's error code and no item id.
                listener.itemIdCheckCallBack(false, false, errorCode, null);
            }
        });
    }

    public void postIdentityRequest(String idCode, String name, final IDialogResultListener<String> listener) {
        // The same nonce goes into both the form and the signature, which also covers the app id,
        // the ID number, the name and a key read from the manifest.
        String nonce = Utils.getStringRandom16();
        String key = Utils.getStringMetaValue(mApplicationRef.get(), "lilith_uni_inde_identity_key");
        Map<String, String> params = new HashMap<>();
        params.put("identity_code", idCode);
        params.put("name", name);
        params.put("nonce_str", nonce);
        params.put("sign", Utils.getIdentitySign(String.valueOf(mAppId), idCode, name, nonce, key));
        post("/api/sdk/identity/verify", params, new StatusReply(listener));
    }

    public void postPhoneNumRequest(String phone, IDialogResultListener<String> listener) {
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        post("/api/sdk/phone/send_code", params, new StatusReply(listener));
    }

    public void postVerificationCodeRequest(String phone, String code, IDialogResultListener<String> listener) {
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("code", code);
        post("/api/sdk/phone/verify_code", params, new StatusReply(listener));
    }

    /**
     * The server's time in milliseconds, or null when the request failed.
     */
    public void getServerTime(final IDialogResultListener<Long> listener) {
        post("/api/sdk/time", new HashMap<String, String>(), new BaseUniIndeProxy.LilithRequestListener() {
            @Override
            protected void onSuccess(JSONObject data, Bundle extraData) {
                // A reply without time also yields null, the same as a failed request.
                listener.onDataResult(data.has("time") ? data.optLong("time") : null);
            }

            @Override
            protected void onFail(int errorCode, String errorMsg, Bundle extraData) {
                listener.onDataResult(null);
            }
        });
    }

    /**
     * Adds the user to params, as the proxy's requests name it, and posts them to the SDK server.
     */
    private void post(String path, Map<String, String> params, BaseUniIndeProxy.LilithRequestListener reply) {
        // No engine means init never ran, and no context means init never ran or the application
        // was collected; either way the reply fails at once with -2 and nothing is sent.
        Context context = mApplicationRef == null ? null : mApplicationRef.get();
        if (mHttpsEngine == null || context == null) {
            reply.onFail(-2, (Exception) null, null);
            return;
        }
        // The user is read at send time, so a request made before sign-in carries the device's
        // Android ID as plat_uid.
        User user = UniIndeSDK.getInstance().getCurrentUser();
        params.put("app_id", String.valueOf(mAppId));
        // HashMap accepts the null value put here when no type was given.
        params.put("plat", mType == null ? null : mType.getName());
        params.put("plat_uid", user == null ? Utils.getAndroidId(context) : user.getId());
        params.put("android_id", Utils.getAndroidId(context));
        // Debug builds post to the test host on port 7443; others post to getReleaseHost for this
        // app and game on port 443.
        mHttpsEngine.postHttpRequestAsync("https",
                mIsDebug ? "apptest.sdk-host.example" : BaseUniIndeProxy.getReleaseHost(mAppId, mGameId),
                mIsDebug ? 7443 : 443, path, params, null, reply);
    }

    /**
     * "success", or the error code as text.
     */
    private static final class StatusReply extends BaseUniIndeProxy.LilithRequestListener {
        private final IDialogResultListener<String> mListener;

        StatusReply(IDialogResultListener<String> listener) {
            mListener = listener;
        }

        @Override
        protected void onSuccess(JSONObject data, Bundle extraData) {
            mListener.onDataResult("success");
        }

        @Override
        protected void onFail(int errorCode, String errorMsg, Bundle extraData) {
            mListener.onDataResult(String.valueOf(errorCode));
        }
    }
}
