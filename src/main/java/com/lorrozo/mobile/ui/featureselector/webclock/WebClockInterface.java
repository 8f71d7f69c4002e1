package com.lorrozo.mobile.ui.featureselector.webclock;

import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.lorrozo.mobile.helper.location.ILocationHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebClockInterface is used by the WebView to interact with native APIs needed
 * to support WebClock within the WebView
 */
public class WebClockInterface {

    private final Context mContext;
    private final ILocationHelper mLocationHelper;

    /**
     * Instantiate the interface and set the context
     */
    public WebClockInterface(Context context, ILocationHelper locationHelper) {
        mLocationHelper = locationHelper;
        mContext = context;
    }

    /**
     * Returns a JSON object containing latitude, longitude, accuracy, provider and timestamp.
     */
    @JavascriptInterface
    public String getLocation() {
        // Called from the page's script, not the UI thread. With no location the page gets "{}",
        // and all values are strings, not JSON numbers.
        Location location = mLocationHelper.getLocation();
        JSONObject response = new JSONObject();
        if (location != null) {
            try {
                response.put("latitude", String.valueOf(location.getLatitude()));
                response.put("longitude", String.valueOf(location.getLongitude()));
                response.put("accuracy", String.valueOf(location.getAccuracy()));
                response.put("provider", String.valueOf(location.getProvider()));
                response.put("timestamp", String.valueOf(location.getTime()));
            } catch (JSONException e) {
                Log.d("WebClockInterface", e.getMessage());
            }
        }
        return response.toString();
    }

}
