/*
 * Sends four backend calls and reports each result through a typed callback. Each method builds a
 * query URL and queues a WSRequest on the app's shared request queue, then returns at once. The
 * result arrives later through the listener. A StdJSONListener converts the response's "Data"
 * field into a model when the error code is 0 and passes null otherwise. A StdErrorListener wraps
 * the same callback. The single shared instance holds the money formatter used for prices.
 */
package com.selleto.costaintouch.backend;

import com.selleto.costaintouch.CostaApp;
import com.selleto.costaintouch.backend.models.CheckResponse;
import com.selleto.costaintouch.backend.models.ProductPrice;
import com.selleto.costaintouch.backend.models.UserData;
import com.selleto.costaintouch.backend.utility.StdErrorListener;
import com.selleto.costaintouch.backend.utility.StdJSONListener;
import com.selleto.costaintouch.backend.utility.WSRequest;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebService {

    /**
     * Always gives two decimals and no grouping, for example 4.5 gives "4.50", 0 gives "0.00" and
     * 1234.5 gives "1234.50".
     */
    private DecimalFormat moneyFormat;

    /**
     * The error comes first; the data is null whenever the error code is non-zero.
     */
    public interface WebServiceResponse<T> {
        void onResponse(com.selleto.costaintouch.backend.models.Error error, T data);
    }

    // ---------------------------------- SINGLETON

    private static WebService ourInstance = new WebService();
    public static WebService getInstance() {
        return ourInstance;
    }
    private WebService() {
        // English symbols fix the decimal separator as '.', whatever the device locale is.
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
        moneyFormat = new DecimalFormat("#0.00", otherSymbols);
    }

    // ---------------------------------- WS METHODS

    public void login(String lastName,
                      String cabinNumber,
                      String pinCode,
                      final WebServiceResponse<UserData> response) {

        CostaApp costa = CostaApp.getInstance();
        // Only lastName and the device id go through encodeData; cabinNumber and pinCode are
        // concatenated as given.
        String url = costa.getUrl("LoginAIDA?lastName=" + costa.encodeData(lastName) +
                                "&cabinNumber=" + cabinNumber +
                                "&pinCode=" + pinCode +
                                "&deviceId=" + costa.encodeData(costa.getMacAddress()));

        StdJSONListener r = new StdJSONListener() {
            @Override
            public void onResponse(com.selleto.costaintouch.backend.models.Error error, JSONObject resp) throws JSONException {
                // Error code 0 means success, and then "Data" must be an object, or getJSONObject
                // throws JSONException.
                if (error.getErrorCode() == 0) {
                    UserData userData = UserData.parseJSON(resp.getJSONObject("Data"));
                    response.onResponse(error, userData);
                } else {
                    response.onResponse(error, null);
                }

            }
        };

        // The error listener receives the caller's callback directly, so failures reach the same
        // WebServiceResponse.
        StdErrorListener err = new StdErrorListener(response);

        WSRequest jsonObjReq = new WSRequest(
                url,
                null,
                r,
                err);

        // Access the RequestQueue through singleton class.
        costa.getRequestQueue().add(jsonObjReq);
    }

    public void getProductsList(String authToken, String culture, final WebServiceResponse<List<ProductPrice>> response) {
        CostaApp costa = CostaApp.getInstance();
        String url = costa.getUrl("GetProductsList?authToken=" + authToken + "&culture=" + culture);


        StdJSONListener r = new StdJSONListener() {
            @Override
            public void onResponse(com.selleto.costaintouch.backend.models.Error error, JSONObject resp) throws JSONException {

                if (error.getErrorCode() == 0) {
                    // A capacity of 1 is only the starting size, and the list grows as products
                    // are added.
                    List<ProductPrice> productPrices = new ArrayList<>(1);
                    // Here "Data" must be an array. Elements are parsed in server order, and an
                    // empty array yields an empty list, not null.
                    JSONArray prods = resp.getJSONArray("Data");
                    for (int i = 0; i < prods.length(); i++) {
                        ProductPrice p = ProductPrice.parseJSON(prods.getJSONObject(i));
                        productPrices.add(p);
                    }

                    response.onResponse(error, productPrices);

                } else {
                    response.onResponse(error, null);
                }
            }
        };

        StdErrorListener err = new StdErrorListener(response);

        WSRequest jsonObjReq = new WSRequest(
                url,
                null,
                r,
                err);

        // Access the RequestQueue through singleton class.
        costa.getRequestQueue().add(jsonObjReq);
    }

    public void buyVoip(String authToken, ProductPrice product, final WebServiceResponse<Boolean> response) {
        CostaApp costa = CostaApp.getInstance();
        // The price is formatted through moneyFormat, so a totalPrice of 9.9 is sent as "9.90".
        String url = costa.getUrl("BuyVoip?authToken=" + authToken + "&productId=" + product.getId() + "&price=" + moneyFormat.format(product.getTotalPrice()));

        StdJSONListener r = new StdJSONListener() {
            @Override
            public void onResponse(com.selleto.costaintouch.backend.models.Error error, JSONObject resp) throws JSONException {

                if (error.getErrorCode() == 0) {
                    // org.json getBoolean accepts true or false, or the strings "true" and
                    // "false", and throws for anything else.
                    Boolean b = resp.getBoolean("Data");

                    response.onResponse(error, b);

                } else {
                    response.onResponse(error, null);
                }
            }
        };

        StdErrorListener err = new StdErrorListener(response);

        WSRequest jsonObjReq = new WSRequest(
                url,
                null,
                r,
                err);

        // Access the RequestQueue through singleton class.
        costa.getRequestQueue().add(jsonObjReq);
    }


    /**
     * The server's "Data" object is turned into a CheckResponse; on a non-zero error code the
     * callback gets null.
     */
    public void check(String authToken, final WebServiceResponse<CheckResponse> response) {
        CostaApp costa = CostaApp.getInstance();
        String url = costa.getUrl("Check?authToken=" + authToken);

        StdJSONListener r = new StdJSONListener() {
            @Override
            public void onResponse(com.selleto.costaintouch.backend.models.Error error, JSONObject resp) throws JSONException {

                if (error.getErrorCode() == 0) {
                    CheckResponse check = CheckResponse.parseJSON(resp.getJSONObject("Data"));
                    response.onResponse(error, check);

                } else {
                    response.onResponse(error, null);
                }
            }
        };

        StdErrorListener err = new StdErrorListener(response);

        WSRequest jsonObjReq = new WSRequest(
                url,
                null,
                r,
                err);

        // Access the RequestQueue through singleton class.
        costa.getRequestQueue().add(jsonObjReq);
    }

}
