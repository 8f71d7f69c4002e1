// A stand-in for the phone's location service where Robolectric's LocationManager falls short: a
// phone refuses location updates (SecurityException) while neither location permission is
// granted. Otherwise it is Robolectric's, whose simulated fixes are the phone's GPS. Applied by
// the phone's @Config.
package phone;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Refuses the listener requests that the app makes without the location permission.
 */
@Implements(LocationManager.class)
public class ShadowRefusingLocationManager extends ShadowLocationManager {

    /**
     * Only this overload is refused here; Android throws the same SecurityException from every
     * requestLocationUpdates form.
     */
    @Override
    @Implementation
    protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
        Context app = RuntimeEnvironment.getApplication();
        if (app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && app.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("uid " + Process.myUid() + " does not have "
                    + Manifest.permission.ACCESS_COARSE_LOCATION + " or " + Manifest.permission.ACCESS_FINE_LOCATION + ".");
        }
        super.requestLocationUpdates(provider, minTime, minDistance, listener);
    }
}
