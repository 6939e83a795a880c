/*
 * Stand-in for Unity's player (com.unity3d.player.UnityPlayer), which is Unity's engine and can't
 * be had here. It is a plain focusable view; the lifecycle calls do nothing, and every message the
 * app sends to Unity is printed to stdout and kept for a test or the start to read.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.view.InputEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {

    private static final List<String> sMessages = new ArrayList<>();

    public UnityPlayer(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public static void UnitySendMessage(String object, String method, String message) {
        String line = object + "." + method + " " + message;
        synchronized (sMessages) {
            sMessages.add(line);
        }
        System.out.println("[unity] " + line);
    }

    /** The messages sent so far, as "object.method message", oldest first. */
    public static List<String> messages() {
        synchronized (sMessages) {
            return new ArrayList<>(sMessages);
        }
    }

    public void quit() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void lowMemory() {
    }

    public void configurationChanged(Configuration newConfig) {
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    public boolean injectEvent(InputEvent event) {
        return false;
    }
}
