/*
 * Covers two SDK building blocks apart from any screen: the observable that turns Object arrays
 * into observer callbacks, and the HTTPS engine's parameter encoding and failure codes. Commands
 * are arrays led by an integer tag, followed by a success flag or a payload. The observer must
 * route each form to its callback and ignore anything that does not fit.
 */
package com.galvadex.abi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.galnotra.sdk.uni.inde.model.PayRequest;
import com.galnotra.sdk.uni.inde.network.HttpsEngine;
import com.galnotra.sdk.uni.inde.observer.BaseObservable;
import com.galnotra.sdk.uni.inde.observer.BaseObserver;
import com.galnotra.sdk.uni.inde.observer.UniIndeSDKObserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class RulesTest extends AppTestBase {

    @Test
    public void observerDispatchesCommandsAndTheirFailureForms() {
        List<String> heard = new ArrayList<>();
        // Records every callback it receives as a short string, so the final list shows both which
        // ones fired and in what order.
        UniIndeSDKObserver observer = new UniIndeSDKObserver() {
            @Override
            protected void onPaySuccess(PayRequest order) {
                heard.add("pay " + order.getOrderId());
            }

            @Override
            protected void onPayFailed(int code, String msg) {
                heard.add("payFailed " + code + " " + msg);
            }

            @Override
            protected void onLoginFailed(int code, String msg) {
                heard.add("loginFailed " + code);
            }

            @Override
            protected void onPermissionsRequestFailed() {
                heard.add("permissionsFailed");
            }

            @Override
            protected void onProtocol(boolean agree) {
                heard.add("protocol " + agree);
            }

            @Override
            protected void onPurchaseResumedCallback(String[] items) {
                heard.add("purchases " + items.length);
            }
        };
        BaseObservable<UniIndeSDKObserver> observable = new BaseObservable<>();
        // The current-thread synchronous mode delivers each notification before notifyObservers
        // returns, so the list can be checked right after.
        observable.addObserver(observer, BaseObserver.TYPE_CURRENT_THREAD_SYNC);
        observable.notifyObservers(new Object[] {1, true, new PayRequest.Builder().setOrderId("s1").build()});
        // Tag 1 with false is a pay failure with code and message; the next one lacks the message
        // and must be ignored.
        observable.notifyObservers(new Object[] {1, false, -35, "cancel"});
        observable.notifyObservers(new Object[] {1, false, -35});
        // A tag 0 failure reaches onLoginFailed, and a null message is accepted.
        observable.notifyObservers(new Object[] {0, false, 7, null});
        // Tag 5 with false, tag 13 with a string and tag 9 with a string array reach the
        // permission, protocol and purchase callbacks; "refuse" counts as not agreeing.
        observable.notifyObservers(new Object[] {5, false});
        observable.notifyObservers(new Object[] {13, "refuse"});
        observable.notifyObservers(new Object[] {9, new String[] {"a", "b"}});
        // A non-array argument is not a command, and nothing fires.
        observable.notifyObservers("not a command");
        assertEquals(List.of("pay s1", "payFailed -35 cancel", "loginFailed 7", "permissionsFailed",
                "protocol false", "purchases 2"), heard);

        observable.deleteObserver(observer);
        // Once removed, the observer hears nothing more, so the count stays at six.
        observable.notifyObservers(new Object[] {13, "agree"});
        assertEquals(6, heard.size());
    }

    /**
     * Stores the outcome in a volatile field because the engine answers on another thread while
     * the test thread polls it.
     */
    private static class Answer implements HttpsEngine.HttpRequestListener {
        volatile String result;

        @Override
        public void onSuccess(int code, String response, Bundle extra) {
            result = code + " " + response;
        }

        @Override
        public void onFail(int code, Exception e, Bundle extra) {
            result = "fail " + code;
        }
    }

    @Test
    public void httpsEngineBuildsParamsAndReportsFailures() {
        launch();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("a", "1");
        params.put("b", "x y&z");
        params.put("c", null);
        // Default encoding URL-encodes values, turning the space into a plus and the ampersand
        // into %26, and a null value leaves just its key.
        assertEquals("a=1&b=x+y%26z&c", HttpsEngine.buildRequestParams(params));
        // With the quoting flag, values are wrapped in double quotes and not encoded.
        assertEquals("a=\"1\"&b=\"x y&z\"&c", HttpsEngine.buildRequestParams(params, true, false));
        assertNull(HttpsEngine.buildRequestParams(null));

        HttpsEngine engine = new HttpsEngine();
        engine.onCreate(activity);
        Answer unknownPath = new Answer();
        engine.postHttpRequestAsync("https", "apptest.sdk-host.example", 7443, "/no/such/path", params, null, unknownPath);
        await(() -> unknownPath.result != null);
        // A path the backend does not know fails with the HTTP status as its code.
        assertEquals("fail 404", unknownPath.result);

        Answer time = new Answer();
        engine.postHttpRequestAsync("https", "apptest.sdk-host.example", 7443, "/api/sdk/time", params, null, time);
        await(() -> time.result != null);
        assertEquals(true, time.result.startsWith("200 {"));

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the engine fails with -2 at once, before any request is made, so
        // no await is needed.
        shadowOf(cm).setActiveNetworkInfo(null);
        Answer offline = new Answer();
        engine.postHttpRequestAsync("https", "apptest.sdk-host.example", 7443, "/api/sdk/time", params, null, offline);
        assertEquals("fail -2", offline.result);
        engine.onDestroy();
    }
}
