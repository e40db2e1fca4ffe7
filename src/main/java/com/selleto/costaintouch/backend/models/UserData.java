/*
 * Holds the account profile that login returns, built only by parseJSON from the "Data" object.
 * Required keys throw JSONException when they are missing. Each date string becomes null if it
 * does not match its pattern. A missing date key still throws, because only ParseException is
 * caught. The "Friends" JSON array is copied into a String array, and the object's raw text is
 * kept in json_shadow. Apart from that raw text, every field is fixed after construction.
 */
package com.selleto.costaintouch.backend.models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserData {

    /**
     * Static formatters shared by every parseJSON call; they parse in the device's default time
     * zone.
     */
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private String accountType;
    private String authToken;
    private boolean canRetrieveProfile;
    private String chatPassword;
    private Date disembarking;
    private String firstName;
    private String lastName;
    private String[] friends;
    private String id;
    private Date serviceExpiration;
    private String shipCode;
    private String voicePassword;
    /**
     * Holds the raw JSON text of the source object, set by parseJSON after the constructor runs.
     */
    private String json_shadow;

    private UserData(String accountType, String authToken, boolean canRetrieveProfile, String chatPassword, Date disembarking, String firstName, String lastName, String[] friends, String id, Date serviceExpiration, String shipCode, String voicePassword) {
        this.accountType = accountType;
        this.authToken = authToken;
        this.canRetrieveProfile = canRetrieveProfile;
        this.chatPassword = chatPassword;
        this.disembarking = disembarking;
        this.firstName = firstName;
        this.lastName = lastName;
        this.friends = friends;
        this.id = id;
        this.serviceExpiration = serviceExpiration;
        this.shipCode = shipCode;
        this.voicePassword = voicePassword;
    }


    public String getAccountType() {
        return accountType;
    }

    public String getAuthToken() {
        return authToken;
    }

    public boolean isCanRetrieveProfile() {
        return canRetrieveProfile;
    }

    public String getChatPassword() {
        return chatPassword;
    }

    public Date getDisembarking() {
        return disembarking;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * This returns the internal array itself, so any changes the caller makes are visible in this
     * object.
     */
    public String[] getFriends() {
        return friends;
    }

    public String getId() {
        return id;
    }

    public Date getServiceExpiration() {
        return serviceExpiration;
    }

    public String getShipCode() {
        return shipCode;
    }

    public String getVoicePassword() {
        return voicePassword;
    }

    @Override
    public String toString() {
        return "UserData{" +
                "accountType='" + accountType + '\'' +
                ", authToken='" + authToken + '\'' +
                ", canRetrieveProfile=" + canRetrieveProfile +
                ", chatPassword='" + chatPassword + '\'' +
                ", disembarking=" + disembarking +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", friends=" + Arrays.toString(friends) +
                ", id='" + id + '\'' +
                ", serviceExpiration=" + serviceExpiration +
                ", shipCode='" + shipCode + '\'' +
                ", voicePassword='" + voicePassword + '\'' +
                '}';
    }

    public String getJson_shadow() {
        return json_shadow;
    }

    public void setJson_shadow(String json_shadow) {
        this.json_shadow = json_shadow;
    }

    public static UserData parseJSON(JSONObject obj) throws JSONException {
        String accountType = obj.getString("AccountType");

        String authToken = obj.getString("AuthToken");

        boolean canRetrieveProfile = obj.getBoolean("CanRetrieveProfile");

        String chatPassword = obj.getString("ChatPassword");

        Date disembarking = null;
        // Only ParseException is caught, so a value that isn't yyyy-MM-dd gives null, but a
        // missing key throws out of parseJSON.
        try {
            disembarking = dateFormat.parse(obj.getString("DisembarkingDateString"));
        } catch (ParseException ignored) {}

        // The keys are spelled "Firstname" and "Lastname", and must match the server's JSON
        // exactly.
        String firstName = obj.getString("Firstname");

        String lastName = obj.getString("Lastname");

        // "Friends" is required. An empty array yields a zero-length String array, not null, and
        // the array is sized to match, for example three entries fill indices 0 to 2.
        JSONArray friendsArray = obj.getJSONArray("Friends");
        String[] friends = new String[friendsArray.length()];
        for (int i = 0; i < friendsArray.length(); i++) {
            friends[i] = friendsArray.getString(i);
        }

        String id = obj.getString("Id");

        Date serviceExpiration = null;
        try {
            // This needs the full "yyyy-MM-dd HH:mm:ss" form; a date-only string throws
            // ParseException and leaves null.
            serviceExpiration = dateTimeFormat.parse(obj.getString("ServiceExpirationDateTimeString"));
        } catch (ParseException ignored) {}

        String shipCode = obj.getString("ShipCode");

        String voicePassword = obj.getString("VoicePassword");


        // The arguments must follow the constructor's order; many of them are Strings, so a swap
        // would compile without any error.
        UserData d = new UserData(accountType, authToken, canRetrieveProfile, chatPassword, disembarking, firstName, lastName,friends,id, serviceExpiration, shipCode, voicePassword);
        // The stored text is the compact serialization of the whole source object, including keys
        // not copied into fields.
        d.setJson_shadow(obj.toString());
        return d;
    }


}
