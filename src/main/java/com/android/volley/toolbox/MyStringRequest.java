/*
 * Builds a Volley string request with any added headers and a body of the given text, encoded as
 * UTF-8 and labelled as JSON. StringRequest still delivers the reply as a plain string.
 */
package com.android.volley.toolbox;

import com.android.volley.Response;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * A StringRequest that sends a JSON body and extra request headers.
 */
public class MyStringRequest extends StringRequest {

    private Map<String, String> headers = new HashMap<String, String>();
    private String body;

    public MyStringRequest(int method, String url, String body, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        // Kept as text and only encoded when Volley calls getBody; a null body makes getBody
        // return null.
        this.body = body;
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

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        try {
            return body == null ? null : body.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            return null;
        }
    }
}
