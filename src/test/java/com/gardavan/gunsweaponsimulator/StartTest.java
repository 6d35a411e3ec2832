/*
 * Checks through Robolectric that a full launch ends in UnityPlayerActivity, with the UnityPlayer
 * view as the first child of for_unity and the bottom banner container present.
 */
package com.gardavan.gunsweaponsimulator;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void splashPassesConsentAndStartsTheUnityPlayerInsideTheAdLayout() {
        UnityPlayerActivity activity = AppStart.launch().get();
        ViewGroup forUnity = activity.findViewById(R.id.for_unity);
        assertTrue(forUnity.getChildAt(0) instanceof UnityPlayer);
        assertTrue(activity.findViewById(R.id.bottom_banner_container) != null);
        System.out.println("started: UnityPlayerActivity with main_activity, Unity view in for_unity");
    }
}
