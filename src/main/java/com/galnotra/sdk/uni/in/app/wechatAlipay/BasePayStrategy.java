/*
 * Picks a payment strategy by type and provides the shared flow that subclasses build on.
 * getPayStrategy registers the known strategy classes by name on every call, creates the static
 * observable if it is missing, and then builds the mapped class through its Activity constructor.
 * StartPay turns a PayRequest into a flat parameter map and a local info map that holds the order
 * id, then passes both to doPay, which subclasses override. Subclasses report the outcome through
 * notifyPayFinish, which uses the listener and request that StartPay stored. saveInfo and getInfo
 * keep a string map as a one-element JSON array in the private "finals" preferences.
 */
package com.galnotra.sdk.uni.in.app.wechatAlipay;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.galnotra.sdk.uni.in.app.wechatAlipay.comment.PayCallbackListener;
import com.galnotra.sdk.uni.in.app.wechatAlipay.comment.PayType;
import com.galnotra.sdk.uni.inde.Utils;
import com.galnotra.sdk.uni.inde.model.PayRequest;
import com.galnotra.sdk.uni.inde.network.WrapHttpsHelper;
import com.galnotra.sdk.uni.inde.observer.BaseObservable;
import com.galnotra.sdk.uni.inde.observer.BaseObserver;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BasePayStrategy {
    /**
     * Static, so one timestamp is shared by every strategy instance; only isFastDoubleClick reads
     * and updates it.
     */
    private static long lastClickTime = 0;
    protected WeakReference<Activity> mActivityRef;
    /**
     * Created lazily by getPayStrategy, so a strategy must be obtained through getPayStrategy
     * before a subclass registers observers on it in doPay.
     */
    public static BaseObservable<BaseObserver> mThirdPayObservable;

    /**
     * Filled by initPayStrategy; registering again under the same type overwrites the entry, so
     * repeated calls do not grow the map.
     */
    private static final Map<PayType, Class> sPayMap = new HashMap<PayType, Class>();
    private PayCallbackListener payCallbackListener;
    private static String TAG = "BasePayStrategy";

    /**
     * Needs a constructor that takes exactly one Activity; setAccessible lets it be non-public. A
     * missing constructor or an exception thrown inside it is logged, and null is returned.
     */
    private static BasePayStrategy createStrategy(Activity act, PayType type, Class<? extends BasePayStrategy> clz) {
        if (clz == null) return null;

        BasePayStrategy res = null;
        try {
            Constructor<? extends BasePayStrategy> constructor = clz.getDeclaredConstructor(Activity.class);
            constructor.setAccessible(true);
            res = constructor.newInstance(act);
        } catch (Exception e) {
            Log.e(TAG, "waring" + e);
        }

        return res;
    }

    /**
     * Classes are named by string, so a strategy class that is not on the classpath is skipped
     * with a printed stack trace instead of failing at load time.
     */
    private static void initPayStrategy() {
        put(PayType.TYPE_ALI, "com.galnotra.sdk.uni.in.app.wechatAlipay.alipay.AliPayStrategy");
        put(PayType.TYPE_WECHAT, "com.galnotra.sdk.uni.in.app.wechatAlipay.wechat.WeChatPayStrategy");
    }

    private static void put(PayType type, String className) {
        if (type == null) return;

        try {
            // The cast to the raw Class selects the Class overload below, which does the subtype
            // check.
            put(type, (Class) Class.forName(className));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    private static void put(PayType type, Class<? extends BasePayStrategy> clz) {
        // Rejecting non-subclasses keeps every mapped class safe to cast and construct as a
        // BasePayStrategy.
        if (type == null || clz == null || !BasePayStrategy.class.isAssignableFrom(clz)) {
            return;
        }

        sPayMap.put(type, clz);
    }


    /**
     * Returns null for a type with no registered class.
     */
    public static BasePayStrategy getPayStrategy(Activity act, PayType type) {
        initPayStrategy();
        Class clz = sPayMap.get(type);
        if (clz == null || !BasePayStrategy.class.isAssignableFrom(clz)) {
            return null;
        }
        if (mThirdPayObservable == null) {
            mThirdPayObservable = new BaseObservable<>();
        }
        return createStrategy(act, type, clz);
    }

    /**
     * Null when the strategy was built with a null activity or when the activity has been
     * garbage-collected.
     */
    protected Activity getActivity() {
        return mActivityRef != null ? mActivityRef.get() : null;
    }

    public BasePayStrategy(Activity act) {
        if (act != null) {
            mActivityRef = new WeakReference<>(act);
        }
    }


    public void doPay(final Activity activity, Map<String, String> requestParams, final Map<String, String> mLocalPayInfo) {

    }

    /**
     * Merges one ext to serial pair into the map stored under a fixed key; saving the same ext
     * again replaces its serial.
     */
    public void saveExtAndSerial(String ext, String serialNum) {
        Map<String, String> extAndSerialNum = new HashMap<>();
        extAndSerialNum.put(ext, serialNum);
        saveInfo(getActivity(), "taptap", extAndSerialNum);



    }

    /**
     * Reads, merges and rewrites the whole map, with new entries winning. For example, stored
     * {"a":"1"} merged with {"a":"2","b":"3"} is written as [{"a":"2","b":"3"}]. apply writes
     * asynchronously.
     */
    public void saveInfo(Context context, String key, Map<String, String> infos) {
        Map<String, String> getInfos = getInfo(context, key);
        getInfos.putAll(infos);
        JSONArray array = new JSONArray();
        Iterator<Map.Entry<String, String>> iterator = getInfos.entrySet().iterator();
        Map.Entry<String, String> entry;
        JSONObject jsonObject = new JSONObject();
        while (iterator.hasNext()) {

            entry = iterator.next();
            try {
                jsonObject.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        array.put(jsonObject);

        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("finals", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(key, array.toString());
            editor.apply();
        }
    }

    public Map<String, String> getInfo(Context context, String key) {
        Map<String, String> infos = new HashMap<>();
        // With no activity left there is nothing stored to read; saveInfo then skips the save.
        if (context == null) {
            return infos;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("finals", Activity.MODE_PRIVATE);
        // With nothing stored, the default "" makes the JSONArray constructor throw; the catch
        // below then returns the empty map.
        String result = sharedPreferences.getString(key, "");

        try {
            JSONArray jsonArray = new JSONArray(result);
            // Every object in the array is flattened into one map, and later duplicate keys
            // replace earlier ones.
            for (int i = 0; i < jsonArray.length(); i++) {
                //取出一个JSONObject

                JSONObject item = jsonArray.getJSONObject(i);
                //解析我们JSONObject字段

                JSONArray namesArray = item.names();

                if (namesArray != null) {
                    for (int j = 0; j < namesArray.length(); j++) {
                        String hkey = namesArray.getString(j);
                        String value = item.getString(hkey);
                        infos.put(hkey, value);


                    }
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return infos;
    }

    /**
     * The request and listener are stored before doPay runs, because notifyPayFinish reads them
     * when a subclass reports back. The order id is sent both as "ext" and in the local info as
     * "order_id".
     */
    public void StartPay(Activity activity,PayRequest mLocalPayRequest, PayCallbackListener payCallbackListener) {
        this.mLocalPayRequest=mLocalPayRequest;
        this.payCallbackListener=payCallbackListener;
        Map<String, String> requestMaps = new HashMap<String, String>();
        requestMaps.put("subject", mLocalPayRequest.getItemName());
        requestMaps.put("body", mLocalPayRequest.getItemDesc());
        requestMaps.put("total_fee", mLocalPayRequest.getPrice() + "");
        requestMaps.put("app_id", "" + WrapHttpsHelper.getInstance().mAppId);

        // 唯一的设备标识,android平台优先使用下列方式获取

        String deviceId = Utils.getAndroidId(activity);
        // device_id1 is always sent empty; device_id2 is added only when an Android id is
        // available.
        requestMaps.put("device_id1", "");
        if (!TextUtils.isEmpty(deviceId)) {
            requestMaps.put("device_id2", deviceId);
        }

        // 平台信息1表示Android
        requestMaps.put("plat_type", "1");
        requestMaps.put("ext", mLocalPayRequest.getOrderId());

        Map<String, String> mLocalPayInfo = new HashMap<>();
        mLocalPayInfo.put("order_id", mLocalPayRequest.getOrderId());


        doPay(activity, requestMaps, mLocalPayInfo);
    }
    /**
     * A success is passed on only if isFastDoubleClick lets it through, so a second success within
     * 1000 ms is dropped silently. A failure passes errCode as a string, and a success passes "".
     */
    protected void notifyPayFinish(boolean paySuc, final int errCode, final Map<String, String> mLocalPayInfo) {

        if (paySuc) {


                if (isFastDoubleClick()) {
                    return;
                }

            payCallbackListener.payCheckCallBack(true, mLocalPayRequest,"");
        }
        else {
            payCallbackListener.payCheckCallBack(false, mLocalPayRequest,""+errCode);

        }


    }
    private PayRequest mLocalPayRequest;


    /**
     * A rejected call does not move the timestamp. For example, a call accepted at t=5000 blocks a
     * call at 5600 (difference 600), and a call at 6100 (difference 1100) is accepted and resets
     * it. The first call compares against 0, so it always passes.
     */
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        if (timeD < 1000) {
            Log.d("isFastDoubleClick", "短时间内按钮多次触发");
            return true;
        }
        lastClickTime = time;
        return false;
    }

}
