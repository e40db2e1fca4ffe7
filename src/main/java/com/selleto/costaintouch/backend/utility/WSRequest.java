package com.selleto.costaintouch.backend.utility;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * A GET to the web service; the listener gets the whole response object ({"d": ...}).
 */
public class WSRequest extends JsonObjectRequest {

    public WSRequest(String url, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The method is always GET, whatever body is given.
        super(Method.GET, url, body, listener, errorListener);
    }
}
