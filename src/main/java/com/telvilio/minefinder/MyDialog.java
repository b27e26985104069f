/*
 * Shows the mydialog layout in the given theme and makes a click on its dialog_image view dismiss
 * the dialog; the listener is set in onCreate after setContentView, because findViewById finds no
 * view before the layout is set.
 */
package com.telvilio.minefinder;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * The start dialog: one picture over the game, closed by a tap on it.
 */
public class MyDialog extends Dialog
{
	public MyDialog(Context context, int theme)
	{
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mydialog);

		findViewById(R.id.dialog_image).setOnClickListener
		(
				new View.OnClickListener()
				{
					public void onClick(View v)
					{
						dismiss();
					}
				}
		);
	}
}
