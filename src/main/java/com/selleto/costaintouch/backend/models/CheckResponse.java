/*
 * Holds a read-only snapshot of a status check's "Data" object, which can only be built through
 * parseJSON. parseJSON reads each value by its JSON key. A missing or mistyped required key throws
 * JSONException to the caller. The two date strings are read leniently and stay null if they are
 * absent or unparsable. Getters expose each value, and toString lists all of them.
 */
package com.selleto.costaintouch.backend.models;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckResponse {

    /**
     * Static formatters shared by every parseJSON call; they parse in the device's default time
     * zone.
     */
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private Date disembarking;
    private String expectedShipCode;
    private int expectedStatus;
    private String expectedStatusString;
    private boolean embarked;
    private int minProtocolVersion;
    private Date serviceExpiration;
    private boolean serviceIsEnabled;
    private String shipCode;
    private boolean showPrivacyReminder;

    /**
     * This is private, so parseJSON is the only way to create an instance.
     */
    private CheckResponse(Date disembarking, String expectedShipCode, int expectedStatus, String expectedStatusString, boolean embarked, int minProtocolVersion, Date serviceExpiration, boolean serviceIsEnabled, String shipCode, boolean showPrivacyReminder) {
        this.disembarking = disembarking;
        this.expectedShipCode = expectedShipCode;
        this.expectedStatus = expectedStatus;
        this.expectedStatusString = expectedStatusString;
        this.embarked = embarked;
        this.minProtocolVersion = minProtocolVersion;
        this.serviceExpiration = serviceExpiration;
        this.serviceIsEnabled = serviceIsEnabled;
        this.shipCode = shipCode;
        this.showPrivacyReminder = showPrivacyReminder;
    }

    public Date getDisembarking() {
        return disembarking;
    }

    public String getExpectedShipCode() {
        return expectedShipCode;
    }

    public int getExpectedStatus() {
        return expectedStatus;
    }

    public String getExpectedStatusString() {
        return expectedStatusString;
    }

    public boolean isEmbarked() {
        return embarked;
    }

    public int getMinProtocolVersion() {
        return minProtocolVersion;
    }

    public Date getServiceExpiration() {
        return serviceExpiration;
    }

    public boolean isServiceEnabled() {
        return serviceIsEnabled;
    }

    public String getShipCode() {
        return shipCode;
    }

    public boolean isShowPrivacyReminder() {
        return showPrivacyReminder;
    }


    @Override
    public String toString() {
        return "CheckResponse{" +
                "disembarking=" + disembarking +
                ", expectedShipCode='" + expectedShipCode + '\'' +
                ", expectedStatus=" + expectedStatus +
                ", expectedStatusString='" + expectedStatusString + '\'' +
                ", embarked=" + embarked +
                ", minProtocolVersion=" + minProtocolVersion +
                ", serviceExpiration=" + serviceExpiration +
                ", serviceIsEnabled=" + serviceIsEnabled +
                ", shipCode='" + shipCode + '\'' +
                ", showPrivacyReminder=" + showPrivacyReminder +
                '}';
    }

    public static CheckResponse parseJSON(JSONObject obj) throws JSONException {


        // Catching Exception covers both a missing key (JSONException) and text that isn't
        // yyyy-MM-dd (ParseException), leaving null in either case.
        Date disembarking = null;
        try {
            disembarking = dateFormat.parse(obj.getString("DisembarkingDateString"));
        } catch (Exception ignored) {}

        // This value is required, and a missing key throws out of parseJSON.
        String expectedShipCode = obj.getString("ExpectedShipCode");
        int expectedStatus = obj.getInt("ExpectedStatus");
        String expectedStatusString = obj.getString("ExpectedStatusString");
        boolean embarked = obj.getBoolean("IsEmbarked");
        int minProtocolVersion = obj.getInt("MinProtocolVersion");

        Date serviceExpiration = null;
        // This needs the full "yyyy-MM-dd HH:mm:ss" form; a date-only string fails to parse and
        // leaves serviceExpiration null.
        try {
            serviceExpiration = dateTimeFormat.parse(obj.getString("ServiceExpirationDateTimeString"));
        } catch (Exception ignored) {}

        boolean serviceIsEnabled = obj.getBoolean("ServiceIsEnabled");
        String shipCode = obj.getString("ShipCode");
        boolean showPrivacyReminder = obj.getBoolean("ShowPrivacyReminder");



        // The arguments must stay in the constructor's parameter order, because several of them
        // share a type and a swap would compile silently.
        return new CheckResponse(disembarking, expectedShipCode, expectedStatus, expectedStatusString, embarked, minProtocolVersion, serviceExpiration, serviceIsEnabled, shipCode, showPrivacyReminder);
    }
}
