/*
 * Sends a Volley JSON object request with headers added by the caller, and copies the response
 * headers into an array while the response is parsed. Callers read that array back through
 * getResponseCookies. Until a response has been parsed, the array is empty.
 */
package com.android.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

/**
 * A JsonObjectRequest with extra request headers that keeps the response headers.
 */
public class MyJsonObjectRequest extends JsonObjectRequest {

    /**
     * Filled by addHeaderParams before the request is queued; getHeaders hands this same map to
     * Volley.
     */
    private Map<String, String> headers = new HashMap<String, String>();
    /**
     * Starts empty, so getResponseCookies never returns null before a response arrives; each parse
     * replaces it whole.
     */
    private Header[] responseCookies = new Header[0];

    public MyJsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    /** A null value is not sent. */
    public void addHeaderParams(String name, String value) {
        if (value != null)
            headers.put(name, value);
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    /** All the headers of the response (Set-Cookie among them). */
    public Header[] getResponseCookies() {
        return responseCookies;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // Sized to the header map so the loop fills every slot, e.g. three entries give a
        // three-element array.
        Header[] h = new Header[response.headers.size()];
        int i = 0;
        for (Map.Entry<String, String> e : response.headers.entrySet())
            h[i++] = new BasicHeader(e.getKey(), e.getValue());
        // Stored before delegating, so the headers are kept even if the JSON body then fails to
        // parse.
        responseCookies = h;
        return super.parseNetworkResponse(response);
    }
}
