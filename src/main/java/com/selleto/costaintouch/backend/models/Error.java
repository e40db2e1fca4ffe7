/*
 * Holds the four error fields the backend sends with a response. parseJSON returns either a
 * complete Error or null. If any key is missing or mistyped, it logs the exception and returns
 * null. Instances cannot be changed after they are built.
 */
package com.selleto.costaintouch.backend.models;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Error {

    private static final String TAG = Error.class.getSimpleName();

    private String debugMessage;
    private int errorCode;
    private String errorCodeString;
    private String errorMessageKey;

    private Error(String debugMessage, int errorCode, String errorCodeString, String errorMessageKey) {
        this.debugMessage = debugMessage;
        this.errorCode = errorCode;
        this.errorCodeString = errorCodeString;
        this.errorMessageKey = errorMessageKey;
    }


    public String getDebugMessage() {
        return debugMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorCodeString() {
        return errorCodeString;
    }

    public String getErrorMessageKey() {
        return errorMessageKey;
    }

    @Override
    public String toString() {
        return "Error{" +
                "debugMessage='" + debugMessage + '\'' +
                ", errorCode=" + errorCode +
                ", errorCodeString='" + errorCodeString + '\'' +
                ", errorMessageKey='" + errorMessageKey + '\'' +
                '}';
    }

    public static Error parseJSON(JSONObject obj) {
        // This starts as null, so a failed parse falls through and returns null.
        Error e = null;
        try {
            String debugMessage = obj.getString("DebugMessage");
            // org.json getInt also accepts a numeric string, such as "0", and truncates a
            // fraction.
            int errorCode = obj.getInt("ErrorCode");
            String errorCodeString = obj.getString("ErrorCodeString");
            String errorMessageKey = obj.getString("ErrorMessageKey");

            e =  new Error(debugMessage, errorCode, errorCodeString, errorMessageKey);
        } catch (JSONException ex) {
            Log.e(TAG, "Error parsing WS response!", ex);}

        return e;
    }
}
