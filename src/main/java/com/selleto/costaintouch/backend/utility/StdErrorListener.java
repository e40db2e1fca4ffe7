/*
 * Adapts a Volley error callback to a WebServiceResponse: it prints the error's stack trace, then
 * reports failure by calling onResponse with two nulls.
 */
package com.selleto.costaintouch.backend.utility;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.selleto.costaintouch.backend.WebService;

public class StdErrorListener implements Response.ErrorListener {

    private WebService.WebServiceResponse resp;

    public StdErrorListener(WebService.WebServiceResponse resp) {
        this.resp = resp;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        error.printStackTrace();
        resp.onResponse(null, null);
    }
}
