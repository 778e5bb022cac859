/*
 * Full-screen modal disclaimer that stores whether the user agreed and then closes. It cannot be
 * dismissed except by its two buttons.
 */
package com.ralvinor.glance.dialog;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager.LayoutParams;

import com.ralvinor.glance.R;
import com.ralvinor.glance.ui.CustomFontTextView;
import com.ralvinor.glance.util.AppPref;

public class DisclamerDialog extends BaseDialog
{
	private CustomFontTextView agree;
	private CustomFontTextView disagree;
	private Activity mContext;

	public DisclamerDialog(Activity context, int theme)
	{
		super(context, theme);
		mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_disclamer);
		agree = (CustomFontTextView) findViewById(R.id.positive);
		disagree = (CustomFontTextView) findViewById(R.id.negative);
		
		// Fills the whole screen over a background drawn with the disable_view colour.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		getWindow().setBackgroundDrawable(new ColorDrawable(mContext.getResources().getColor(R.color.disable_view)));

		setup();
	}

	private void setup()
	{
		// The back button and outside touches cannot close it, so one of the two buttons must be
		// pressed.
		setCancelable(false);
		setCanceledOnTouchOutside(false);


		agree.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Both buttons close the dialog; the stored flag is the only difference between
				// them.
				AppPref.setFixedIsAgreeDisclaimer(true);
				cancelDialog();

			}
		});

		disagree.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				AppPref.setFixedIsAgreeDisclaimer(false);
				cancelDialog();
			}
		});

	}

	private void cancelDialog()
	{
		cancel();
	}

}
