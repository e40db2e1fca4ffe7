/*
 * Error screen for a failed step. The "what" extra is an ordinal of WrongFromWhat and selects the
 * message keys and the continue target. For registration failures, a second ordinal restores the
 * RegistrationContext, which is passed back to RegistrationActivity under "context". The continue
 * button starts the chosen screen and closes this one.
 */
package com.selleto.costaintouch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class WrongActivity extends CostaActivity
{
	/**
	 * Values travel as ordinals, so reordering them changes which screen a sender's number
	 * selects.
	 */
	public enum WrongFromWhat
	{
		IntroActivity, RegistrationActivity, FeatureNotAvailable, SplashScreen
	}

	private WrongFromWhat what;
	private RegistrationActivity.RegistrationContext registrationCtx;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A missing "what" reads as 0 (IntroActivity) and an out-of-range number throws; an intent
		// with no extras fails on getExtras.
		what = WrongFromWhat.values()[getIntent().getExtras().getInt("what")];
		if(what == WrongFromWhat.RegistrationActivity)
			registrationCtx = RegistrationActivity.RegistrationContext.values()[getIntent().getExtras().getInt("registrationCtx")];

		setContentView(R.layout.wrong);

		ViewGroup stage = (ViewGroup) findViewById(R.id.root);
		setSize(stage, 500, 500);

		setSize(R.id.wrong_icon_container, 200, 200);
		setSize(R.id.wrong_content_container, 500, 200);

		setFrame(R.id.wrong_label_1_container, 20, 30, 460, 50);
		AppLabel label = (AppLabel) findViewById(R.id.wrong_label_1);
		// Only FeatureNotAvailable gets the feature keys; every other origin shows the
		// loading-error text.
		if(what == WrongFromWhat.FeatureNotAvailable)
			label.setLabelKey(this, "registration_page_feature_not_available_1", AppLabel.AppLabelStyle.AppLabelDialogErrorTitle);
		else
			label.setLabelKey(this, "registration_page_loading_err_1", AppLabel.AppLabelStyle.AppLabelDialogErrorTitle);
		label.setup(this);

		setFrame(R.id.wrong_label_2_container, 20, 80, 460, 120);
		label = (AppLabel) findViewById(R.id.wrong_label_2);
		if(what == WrongFromWhat.FeatureNotAvailable)
			label.setLabelKey(this, "registration_page_feature_not_available_2", AppLabel.AppLabelStyle.AppLabelStyleMessageBody);
		else
			label.setLabelKey(this, "registration_page_loading_err_2", AppLabel.AppLabelStyle.AppLabelStyleMessageBody);
		label.setup(this);
		
		String titleBtn2 = "registration_page_loading_err_btn";
		// Uses the color-resource overload; x 120 with width 260 centres the button on the 500
		// stage, and y 420 plus 80 reaches its bottom edge.
		Button continueBtn = UIUtils.addBtn(this, R.color.bg_btn_yellow, AppLabel.AppLabelStyle.AppLabelChatVoipBlueNormal, stage, titleBtn2, 120, 420, 260, 80);

		// action for continue button
		continueBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(what == WrongFromWhat.FeatureNotAvailable)
				{
					Intent start = new Intent(WrongActivity.this, AppLauncher.class);
					startActivity(start);
				}
				else if(what == WrongFromWhat.RegistrationActivity)
				{
					Intent start = new Intent(WrongActivity.this, RegistrationActivity.class);
					start.putExtra("context", registrationCtx);
					startActivity(start);
				}
				else if (what == WrongFromWhat.IntroActivity)
				{
					Intent start = new Intent(WrongActivity.this, IntroActivity.class);
					start.putExtra("introStartPage", true);
					startActivity(start);
				}
				else // WrongFromWhat.SplashScreen
				{
					Intent start = new Intent(WrongActivity.this, WelcomeActivity.class);
					startActivity(start);
				}

				// stop current activity
				finish();

			}
		});

	}
}
