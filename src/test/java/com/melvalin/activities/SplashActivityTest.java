/*
 * Checks the splash only through what it visibly does. The frame animation runs once the splash is
 * resumed, and MainActivity starts no earlier than one full pass of the animation. The splash then
 * finishes and hides its view, and a pause-and-resume cycle does not lose the handoff.
 */
package com.melvalin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.melvalin.R;
import com.melvalin.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void showsTheAnimationThenOpensMainActivity() throws Exception {
        // Looked at as the resume ends: on a slow machine the timer may hide the view, and so stop
        // the animation, before setup() returns.
        AtomicBoolean runningOnResume = new AtomicBoolean();
        // Only onActivityPostResumed has a body; the other callbacks are empty because the
        // interface requires them.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(
            new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityPostResumed(Activity activity) {
                    ImageView shown = activity.findViewById(R.id.splash_animation_view);
                    runningOnResume.set(((AnimationDrawable) shown.getDrawable()).isRunning());
                }

                @Override public void onActivityCreated(Activity activity, Bundle state) {}
                @Override public void onActivityStarted(Activity activity) {}
                @Override public void onActivityResumed(Activity activity) {}
                @Override public void onActivityPaused(Activity activity) {}
                @Override public void onActivityStopped(Activity activity) {}
                @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
                @Override public void onActivityDestroyed(Activity activity) {}
            });
        // Taken before setup() so that the elapsed time checked below includes creating and
        // resuming the splash.
        long start = System.currentTimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        ImageView view = splash.findViewById(R.id.splash_animation_view);
        AnimationDrawable animation = (AnimationDrawable) view.getDrawable();
        assertTrue(runningOnResume.get());
        long duration = 0;
        for (int i = 0; i < animation.getNumberOfFrames(); i++) {
            duration += animation.getDuration(i);
        }
        // A total of zero would let the timing assertion below hold trivially. For example, frames
        // of 100, 100 and 200 ms add up to 400, so MainActivity must not start before 400 ms have
        // passed.
        assertTrue(duration > 0);

        // Drives the main looper until the splash has asked to start an activity; peek leaves that
        // intent queued for the get below.
        TestSupport.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertTrue(System.currentTimeMillis() - start >= duration);
        assertEquals(MainActivity.class.getName(),
            shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Hiding may come after the handoff, so it is polled for rather than asserted at once.
        TestSupport.waitFor(() -> view.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void returningToTheSplashStillOpensMainActivity() throws Exception {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // Leaving and re-entering the splash before its timer has run must still end in
        // MainActivity.
        controller.pause().stop().restart().resume();

        TestSupport.waitFor(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
            shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
