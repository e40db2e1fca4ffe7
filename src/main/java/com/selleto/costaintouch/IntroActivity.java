/*
 * Shows a vertically paged intro tutorial whose last page holds a sign-in button, plus a sign-up
 * button on Costa, and routes the user onward once the app configuration arrives. onCreate
 * inflates one page per tutorial key, sizes and places each label and button for the current
 * flavor, adds the pages to the pager, and registers three broadcast receivers that onDestroy
 * unregisters. A button click records in isSignUpClick which button was pressed, shows the spinner
 * and calls initFromServer 500 ms later. The configuration-ready broadcast then runs
 * performVersionCheck, which reads that flag, while the failed broadcast leads to WrongActivity.
 */
package com.selleto.costaintouch;

import static com.selleto.costaintouch.AppLabel.AppLabelStyle.AppLabelChatVoipBlueBold;
import static com.selleto.costaintouch.AppLabel.AppLabelStyle.AppLabelChatVoipWhiteBold;
import static com.selleto.costaintouch.AppLabel.AppLabelStyle.AppLabelIntroFooterText;
import static com.selleto.costaintouch.AppLabel.AppLabelStyle.AppLabelIntroTitleText;
import static com.selleto.costaintouch.AppLabel.AppLabelStyle.AppLabelStyleInformationAida;
import static com.selleto.costaintouch.RegistrationActivity.RegistrationContext.RegistrationContextLogin;
import static com.selleto.costaintouch.RegistrationActivity.RegistrationContext.RegistrationContextRegister;
import static com.selleto.costaintouch.RegistrationActivity.RegistrationContext.RegistrationContextTermsAndConditions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.selleto.costaintouch.AppLabel.AppLabelStyle;
import com.selleto.costaintouch.DialogActivity.DialogType;
import com.selleto.costaintouch.RegistrationActivity.RegistrationContext;
import com.selleto.costaintouch.WrongActivity.WrongFromWhat;
import com.selleto.gtap.utils.AbstractTask;
import com.selleto.gtap.utils.VerticalPager;
import com.selleto.gtap.utils.VerticalPager.OnScrollListener;

public class IntroActivity extends CostaActivity {

	/**
	 * Number of tutorial pages before the final sign-in page; the pager holds one page more than
	 * this, and tutorial() must supply that many keys plus one.
	 */
	private static final int NUMBER_OF_TUTORIAL_STEPS_DEFAULT = 5;
	private static final int NUMBER_OF_TUTORIAL_STEPS_AIDA = 4;

	/**
	 * Index of the page nearest the current scroll offset, updated by the scroll listener only
	 * when it changes.
	 */
	int pageNumber = 0;
	private VerticalPager pager;
	/**
	 * Set from the introStartPage extra; when true, onStart jumps straight to the last page.
	 */
	private boolean skipIntro;
	/**
	 * Which final-page button was pressed last; performVersionCheck reads it to choose the login
	 * or register section.
	 */
	private boolean isSignUpClick;

	/**
	 * Broadcast actions this activity listens for; onCreate registers their receivers.
	 */
	public static final String CONFIGURATION_READY_INTRO_INTENT = "com.selleto.costaintouch.CONFIGURATION_READY_INTRO_INTENT";
	public static final String CONFIGURATION_FAILED_INTRO_INTENT = "com.selleto.costaintouch.CONFIGURATION_FAILED_INTRO_INTENT";

	private int numberOfTutorialSteps() {
		return isAida() ? NUMBER_OF_TUTORIAL_STEPS_AIDA : NUMBER_OF_TUTORIAL_STEPS_DEFAULT;
	}

	/**
	 * Label keys indexed by page number: index 0 is the welcome title and the last entry is the
	 * sign-in page text, so the length must stay numberOfTutorialSteps() + 1 (5 for Aida, 6
	 * otherwise).
	 */
	private String[] tutorial() {
		String[] costaTutorial;
		if (isAida()) {
			costaTutorial = new String[] { "welcome_page_text", "intro_page_text_1", "intro_page_text_2", "intro_page_text_3", "intro_page_text_5" };
		} else {
			costaTutorial = new String[] { "welcome_page_text", "intro_page_text_1", "intro_page_text_2", "intro_page_text_3", "intro_page_text_4", "intro_page_text_5" };
		}
		return costaTutorial;
	}

