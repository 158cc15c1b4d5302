// Stand-in for Google Play Services' LocationRequest: what a location request asks for.
package com.google.android.gms.location;

/**
 * setFastestInterval drops its argument here, while the library's request stores it; priority,
 * update count and interval are kept.
 */
public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;
    public static final int PRIORITY_NO_POWER = 105;

    private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;
    private int mNumUpdates = Integer.MAX_VALUE;
    private long mInterval = 3600000L;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        mNumUpdates = numUpdates;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public int getPriority() {
        return mPriority;
    }

    public int getNumUpdates() {
        return mNumUpdates;
    }

    public long getInterval() {
        return mInterval;
    }
}
