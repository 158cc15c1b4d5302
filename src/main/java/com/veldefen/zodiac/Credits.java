/*
 * Shows the credits string as the whole screen, in one padded TextView with no layout file.
 */
package com.veldefen.zodiac;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The credits screen opened from the companion's menu.
 */
public class Credits extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setText(R.string.credits_text);
        setContentView(text);
    }
}
