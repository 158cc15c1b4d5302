/*
 * Builds the wearable config activity through its whole lifecycle and checks that the first view
 * of its layout shows the app name.
 */
package com.veldefen.zodiac;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class WatchFaceWearableConfigActivityTest {

    @Test
    public void opensAndShowsItsLayout() {
        WatchFaceWearableConfigActivity activity = Robolectric.buildActivity(WatchFaceWearableConfigActivity.class).setup().get();
        // The content frame's first child is the root of the layout the activity set, and its
        // first child must be a TextView.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        TextView name = (TextView) layout.getChildAt(0);
        assertEquals(activity.getString(R.string.app_name), name.getText().toString());
    }
}
