/*
 * Supplies one DayFragment per element of a JSON array of days. Each element is passed as a JSON
 * string, together with the cruise index, in the fragment's arguments. FragmentStatePagerAdapter
 * may destroy and recreate pages, so every fragment rebuilds itself from these arguments alone.
 */
package com.selleto.costaintouch.cruiseplanner;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

public class DayPagerAdapter extends FragmentStatePagerAdapter {
    JSONArray items = null;
    int cruisePosition;

    public DayPagerAdapter(FragmentManager fm, JSONArray items, int cruisePosition) {
        super(fm);
        this.items = items;
        this.cruisePosition = cruisePosition;

    }

    @Override
    public Fragment getItem(int i) {

        Fragment fragment = new DayFragment();
        Bundle args = new Bundle();
        try {
            // If element i is not a JSON object, only the error is logged. The putInt after it is
            // then skipped too, so the fragment gets neither argument.
            args.putString(DayFragment.ARG_PLANNER, items.getJSONObject(i).toString());
            args.putInt(DayFragment.ARG_CRUISE, cruisePosition);
        } catch (JSONException e) {
            Log.e("DayPagerAdapter", e.getMessage());
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        // The page count follows the array's current length, so items must be non-null before the
        // pager asks for it.
        return items.length();
    }

}
