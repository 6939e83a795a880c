/*
 * Payment proxy that gates play and purchases behind protocol consent, an identity check and
 * age-based limits. On activity create it loads the local user, waits for stored or fresh consent,
 * then runs doIdentify and antiAddiction. antiAddiction marks adults, resets the monthly spend
 * when the month changed and, for minors, schedules a once-a-minute check that ends the game
 * outside valid play time. startPay stores the request as pending, enforces age-based caps for
 * minors, and hands off to doStartPay. Its callback counts the spend, clears the pending entry and
 * reports the order.
 */
package com.galnotra.sdk.uni.in.app.taptap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.galnotra.sdk.uni.in.app.wechatAlipay.BaseUniWechatAlipayProxy;
import com.galnotra.sdk.uni.in.app.wechatAlipay.comment.PayCallbackListener;
import com.galnotra.sdk.uni.inde.SDKType;
import com.galnotra.sdk.uni.inde.Utils;
import com.galnotra.sdk.uni.inde.base.IdentifyHelp;
import com.galnotra.sdk.uni.inde.base.LoaclUser;
import com.galnotra.sdk.uni.inde.base.LoaclUserManager;
import com.galnotra.sdk.uni.inde.common.DialogFragmentHelper;
import com.galnotra.sdk.uni.inde.common.IDialogResultListener;
import com.galnotra.sdk.uni.inde.common.IProtocolDialogResultListener;
import com.galnotra.sdk.uni.inde.model.PayRequest;
import com.galnotra.sdk.uni.inde.model.UIConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UniInappTapTap extends BaseUniWechatAlipayProxy {
    private static final String TAG = "UniIndeTAPTAP";
    private LoaclUser loaclUser;
    private String wxAppId;
    /**
     * Set by antiAddiction from IdentifyHelp.getTime and read again by startPay for its age
     * checks, so startPay relies on antiAddiction having run first.
     */
    private Date date;
    private SimpleDateFormat simpleDateFormat;
    private SharedPreferences.Editor editor;
    /**
     * Preference key, in the finals file, under which pending payment requests are kept.
     */
    private String payInfo="payInfo";
    /**
     * True while the main activity is resumed. The timer task skips its check while this is false.
     */
    private boolean isLock = true;
    /**
     * Maps a payment request's JSON text to its status. It is merged into the stored map on each
     * saveInfo call.
     */
    private Map<String,String> localPayReq=new HashMap<>();

    /**
     * Order id from the last successful payment callback, used to ignore a repeated callback for
     * the same order. It starts empty, so the first id received differs from it.
     */
    private String orderId = "";

    private Timer timer = new Timer();

    private TimerTask timerTask;
    /**
     * Stops a second dialog from stacking on one already shown. Only the identify button resets
     * it.
     */
    private boolean showDialog = false;

    /**
     * Posts to the UI thread because the timer task calls this from the Timer's background thread.
     * Types 1 and 3 add an identify button, and type 2 adds a confirm button that finishes the
     * activity and exits the process. The dialog cannot be cancelled any other way.
     */
    private void showOutDialog(final Activity activity, final int titleRes, final int type){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (showDialog)
                    return;

                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                alert.setCancelable(false);

                alert.setMessage(titleRes);
                if (type == 1 || type == 3) {
                    alert.setNegativeButton("去实名", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.e(TAG, "onClick: ==================");
                            doIdentify(activity);
                            showDialog = false;
                            dialog.dismiss();
                        }
                    });

                }
                if (type == 2) {
                    alert.setPositiveButton(R.string.lilith_uni_sdk_text_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                            System.exit(0);
                        }
                    });
                }

                alert.show();
                showDialog = true;
            }
        });


    }

    @Override
    public void onApplicationCreate(Application application) {
        super.onApplicationCreate(application);
        IdentifyHelp.getTimeFromServer();
    }

    @Override
    public void onMainActivityCreate(final Activity activity, Bundle savedInstanceState){
        super.onMainActivityCreate(activity, savedInstanceState);
        Log.e(TAG, "timerTask==用户时间到了");
        loaclUser = LoaclUserManager.getLoaclUserInstance(activity);
        wxAppId = getMetaParameter("wx_app_id", String.class);
        SharedPreferences sharedPreference= activity.getSharedPreferences(
                "protocol_sharePererence", Context.MODE_PRIVATE);
        editor=sharedPreference.edit();
        // Consent is remembered in protocol_sharePererence. Without it, identification waits until
        // the protocol dialog reports "agree"; any other result leaves antiAddiction unrun and no
        // play timer scheduled.
        boolean isAgree=sharedPreference.getBoolean("isAgreeProtocol",false);
        if (!isAgree){
            showProtocol(activity, new IProtocolDialogResultListener() {
                @Override
                public void onDataResult(Object data) {
                    if ("agree".equals(data)){
                        doIdentify(activity);
                    }
                }
            });
        }else {
            doIdentify(activity);
        }
    }

    private void doIdentify(final Activity activity) {
        // The user is marked identified as soon as the ID card dialog returns any string.
        // antiAddiction runs next on both paths.
        if (!loaclUser.isIdentified()) {
            DialogFragmentHelper.showUserIDCard(activity.getFragmentManager(), new IDialogResultListener<String>() {
                @Override
                public void onDataResult(String data) {
                    Log.e(TAG, "result==" + data);
                    loaclUser.setIdentified(true);
                    antiAddiction(activity);
                }
            });
        } else {
            antiAddiction(activity);
        }
    }
    private void antiAddiction(final Activity activity) {
        date = new Date(IdentifyHelp.getTime());
        simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        if (IdentifyHelp.hasReachedAge(18, loaclUser.getBirthDate(), simpleDateFormat.format(date))) {
            loaclUser.setBigMan(true);
        }
        if (!loaclUser.isBigMan()) {

            // Monthly spend resets when the stored last login falls in a different month from now,
            // so the caps in startPay apply per calendar month.
            if (!IdentifyHelp.isSameMonth(loaclUser.getLastLoginTime(), IdentifyHelp.getTime())) {
                Log.d(TAG, "clear month");
                loaclUser.setMoney(0);
            }

            // The null check keeps repeated antiAddiction calls, for example from the identify
            // button, from scheduling a second task.
            if (null == timerTask) {
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer thread. While the activity is paused, isLock is false
                        // and the validity check is skipped.
                        if (!isLock) return;
                        if (!Utils.dateIsValid()) {
                            showOutDialog(activity, R.string.lilith_uni_inde_sdk_play_invalid_time, 2);
                            // Once the time window is invalid, both timer and task are dropped; a
                            // later antiAddiction call can then rebuild them.
                            timer.cancel();
                            timer = null;
                            timerTask.cancel();
                            timerTask = null;
                        }
                    }
                };
                // A cancelled Timer cannot schedule again, so one dropped by the task or by
                // onMainActivityDestroy is replaced. The check runs at once and then every 60000
                // ms.
                if (timer == null) {
                    timer = new Timer();
                }
                timer.schedule(timerTask, 0, 60000);
            }
        }
        // Set after the month check, which reads the previous login time even when a consent or
        // identity dialog came first.
        loaclUser.setLastLoginTime(IdentifyHelp.getTime());
    }

    @Override
    public void startPay(final Activity activity, final PayRequest payRequest, UIConfig uiConfig) {

        // The request is stored as pending before any check, so a request refused below stays
        // stored as readyToPay.
        localPayReq.put(payRequest.toJSON().toString(),"readyToPay");
        saveInfo(activity,payInfo, localPayReq);

        if (!loaclUser.isIdentified()) {
            Log.d(TAG, "startPay: not real name");
            doIdentify(activity);
            return;
        }

        // Limits apply only to minors and are checked from the youngest age up. money is this
        // month's spend plus this payment. For example, a 15-year-old who has spent 18000 and pays
        // 3000 reaches 21000, above 20000, and is refused.
        if (!loaclUser.isBigMan()) {
            int money = loaclUser.getMoney() + payRequest.getPrice();
            // Under 8, every payment is refused and observers get a failure.
            if (!IdentifyHelp.hasReachedAge(8, loaclUser.getBirthDate(), simpleDateFormat.format(date))) {
                Toast.makeText(activity, R.string.lilith_uni_inde_sdk_pay_limit_under8, Toast.LENGTH_SHORT).show();
                mObservable.notifyObservers(new Object[]{1, false, -1, ""});
                return;
            }

            if (!IdentifyHelp.hasReachedAge(16, loaclUser.getBirthDate(), simpleDateFormat.format(date))) {
                if (payRequest.getPrice() > 5000 || 20000 < money) {
                    Toast.makeText(activity, R.string.lilith_uni_inde_sdk_pay_limit, Toast.LENGTH_SHORT).show();
                    mObservable.notifyObservers(new Object[]{1, false, -1, ""});
                    return;
                }
            }
            // Users who passed the under-16 check also pass this one, since its caps are higher,
            // so in effect it limits ages 16 and 17.
            if (!IdentifyHelp.hasReachedAge(18, loaclUser.getBirthDate(), simpleDateFormat.format(date))) {
                if (payRequest.getPrice() > 10000 || 40000 < money) {
                    Toast.makeText(activity, R.string.lilith_uni_inde_sdk_pay_limit_under18, Toast.LENGTH_SHORT).show();
                    mObservable.notifyObservers(new Object[]{1, false, -1, ""});
                    return;
                }
            }
        }
        doStartPay(activity, payRequest, wxAppId, true, true, new PayCallbackListener() {
            @Override
            public void payCheckCallBack(boolean success, PayRequest request, String errorInfo) {
                if (success) {
                    // A callback whose order id equals the previous successful one counts as a
                    // repeat and is not counted again. orderId is updated in both cases.
                    if (orderId != null && !orderId.equals(request.getOrderId())) {
                        mObservable.notifyObservers(new Object[]{1, true, payRequest});
                        loaclUser.setMoney(loaclUser.getMoney() + payRequest.getPrice());

                        // A null value drops the key from the stored map when saveInfo merges it.
                        localPayReq.put(payRequest.toJSON().toString(), null);
                        saveInfo(activity,payInfo, localPayReq);

                        reportPaySuccToServer(activity, payRequest.getInternalItemId(),
                                payRequest.getOrderId(), payRequest.getExtension());
                    }
                    orderId = request.getOrderId();
                } else {
                    mObservable.notifyObservers(new Object[]{1, false, -1, errorInfo});
                }
            }
        });
    }


    @Override
    public boolean isGiftCodeValid() {
        return true;
    }

    @Override
    public boolean shouldUnlockInApp() {
        return true;
    }

    @Override
    public SDKType getType() {
        return SDKType.TYPE_TAPTAP_INAPP;
    }

    @Override
    public void onMainActivityPause(Activity activity) {
        // Pausing suspends the play-time check without cancelling the timer, and resume turns it
        // back on.
        isLock = false;
    }

    @Override
    public void onMainActivityResume(Activity activity) {
        isLock = true;
    }

    @Override
    public void onMainActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        super.onMainActivityResult(activity, requestCode, resultCode, data);
    }

    @Override
    public void onMainActivityDestroy(Activity activity) {
        super.onMainActivityDestroy(activity);
        // The play-time check holds this activity; the next create schedules it again.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * Merges mapinfo into the stored map and writes it back as a JSON array holding one object.
     * Later values win on duplicate keys; a key mapped to null is removed.
     */
    public  void saveInfo( final Context context, final String key,final Map<String,String> mapinfo) {

        // getInfo returns a new map, so merging here never changes localPayReq. All entries are
        // rewritten into one JSONObject, and the array always holds exactly that one object.
        Map<String,String> infos = getInfo(context,key);
        infos.putAll(mapinfo);
        // 转化为json数组
        JSONArray array = new JSONArray();

        Iterator<Map.Entry<String, String>> iter = infos.entrySet().iterator();
        JSONObject object = new JSONObject();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            try {
                object.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        array.put(object);

        SharedPreferences sp = context.getSharedPreferences("finals", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // 保存key值
        editor.putString(key, array.toString());
        // apply writes to disk in the background, while later reads through the same preferences
        // see the new value at once.
        editor.apply();
    }
    public  Map<String,String> getInfo(Context context, String key) {
        Map<String,String> map=new HashMap<>();
        // 从sp中取出保存的数据
        SharedPreferences sp = context.getSharedPreferences("finals", Context.MODE_PRIVATE);
        // If the stored text does not parse, the caught JSONException leaves the map empty or
        // holding only what was read before the error.
        String stored = sp.getString(key, "");
        try {
            // 转化为json数组
            JSONArray array = new JSONArray(stored);

            // Flattens every object in the array into one map, with later objects overwriting
            // earlier keys. Values are read back as strings.
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObj = array.getJSONObject(i);
                JSONArray names = jsonObj.names();
                if (null != names) {
                    for (int j = 0; j < names.length(); j++) {
                        String n = names.getString(j);
                       map.put(n,jsonObj.getString(n));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

}
