/*
 * Base activity whose helpers size, position and pad views on a virtual grid 640 units wide,
 * scaled to the display's pixel width, and fade views in or out. Logging and delayed tasks go
 * through the App instance, so getApplication() must return an App. The fades make a round trip:
 * setTimeout with zero delay runs the Task on a BackgroundAsyncTask, whose execute goes back
 * through runOnUiThread to start the animation. onDestroy also broadcasts the activity's string
 * form before teardown.
 */
package com.selleto.gtap;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selleto.gtap.utils.CallBack;
import com.selleto.gtap.utils.Task;

public class AppActivity extends FragmentActivity {
	public void log(String msg) {
		App app = (App) getApplication();
		app.log(getClass().getSimpleName(), msg);
	}
	public void error(Exception e) {
		App app = (App) getApplication();
		app.error(getClass().getSimpleName(), e);
	}
	public void setTimeout(Task commander, int millis) {
		App app = (App) getApplication();
		app.setTimeout(this, commander, millis);
	}

	/**
	 * Casts the found view to ViewGroup, so the id must name a ViewGroup.
	 */
	public void setSize(int view, int w640, int h) {
		setSize((ViewGroup) findViewById(view), w640, h);
	}

	public void setSize(ViewGroup view, int w640, int h) {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		// Both sides scale by the display width, which keeps the 640-unit aspect. On a
		// 1080-pixel-wide display, w640 = 320 and h = 160 give 540 by 270 pixels, and integer
		// division truncates.
		layoutParams.width = (metrics.widthPixels * w640) / 640;
		layoutParams.height = (metrics.widthPixels * h) / 640;
		view.requestLayout();
	}



	/**
	 * Sets the size, then the left and top margins in 640 units, with the right and bottom margins
	 * zeroed. The margins only take effect under RelativeLayout or LinearLayout params.
	 */
	public void setFrame(ViewGroup view, int x, int y, int w, int h) {
		setSize(view, w, h);
		setMargin(view, x, y, 0, 0);
	}

	public void setFrame(int view, int x, int y, int w, int h) {
		ViewGroup v = (ViewGroup) findViewById(view);
		setSize(v, w, h);
		setMargin(v, x, y, 0, 0);
	}

	/**
	 * Scales by display height over 480 rather than width over 640, then subtracts 3 and clamps to
	 * at least 1. With a 1920-pixel height, px = 10 gives 40 - 3 = 37, and px = 0 gives 1.
	 */
	public int pixel640(int px) {
		int res=0;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int height = dm.heightPixels;
		res=(height * px) / 480;
		res = res -3;
		if(res<1) res =1;
		return res;
		
	}
	
	public void setMargin(int view, int left640, int top640, int right640, int bottom640) {
		setMargin((ViewGroup) findViewById(view), left640, top640, right640, bottom640);
	}
	
	
	public void setPadding(int view, int left640, int top640, int right640, int bottom640) {
		setPadding(findViewById(view), left640, top640, right640, bottom640);
	}
	
	/**
	 * Unlike setMargin, this accepts any View, because padding belongs to the view itself and not
	 * to its parent's layout params.
	 */
	public void setPadding(View view, int left640, int top640, int right640, int bottom640) {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int left = (metrics.widthPixels * left640) / 640;
		int top = (metrics.widthPixels * top640) / 640;
		int right = (metrics.widthPixels * right640) / 640;
		int bottom = (metrics.widthPixels * bottom640) / 640;
		view.setPadding(left, top, right, bottom);
		view.requestLayout();
	}
	
	/**
	 * Broadcasts the activity's toString under the extra "activity". It then blocks the main
	 * thread for 300 ms before calling super.onDestroy.
	 */
	protected void onDestroy() {
		log("activitySender=" + this);
		Intent intent = new Intent("com.selleto.costaintouch.AppLabelRemoveRegister").putExtra("activity", this.toString());
		sendBroadcast(intent);
		SystemClock.sleep(300);
		super.onDestroy();
	}

