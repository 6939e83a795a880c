/*
 * Runs the app in the Robolectric host as an interactive console, where each line read from
 * standard input is a command and the new state is printed after it. Between commands the main
 * looper is advanced by the real time that passed, so countdowns and delayed work progress at the
 * player's pace. act either taps or types into views by resource name, answers a pending
 * permission request, calls a static method of the native bridge class, or calls a one-String
 * method on the Unity activity. report prints the Unity messages, toasts, top dialog and started
 * activities that appeared since the last report.
 */
package com.galvadex.abi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: the app in its host, driven line by line from stdin as Unity, the native game and a
 * player drive it. See README for the commands.
 */
public class Start extends AppTestBase {

    /**
     * Runs this class's one test through JUnitCore, so the host is set up exactly as in the tests,
     * and turns the outcome into the exit status.
     */
    public static void main(String[] args) {
        System.exit(new JUnitCore().run(Start.class).wasSuccessful() ? 0 : 1);
    }

    /**
     * These counters and the last dialog remember what report has already printed, so each report
     * shows only what is new.
     */
    private int toastsSeen;
    private int unityShown;
    private Dialog lastDialog;
    /**
     * Holds a permission request that report found and nobody has answered yet; allow and deny
     * consume it.
     */
    private ShadowActivity.IntentForResult permissionRequest;

    @Test
    public void run() throws Exception {
        launch();
        report();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        System.out.print("> ");
        long clock = System.currentTimeMillis();
        // Stops at end of input or on a line reading quit.
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            // The app's clock keeps pace with the player's: countdowns and delayed work run.
            long now = System.currentTimeMillis();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - clock));
            clock = now;
            try {
                act(line.trim());
            } catch (Throwable e) {
                // Reflective calls wrap the real error, so its cause is printed when present, and
                // the loop goes on after any error.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                System.out.println("! " + cause);
            }
            // Settling before the report lets work posted by the command finish, so its effects
            // show.
            settle();
            report();
            System.out.print("> ");
        }
    }

    private void act(String line) throws Exception {
        // Only the first space splits, so the rest keeps its own spaces for typed text and
        // arguments.
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "":
                return;
            case "tap":
                view(id(rest)).performClick();
                return;
            case "type":
                String[] idText = rest.split(" ", 2);
                ((TextView) view(id(idText[0]))).setText(idText.length > 1 ? idText[1] : "");
                return;
            case "allow":
            case "deny":
                if (permissionRequest == null) {
                    throw new IllegalStateException("no permission request");
                }
                // The request is cleared before answering, so an answer that throws cannot be
                // given twice.
                ShadowActivity.IntentForResult request = permissionRequest;
                permissionRequest = null;
                answerPermissions(request, words[0].equals("allow"));
                return;
            case "native":
                callNativeLine(rest);
                return;
            default:
                // Any other word is taken as a public Unity method with one String parameter; it
                // gets the rest of the line, and its return value is printed.
                Method unity = UnityPlayerActivity.class.getMethod(words[0], String.class);
                System.out.println("= " + unity.invoke(activity, rest));
        }
    }

    /** "name a b c": one String parameter takes the whole rest, a String[] takes what is left. */
    private void callNativeLine(String line) throws Exception {
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        // Tries every static method with the given name, so the way the line splits picks the
        // overload; for example "reportEvent e 3 x" takes the two-parameter form with "e" and the
        // array {"3", "x"}.
        for (Method m : Class.forName("com.galnotra.sdk.uni.inde.UniIndeJni").getDeclaredMethods()) {
            if (!m.getName().equals(words[0]) || !Modifier.isStatic(m.getModifiers())) {
                continue;
            }
            Class<?>[] types = m.getParameterTypes();
            Object[] args;
            if (types.length == 0) {
                args = new Object[0];
            } else if (types.length == 1) {
                // A single String[] parameter takes the words of the rest, and a single String
                // takes the rest whole.
                args = new Object[] {types[0] == String[].class ? rest.split(" ") : rest};
            } else {
                String[] parts = rest.split(" ", 2);
                if (parts.length < 2) {
                    // A two-parameter form needs at least two words, otherwise the next method is
                    // tried; if none fits, NoSuchMethodException names the line.
                    continue;
                }
                args = types[1] == String[].class
                        ? new Object[] {parts[0], parts[1].split(" ")}
                        : new Object[] {parts[0], parts[1]};
            }
            // Access is forced because the method may not be public.
            m.setAccessible(true);
            Object result = m.invoke(null, args);
            System.out.println("= " + result);
            return;
        }
        throw new NoSuchMethodException(line);
    }

    private int id(String name) {
        // getIdentifier returns 0 for an unknown name, which is turned into an error naming it
        // instead of a failed lookup later.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        if (id == 0) {
            throw new IllegalArgumentException("no id " + name);
        }
        return id;
    }

    /** Prints what changed: Unity's messages, toasts, the dialog on top, activities started. */
    private void report() {
        List<String> messages = unity();
        // Unity messages are only appended, so printing from the last shown index shows each one
        // exactly once.
        for (; unityShown < messages.size(); unityShown++) {
            System.out.println("unity: " + messages.get(unityShown));
        }
        // Only the latest toast's text is printed, even if several toasts appeared since the last
        // report.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog top = dialog();
        if (top != null && top.isShowing()) {
            StringBuilder texts = new StringBuilder();
            collectTexts(top.getWindow().getDecorView(), texts);
            // A dialog already printed last time is shown as same; a new one is shown with its
            // fragment or class name.
            if (top != lastDialog) {
                System.out.println("dialog: " + dialogName(top) + texts);
            } else {
                System.out.println("dialog (same): " + texts);
            }
        } else if (lastDialog != null && top == lastDialog) {
            System.out.println("dialog: none");
        }
        lastDialog = top != null && top.isShowing() ? top : null;
        ShadowActivity.IntentForResult forResult;
        // Draining the for-result queue keeps the latest permission request for allow or deny;
        // other for-result starts are dropped without printing.
        while ((forResult = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(forResult.intent.getAction())) {
                permissionRequest = forResult;
            }
        }
        Intent started;
        // Plain starts are taken from the application's queue and printed with their extras.
        while ((started = shadowOf(activity.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("started: " + started + (started.getExtras() != null ? " " + started.getExtras() : ""));
        }
        if (activity.isFinishing()) {
            System.out.println("activity finishing");
        }
    }

    /** The SDK dialog fragment that shows this dialog, or the dialog's own class. */
    private String dialogName(Dialog dialog) {
        for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof android.app.DialogFragment && ((android.app.DialogFragment) f).getDialog() == dialog) {
                return f.getClass().getSimpleName();
            }
        }
        return dialog.getClass().getSimpleName();
    }

    /**
     * Walks the view tree depth first, skipping hidden views and everything under them, and
     * appends each text view as [id: text], with the hint in parentheses when the text is empty.
     */
    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Views without an id have no entry name, so only their text is printed.
            String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
            out.append(" [").append(name.isEmpty() ? "" : name + ": ").append(text.getText())
                    .append(text.getHint() != null && text.getText().length() == 0 ? "(" + text.getHint() + ")" : "").append("]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }
}
