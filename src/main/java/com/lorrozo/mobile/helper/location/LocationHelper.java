package com.lorrozo.mobile.helper.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

public class LocationHelper implements ILocationHelper
{

    private static final String TAG = "LocationHelper";

    private final Context context;

    /**
     * Both this and mLocationListener are set by startListening and together mark the helper as
     * started.
     */
    private LocationManager mLocationManager;

    private LocationListener mLocationListener;
    /**
     * Replaced only when isBetterLocation accepts a new fix; it is not cleared by stopListening.
     */
    private Location mCurrentBestLocation;

    // A fix newer than this many milliseconds always replaces the current one
    private static final int LOCATION_EXPIRY = 2000;

    public LocationHelper(Context context)
    {
        this.context = context;
    }

    /**
     * @return The last best location or null.
     * Calling this method when {@link #startListening(android.location.LocationListener)}
     * is not called does not have any useful effect.
     */
    @Override
    public Location getLocation()
    {
        return this.mCurrentBestLocation;
    }

    /**
     * Starts listening for GPS and network status/location updates.
     * Calling this method while already listening stops the previous
     * listening and starts again.
     * @param listener The receiver for any location change events.
     * @throws SecurityException Whenever user doesn't have permission to access Fine Location
     */
    @Override
    public void startListening(final LocationListener listener) throws SecurityException
    {
        // Removes the old registration first so two listeners never feed the same fields.
        if(isStarted())
        {
            stopListening();
        }
        mLocationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);

        mLocationListener = new LocationListener()
        {
            @Override
            public void onLocationChanged(Location location)
            {
                // Updates reach the caller only when they improve the best fix, so rejected fixes
                // are dropped silently.
                if (isBetterLocation(location, mCurrentBestLocation))
                {
                    mCurrentBestLocation = location;
                    // A null listener is allowed; the helper still tracks the best fix.
                    if(listener != null)
                    {
                        listener.onLocationChanged(location);
                    }
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras)
            {
                Log.d(TAG,"Status Changed: " + provider + " status:" + status);
                if(listener != null)
                {
                    listener.onStatusChanged(provider, status, extras);
                }
            }

            @Override
            public void onProviderEnabled(String provider)
            {
                Log.d(TAG,"Gps is turned on!!!");
                if(listener != null)
                {
                    listener.onProviderEnabled(provider);
                }
            }

            @Override
            public void onProviderDisabled(String provider)
            {
                if(provider.equals(LocationManager.NETWORK_PROVIDER))
                {
                    Log.d(TAG,"Network is turned off!!!");
                }
                else if (provider.equals(LocationManager.GPS_PROVIDER))
                {
                    Log.d(TAG,"Gps is turned off!!!");
                }
                else
                {
                    Log.d(TAG,provider + " is turned off!!!");
                }
                if(listener != null)
                {
                    listener.onProviderDisabled(provider);
                }
            }
        };

        // Request instant updates from both the network and the GPS provider
        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this.mLocationListener);
        // With zero time and distance, both providers send every fix, at a cost in battery.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this.mLocationListener);
    }

    /**
     * Stops listening for GPS and network status/location updates.
     * Calling this method when {@link #startListening(android.location.LocationListener)}
     * is not called does not have any effect.
     */
    @Override
    public void stopListening()
    {
        // After this, isStarted stays true because the fields are not cleared, so a second stop
        // calls removeUpdates again.
        if(isStarted())
        {
            mLocationManager.removeUpdates(mLocationListener);
        }
    }

    /**
     * True after the first startListening call and never reset.
     */
    private boolean isStarted()
    {
        return mLocationManager != null && mLocationListener != null;
    }


    /** Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
    private boolean isBetterLocation(Location location, Location currentBestLocation)
    {
        if ( currentBestLocation == null )
        {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // Example: current 10000 ms and new 12500 ms gives a delta of 2500 > 2000, so the new fix
        // wins.
        boolean isSignificantlyNewer = timeDelta > LOCATION_EXPIRY;
        // A negative delta means the new fix is older than the current one.
        boolean isNewer = timeDelta > 0;

        // If it's been more than LOCATION_EXPIRY since the current location, use the new location
        if ( isSignificantlyNewer )
        {
            return true;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // More than 20 m worse is rejected even if newer, unless the accuracy check above already
        // passed.
        boolean isSignificantlyLessAccurate = accuracyDelta > 20;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if ( isMoreAccurate )
        {
            // A more accurate fix wins even when it is older than the current one.
            return true;
        } else if ( isNewer && !isLessAccurate ) {
            return true;
        } else if ( isNewer && !isSignificantlyLessAccurate && isFromSameProvider ) {
            // Example: 5 m worse, newer, same provider gives true; the same fix from a different
            // provider gives false.
            return true;
        }
        return false;
    }

    /** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same provider.
        if ( provider1 == null ) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }
}
