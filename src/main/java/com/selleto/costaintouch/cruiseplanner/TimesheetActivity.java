/*
 * Shows one cruise's planner as a pager of days. onCreate reads the cruise position from the
 * launching intent, and getDays turns that cruise's planner JSON into one entry per calendar day.
 * DayPagerAdapter receives the resulting array along with the position. The app-launcher button
 * only finishes this activity, and setupMenu runs last because it looks up the menu views in this
 * layout.
 */
package com.selleto.costaintouch.cruiseplanner;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.selleto.costaintouch.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cruise's days in a pager, one DayFragment per day. Opened from the first menu tab with a
 * "position" extra.
 */
public class TimesheetActivity extends CruiseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timesheet_activity);

        // getInt returns 0 when the key is absent, so a launch without a position shows the cruise
        // at index 0.
        int pos = getIntent().getExtras().getInt("position");

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new DayPagerAdapter(getSupportFragmentManager(), getDays(getApp().getCruiseData(pos)), pos));

        findViewById(R.id.btn_app_launcher).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        getMenuHelper().setupMenu(pos);
    }

    /**
     * One {"date": "yyyy/MM/dd", "events": [...]} per day from the planner's start to its end date;
     * the events are the arrAttivita and arrNavi items whose startDateString falls on that day.
     */
    private JSONArray getDays(CruiseData cruise) {
        JSONArray days = new JSONArray();
        try {
            JSONObject planner = cruise.getCruisePlanner().getJSONObject("d");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
            Date end = sdf.parse(cruise.getEndDateStr());
            Calendar day = Calendar.getInstance();
            day.setTime(sdf.parse(cruise.getStartDateStr()));
            // The end date is inclusive: a start and end two days apart give three entries.
            // Stepping the Calendar by one DATE moves exactly one calendar day per entry.
            while (!day.getTime().after(end)) {
                String date = sdf.format(day.getTime());
                JSONArray events = new JSONArray();
                // Activities go in before ship items, and each array keeps its own order within a
                // day.
                addEvents(events, planner.optJSONArray("arrAttivita"), date);
                addEvents(events, planner.optJSONArray("arrNavi"), date);
                days.put(new JSONObject().put("date", date).put("events", events));
                day.add(Calendar.DATE, 1);
            }
        } catch (Exception e) {
            // Any date-parse or JSON failure goes to error, and the days already added are still
            // returned, so the pager may show fewer days or none.
            error(e);
        }
        return days;
    }

    private void addEvents(JSONArray events, JSONArray items, String date) throws JSONException {
        // A planner lacking one of the arrays adds no events from it. An item without
        // startDateString passes an empty string to the converter, and an item matches only when
        // the converter's result equals the yyyy/MM/dd day string exactly.
        if (items == null) return;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (date.equals(CruisePlannerUtils.convertTimestampToDateOnly(item.optString("startDateString"))))
                events.put(item);
        }
    }
}