	/**
	 * Receiving this action finishes the activity.
	 */
	public static final String INTRO_KILL_ACTIVITY = "com.selleto.costaintouch.INTRO_KILL_ACTIVITY";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.intro);

		setSize(R.id.intro_stage, 640, 960);

		// Must be 177 x 640 for Aida only
		if (isAida()) {
			ImageView footerImageView = (ImageView) findViewById(R.id.footer);
			Display display = getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			// Scales the footer height to 177/640 of the screen width with integer division, e.g.
			// a 1080 px wide display gives 1080 * 177 / 640 = 298 px.
			footerImageView.getLayoutParams().height = (width * 177) / 640;
		}

		if (isIbero()) {
			setSize((ViewGroup) findViewById(R.id.banner_ibero_container), 640, 100);
			setMargin(R.id.stage_btn_down, 0, 0, 0, 30);
		}

		setSize(R.id.stage_btn_down, 75, 75);
		setSize(R.id.stage_skip_intro_container, 640, 30);

		if (getIntent().getExtras() != null) {
			skipIntro = getIntent().getBooleanExtra("introStartPage", false);
		}

		pager = (VerticalPager) findViewById(R.id.pager);
		// Top of each page's text block, in the same coordinates passed to setSize and setFrame;
		// Aida moves it to 230, and Ibero to 170 while also pushing the final-page buttons down 30
		// through addTopToBtnStage4.
		int distY = 200;
		final LayoutInflater inflater = LayoutInflater.from(this);

		AppLabelStyle lblIntro = AppLabelStyle.AppLabelIntroDescText;
		int addTopToBtnStage4 = 0;

		// Extra offset for the version footer on the last page: 90 for Aida, 120 otherwise.
		int versionTop = 120;

		if (isAida()) {
			distY = 230;
			lblIntro = AppLabelStyleInformationAida;
			versionTop = 120 - 30;
		} else if (isIbero()) {
			addTopToBtnStage4 = 30;
			distY = 200 - 30;
		}

		// The bound is inclusive, so this builds numberOfTutorialSteps() + 1 pages, and the last
		// one becomes the sign-in page.
		for (int i = 0; i <= numberOfTutorialSteps(); i++) {

			ViewGroup itemParent = (ViewGroup) inflater.inflate(R.layout.intro_item, null);
			setSize((ViewGroup) itemParent.findViewById(R.id.intro_item_container), 640, 960);

			ViewGroup itemTextContainer1 = (ViewGroup) itemParent.findViewById(R.id.intro_item_text1_container);
			// The welcome page uses the title style in a frame 200 high; the other pages use the
			// description style in a frame 220 high.
			if (i == 0) {
				lblIntro = AppLabelIntroTitleText;
				setFrame(itemTextContainer1, 40, distY, 560, 200);
			} else {
				lblIntro = AppLabelStyle.AppLabelIntroDescText;
				setFrame(itemTextContainer1, 40, distY, 560, 220);
			}

			AppLabel lblItemText1 = (AppLabel) itemParent.findViewById(R.id.intro_item_text1);

			lblItemText1.setLabelKey(this, tutorial()[i], lblIntro);
			lblItemText1.setup(this);

			// Only the final page gets the sign-in heading, the buttons and the version footer.
			if (i == numberOfTutorialSteps()) {
				ViewGroup itemTextContainer2 = (ViewGroup) itemParent.findViewById(R.id.intro_item_text2_container);
				setFrame(itemTextContainer2, 40, distY - 20, 560, 120);

				AppLabel lblItemText2 = (AppLabel) itemParent.findViewById(R.id.intro_item_text2);
				lblItemText2.setLabelKey(this, "choosesign_signin_text", AppLabelIntroTitleText);
				lblItemText2.setup(this);

				// E.g. default flavor 200 + 0 + 75 = 275, Ibero 170 + 30 + 75 = 275, Aida 230 + 0
				// + 75 + 82 = 387.
				int bntSignInTop = distY + addTopToBtnStage4 + 75;

				if (isAida()) {
					bntSignInTop += 82;
				}

				Button bntSignIn = UIUtils.addBtn(this, R.color.bg_btn_yellow, AppLabelChatVoipBlueBold, (ViewGroup) itemParent.findViewById(R.id.intro_item_container), "signin_btn", 190,
						bntSignInTop, 260, 82);

				bntSignIn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Cleared here and set in the sign-up handler before both take the shared
						// click path, so performVersionCheck sees the button pressed last.
						isSignUpClick = false;
						clickBntSignIn();
					}
				});

				bntSignIn.getBackground().setAlpha(255);
				if (isCosta()) {
					ViewGroup itemTextContainer3 = (ViewGroup) itemParent.findViewById(R.id.intro_item_text3_container);

					// The sign-up text sits 170 below the text top and its button 50 below that,
					// e.g. at 370 and 420 for the default top of 200.
					setFrame(itemTextContainer3, 40, distY + addTopToBtnStage4 + 170, 560, 40);

					AppLabel lblItemText3 = (AppLabel) itemParent.findViewById(R.id.intro_item_text3);
					lblItemText3.setLabelKey(this, "choosesign_signup_text", AppLabelChatVoipWhiteBold);
					lblItemText3.setup(this);

					Button bntSignUp = UIUtils.addBtn(this, R.color.bg_btn_yellow, AppLabelChatVoipBlueBold, (ViewGroup) itemParent.findViewById(R.id.intro_item_container), "signup_btn", 190,
							distY + addTopToBtnStage4 + 170 + 50, 260, 82);

					bntSignUp.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							isSignUpClick = true;
							clickBntSignIn();
						}
					});

					bntSignUp.getBackground().setAlpha(255);
				}

				ViewGroup itemTextContainer4 = (ViewGroup) itemParent.findViewById(R.id.intro_item_text4_container);

				// Costa puts the version footer at 200 + 520 + 120 = 840 and Aida at 230 + 220 +
				// 90 = 540; any other flavor keeps the container's inflated layout.
				if (isCosta()) {
					setFrame(itemTextContainer4, 40, distY + 520 + versionTop, 560, 160);
				} else if (isAida()) {
					setFrame(itemTextContainer4, 40, distY + 220 + versionTop, 560, 160);
				}

				AppLabel lblItemVersion = (AppLabel) itemParent.findViewById(R.id.intro_item_version);
				lblItemVersion.setLabelKey(this, "sign_wifi_message", AppLabelIntroFooterText);
				// The app version string fills the variable part of the sign_wifi_message label.
				lblItemVersion.setVariableValue(getApp().getAppVersionString());
				lblItemVersion.setup(this);
			}

			ImageView imageView = (ImageView) itemParent.findViewById(R.id.intro_item_image);
			// Step images are consecutive drawable resources
			imageView.setImageResource(R.drawable.intro_1 + i);

			pager.addView(itemParent);
		}

		pager.addOnScrollListener(new OnScrollListener() {

			@Override
			public void onScroll(int scrollX) {
				View downBtn = findViewById(R.id.stage_btn_down);
				final View skipIntroContainer = findViewById(R.id.stage_skip_intro_container);
				// Rounds the offset to the nearest page: with a page height of 960, an offset of
				// 470 gives (470 + 480) / 960 = 0 and 500 gives 1.
				int n = (scrollX + (pager.getPageHeight() / 2)) / pager.getPageHeight();
				Log.v("pager", "scrollX" + scrollX + "n=" + n + " pageN=" + pageNumber);
				if (n != pageNumber) {
					pageNumber = n;
					// The down arrow and skip link fade out on the last page and back in on any
					// other page; this runs only on a page change, so a fade is not restarted on
					// every scroll event.
					if (pageNumber == numberOfTutorialSteps()) {
						Log.v("pager", "fadeout");
						fadeOut(downBtn, 500);
						fadeOut(skipIntroContainer, 500);
					} else {
						Log.v("pager", "fadein");
						fadeIn(downBtn, 500);
						fadeIn(skipIntroContainer, 500);
					}
				}
			}

			@Override
			public void onViewScrollFinished(int currentPage) {
			}

		});

		registerReceiver(configurationReady, new IntentFilter(CONFIGURATION_READY_INTRO_INTENT));
		registerReceiver(configurationFailed, new IntentFilter(CONFIGURATION_FAILED_INTRO_INTENT));

		registerReceiver(killActivity, new IntentFilter(INTRO_KILL_ACTIVITY));

	}

	/**
	 * Handles the configuration-ready broadcast by choosing between the update dialog and the
	 * terms screen.
	 */
	private BroadcastReceiver configurationReady = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			performVersionCheck();
		}
	};

	private BroadcastReceiver configurationFailed = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showSomethingWentWrong();
		}
	};

	private BroadcastReceiver killActivity = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	/**
	 * Compares the installed versionCode with AppUpdateAndroidVersion from the app configuration,
	 * then opens either the not-logged-in update dialog or the terms-and-conditions step; both
	 * carry the login or register choice taken from isSignUpClick.
	 */
	private void performVersionCheck() {
		try {
			// Confronta la versione in esecuzione con l'ultima disponibile
			CostaApp appContext = getApp();
			String pkgName = appContext.getPackageName();

			PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(pkgName, 0);

			int runningVersion = pInfo.versionCode;
			// Stays 0 when the configuration lookup throws, so the update dialog is skipped and
			// the user goes on to registration.
			int latestVersion = 0;

			try {

				latestVersion = getApp().getConfiguration().getInt("AppUpdateAndroidVersion");

			} catch (Exception e) {
				Log.e("intro", "Can't retrieve AppUpdateAndroidVersion", e);
			}

			log("Latest available version is " + latestVersion);
			log("Running version is " + runningVersion + " - " + getApp().getAppVersionString());

			// E.g. a running version of 42 with 45 configured shows the update dialog, while 42
			// configured or a missing value goes to registration.
			if (latestVersion > runningVersion) {

				final Intent newIntent = new Intent(this, DialogActivity.class);
				newIntent.putExtra("activityContext", DialogType.DialogMessageContextAppUpdateNotLogged);

				if (isSignUpClick) {
					newIntent.putExtra("section_selected", RegistrationContext.RegistrationContextRegister);
				} else {
					newIntent.putExtra("section_selected", RegistrationContext.RegistrationContextLogin);
				}

				// This branch leaves the intro open behind the dialog; only the registration
				// branch finishes it.
				startActivity(newIntent);

			} else {

				Intent i = new Intent(this, RegistrationActivity.class);
				// Registration starts at terms and conditions and then moves to the section in
				// nextContext.
				i.putExtra("context", RegistrationContextTermsAndConditions);

				if (isSignUpClick) {
					i.putExtra("nextContext", RegistrationContextRegister);
				} else {
					i.putExtra("nextContext", RegistrationContextLogin);
				}

				startActivity(i);

				finish();

			}

		} catch (Exception e) {
			// Any failure here, such as the package lookup, only logs a message and leaves the
			// user on the intro.
			log("Exception in checkAppVersionAtStart");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// post defers the jump to the last child, the sign-in page, until after onStart returns;
		// it happens again on every start while the flag is set.
		if (skipIntro) {
			pager.post(new Runnable() {

				@Override
				public void run() {
					pager.snapToPageNoAnimation(pager.getChildCount() - 1);
				}
			});
		}
	}

	private void clickBntSignIn() {
		// The spinner fades in at once and the server init follows 500 ms later; the Handler uses
		// the main looper because it is created on the UI thread from a click.
		fadeIn(findViewById(R.id.spinner), 100);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				getApp().initFromServer(IntroActivity.this);
			}
		}, 500);
	}

	/**
	 * Its View parameter matches the signature Android requires for onClick handlers named in
	 * layout XML.
	 */
	public void scrollDown(View v) {
		VerticalPager pager = (VerticalPager) findViewById(R.id.pager);
		pager.scrollDown();
	}

	@Override
	protected void onDestroy() {
		// An exception from any unregister call is reported through error and skips the calls
		// after it; super.onDestroy still runs.
		try {
			unregisterReceiver(configurationReady);
			unregisterReceiver(configurationFailed);
			unregisterReceiver(killActivity);
		} catch (Exception e) {
			error(e);
		}
		super.onDestroy();
	}

	public void showSomethingWentWrong() {

		final Intent wrongIntent = new Intent(this, WrongActivity.class);
		// WrongActivity receives the enum's ordinal rather than the enum itself.
		wrongIntent.putExtra("what", WrongFromWhat.IntroActivity.ordinal());
		// After 1000 ms the start and finish go through runOnUiThread, so they run on the main
		// thread whichever thread runs the task.
		setTimeout(new AbstractTask() {
			@Override
			public void execute() throws Exception {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						startActivity(wrongIntent);
						finish();
					}
				});
			}
		}, 1000);

	}
}
