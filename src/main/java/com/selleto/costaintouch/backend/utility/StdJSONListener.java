/*
 * Unwraps a Volley JSON response: it takes the "d" object, builds an Error from it and hands both
 * to the subclass's two-argument onResponse.
 */
package com.selleto.costaintouch.backend.utility;

import android.util.Log;

import com.android.volley.Response;
import com.selleto.costaintouch.backend.models.Error;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class StdJSONListener implements Response.Listener<JSONObject> {

    private static final String TAG = StdJSONListener.class.getSimpleName();

    @Override
    public void onResponse(JSONObject response) {
        try {
            JSONObject d = response.getJSONObject("d");
            Error error = Error.parseJSON(d);
            onResponse(error, d);
        } catch (JSONException e) {
            Log.d(TAG, "JSONException reading the response", e);
        }
    }

    public abstract void onResponse(Error error, JSONObject jsonObject) throws JSONException;
}
