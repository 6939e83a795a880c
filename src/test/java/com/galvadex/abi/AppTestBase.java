package com.galvadex.abi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galnotra.sdk.uni.in.app.taptap.UniInappTapTap;
import com.galnotra.sdk.uni.inde.UniIndeSDK;
import com.galnotra.sdk.uni.inde.base.LoaclUserManager;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.BackendServer;

/**
 * Runs the app as Android, Unity and the native game do: the application and activity built from
 * the manifest, the backend stand-in answering, and what the app says read where it puts it.
 */
@RunWith(AppRunner.class)
public abstract class AppTestBase {

    /** Everything printed to stdout, the native stand-in's callbacks included. */
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

    static {
        // The real stdout is kept so that every captured byte still reaches the console.
        final PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                // App threads print while readers take snapshots, so each write and each read
                // holds the lock on OUT.
                synchronized (OUT) {
                    OUT.write(b);
                }
                console.write(b);
            }
        }, true, java.nio.charset.StandardCharsets.UTF_8));
    }

    protected BackendServer backend;
    protected ActivityController<UnityPlayerActivity> controller;
    protected UnityPlayerActivity activity;
    private int unitySeen;
    private int outSeen;

    @Before
    public void resetProcess() throws Exception {
        backend = BackendServer.get();
        // A new process starts with no cached user.
        Field user = LoaclUserManager.class.getDeclaredField("loaclUser");
        user.setAccessible(true);
        user.set(null, null);
        // These marks are where this test's messages and output begin. unity() and output() return
        // only what comes after them.
        unitySeen = UnityPlayer.messages().size();
        synchronized (OUT) {
            outSeen = OUT.size();
        }
    }

    protected UnityPlayerActivity launch() {
        // setup() runs create, start, postCreate, resume and visible before settling.
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** Launches, agrees to the privacy terms and passes the real-name check. */
    protected UnityPlayerActivity launchIdentified(String name, String idNumber) {
        launch();
        return identify(name, idNumber);
    }

    /** Agrees to the privacy terms shown and passes the real-name check. */
    protected UnityPlayerActivity identify(String name, String idNumber) {
        tap(R.id.btn_protocol_confirm);
        type(R.id.et_userName, name);
        type(R.id.et_userCode, idNumber);
        tap(R.id.btn_dialog_confirm);
        // The backend has seen the verify request, but its reply may still be pending, so settle
        // follows.
        await(() -> !backend.requests("/api/sdk/identity/verify").isEmpty());
        settle();
        return activity;
    }

    /** Runs the main looper until cond holds, letting network replies arrive. */
    protected void await(BooleanSupplier cond) {
        // 15 second deadline. The main looper is idled between 20 ms sleeps so work posted from
        // network threads runs.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                break;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            sleep(20);
        }
        // A last idle runs work queued in the same pass that made cond true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets pending network replies and posted work finish. */
    protected void settle() {
        // Ten rounds of idle and a 30 ms sleep, about 300 ms, for replies arriving on other
        // threads.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(30);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Interruption becomes an unchecked failure, so helpers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    protected Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected View view(int id) {
        View v = dialog().findViewById(id);
        if (v == null) {
            // Views are looked up only in the latest dialog.
            throw new AssertionError("no view " + id + " in " + dialog());
        }
        return v;
    }

    protected void tap(int id) {
        view(id).performClick();
        settle();
    }

    protected void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    /** Answers a permission request as Android does: as the result of its permission controller. */
    protected void answerPermissions(ShadowActivity.IntentForResult request, boolean allow) {
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // One result per requested name, all granted or all denied.
        int[] results = new int[names.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            // Only a grant changes the application's permissions. The result intent reports the
            // same outcome to the activity.
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        settle();
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected String string(int resId) {
        return activity.getString(resId);
    }

    /** Messages Unity received since the test began. */
    protected List<String> unity() {
        List<String> all = UnityPlayer.messages();
        // subList is a view of UnityPlayer's list starting at unitySeen.
        return all.subList(unitySeen, all.size());
    }

    /** Lines printed since the test began, the native callbacks among them. */
    protected String output() {
        synchronized (OUT) {
            byte[] all = OUT.toByteArray();
            return new String(all, outSeen, all.length - outSeen, java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** Speaks to the backend stand-in directly, as another device would. */
    protected static String backendPost(String path, String form) throws Exception {
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection)
                new java.net.URL("https://apptest.sdk-host.example:7443" + path).openConnection();
        conn.setDoOutput(true);
        conn.getOutputStream().write(form.getBytes("UTF-8"));
        try (java.io.InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** Runs r, which must end the process; the exit is caught instead. */
    protected static void assertExits(Runnable r) {
        SecurityManager old = System.getSecurityManager();
        // checkExit throws, turning System.exit into an exception. checkPermission allows
        // everything else so the test keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            r.run();
            // Idling lets an exit posted to the main looper happen before the test concludes the
            // app did not end.
            shadowOf(Looper.getMainLooper()).idle();
            // AssertionError is not a SecurityException, so this escapes the catch below.
            throw new AssertionError("the app did not end");
        } catch (SecurityException expected) {
            // System.exit was called.
        } finally {
            System.setSecurityManager(old);
        }
    }

    /** The channel's proxy, as the SDK holds it. */
    protected static UniInappTapTap channel() throws Exception {
        Field proxy = UniIndeSDK.class.getDeclaredField("mProxy");
        proxy.setAccessible(true);
        // The cast assumes the app's proxy is UniInappTapTap. Any other proxy throws
        // ClassCastException.
        return (UniInappTapTap) proxy.get(UniIndeSDK.getInstance());
    }

    /** Calls an entry point of UniIndeJni as the native game does through JNI. */
    protected static Object callNative(String name, Object... args) throws Exception {
        Class<?> jni = Class.forName("com.galnotra.sdk.uni.inde.UniIndeJni");
        for (Method m : jni.getDeclaredMethods()) {
            // The first static method with this name and arity is taken. Argument types are not
            // compared, so overloads of the same arity are ambiguous.
            if (m.getName().equals(name) && m.getParameterCount() == args.length
                    && java.lang.reflect.Modifier.isStatic(m.getModifiers())) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
