package com.galnotra.sdk.uni.inde.observer;

import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * 类BaseObservable：被观察者基类
 *
 */
public class BaseObservable<T extends BaseObserver> {

    /**
     * observer list
     */
    List<WeakReference<T>> observers = new ArrayList<WeakReference<T>>();

    /**
     *Register an observer to the observer list, if the input parameter obj is null, a NullPointerException is thrown.
     *After update, the observer will be notified, and the update method will be called in the main thread.
     * @param obj
     *            The Observer
     */
    public void addObserver(T obj) {
        // Defaults to TYPE_MAIN_THREAD_ASYNC, so update() posts onUpdate to the main looper rather
        // than running it on the notifying thread.
        addObserver(obj, BaseObserver.TYPE_MAIN_THREAD_ASYNC);
    }

    /**
     *Register an observer to the observer list, if the input parameter obj is null, a NullPointerException is thrown.
     *After update, the observer will be notified according to the algorithm parameters
     * @param obj
     *            The Observer
     * @param type
     *            The type
     */
    public void addObserver(T obj, int type) {
        if (obj == null) {
            throw new NullPointerException("observer == null");
        }
        // setType runs even when obj is already registered, so re-adding an observer changes its
        // delivery thread without adding a duplicate entry.
        synchronized (this) {
            obj.setType(type);
            if (!containsObserver(obj)) {
                // Only a weak reference is held; an observer that nobody else references can be
                // collected and is then skipped silently, so callers must keep their own strong
                // reference.
                observers.add(new WeakReference<T>(obj));
            }
        }
    }

    /**
     *Register an observer to the observer list, if the input parameter obj is null, a NullPointerException is thrown.
     *After update, the observer will be notified, and the update method will be called in the handler thread.
     * @param obj
     *            The Observer
     * @param handler
     *            The handler
     */
    public void addObserver(T obj, Handler handler) {
        if (obj == null) {
            throw new NullPointerException("observer == null");
        }
        synchronized (this) {
            // A null handler here makes delivery synchronous on the notifying thread, the same as
            // TYPE_CURRENT_THREAD_SYNC.
            obj.setHandler(handler);
            if (!containsObserver(obj)) {
                observers.add(new WeakReference<T>(obj));
            }
        }
    }

    /**
     * Count at present  the number of observers
     */
    public int countObservers() {
        // Reads without the lock and counts entries whose referent may already be collected, so
        // the value can be higher than the number of live observers.
        return observers.size();
    }

    /**
     * Remove the observer from the observer list
     *
     * @param object
     *            The Observer
     */
    public synchronized void deleteObserver(T object) {
        if (object == null ) {
            return;
        }
        for (int i = 0; i < observers.size(); i++) {
            WeakReference<T> item = observers.get(i);
            if (item != null) {
                T cur = item.get();
                // Identity comparison, not equals(); entries whose referent was collected are
                // never matched and stay in the list.
                if (cur == object) {
                    observers.remove(i);
                    // Step back so the element shifted into slot i after the removal is still
                    // checked.
                    i--;
                }
            }
        }
    }

    public synchronized void deleteObservers() {
        observers.clear();
    }

    /**
     * Inform all the observers,notify the state has been changed. Each observer will receive a call to it's update().
     *
     */
    public void notifyObservers(Object data) {
        List<T> observer_list;
        // Live observers are copied under the lock and called after it is released, so update()
        // callbacks may add or remove observers without a ConcurrentModificationException or a
        // deadlock on this object.
        synchronized (this) {
            observer_list = new ArrayList<T>();
            addAllObservers(observer_list, observers);
        }

        for (T observer : observer_list) {
            observer.update(this, data);
        }
    }

    /**
     * Judge if the observer list contatins this observer
     *
     * @param observer
     *            The Observer
     * @return return true if contains, otherwise false
     */
    public synchronized boolean containsObserver(T observer) {
        if (observer == null) {
            return false;
        }
        for (WeakReference<T> reference : observers) {
            if (reference != null) {
                T cur = reference.get();
                // Identity comparison, matching deleteObserver, so two equal but distinct
                // observers both get registered.
                if (cur == observer) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 将一个WeakReference List复制到另外一个list中来，可以判断List中的T是否为null
     *
     * @param target
     * @param source
     */
    private void addAllObservers(List<T> target, List<WeakReference<T>> source) {
        if (target == null || source == null) {
            return;
        }
        for (WeakReference<T> i : source) {
            if (i != null) {
                T j = i.get();
                if (j != null) {
                    // Collected referents are dropped here, so notifyObservers never passes a null
                    // observer.
                    target.add(j);
                }
            }
        }
    }
}
