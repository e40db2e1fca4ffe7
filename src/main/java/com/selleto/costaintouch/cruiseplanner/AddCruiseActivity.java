/*
 * Adds a cruise to the planner, either from a booking code typed into a form or, when the
 * launching intent carries onBoardAddCruise set to true, at once with no form. Both paths build
 * the same five-step chain (callLogin, callGetCruise, callGetPlanner, downloadCruiseEventDetail,
 * callGetCruiseStatistics). Each step is a CallBack from createCallBack that runs the named
 * CruiseActivity method, passing it the next step as success and a shared handler as error.
 * callDispatcher starts the chain. The pos field tracks the cruise position moving between steps.
 * The final handlers reset it to -1, and onDestroy resets that cruise's cache folder if pos is
 * still set.
 */
package com.selleto.costaintouch.cruiseplanner;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.selleto.costaintouch.AppLabel;
import com.selleto.costaintouch.DialogActivity;
import com.selleto.costaintouch.R;
import com.selleto.costaintouch.RegistrationActivity;
import com.selleto.gtap.utils.CallBack;

import java.lang.reflect.Method;

public class AddCruiseActivity extends CruiseActivity {
	
	
	/**
	 * Position of the cruise being added, as passed from step to step; -1 means no chain is
	 * running, and onDestroy treats any larger value as an unfinished add.
	 */
	private int pos;

	/**
	 * Form-path error handler: params[0], when present, is the exception, and params[1] is the
	 * cruise position whose cache folder is reset before the failure dialog is shown and the
	 * activity finishes.
	 */
	CallBack cruiseAddErrorCallBack = new CallBack() {
		
		@Override
		public boolean execute(Object... params) throws RuntimeException {
			pos = -1;
			if (params.length>0){
				Exception e = (Exception) params[0];
				error(e);
			}
			if (params.length>1){
				// This local pos is the failing step's position; the field was already cleared
				// above, so onDestroy does not reset the same folder again.
				int pos = (Integer)params[1];
				// clean up invalid cache
				log("cruiseAddErrorCallback createOrResetCruiseFolder pos"+pos+" | bn="+getApp().getCruiseData(pos).getBookingNumber());
				getApp().getCruiseCacheHelper().createOrResetCruiseFolder(getApp().getCruiseData(pos).getBookingNumber());
			}
			showDialogMessage(DialogActivity.DialogType.DialogMessageAddCruisePlanner, RegistrationActivity.ErrorCodes.CruisePlannerAddError);
			finish();
			return false;
		}
	};

	/**
	 * Form-path success handler; clearing pos first keeps onDestroy from wiping the newly added
	 * cruise's cache.
	 */
	CallBack cruiseAddSuccessCallBack = new CallBack() {
		
		@Override
		public boolean execute(Object... params) throws RuntimeException {
			pos = -1;
			fadeOut(findViewById(R.id.add_cruise_loader), 500);
			showDialogMessage(DialogActivity.DialogType.DialogMessageAddCruisePlanner, RegistrationActivity.ErrorCodes.CruisePlannerAddOk);
			finish();
			return false;
		}
	};
	/**
	 * On-board success handler; unlike the form path it leaves the loader as it is before
	 * finishing.
	 */
	private CallBack cruiseAddBoardSuccessCallBack = new CallBack() {
		@Override
		public boolean execute(Object... params) throws RuntimeException {
			pos = -1;
			showDialogMessage(DialogActivity.DialogType.DialogMessageAddCruisePlanner, RegistrationActivity.ErrorCodes.CruisePlannerAddOk);
			finish();
			return false;
		}
	};

