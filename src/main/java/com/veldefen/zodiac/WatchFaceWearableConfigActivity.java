/*
 * Shows the activity_face_config layout as the watch-side configuration screen, with no other
 * logic.
 */
package com.veldefen.zodiac;

import android.app.Activity;
import android.os.Bundle;

/**
 * Wearable watch face configuration activity
 */
public class WatchFaceWearableConfigActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_config);
    }
}
