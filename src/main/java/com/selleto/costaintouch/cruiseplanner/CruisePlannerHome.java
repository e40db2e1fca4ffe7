/*
 * Shows the planner's cruises in a swipeable pager whose last page invites the user to add a
 * cruise. onCreate takes the start page from the intent, gets the app's cruise list and rebuilds
 * it from the cache when it is empty. When planner data has expired and cruises exist, it
 * refreshes them one at a time before building the pager. The refresh walks the list through
 * currentUpdateIndex: cruises with a valid cache are skipped, the rest run a chained login and
 * download sequence built with reflective callbacks, and each outcome advances the index until the
 * last cruise builds the pager and hides the progress view.
 */
package com.selleto.costaintouch.cruiseplanner;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selleto.costaintouch.AppLabel;
import com.selleto.costaintouch.CostaApp;
import com.selleto.costaintouch.R;
import com.selleto.gtap.utils.CallBack;
import com.selleto.widget.gallery.CostaCruisePagerAdapter;
import com.selleto.widget.gallery.TogoViewPagerLayout;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class CruisePlannerHome extends CruiseActivity {  
  
	public static final String REMOVE_CRUISE_FROM_PLANNER = "com.selleto.costaintouch.REMOVE_CRUISE_FROM_PLANNER";
	
	private TogoViewPagerLayout pager;
	/**
	 * List reference obtained from the app in onCreate; the refresh callbacks and the pager read
	 * its size to detect the last cruise.
	 */
	private ArrayList<CruiseData> cruiseList;
	private GestureDetector gestureDetector;
	/**
	 * Index of the cruise being refreshed; starts at 0, only increases, and each refresh step
	 * compares it with size - 1 to decide whether to continue or build the pager.
	 */
	private int currentUpdateIndex = 0;
	/**
	 * Written by every reflective chain step from its params[0] before the next step is invoked;
	 * the success and error callbacks use their own local pos instead.
	 */
	private int pos;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cruise_planner_home_activity);
	
		pager = (TogoViewPagerLayout) findViewById(R.id.pager);

		//get the position from intent
		int position = 0;
		// Without a "position" extra the pager opens on page 0; this value is used only when no
		// refresh runs, because the refresh path opens the pager at the last cruise's index.
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("position"))
			position = getIntent().getExtras().getInt("position");

		
		cruiseList = getApp().getCruiseList();	
		
		// An empty in-memory list is rebuilt from the bookings stored in the cruise cache.
		if (cruiseList.size() == 0)
			loadCruisesFromCache();
		
		getMenuHelper().hide();
						
		// The size check keeps updateCruiseDataRecursively from calling get(0) on an empty list;
		// with no cruises the pager is built directly and shows only the add-cruise page.
		if (getApp().isCruisePlannerDataExpired() && cruiseList.size() > 0) {
			Log.d("UPDATE_CRUISE", "Update on CruisePlannerHome");
			updateCruiseDataRecursively();
		}
		else {			
			setupCruisePager(cruiseList, position);
		}
		
		// Setup back button
		findViewById(R.id.btn_app_launcher).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();	
			}
		});

		gestureDetector = new GestureDetector(this, new DefaultGestureListener());
	}

	/**
	 * Refreshes the cruise at currentUpdateIndex, then moves on to the next one: synchronously
	 * when its cache is still usable, or through the asynchronous callback chain otherwise.
	 */
	private void updateCruiseDataRecursively() {
		Log.d("UPDATE_CRUISE", "updateCruiseDataRecursively ");
		CruiseData cruiseData = cruiseList.get(currentUpdateIndex);
		String booking = cruiseData.getBookingNumber();

		// In caso il file Json è ancora valido,
		// passo al cruise successivo
		CruiseCache cache = getApp().getCruiseCacheHelper().getCruiseCache(booking);
		// A cache that is neither expired nor tied to an invalid session needs no network work, so
		// the code either finishes, when this is the last cruise, or recurses at once, so a run of
		// consecutive valid cruises deepens the call stack by one frame each.
		if (!cache.isExpired() && cache.isValidSession()) {
			Log.d("UPDATE_CRUISE", "cruise.json is updated");
			if (currentUpdateIndex == cruiseList.size() -1) {
				// The pager opens at the last cruise, for example page 2 of a list of 3, instead
				// of the position passed in the intent.
				setupCruisePager(cruiseList, currentUpdateIndex);
				fadeOut(findViewById(R.id.progress), 500);
			}
			else {
				currentUpdateIndex++;
				updateCruiseDataRecursively();				
			}
		}
		// In caso il file Json è scaduto,
		// eseguo una nuova login e procedo con l'aggiornamento del cruise
		// per poi riprendere ricorsivamente il flusso
		else {
			Log.d("UPDATE_CRUISE", "cruise to update");
			// The progress view is faded in only when a cruise needs a network refresh; every path
			// that reaches the last cruise fades it out again.
			fadeIn(findViewById(R.id.progress), 500);

			// The chain is built from its end backwards, so it runs as login, callGetCruise,
			// callGetPlanner, downloadCruiseEventDetail, callGetCruiseStatistics and then the
			// success callback; any step that fails jumps to the error callback.
			CallBack callStats = createCallBack(
					"callGetCruiseStatistics",
					cruiseUpdateSuccessCallBack,
					cruiseUpdateErrorCallBack);

			CallBack callEventDetail = createCallBack(
					"downloadCruiseEventDetail",
					callStats,
					cruiseUpdateErrorCallBack);

			CallBack callGetPlanner = createCallBack(
					"callGetPlanner",
					callEventDetail,
					cruiseUpdateErrorCallBack);

			CallBack callGetCruise = createCallBack(
					"callGetCruise",
					callGetPlanner,
					cruiseUpdateErrorCallBack);

			// The index goes to the first step, and each step must pass it back as params[0],
			// because createCallBack casts params[0] to Integer in order to forward it to the next
			// step.
			callLogin(
					currentUpdateIndex,
					callGetCruise,
					cruiseUpdateErrorCallBack);
		}

	}

	/* CALLBACKS */
	private CallBack cruiseUpdateErrorCallBack = new CallBack() {
		// Reports the error and then continues exactly as success would, so one failing cruise
		// does not stop the refresh of the others; params[0] is the exception and params[1] the
		// cruise index, matching createCallBack's error.execute(e, pos).
		@Override
		public boolean execute(Object... params) throws RuntimeException {
			Exception error = (Exception) params[0];
			error(error);

			// Si è verificato un errore, ma torna lo stesso l'indice del cruise
			int pos = (Integer) params[1];

			// Se siamo arrivati alla fine
			if (pos == cruiseList.size() -1) {
				// Unlike the success path, this branch does not record a new planner-data time, so
				// the data is still seen as expired on the next visit.
				setupCruisePager(cruiseList, pos);
				fadeOut(findViewById(R.id.progress), 500);
			}
			// Altrimenti continuiamo l'aggiornamento
			else {
				currentUpdateIndex ++;
				updateCruiseDataRecursively();
			}
			return false;
		}
	};

	private CallBack cruiseUpdateSuccessCallBack = new CallBack() {
		// Runs after the last step of a cruise's chain; params[0] carries the cruise index through
		// the chain.
		@Override
		public boolean execute(Object... params) throws RuntimeException {
			int pos = (Integer) params[0];

			// Se siamo arrivati alla fine
			if (pos == cruiseList.size() -1) {

				// The refresh time is recorded only when the last cruise's chain succeeds; if the
				// last cruise was skipped because its cache was valid, the branch at the top of
				// updateCruiseDataRecursively finishes without recording it.
				getApp().setCruisePlannerDataExpired(System.currentTimeMillis());
				
				// Aggiorno la View
				setupCruisePager(cruiseList, pos);
				fadeOut(findViewById(R.id.progress), 500);

			}
			// Altrimenti continuiamo l'aggiornamento
			else {
				currentUpdateIndex ++;
				updateCruiseDataRecursively();
			}
			return false;
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Value returned by CruiseData.getCruiseStatus(); the detail page's switch chooses which state
	 * container and labels to show from it.
	 */
	enum CruiseState {preCruise, onBoard, postCruise};

	/**
	 * Builds cruise.size() + 1 pages, with the extra last page for adding a cruise; for example, 2
	 * cruises give pages 0 and 1 for cruise details and page 2 for adding a cruise, and the pager
	 * starts at position.
	 */
	public void setupCruisePager(ArrayList<CruiseData> cruise, final int position) {
		pager.setup(cruise.size() + 1, new CostaCruisePagerAdapter(cruise) {

			@Override
			public View getView(int position) throws Exception {
				// Every page inflates a fresh copy of one layout holding both containers; the
				// branch below chooses which container is visible.
				ViewGroup v = (ViewGroup) LayoutInflater.from(CruisePlannerHome.this).inflate(R.layout.cruise_planner_detail, null);
				// Because getItemsCount adds 1, this test is true for every real cruise index and
				// false only for the trailing page.
				if (position < getItemsCount() - 1)
					setupCruiseDetailView(v, (CruiseData) getItems().get(position));
				else
					setupAddCruiseView(v);
				return v;
			}

			private void setupAddCruiseView(ViewGroup v) {
				// Show the right container
				v.findViewById(R.id.add_cruise_container).setVisibility(View.VISIBLE);
				v.findViewById(R.id.cruise_container).setVisibility(View.GONE);
				
				// Cruise Planner add cruise title
				AppLabel addCruiseText = (AppLabel) v.findViewById(R.id.add_cruise_text);
				addCruiseText.setLabelKey(CruisePlannerHome.this, "CruisePlanner_AddCruise_Intro", AppLabel.AppLabelStyle.AppLabelStyleInformation);
				addCruiseText.setup(CruisePlannerHome.this);
				
				// Cruise Planner add cruise button
				AppLabel addCruiseBtn = (AppLabel) v.findViewById(R.id.btn_add_cruise);
				addCruiseBtn.setLabelKey(CruisePlannerHome.this, "CruisePlanner_AddCruise_AddCruiseBtn", AppLabel.AppLabelStyle.AppLabelStyleBtn);
				addCruiseBtn.setup(CruisePlannerHome.this);
				addCruiseBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// When the app is in on-board service mode, the add screen receives an
						// extra flag; this activity finishes so that the add screen replaces it.
						Intent act = new Intent(CruisePlannerHome.this, AddCruiseActivity.class);
						if (getApp().getWSServiceStatus() == CostaApp.WSServiceStatus.WSOnBoard) {
							act.putExtra("onBoardAddCruise", true);
						}
						startActivity(act);					
						finish();
					}
				});

				// Cruise Planner add cruise text
				AppLabel addCruiseFooterText = (AppLabel) v.findViewById(R.id.add_cruise_footer_text);
				addCruiseFooterText.setLabelKey(CruisePlannerHome.this, "CruisePlanner_AddCruise_FootNote", AppLabel.AppLabelStyle.AppLabelStyleMessageExtra);
				addCruiseFooterText.setup(CruisePlannerHome.this);
				
			}

			private void setupCruiseDetailView(ViewGroup v, CruiseData cruise) {
				// Show the right container
				v.findViewById(R.id.add_cruise_container).setVisibility(View.GONE);
				v.findViewById(R.id.cruise_container).setVisibility(View.VISIBLE);
				
				// Cruise title
				AppLabel cruiseTitle = (AppLabel) v.findViewById(R.id.cruise_title_text);
				// Title and subtitle texts are applied after setup, from the cruise name and its
				// departure date.
				cruiseTitle.setLabelKey(CruisePlannerHome.this, "", AppLabel.AppLabelStyle.AppLabelStyleInformation);
				cruiseTitle.setup(CruisePlannerHome.this);
				cruiseTitle.setText(cruise.getCruiseName());
				
				// Cruise subtitle
				AppLabel cruiseSubtitle = (AppLabel) v.findViewById(R.id.cruise_subtitle_text);
				cruiseSubtitle.setLabelKey(CruisePlannerHome.this, "", AppLabel.AppLabelStyle.AppLabelStyleMessageExtra);
				cruiseSubtitle.setup(CruisePlannerHome.this);
				cruiseSubtitle.setText(getApp().tr("cruise_subtitle_text") + " " + cruise.getCruiseDepartureDateStr());
				
				// Image
				ImageView image = (ImageView) v.findViewById(R.id.cruise_image);
				// The placeholder is shown first and is replaced by the loader only when the URL
				// is non-empty and not the text "null".
				image.setImageResource(R.drawable.cruise_img_placeholder);
				String imageUrl = cruise.getUrlItineraryImage();
				if (!"".equals(imageUrl) && !"null".equals(imageUrl))
					getApp().imageLoader.displayImage(getApp().plannerDevUrl(imageUrl), image, getMultimediaFolder());
				
				// Cruise status
				AppLabel cruiseStateTitle = (AppLabel) v.findViewById(R.id.cruise_state_title);
				cruiseStateTitle.setLabelKey(CruisePlannerHome.this, "cruise_state_title", AppLabel.AppLabelStyle.AppLabelStyleMessageExtra);
				cruiseStateTitle.setup(CruisePlannerHome.this);
				
				CruiseState state = cruise.getCruiseStatus();
				
				// onBoard and preCruise share the left and right container and differ in their
				// labels; postCruise shows only the end-date container.
				switch (state){
				case onBoard:
					// State container 
					v.findViewById(R.id.cruise_state_detail_board_precruise_container).setVisibility(View.VISIBLE);
					v.findViewById(R.id.cruise_state_detail_postcruise_container).setVisibility(View.GONE);
					
					// State title
					AppLabel cruiseStateText = (AppLabel) v.findViewById(R.id.cruise_state_text);
					cruiseStateText.setLabelKey(CruisePlannerHome.this, "cruise_state_onboard", AppLabel.AppLabelStyle.AppLabelStyleInformation);
					cruiseStateText.setup(CruisePlannerHome.this);

					// Sx state container
					// Onboard - Days Count
					AppLabel cruiseStateDetailBoardPrecruiseSxTitle = (AppLabel) v.findViewById(R.id.cruise_state_detail_board_precruise_sx_title);
					cruiseStateDetailBoardPrecruiseSxTitle.setLabelKey(CruisePlannerHome.this, "", AppLabel.AppLabelStyle.AppLabelCruiseStateNumber);
					cruiseStateDetailBoardPrecruiseSxTitle.setup(CruisePlannerHome.this);
					// The left number is the on-board day followed by a degree sign.
					cruiseStateDetailBoardPrecruiseSxTitle.setText(cruise.getOnBoardDayDifference() + "°");

					// Onboard - Days Count label
					AppLabel cruiseStateDetailBoardPrecruiseSxDesc = (AppLabel) v.findViewById(R.id.cruise_state_detail_board_precruise_sx_desc);
					cruiseStateDetailBoardPrecruiseSxDesc.setLabelKey(CruisePlannerHome.this, "cruise_detail_onboard_cruise_day_count", AppLabel.AppLabelStyle.AppLabelStyleMessageExtra);
					cruiseStateDetailBoardPrecruiseSxDesc.setup(CruisePlannerHome.this);
					
					// Dx state container
					// Precruise - Basket item Count
					AppLabel cruiseStateDetailBoardPrecruiseDxTitle = (AppLabel) v.findViewById(R.id.cruise_state_detail_board_precruise_dx_title);
					cruiseStateDetailBoardPrecruiseDxTitle.setLabelKey(CruisePlannerHome.this, "", AppLabel.AppLabelStyle.AppLabelCruiseStateNumber);
					cruiseStateDetailBoardPrecruiseDxTitle.setup(CruisePlannerHome.this);
					int basketItemsCount = cruise.getBasketCount();
					int purchasedItemsCount = cruise.getPurchasedCount();
					int reservationItemsCount = cruise.getReservationCount();
					int wishListCount = cruise.getWishListCount();
					// The right number totals all four item kinds; for example, 2 in the basket, 1
					// purchased, 0 reservations and 3 on the wish list show as 6.
					int sum = basketItemsCount + purchasedItemsCount + reservationItemsCount + wishListCount;
					cruiseStateDetailBoardPrecruiseDxTitle.setText(String.valueOf(sum));

					// Precruise - Basket item Count label
					AppLabel cruiseStateDetailBoardPrecruiseDxDesc = (AppLabel) v.findViewById(R.id.cruise_state_detail_board_precruise_dx_desc);
					cruiseStateDetailBoardPrecruiseDxDesc.setLabelKey(CruisePlannerHome.this, "cruise_detail_precruise_basket", AppLabel.AppLabelStyle.AppLabelStyleMessageExtra);
					cruiseStateDetailBoardPrecruiseDxDesc.setup(CruisePlannerHome.this);

					break;
				case preCruise:
					// State title
					AppLabel cruiseStateTextPreCruise = (AppLabel) v.findViewById(R.id.cruise_state_text);
					cruiseStateTextPreCruise.setLabelKey(CruisePlannerHome.this, "cruise_state_precruise", AppLabel.AppLabelStyle.AppLabelStyleInformation);
					cruiseStateTextPreCruise.setup(CruisePlannerHome.this);

					// State container 
					v.findViewById(R.id.cruise_state_detail_board_precruise_container).setVisibility(View.VISIBLE);
					v.findViewById(R.id.cruise_state_detail_postcruise_container).setVisibility(View.GONE);

					// Sx state container
					// Precruise - Days Count
					AppLabel cruiseStateDetailBoardPrecruiseSxTitlePreCruise = (AppLabel) v.findViewById(R.id.cruise_state_detail_board_precruise_sx_title);
					cruiseStateDetailBoardPrecruiseSxTitlePreCruise.setLabelKey(CruisePlannerHome.this, "", AppLabel.AppLabelStyle.AppLabelCruiseStateNumber);
					cruiseStateDetailBoardPrecruiseSxTitlePreCruise.setup(CruisePlannerHome.this);
					String daysCount = cruise.getDepartureCruiseDaysRemaining();
					// Days remaining get a leading minus as a countdown; for example, "12" is
					// shown as "-12".
					cruiseStateDetailBoardPrecruiseSxTitlePreCruise.setText("-" + daysCount );

					// Precruise - Days Count label
					AppLabel cruiseStateDetailBoardPrecruiseSxDescPreCruise = (AppLabel) v.findViewById(R.id.cruise_state_detail_board_precruise_sx_desc);
					cruiseStateDetailBoardPrecruiseSxDescPreCruise.setLabelKey(CruisePlannerHome.this, "cruise_detail_precruise_departure", AppLabel.AppLabelStyle.AppLabelStyleMessageExtra);
					cruiseStateDetailBoardPrecruiseSxDescPreCruise.setup(CruisePlannerHome.this);
					

					// Dx state container
					// Precruise - Items in basket Count
					AppLabel cruiseStateDetailBoardPrecruiseDxTitlePreCruise = (AppLabel) v.findViewById(R.id.cruise_state_detail_board_precruise_dx_title);
					cruiseStateDetailBoardPrecruiseDxTitlePreCruise.setLabelKey(CruisePlannerHome.this, "", AppLabel.AppLabelStyle.AppLabelCruiseStateNumber);
					cruiseStateDetailBoardPrecruiseDxTitlePreCruise.setup(CruisePlannerHome.this);
					int basketItemsCountPreCruise = cruise.getBasketCount();
					int purchasedItemsCountPreCruise = cruise.getPurchasedCount();
					int reservationItemsCountPreCruise = cruise.getReservationCount();
					int wishListCountPreCruise = cruise.getWishListCount();
					int sumPreCruise = basketItemsCountPreCruise + purchasedItemsCountPreCruise + reservationItemsCountPreCruise + wishListCountPreCruise;
					cruiseStateDetailBoardPrecruiseDxTitlePreCruise.setText(String.valueOf(sumPreCruise));

					// Precruise - Basket item Count label
					AppLabel cruiseStateDetailBoardPrecruiseDxDescPreCruise = (AppLabel) v.findViewById(R.id.cruise_state_detail_board_precruise_dx_desc);
					cruiseStateDetailBoardPrecruiseDxDescPreCruise.setLabelKey(CruisePlannerHome.this, "cruise_detail_precruise_basket", AppLabel.AppLabelStyle.AppLabelStyleMessageExtra);
					cruiseStateDetailBoardPrecruiseDxDescPreCruise.setup(CruisePlannerHome.this);
										
					break;
				case postCruise:
					// State title
					AppLabel cruiseStateTextPostCruise = (AppLabel) v.findViewById(R.id.cruise_state_text);
					cruiseStateTextPostCruise.setLabelKey(CruisePlannerHome.this, "cruise_state_postcruise", AppLabel.AppLabelStyle.AppLabelStyleInformation);
					cruiseStateTextPostCruise.setup(CruisePlannerHome.this);
					
					// State container 
					v.findViewById(R.id.cruise_state_detail_board_precruise_container).setVisibility(View.GONE);
					v.findViewById(R.id.cruise_state_detail_postcruise_container).setVisibility(View.VISIBLE);

					// Cruise finisher date title
					AppLabel cruiseStateDetailPostcruiseContainerTitle = (AppLabel) v.findViewById(R.id.cruise_state_detail_postcruise_container_title);
					cruiseStateDetailPostcruiseContainerTitle.setLabelKey(CruisePlannerHome.this, "cruise_state_detail_postcruise_title", AppLabel.AppLabelStyle.AppLabelStyleMessageExtra);
					cruiseStateDetailPostcruiseContainerTitle.setup(CruisePlannerHome.this);

					// Cruise finisher date
					AppLabel cruiseStateDetailPostcruiseContainerDesc = (AppLabel) v.findViewById(R.id.cruise_state_detail_postcruise_container_desc);
					cruiseStateDetailPostcruiseContainerDesc.setLabelKey(CruisePlannerHome.this, "", AppLabel.AppLabelStyle.AppLabelStyleMessageTitleBlue);
					cruiseStateDetailPostcruiseContainerDesc.setup(CruisePlannerHome.this);
					// For finished cruises only the end date string is shown, in the postcruise
					// container.
					cruiseStateDetailPostcruiseContainerDesc.setText(cruise.getEndDateStr());
					
					break;
				}
				
				// Button open
				AppLabel cruiseOpen = (AppLabel) v.findViewById(R.id.cruise_btn_open_text);
				cruiseOpen.setLabelKey(CruisePlannerHome.this, "cruise_btn_open_text", AppLabel.AppLabelStyle.AppLabelStyleBtnTitle);
				cruiseOpen.setup(CruisePlannerHome.this);
				// The open button does not start a new screen; it animates the side menu open over
				// 800 ms.
				cruiseOpen.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getMenuHelper().openMenuAnimation(800);
					}
				});
			}

			@Override
			public int getItemsCount() {
				return getItems().size() + 1;
			}

		}, new CallBack() {
			@Override
			public boolean execute(Object... params) throws RuntimeException {
				int pos = (Integer) params[0];
				if (pos < cruise.size()) {
					setupMenuCruisePlannerDetail(pos);
				} else {
					findViewById(R.id.menu_container).setVisibility(View.GONE);
				}
				return false;
			}
		}, position, R.layout.page_circle, R.drawable.circle_white, R.drawable.circle_gray);
	}

	/**
	 * Wraps one chain step: when run, it looks up nextMethodName on CruiseActivity and calls it
	 * with the index and the next success and error callbacks; it returns false in every case.
	 */
	private CallBack createCallBack(final String nextMethodName, final CallBack success, final CallBack error) {
		return new CallBack() {
			@Override
			public boolean execute(Object... params) throws RuntimeException {
				pos = (Integer) params[0];
				try {
					// getDeclaredMethod searches only methods declared in CruiseActivity itself,
					// with the exact parameter types Integer, CallBack and CallBack, so the step
					// methods must keep that signature.
					Method m = CruiseActivity.class.getDeclaredMethod(nextMethodName, Integer.class, CallBack.class, CallBack.class);
					m.invoke(CruisePlannerHome.this, pos, success, error);
				} catch (Exception e) {
					e.printStackTrace();
					// A failed lookup and a failed invocation both end here, so the error callback
					// receives the exception and the index just as the chain's own error reports
					// do.
					error.execute(e, pos);
				}
				return false;
			}
		};
	}

	private void setupMenuCruisePlannerDetail(int position) {
		getMenuHelper().setupMenu(position);
	}

	/**
	 * Converts each cached booking into a CruiseData and adds it to the app's list; bookings whose
	 * cache cannot be converted are logged and skipped.
	 */
	private void loadCruisesFromCache() {
		for (String booking : getApp().getCruiseCacheHelper().getCachedCruises()) {
			CruiseCache cache = getApp().getCruiseCacheHelper().getCruiseCache(booking);
			CruiseData cruiseData = CruiseData.buildCruiseDataFromCache(cache);
			if (cruiseData != null) {
				getApp().addCruiseToList(cruiseData);
			} else {
				Log.e("CruisePlanner", "Cruise " + booking + " cannot be loaded from cache");
			}
		}

	}
	
	public boolean onTouchEvent(android.view.MotionEvent event) {
		// Activity-level touches go only to the gesture detector, whose listener reacts to flings
		// alone.
		return gestureDetector.onTouchEvent(event); 
	};

	@Override
	public void onBackPressed() {
		// Back first closes an open side menu over 800 ms; only a second press leaves the
		// activity.
		if (getMenuHelper().isOpen())
			getMenuHelper().closeMenuAnimation(800);
		else
			super.onBackPressed();
	}

	
	/**
	 * Turns horizontal flings into page changes, as an addition to the pager's own handling.
	 */
	private class DefaultGestureListener extends GestureDetector.SimpleOnGestureListener {
		private static final int SWIPE_THRESHOLD = 50;
		/**
		 * Both thresholds are compared with absolute values: distance in pixels and velocity in
		 * pixels per second.
		 */
		private static final int SWIPE_VELOCITY_THRESHOLD = 50;
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean result = false;
			Log.v("mylog", "onFling");
			try {
				float diffY = e2.getY() - e1.getY();
				float diffX = e2.getX() - e1.getX();
				// Only mostly horizontal flings count; for example, diffX -120, diffY 30 and
				// velocityX -400 pass every check and move to the next page.
				if (Math.abs(diffX) > Math.abs(diffY)) {
					if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
						// A leftward drag (negative diffX) moves to the next page.
						if (diffX < 0) {
							pager.goTo(pager.actualPage() + 1, false);
							Log.v("mylog", "swipe left");
						} else {
							// Any exception in the body leaves result false, so the fling is
							// reported as not handled.
							pager.goTo(pager.actualPage() - 1, false);
							Log.v("mylog", "swipe right");
						}
						result = true;
					}
				} 
			} catch (Exception exception) {
			}
			return result;
		}
	}

}
