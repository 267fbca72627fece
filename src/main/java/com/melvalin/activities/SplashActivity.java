package com.melvalin.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.melvalin.R;
import com.melvalin.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows a custom splash image or the default frame animation, then finishes itself and starts
 * MainActivity once the splash's duration has passed.
 */
public class SplashActivity extends Activity
{
	private Timer mTimer = new Timer();

	@Override
	protected void onResume()
	{
		super.onResume();

		// Because this runs in onResume, the view is rebuilt and a new task is scheduled on every
		// resume.
		setContentView(R.layout.splash);

		long delay = 0;
		final Handler handler = new Handler();
		final ImageView splashAnimationView = findViewById(R.id.splash_animation_view);

		/* Check for a dealer-specific custom splash */
		String pkgName = getPackageName();
		// getIdentifier returns 0 when the package has no drawable by that name, so 0 means the
		// default animation is used.
		int customSplash = getResources().getIdentifier("custom_splash_image",
		    "drawable", pkgName);
		if(customSplash != 0) {
			splashAnimationView.setImageResource(customSplash);
			delay = getResources().getInteger(R.integer.custom_splash_duration);
		}
		else {
			splashAnimationView.setImageResource(R.drawable.splash_animation);

			/*
			 * Compute the delay needed for this animation; this is necessary
			 * because there's no well-defined way for an Android app to know
			 * when an AnimationDrawable is finished animating.
			 */
			AnimationDrawable frameAnimation = (AnimationDrawable) splashAnimationView.getDrawable();
			frameAnimation.start();
			// For example, 10 frames of 100 ms each give a delay of 1000 ms.
			for(int i = 0; i < frameAnimation.getNumberOfFrames(); i++)
				delay += frameAnimation.getDuration(i);
		}

		TimerTask timerTask = new TimerTask() {
			@Override
			public void run()
			{
				startMainActivity();
				// TimerTask runs on the Timer's own thread, so the view change is posted to the
				// thread that created the handler.
				handler.post(new Runnable() {
					@Override
					public void run()
					{
						splashAnimationView.setVisibility(View.INVISIBLE);
					}
				});
			}
		};
		try {
			// onStop replaces the Timer it cancels, so a return to the splash schedules anew.
			mTimer.schedule(timerTask, delay);
		}
		catch(Exception e) {
			Logger.logException("SplashActivity",
			    "Unable to schedule timer", e);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Drops the pending task, so MainActivity is not started after the splash has been left.
		mTimer.cancel();
		mTimer = new Timer();
	}

	private void startMainActivity()
	{
		finish();
		Intent mainActivity = new Intent(getApplicationContext(), MainActivity.class);
		startActivity(mainActivity);
	}
}
