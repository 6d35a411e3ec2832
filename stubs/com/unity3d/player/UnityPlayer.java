// Stand-in for the Unity engine (not rebuilt here): a plain FrameLayout standing for the engine's
// view, its lifecycle calls (resume, pause, destroy), and UnitySendMessage, which logs each message
// to the game and keeps them in order so that a run can read what reached the game.
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    /** One message sent to a game object, as "gameObject.method(message)". */
    private static final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    public UnityPlayer(Context context) {
        super(context);
    }

    /** The engine's lifecycle calls; this stand-in runs no engine, so they only log. */
    public void resume() {
        Log.i("UnityPlayer", "resume");
    }

    public void pause() {
        Log.i("UnityPlayer", "pause");
    }

    public void destroy() {
        Log.i("UnityPlayer", "destroy");
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        Log.i("UnityPlayer", line);
        messages.add(line);
    }

    /** The messages sent to the game so far, oldest first. */
    public static List<String> sentMessages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }
}
