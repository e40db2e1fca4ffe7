/*
 * Screen that only sets the port detail layout; all other behavior comes from CostaActivity.
 */
package com.selleto.costaintouch.cruiseplanner;

import android.os.Bundle;

import com.selleto.costaintouch.CostaActivity;
import com.selleto.costaintouch.R;

public class CruisePortDetail extends CostaActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cruise_port_detail_activity);
	}

}
