/*
 * Launches the app as a user would and returns the controller of the running game activity. launch
 * sets up SplashActivity and idles the main looper so its startup work can finish. It then takes
 * the intent SplashActivity started, checks that it targets UnityPlayerActivity, and builds that
 * activity from the same intent.
 */
package com.gardavan.gunsweaponsimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the program as a user does: SplashActivity, its consent check, then UnityPlayerActivity. */
public final class AppStart {
    private AppStart() {}

    public static ActivityController<UnityPlayerActivity> launch() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Lets SplashActivity's posted work run. The next-started-activity check below depends on
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertNotNull("SplashActivity started nothing", next);
        assertEquals(UnityPlayerActivity.class.getName(), next.getComponent().getClassName());
        System.out.println("started: " + splash.get().getClass().getSimpleName()
                + " -> " + next.getComponent().getShortClassName());
        // Built from next, so the game activity gets the intent SplashActivity sent. The idle that
        // follows runs its startup posts before any test uses it.
        ActivityController<UnityPlayerActivity> unity = Robolectric.buildActivity(UnityPlayerActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return unity;
    }
}
