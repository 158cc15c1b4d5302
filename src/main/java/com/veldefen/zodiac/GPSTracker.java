/*
 * Wraps the system LocationManager to report whether a provider is on and to fetch a cached fix,
 * without asking for new location updates.
 */
package com.veldefen.zodiac;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Fallback location for the weather: the last fix Android's LocationManager knows, from the
 * network provider first, then GPS.
 */
public class GPSTracker {
    private final LocationManager mLocationManager;

    public GPSTracker(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * True when either provider is enabled, which does not promise that any last fix exists.
     */
    public boolean canGetLocation() {
        return mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                || mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Returns null when neither provider is enabled or neither has a cached fix. GPS is consulted
     * only when the network provider yields nothing.
     */
    public Location getLocaionObj() {
        Location location = null;
        if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location == null && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        return location;
    }
}
