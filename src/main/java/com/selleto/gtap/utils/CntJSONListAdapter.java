/*
 * Fills a GenericAdapter with the JSONObject elements of a JSONArray and supplies the row layout
 * id given at construction. Subclasses still build view holders, bind each row and define refresh.
 */
package com.selleto.gtap.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CntJSONListAdapter extends GenericAdapter<JSONObject> {
  private static final String TAG = "CntJSONListAdapter";
  Activity context;
  private int layoutId;

  public CntJSONListAdapter(Context ctx, int layoutId, JSONArray items) {
    super(ctx);
    // The context must be an Activity, or this cast throws ClassCastException.
    this.context = (Activity) ctx;
    this.layoutId = layoutId;

    for (int i = 0; i < items.length(); i++) {
      try {
        // An element that is not a JSON object is logged and skipped, so the adapter can hold
        // fewer items than the array has.
        add(items.getJSONObject(i));
      } catch (JSONException e) {
        Log.e(TAG, e.getMessage());
      }
    }
  }

  @Override
  protected int getRootLayoutResId() {
    return layoutId;
  }

  public abstract void refresh();

}
