/*
 * Shows the main layout and nothing else; tapping a status bar notification posted by
 * NotificationManager opens this screen.
 */
package com.melvalin.activities;

import android.app.Activity;
import android.os.Bundle;

import com.melvalin.R;

/**
 * The app's main screen, opened once the splash is done.
 */
public class MainActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
	}
}
