/*
 * Robolectric shadow of Toast, handed in through @Config, together with a helper that registers
 * sound data. makeText builds the toast through ShadowToast and then gives it a LinearLayout
 * holding one TextView with the text, so that code which reads or fills the toast's view finds
 * one. registerSounds must run before the activity is built, so that MediaPlayer finds info for
 * the backm1 resource URI.
 */
package com.telvilio.minefinder;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part of a run under Robolectric, which a device gives and Robolectric does not: the
 * platform's toast view (a LinearLayout up to targetSdkVersion 29) and the app's known sounds.
 */
@Implements(Toast.class)
public class DeviceHost extends ShadowToast
{
	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration)
	{
		Toast toast = ShadowToast.makeText(context, text, duration);
		LinearLayout view = new LinearLayout(context);
		TextView message = new TextView(context);
		message.setText(text);
		view.addView(message);
		toast.setView(view);
		return toast;
	}

	static void registerSounds()
	{
		ShadowMediaPlayer.addMediaInfo(
				DataSource.toDataSource("android.resource://com.telvilio.minefinder/" + R.raw.backm1),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
	}
}
