/*
 * Turns response bodies into model objects. Each parse method builds a JSON object from the text,
 * takes one top-level array or field and maps every entry to a record. Every method throws
 * JSONException when the text is not a JSON object or a required key is missing or has the wrong
 * type, so a partly broken response yields no result. parseCategories alone has a side effect: it
 * passes the response's locations to the app's LocationManager.
 */
package com.melvalin.webservice;

import android.content.Context;

import com.melvalin.BaseApplication;
import com.melvalin.dealer.Category;
import com.melvalin.dealer.Dealer;
import com.melvalin.dealer.Product;
import com.melvalin.location.Location;
import com.melvalin.notification.Notification;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Reads the JSON responses of the MelvaLin web service.
 */
public class ResponseParser {

    private ResponseParser() {
    }

    public static ResponseParser create() {
        return new ResponseParser();
    }

    /**
     * @return the dealers, in a list that can be sorted in place.
     */
    public List<Dealer> parseDealers(Context ctx, WebService webService, String data)
        throws JSONException {
        // An empty dealers array gives an empty list; a missing one throws.
        JSONArray array = new JSONObject(data).getJSONArray("dealers");
        List<Dealer> dealers = new ArrayList<Dealer>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            dealers.add(new Dealer(obj.getString("id"), obj.getString("code"), obj.getString("name")));
        }
        return dealers;
    }

    public String parseFlurryApiKey(Context ctx, WebService webService, String data)
        throws JSONException {
        // Returns just this one string field of the response object.
        return new JSONObject(data).getString("flurry_api_key");
    }

    /**
     * The response also carries the dealer's locations; they are handed to the app's
     * LocationManager.
     */
    public Category[] parseCategories(Context ctx, WebService webService, String data)
        throws JSONException {
        JSONObject response = new JSONObject(data);
        JSONArray array = response.getJSONArray("categories");
        Category[] categories = new Category[array.length()];
        for (int i = 0; i < categories.length; i++) {
            JSONObject obj = array.getJSONObject(i);
            categories[i] = new Category(obj.getInt("id"), obj.getString("name"));
        }

        // Read after the categories, so a missing locations array throws before anything is saved,
        // and the parsed categories are lost with it.
        JSONArray locationArray = response.getJSONArray("locations");
        List<Location> locations = new ArrayList<Location>();
        for (int i = 0; i < locationArray.length(); i++) {
            JSONObject obj = locationArray.getJSONObject(i);
            locations.add(new Location(obj.getDouble("latitude"), obj.getDouble("longitude")));
        }
        // Runs on the caller's thread as part of parsing, and an empty array still replaces the
        // stored geofences with none. For example, one entry with latitude 40.5 and longitude
        // -80.25 stores just that location.
        BaseApplication.getLocationManager().saveLocations(ctx, locations);

        return categories;
    }

    public Product[] parseProducts(Context ctx, WebService webService, String data)
        throws JSONException {
        JSONArray array = new JSONObject(data).getJSONArray("products");
        Product[] products = new Product[array.length()];
        for (int i = 0; i < products.length; i++) {
            JSONObject obj = array.getJSONObject(i);
            products[i] = new Product(obj.getInt("id"), obj.getString("name"),
                obj.getInt("gallery_count"));
        }
        return products;
    }

    public Collection<Notification> parseNotifications(Context ctx, WebService webService,
        String data) throws JSONException {
        // Order follows the response array; duplicate ids are kept here and filtered out later,
        // when the notifications are posted.
        JSONArray array = new JSONObject(data).getJSONArray("notifications");
        List<Notification> notifications = new ArrayList<Notification>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            notifications.add(new Notification(obj.getInt("id"), obj.getString("message")));
        }
        return notifications;
    }
}
