/*
 * Receives a command number and argument array from BaseObserver.update (after the leading Integer
 * has been split off), logs them, and sends each known command to one of the protected callback
 * methods. Those methods do nothing by default; subclasses override only the ones they need, while
 * onUpdate itself is final. For commands 0 and 1, args[0] is a Boolean success flag: true uses
 * args[1] as the result, and false uses args[1] and args[2] as an error code and message. For
 * example, cmd 0 with {true, user} calls onLoginSuccess(user), and cmd 0 with {false, 1001, "msg"}
 * calls onLoginFailed(1001, "msg").
 */
package com.galnotra.sdk.uni.inde.observer;

import android.util.Log;

import com.galnotra.sdk.uni.inde.model.PayRequest;
import com.galnotra.sdk.uni.inde.model.SkuItem;
import com.galnotra.sdk.uni.inde.model.User;

public class UniIndeSDKObserver extends BaseObserver {

    private static final String TAG = "UniIndeSDKObserver";


    @Override
    public final void onUpdate(int cmd, Object[] args) {
        // Null entries are left out of the log and each entry is followed by a comma: cmd 1 with
        // {false, 3, "x"} logs "reveived, cmd = 1, {false,3,x,}".
        StringBuilder message = new StringBuilder();
        message.append("reveived, cmd = ").append(cmd);
        if (args != null && args.length > 0) {
            message.append(", {");
            for (Object x : args) {
                if (x != null) {
                    message.append(x.toString()).append(",");
                }
            }
            message.append("}");
        }

        Log.i(TAG, message.toString());

        // A command number with no case here, such as 11, is only logged.
        switch (cmd) {
            case 0:
                if (args != null && args.length >= 1) {
                    // Unboxing the cast means args[0] must be a non-null Boolean for every command
                    // that reads a success flag.
                    boolean ret = (Boolean) args[0];
                    if (ret) {
                        // Success needs at least two elements and failure needs three; a shorter
                        // array ends without any callback.
                        if (args.length >= 2) {
                            onLoginSuccess((User) args[1]);
                        }
                    } else {
                        if (args.length >= 3) {
                            onLoginFailed((Integer) args[1], (String) args[2]);
                        }
                    }
                }
                break;
            case 1:
                if (args != null && args.length >= 1) {
                    boolean ret = (Boolean) args[0];
                    if (ret) {
                        if (args.length >= 2) {
                            onPaySuccess((PayRequest) args[1]);
                        }
                    } else {
                        if (args.length >= 3) {
                            onPayFailed((Integer) args[1], (String) args[2]);
                        }
                    }
                }
                break;
            case 2:
                if (args != null && args.length >= 1) {
                    boolean ret = (Boolean) args[0];
                    if (ret) {
                        // Unlike login and pay, the quit, exit, init and sku cases do not check
                        // the array length before reading the error fields in args[1] and args[2].
                        onQuit();
                    } else {
                        onQuitFailed((Integer) args[1], (String) args[2]);
                    }
                }
                break;
            case 3:
                if (args != null && args.length >= 1) {
                    boolean ret = (Boolean) args[0];
                    if (ret) {
                        onExit();
                    } else {
                        onExitFailed((Integer) args[1], (String) args[2]);
                    }
                }
                break;
            case 4:
                if (args != null && args.length >= 1) {
                    boolean ret = (Boolean) args[0];
                    if (ret) {
                        onInitSuccess();
                    } else {
                        onInitFailed((Integer) args[1], (String) args[2]);
                    }
                }
                break;
            case 5:
                if (args != null && args.length >= 1) {
                    boolean ret = (Boolean) args[0];
                    if (ret) {
                        onPermissionsRequestSuccess();
                    } else {
                        onPermissionsRequestFailed();
                    }
                }
                break;
            case 6:
                if (args != null && args.length >= 1) {
                    boolean ret = (Boolean) args[0];
                    if (ret) {
                        // On success, args[1] must be a SkuItem array and args[2] a String array
                        // of missing product ids.
                        onSkusRequestSuccess((SkuItem[]) args[1], (String[]) args[2]);
                    } else {
                        onSkusRequestFailed((Integer) args[1], (String) args[2]);
                    }
                }
                break;
            case 7:
                if (args != null && args.length >= 1) {
                    onPhoneLinked((String) args[0]);
                }
                break;
            case 8:
                if (args != null && args.length >= 1) {
                    onGiftCodeRedeemed((String) args[0]);
                }
                break;
            case 9:
                if (args != null && args.length >= 1) {
                    onPurchaseResumedCallback((String[]) args[0]);
                }
                break;
            case 10:
                if (args != null && args.length >= 1) {
                    onGameRecordCallback((String) args[0]);
                }
                break;
            case 12:
                if (args != null && args.length >= 1) {
                    // The Resolver is passed through unchanged, so the subclass sends data back by
                    // calling resolve on it.
                    onScreenCapture((Resolver<String>) args[0]);
                }
                break;
            case 13:
                if (args != null && args.length >= 1) {
                    // Only the exact string "agree" counts as agreement; any other value,
                    // including null, gives false.
                    if("agree".equals(args[0])){
                        onProtocol(true);
                    }else{
                        onProtocol(false);
                    }
                }
                break;
        }
    }

    /**
     * Each callback has an empty body, so an event that is not overridden is dropped after
     * logging.
     */
    protected void onLoginSuccess(User user){};

    protected void onLoginFailed(int errorCode, String errorMessage){};

    protected void onQuit(){};

    protected void onQuitFailed(int errorCode, String errorMessage){};

    protected void onExit(){};

    protected void onExitFailed(int errorCode, String errorMessage){};

    protected void onPaySuccess(PayRequest orderDetails){};

    protected void onPayFailed(int errorCode, String errorMessage){};

    protected void onInitFailed(int errorCode, String errorMessage){};

    protected void onInitSuccess(){};

    protected void onPermissionsRequestSuccess(){};

    protected void onPermissionsRequestFailed(){};

    protected void onSkusRequestSuccess(SkuItem[] skuItems, String[] missingProductIds){};

    protected void onSkusRequestFailed(int errorCode, String errorMessage){};

    protected void onPhoneLinked(String phoneNumber){};

    protected void onGiftCodeRedeemed(String rewards){};

    protected void onPurchaseResumedCallback(String[] pays){};

    protected void onGameRecordCallback(String gameRecord){};

    /**
     * 回调接口，用于将某一个数据回调到sdk的调用者
     * @param <T> 回调的数据的类型
     */
    public interface Resolver<T> {
        /**
         * Takes a variable number of values, so an implementation can return zero, one or several
         * results in one call.
         */
        void resolve(T... t);
    }

    protected void onScreenCapture(Resolver<String> resolver){};

    protected void onProtocol(boolean isAgree){};
}
