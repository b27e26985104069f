// Stand-in for the ad service's banner, which no registry here serves: a plain View in the
// banner's place that shows a placeholder once it is given a request. It fetches nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView
{
	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.BLACK);
	}

	public void loadAd(AdRequest request)
	{
		// This only sets the text "Ad", while the library's AdView requests an ad over the
		// network.
		setText("Ad");
	}
}
