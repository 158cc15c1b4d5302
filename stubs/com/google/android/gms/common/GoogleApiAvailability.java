// Stand-in for Google Play Services' GoogleApiAvailability: there is no error to notify of.
package com.google.android.gms.common;

import android.content.Context;
import android.util.Log;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public void showErrorNotification(Context context, int errorCode) {
        Log.e("GoogleApiAvailability", GooglePlayServicesUtil.getErrorString(errorCode));
    }
}
