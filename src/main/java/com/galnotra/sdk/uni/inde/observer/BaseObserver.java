package com.galnotra.sdk.uni.inde.observer;

import android.os.Handler;
import android.os.Looper;

/**
 *
 * 类BaseObserver：观察者基类
 *
 */
public abstract class BaseObserver {

    public static final int TYPE_MAIN_THREAD_ASYNC = 0;
    public static final int TYPE_CURRENT_THREAD_SYNC = 1;
    public static final int TYPE_CURRENT_THREAD_ASYNC = 2;

    /**
     * Without a setType or setHandler call, delivery goes to the main looper.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     *
     * Set the  notification type
     *
     */
    public void setType(int type) {
        switch (type) {
            case TYPE_MAIN_THREAD_ASYNC:
                mHandler = new Handler(Looper.getMainLooper());
                break;
            case TYPE_CURRENT_THREAD_ASYNC:
                // Looper.myLooper() is the looper of the thread calling setType, normally the one
                // calling addObserver; on a thread without a looper it returns null and the
                // Handler constructor throws.
                mHandler = new Handler(Looper.myLooper());
                break;
            case TYPE_CURRENT_THREAD_SYNC:
                mHandler = null;
                break;
            default:
                // Unknown type values leave the current handler unchanged.
                break;
        }
    }

    /**
     * To set a handler
     *
     * @param handler
     */
    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * Update the notification of the observer
     *
     * @param observable Observable type: the observable
     * @param data       Object type: The data which is sent to the observers
     */
    public final void update(final BaseObservable observable, final Object data) {
        // The field is read once so a concurrent setType or setHandler cannot switch the path
        // between the null check and the post.
        final Handler handler = mHandler;
        if (handler == null) {
            updateInternal(observable, data);
        } else {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    updateInternal(observable, data);
                }
            });
        }
    }

    /**
     * Observed notifications
     *
     * @param observable
     * @param data
     */
    private void updateInternal(BaseObservable observable, Object data) {
        if (observable instanceof BaseObservable) {
            // Only an Object[] whose first element is an Integer is delivered; any other data is
            // dropped without error.
            if (data instanceof Object[]) {
                final Object[] objs = (Object[]) data;
                if (objs.length <= 0 || !(objs[0] instanceof Integer)) {
                    return;
                }
                int cmd = (Integer) objs[0];

                // The command is stripped off: {3, true} becomes cmd = 3 and args = {true}.
                Object[] obj_list = new Object[objs.length - 1];
                for (int i = 1; i < objs.length; i++) {
                    obj_list[i - 1] = objs[i];
                }
                onUpdate(cmd, obj_list);
            }
        }
    }

    /**
     * Called when the update is completed,pls not perform time-consuming operations,
     * update will call this method in the handler thread
     */
    protected abstract void onUpdate(int cmd, Object[] args);
}