	public void setMargin(ViewGroup view, int left640, int top640, int right640, int bottom640) {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int left = (metrics.widthPixels * left640) / 640;
		int top = (metrics.widthPixels * top640) / 640;
		int right = (metrics.widthPixels * right640) / 640;
		int bottom = (metrics.widthPixels * bottom640) / 640;
		// Margins live in the parent's layout params, so only RelativeLayout and LinearLayout
		// params receive them. With any other params type, the values are computed and discarded,
		// and only a relayout is requested.
		if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
			lp.setMargins(left, top, right, bottom);
		}
		if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
			lp.setMargins(left, top, right, bottom);
		}
		view.requestLayout();
	}

	public int setMarginAuto(int topView, int bottomView) {
		ViewGroup v1 = null;
		// An id of 0 means there is no view on that side, so a null is passed on and skipped
		// below.
		if (topView != 0)
			v1 = (ViewGroup) findViewById(topView);
		ViewGroup v2 = null;
		if (bottomView != 0)
			v2 = (ViewGroup) findViewById(bottomView);
		return setMarginAuto(v1, v2);
	}

	/**
	 * Centres a 640-by-960 design area vertically in the window's visible frame. It gives half of
	 * the leftover height to each of the top and bottom spacer views and returns that half-height.
	 */
	public int setMarginAuto(ViewGroup top, ViewGroup bottom) {
		int sdk = Build.VERSION.SDK_INT;
		// On API levels 11 to 14, nothing is changed and 0 is returned.
		if((sdk>Build.VERSION_CODES.GINGERBREAD_MR1)&&(sdk <Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1))
		return 0;
		Rect rectgle = new Rect();
		Window window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
		int wh = (960 * (rectgle.right - rectgle.left)) / 640;

		// For example, a visible frame 720 wide and 1184 tall gives wh = 1080 and margin = (1184 -
		// 1080) / 2 = 52.
		int margin = ((rectgle.bottom - rectgle.top) - wh) / 2;
		if (top != null) {
			ViewGroup.LayoutParams lp = top.getLayoutParams();
			lp.height = margin;
		}
		if (bottom != null) {
			ViewGroup.LayoutParams lp = bottom.getLayoutParams();
			lp.height = margin;
		}
		if (top != null)
			top.requestLayout();
		else if (bottom != null)
			bottom.requestLayout();
		return margin;
	}

	public void fadeOut(final View view, final long millis) {
		fadeOut(view, millis, null);
	}

	/**
	 * Does nothing when the view is null or already INVISIBLE or GONE. The empty Task callbacks
	 * leave progress, success and error unhandled.
	 */
	public void fadeOut(final View view, final long millis, final CallBack end) {
		if (view != null && view.getVisibility() != View.INVISIBLE && view.getVisibility() != View.GONE)
			setTimeout(new Task() {
				public void onProgress(int percent) {}
				public void onSuccess() {}
				public void onError(Exception ex) {}
				public void execute() throws Exception {
					runOnUiThread(new Runnable() {
						public void run() {
							Animation labelInAnimation = new AlphaAnimation(1.0f, 0.0f);
							labelInAnimation.setDuration(millis);
							if (end != null)
								labelInAnimation.setAnimationListener(new Animation.AnimationListener() {
									public void onAnimationStart(Animation animation) {}
									public void onAnimationRepeat(Animation animation) {}
									public void onAnimationEnd(Animation animation) {
										end.execute();
									}
								});
							// The visibility is set right after the animation starts, so the view
							// ends INVISIBLE. If end is given, it runs when the animation
							// finishes.
							view.startAnimation(labelInAnimation);
							view.setVisibility(View.INVISIBLE);
						}
					});
				}

			}, 0);
	}

	public void fadeIn(final View view, final long millis) {
		fadeIn(view, millis, null);
	}

	/**
	 * Unlike fadeOut, this has no null check, so view must be non-null. A view that is already
	 * VISIBLE is left untouched.
	 */
	public void fadeIn(final View view, final long millis, final CallBack end) {
		if (view.getVisibility() != View.VISIBLE)
			setTimeout(new Task() {
				public void onProgress(int percent) {
				}

				public void onSuccess() {
				}

				public void onError(Exception ex) {
				}

				public void execute() throws Exception {
					runOnUiThread(new Runnable() {
						public void run() {
							Animation labelInAnimation = new AlphaAnimation(0.0f, 1.0f);
							labelInAnimation.setDuration(millis);
							if (end != null)
								labelInAnimation.setAnimationListener(new Animation.AnimationListener() {
									public void onAnimationStart(Animation animation) {}
									public void onAnimationRepeat(Animation animation) {}
									public void onAnimationEnd(Animation animation) {
										end.execute();
									}
								});
							view.startAnimation(labelInAnimation);
							view.setVisibility(View.VISIBLE);
						}
					});
				}

			}, 0);
	}

}