	private CallBack cruiseAddBoardErrorCallBack = new CallBack() {
		@Override
		public boolean execute(Object... params) throws RuntimeException {
			pos = -1;
            // Expects the exception as params[0] and the cruise position as an optional params[1].
            Exception e = (Exception) params[0];
            error(e);
			if (params.length>1){
				int pos = (Integer)params[1];
				// clean up invalid cache
				log("cruiseAddBoardErrorCallback createOrResetCruiseFolder pos"+pos+" | bn="+getApp().getCruiseData(pos).getBookingNumber());
				getApp().getCruiseCacheHelper().createOrResetCruiseFolder(getApp().getCruiseData(pos).getBookingNumber());
			}
			showDialogMessage(DialogActivity.DialogType.DialogMessageAddCruisePlanner, RegistrationActivity.ErrorCodes.CruisePlannerAddError);
			finish();
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_cruise_activity);
		
		setFrame(R.id.add_cruise_loader_text_container,  	 60,   660,  520, 100);
		setFrame(R.id.add_cruise_loader_text2_container,  	 60,   760,  520, 100);
		AppLabel lblSpinner = (AppLabel) findViewById(R.id.add_cruise_loader_text);
		lblSpinner.setLabelKey(this, "registration_loading_text", AppLabel.AppLabelStyle.AppLabelStyleMessageTitleBlue);
		lblSpinner.setup(this);
		
		AppLabel lblSpinner2 = (AppLabel) findViewById(R.id.add_cruise_loader_text2);
		lblSpinner2.setLabelKey(this, "registration_loading_text2", AppLabel.AppLabelStyle.AppLabelStyleWarning);
		lblSpinner2.setup(this);

		// Only an explicit true under onBoardAddCruise selects the on-board path; a missing key or
		// false shows the booking-number form.
		if ((getIntent().getExtras() != null) && 
		    (getIntent().getExtras().containsKey("onBoardAddCruise")) && 
			(getIntent().getExtras().getBoolean("onBoardAddCruise"))){
			
			addCruiseOnBoard();
			
		}else{	
			
			AppLabel label= (AppLabel) findViewById(R.id.add_cruise_intro);
			label.setLabelKey(this, "add_cruise_intro_text", AppLabel.AppLabelStyle.AppLabelStyleInformation);
			label.setup(this);
			
			label = (AppLabel) findViewById(R.id.add_cruise_booking_number_label);
			label.setLabelKey(this, "add_cruise_booking_label", AppLabel.AppLabelStyle.AppLabelStyleFormLabel);
			label.setup(this);
			
			label = (AppLabel) findViewById(R.id.btn_add_cruise);
			label.setLabelKey(this, "add_cruise_btn_add_cruise", AppLabel.AppLabelStyle.AppLabelStyleBtn);
			label.setup(this);
			
			pos=-1;
			
			label.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String code = ((EditText) findViewById(R.id.et_add_cruise_text)).getText().toString();
					// An empty code does nothing; the loader appears only when a request is about
					// to start.
					if (!code.equals("")) {
						fadeIn(findViewById(R.id.add_cruise_loader), 500);
	
						// Built back to front so each step can be given the next one as its
						// success callback; at run time the order is login, cruise, planner, event
						// detail, statistics, then cruiseAddSuccessCallBack.
						CallBack callStats = createCallBack("callGetCruiseStatistics", cruiseAddSuccessCallBack, cruiseAddErrorCallBack);
						CallBack callEventDetail = createCallBack("downloadCruiseEventDetail", callStats, cruiseAddErrorCallBack);
						CallBack callGetPlanner = createCallBack("callGetPlanner", callEventDetail, cruiseAddErrorCallBack);
						CallBack callGetCruise = createCallBack("callGetCruise", callGetPlanner, cruiseAddErrorCallBack);
						CallBack callLogin = createCallBack("callLogin", callGetCruise, cruiseAddErrorCallBack);
						
						// This overload takes the typed booking code; the on-board path calls a
						// version without a code.
						callDispatcher(code, callLogin, cruiseAddErrorCallBack);
					}
				}
			});
	
			EditText edt = (EditText) findViewById(R.id.et_add_cruise_text);
			// The test booking goes with the planner's fake credentials only; a guest starts empty.
			if (getApp().UsePlannerFakeCredentials())
				edt.setText("14647165");
	
			setHeader("add_cruise_activity_title", 0, R.drawable.btn_close_selector);
			findViewById(R.id.btn_app_launcher).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}
	
	@Override
	protected void onDestroy() {	
		// A pos above -1 means a step started but neither final handler ran, so that cruise's
		// partly filled cache is reset before the activity goes away.
		if (pos >-1){
			log("onDestroy createOrResetCruiseFolder pos"+pos+" | bn="+getApp().getCruiseData(pos).getBookingNumber());
			// clean up invalid cache
			getApp().getCruiseCacheHelper().createOrResetCruiseFolder(getApp().getCruiseData(pos).getBookingNumber());
		}
		super.onDestroy();
	}

	@Override
	public void onHeaderBtn2(View view) {
		closeActivity();
	}

	/**
	 * Opens CruisePlannerHome; when cruises exist, position is set to the list size, e.g. 3 with
	 * three cruises in the list.
	 */
	private void closeActivity() {
		Intent act = new Intent(this, CruisePlannerHome.class);
		
		if(getApp().getCruiseList().size() > 0){
			act.putExtra("position", getApp().getCruiseList().size());
		}
		startActivity(act);
		finish();
	}
	
	@Override
	public void onBackPressed() {
	    closeActivity();
	}	
	/**
	 * Each step stores params[0] in pos, so whatever the previous step passes on must start with
	 * the Integer position. The method is looked up on CruiseActivity with the exact parameters
	 * (Integer, CallBack, CallBack). An unknown name, a different signature, or an exception
	 * thrown inside the step (wrapped by invoke) is caught and passed to error together with pos.
	 */
	private CallBack createCallBack(final String nextMethodName, final CallBack success,
			final CallBack error) {
		// invokes the named CruiseActivity step by reflection, chaining to success or error
		return new CallBack() {

			@Override
			public boolean execute(Object... params) throws RuntimeException {
				pos = (Integer) params[0];
				try {
					Method m = CruiseActivity.class.getDeclaredMethod(nextMethodName,
							Integer.class, CallBack.class, CallBack.class);
					m.invoke(AddCruiseActivity.this, pos,success, error);
				} catch (Exception e) {
					e.printStackTrace();
					error.execute(e, pos);
				}
				return false;
			}
		};

	}
	/**
	 * Runs the same chain with no booking code, showing the loader at once (0 ms fade) and ending
	 * in the on-board handlers.
	 */
	private void addCruiseOnBoard() {

		fadeIn(findViewById(R.id.add_cruise_loader), 0);
		pos=-1;
		CallBack callStats = createCallBack("callGetCruiseStatistics", cruiseAddBoardSuccessCallBack, cruiseAddBoardErrorCallBack);
		CallBack callEventDetail = createCallBack("downloadCruiseEventDetail", callStats, cruiseAddBoardErrorCallBack);
		CallBack callGetPlanner = createCallBack("callGetPlanner", callEventDetail, cruiseAddBoardErrorCallBack);
		CallBack callGetCruise = createCallBack("callGetCruise", callGetPlanner, cruiseAddBoardErrorCallBack);
		CallBack callLogin = createCallBack("callLogin", callGetCruise, cruiseAddBoardErrorCallBack);

		callDispatcher(callLogin, cruiseAddBoardErrorCallBack);

	}

}
