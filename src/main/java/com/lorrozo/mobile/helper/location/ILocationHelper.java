package com.lorrozo.mobile.helper.location;

import android.location.Location;
import android.location.LocationListener;

/**
 * A location source the caller starts and stops; getLocation only returns values between those two
 * calls.
 */
public interface ILocationHelper {
    /**
     * @return The last best location or null.
     * Calling this method when {@link #startListening(android.location.LocationListener)}
     * is not called does not have any useful effect.
     */
    Location getLocation();

    /**
     * Starts listening for GPS and network status/location updates.
     * Calling this method while already listening stops the previous
     * listening and starts again.
     * @param listener The receiver for any location change events.
     */
    void startListening(LocationListener listener);

    /**
     * Stops listening for GPS and network status/location updates.
     * Calling this method when {@link #startListening(android.location.LocationListener)}
     * is not called does not have any effect.
     */
    void stopListening();
}
