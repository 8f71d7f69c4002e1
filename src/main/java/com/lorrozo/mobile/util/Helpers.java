package com.lorrozo.mobile.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.util.Map;

/**
 * Class for general cross application static helper method
 */
public class Helpers {
    /**
     * Returns the bearer token to use for request authentication
     *
     * @param authorization String representation of the authorization string with the bearer token
     * @return A string representing the extracted token or null
     */
    public static String getBearerToken(String authorization) {
        String bearer = "bearer";
        // Case-insensitive prefix match, so "Bearer abc" gives "abc"; a null argument throws
        // NullPointerException.
        if (authorization.toLowerCase().startsWith(bearer)) {
            return authorization.substring(bearer.length()).trim();
        } else {
            return null;
        }
    }

    /**
     * Converts a Map of String keys and values to a Bundle
     *
     * @param map A Map where the key and value are Strings
     * @return A Bundle with only String keys and values
     */
    public static Bundle toBundle(Map<String, String> map) {
        Bundle bundle = new Bundle();
        // An empty map gives an empty Bundle.
        for (Map.Entry<String, String> e : map.entrySet()) {
            bundle.putString(e.getKey(), e.getValue());
        }
        return bundle;
    }

    public static boolean isConnectedToNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // A null active network means no connection; "connecting" is counted as connected.
        return (activeNetwork != null) && activeNetwork.isConnectedOrConnecting();
    }
}
