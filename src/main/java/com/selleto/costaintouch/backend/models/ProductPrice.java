/*
 * Holds one product and its price, parsed from a JSON object. parseJSON reads the four required
 * keys and throws JSONException if one is missing. It also stores the object's compact text in
 * json_shadow. The class implements Serializable, and all its fields are Strings or a float.
 */
package com.selleto.costaintouch.backend.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductPrice implements Serializable {

    private String currency;
    private String description;
    private String id;
    /**
     * TotalPrice is read as a double and narrowed to float, so 9.99 is held as the nearest float
     * value.
     */
    private float totalPrice;
    /**
     * Holds the raw JSON text of the source object, set by parseJSON right after construction.
     */
    private String json_shadow;

    private ProductPrice(String currency, String description, String id, float totalPrice) {
        this.currency = currency;
        this.description = description;
        this.id = id;
        this.totalPrice = totalPrice;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public float getTotalPrice() {
        return totalPrice;
    }

    public String getJson_shadow() {
        return json_shadow;
    }

    public void setJson_shadow(String json_shadow) {
        this.json_shadow = json_shadow;
    }

    @Override
    public String toString() {
        return "ProductPrice{" +
                "currency='" + currency + '\'' +
                ", description='" + description + '\'' +
                ", id='" + id + '\'' +
                ", totalPrice=" + totalPrice +
                '}';
    }

    public static ProductPrice parseJSON(JSONObject obj) throws JSONException {
        String currency = obj.getString("Currency");
        String description = obj.getString("Description");
        String id = obj.getString("Id");
        float totalPrice = (float) obj.getDouble("TotalPrice");

        ProductPrice p = new ProductPrice(currency, description, id, totalPrice);
        // obj.toString() gives compact JSON, so the stored text holds every key of the source
        // object, including ones not copied into fields.
        p.setJson_shadow(obj.toString());
        return p;
    }


}
