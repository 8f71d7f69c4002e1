// Stand-in for Google's Firebase push message, which cannot be had here: a message holding its
// data map.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> mData;

    public RemoteMessage(Map<String, String> data) {
        mData = data;
    }

    /**
     * This returns the map that was passed in, null included. Firebase's getData is never null.
     */
    public Map<String, String> getData() {
        return mData;
    }
}
