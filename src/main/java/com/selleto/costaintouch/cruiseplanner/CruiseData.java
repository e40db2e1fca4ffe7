/*
 * Holds the server responses for one booking as JSON objects, together with a cookie string and a
 * booking number, and derives the values the cruise screens display. An instance is created empty,
 * around a context, or from a cache through buildCruiseDataFromCache, which parses each cached
 * payload. The JSON objects are transient, so custom serialization writes the six objects as
 * strings after the default fields and reads them back in the same order. Most getters walk into
 * the "d" wrapper of a payload, and getDetails picks the first cruise. Lookup errors are caught
 * and logged, and the lookup returns null instead.
 */
package com.selleto.costaintouch.cruiseplanner;

import android.content.Context;
import android.util.Log;

import com.selleto.gtap.utils.JSONUtils;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CruiseData implements Serializable {

    private static final String TAG = "CruiseData";
    /**
     * cookies and bookingNumber are the only non-transient fields, so they are the only ones
     * defaultWriteObject stores.
     */
    private String cookies = null;
    private String bookingNumber = null;
    // Context and cache are not kept; the JSON payloads are written as text (writeObject, readObject).
    private transient Context ctx;
    /**
     * login is not loaded by the cache constructor; it is filled only through setLogin or
     * deserialization.
     */
    private transient JSONObject login;
    private transient JSONObject info;
    private transient JSONObject dispatcher;
    private transient JSONObject cruisePlanner;
    private transient JSONObject cruisePlannerStatistics;
    private transient JSONObject cruise;

    /**
     * Set only by the cache constructor. readObject does not restore it or ctx, so both are null
     * after deserialization.
     */
    private transient CruiseCache cache;

    public CruiseData() {
        super();
    }

    public CruiseData(Context context) {
        ctx = context;
    }

    /**
     * Any failure while reading or parsing a cached payload propagates out of this constructor,
     * and buildCruiseDataFromCache turns it into a null result. Cookies are kept as raw text, not
     * parsed.
     */
    private CruiseData(CruiseCache cache) throws Exception {
        ctx = cache.getContext();
        bookingNumber = cache.getBookingNumber();
        info = new JSONObject(cache.getData(CruiseCache.CruiseDataFile.INFO));
        cruise = new JSONObject(cache.getData(CruiseCache.CruiseDataFile.CRUISE));
        dispatcher = new JSONObject(cache.getData(CruiseCache.CruiseDataFile.DISPATCHER));
        cruisePlanner = new JSONObject(cache.getData(CruiseCache.CruiseDataFile.PLANNER));
        cruisePlannerStatistics = new JSONObject(cache.getData(CruiseCache.CruiseDataFile.PLANNER_STATS));
        cookies = cache.getData(CruiseCache.CruiseDataFile.COOKIES);

        this.cache = cache;
    }

    /**
     * Builds and returns a CruiseData object from a cache, whilst handling errors
     *
     * @return null if there was an error, else the CruiseData object
     */
    public static CruiseData buildCruiseDataFromCache(CruiseCache cache) {

        try {
            return new CruiseData(cache);
        } catch (Exception e) {
            // A null cache fails at cache.getContext() and lands here, which is why the message
            // guards against null.
            Log.e(TAG, "Error building CruiseData with cache for " + (cache != null ? cache.getBookingNumber() : "null cache"), e);
        }

        return null;

    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // The order login, info, dispatcher, cruisePlanner, cruisePlannerStatistics, cruise must
        // match the indexes in readObject. A null object is written as a null string, so it reads
        // back as null.
        for (JSONObject o : new JSONObject[] { login, info, dispatcher, cruisePlanner, cruisePlannerStatistics, cruise })
            out.writeObject(o == null ? null : o.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // The length 6 must equal the number of strings written in writeObject.
        JSONObject[] o = new JSONObject[6];
        try {
            for (int i = 0; i < o.length; i++) {
                String s = (String) in.readObject();
                o[i] = s == null ? null : new JSONObject(s);
            }
        } catch (JSONException e) {
            // The parse error is rethrown as InvalidObjectException, an IOException, so it fits
            // the signature of readObject.
            throw new InvalidObjectException(e.getMessage());
        }
        // The fields are assigned only after all six strings have parsed.
        login = o[0]; info = o[1]; dispatcher = o[2]; cruisePlanner = o[3]; cruisePlannerStatistics = o[4]; cruise = o[5];
    }

    /**
     * The number is derived lazily from info.loginInfo.BookingNumber and then kept in the field.
     * If info is null or the key is missing, the error is swallowed, null is returned, and the
     * lookup is tried again on the next call.
     */
    public String getBookingNumber() {
        if (bookingNumber == null) {
            try {
                bookingNumber = getInfo().getJSONObject("loginInfo").getString("BookingNumber");
            } catch (Exception e) {
            }
        }
        return bookingNumber;
    }

    public void setBookingNumber(String bookingNumber) {
        this.bookingNumber = bookingNumber;
    }

    public JSONObject getLogin() {
        return login;
    }

    public void setLogin(JSONObject login) {
        this.login = login;
    }

    public JSONObject getDispatcher() {
        return dispatcher;
    }

    public void setDispatcher(JSONObject dispatcher) {
        this.dispatcher = dispatcher;
    }

    public JSONObject getCruisePlanner() {
        return cruisePlanner;
    }

    public void setCruisePlanner(JSONObject cruisePlanner) {
        this.cruisePlanner = cruisePlanner;
    }

    public JSONObject getCruisePlannerStatistics() {
        return cruisePlannerStatistics;
    }

    public void setCruisePlannerStatistics(JSONObject cruisePlannerStatistics) {
        this.cruisePlannerStatistics = cruisePlannerStatistics;
    }

    public JSONObject getCruise() {
        return cruise;
    }

    public void setCruise(JSONObject cruise) {
        this.cruise = cruise;
    }

    public JSONObject getInfo() {
        return info;
    }

    public void setInfo(JSONObject info) {
        this.info = info;
    }

    public String getCookies() {
        return cookies;
    }

    public void setCookies(String cookies) {
        this.cookies = cookies;
    }

    public JSONObject getDetails() {

        JSONObject details = null;
        try {
            // Returns null and logs if cruise is null, any key is missing, or the "Cruises" array
            // is empty, because getJSONObject(0) throws on an empty array. Each call walks the
            // JSON again.
            details = getCruise().getJSONObject("d").getJSONArray("Cruises").getJSONObject(0);
        } catch (Exception e) {
            Log.e(TAG, "Error retrieving cruise details", e);
        }

        return details;
    }

    public JSONObject getStatistics() {

        JSONObject statistics = null;
        try {
            // Any failure, including a null statistics payload, yields null rather than an
            // exception.
            statistics = getCruisePlannerStatistics().getJSONObject("d");
        } catch (Exception e) {
            Log.e(TAG, "Error retrieving cruise planner statistics", e);
        }

        return statistics;
    }

    public JSONObject getDispatcherData() {

        JSONObject dispatcher = null;
        try {
            dispatcher = getDispatcher().getJSONObject("d");
        } catch (Exception e) {
            Log.e(TAG, "Error retrieving dispatcher", e);
        }

        return dispatcher;
    }

    public String getCruiseName() {
        String res = JSONUtils.getSafeString(getDetails(), "CruiseName");
        // The text "null" is turned into an empty string so it is not shown as a cruise name.
        if (res.equals("null")) res = "";
        return res;
    }
    public String getUrlItineraryImage() {
        return JSONUtils.getSafeString(getDetails(), "UrlItineraryImage", "");
    }


    public String getDepartureCruiseDaysRemaining() {
        return JSONUtils.getSafeString(getStatistics(), "DepartureCruiseDaysRemaining");
    }

    public int getBasketCount() {
        // The count falls back to 0 when it can't be read, so the counts can be summed without
        // checks.
        return JSONUtils.getSafeInt(getStatistics(), "BasketCount", 0);
    }

    public int getPurchasedCount() {
        return JSONUtils.getSafeInt(getStatistics(), "PurchasedCount", 0);
    }

    public int getWishListCount() {
        return JSONUtils.getSafeInt(getStatistics(), "WishListCount", 0);
    }

    public int getReservationCount() {
        return JSONUtils.getSafeInt(getStatistics(), "ReservationCount", 0);
    }

    public String getItinerary() {
        String res = JSONUtils.getSafeString(getDetails(), "Itinerary");
        if (res.equals("null")) res = "";
        return res;
    }

    public String getShipName() {
        return JSONUtils.getSafeString(getDetails(), "ShipName");
    }

    public String getDuration() {
        return JSONUtils.getSafeString(getDetails(), "Duration");
    }

    public String getDeparturePort() {
        return JSONUtils.getSafeString(getDetails(), "DeparturePort");
    }

    public String getServiceURL() {
        return JSONUtils.getSafeString(getDispatcherData(), "ServiceURL");
    }

    public String getCatalogURL() {
        return JSONUtils.getSafeString(getDispatcherData(), "URLCatalogPage");
    }

    public String getBasketURL() {
        return JSONUtils.getSafeString(getDispatcherData(), "URLBasketPage");
    }

    /**
     * The caller's key is looked up directly in the dispatcher's "d" object.
     */
    public String getServiceName(String key) {
        return JSONUtils.getSafeString(getDispatcherData(), key);
    }

    /**
     * Reads cruisePlanner.d.startDateString and converts it to a date-only string. null is passed
     * as the fallback when the value is missing.
     */
    public String getStartDateStr() {
        return CruisePlannerUtils.convertTimestampToDateOnly(
                JSONUtils.getSafeString(
                        JSONUtils.getSafeObject(this.getCruisePlanner(),"d"), "startDateString", null));
    }

    public String getEndDateStr() {
        return CruisePlannerUtils.convertTimestampToDateOnly(
                JSONUtils.getSafeString(
                        JSONUtils.getSafeObject(this.getCruisePlanner(),"d"), "endDateString", null));
    }

    public String getFlightDepartureDateStr() {
       return CruisePlannerUtils.convertTimestampToDateOnly(
                JSONUtils.getSafeString(getDetails(), "FlightDepartureDateString", null));
    }

    public String getCruiseDepartureDateStr() {
        return CruisePlannerUtils.convertTimestampToDateOnly(
                JSONUtils.getSafeString(getDetails(), "CruiseDepartureDateString", null));
    }

    /**
     * Parses getStartDateStr with the pattern "yyyy/MM/dd", so the result depends on the date-only
     * conversion producing that layout. Any failure leaves the value at -1.
     */
    public int getOnBoardDayDifference() {
        int dt = -1;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
            dt = CruisePlannerUtils.getDayDifference(sdf.parse(this.getStartDateStr()), new Date());
        } catch (Exception e) {
            // not valid date
        }
        return dt;
    }

    public JSONArray getPaxArray() {
        // A new empty JSONArray is passed as the fallback so callers can loop over the result
        // without a null check.
        return JSONUtils.getSafeArray(getDetails(), "Pax", new JSONArray());
    }

    public JSONArray getTransportationArray() {
        return JSONUtils.getSafeArray(getDetails(), "Transportations", new JSONArray());
    }

    public JSONArray getCabinArray() {
        return JSONUtils.getSafeArray(getDetails(), "Cabins", new JSONArray());
    }

    /**
     * Checks a cruise's state relative to the current date
     *
     * @return The correct {@link CruisePlannerHome.CruiseState}
     */
    public CruisePlannerHome.CruiseState getCruiseStatus() {
        try {
            // kk is SimpleDateFormat's 1–24 hour field, so midnight appears as hour 24.
            DateFormat dfInput = new SimpleDateFormat("yyyy/MM/dd kk:mm:ss");

            // The field is used directly rather than through getDetails-style guards, so a null
            // cruisePlanner throws NullPointerException, which is caught below.
            String sStart = CruisePlannerUtils.convertTimestampToDate(
                    cruisePlanner.getJSONObject("d").getString("startDateString"));
            String sEnd = CruisePlannerUtils.convertTimestampToDate(
                    cruisePlanner.getJSONObject("d").getString("endDateString"));

            Date start = dfInput.parse(sStart);
            Date end = dfInput.parse(sEnd);
            Date now = new Date(System.currentTimeMillis());


            // Equal timestamps take the last branch. With start 10:00:00 and now 10:00:00, now is
            // neither before nor after start, so the result is postCruise. The same happens when
            // now equals end.
            if (now.before(start)) {
                return CruisePlannerHome.CruiseState.preCruise;

            } else if (now.after(start) && now.before(end)) {
                return CruisePlannerHome.CruiseState.onBoard;

            } else {
                return CruisePlannerHome.CruiseState.postCruise;
            }
        } catch (JSONException | NullPointerException e) {

            // On JSON, null or parse errors only the message is logged, and the method returns
            // null rather than any state.
            Log.e(TAG, e.getMessage());

        } catch (ParseException e) {

            Log.e(TAG, e.getMessage());
        }
        return null;
    }


}
