/*
 * Checks the companion's options menu and its two link buttons by reading the intents they start
 * and the toasts they show. Intents started through the activity are read from the activity's
 * shadow. Those started through the application context are read through startedFromApp().
 */
package com.veldefen.zodiac;

import android.content.Intent;
import android.widget.ActivityChooserModel;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompanionMenuTest extends CompanionTestBase {

    private static Intent startedFromApp() {
        // Each call takes the next intent off the application's queue, so calls must follow the
        // order in which the clicks started them.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void menuItems() {
        // The share provider's intent is read from its chooser model under the default history
        // file name, without opening the share menu.
        Intent share = ActivityChooserModel.get(activity, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME).getIntent();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.veldefen.zodiac"));

        shadowOf(activity).clickMenuItem(R.id.action_credits);
        Intent credits = shadowOf(activity).getNextStartedActivity();
        // The credits intent is used to build a real Credits screen, whose only TextView must show
        // credits_text.
        TextView text = find(Robolectric.buildActivity(Credits.class, credits).setup().get().getWindow().getDecorView(), TextView.class);
        assertEquals(activity.getString(R.string.credits_text), text.getText().toString());

        shadowOf(activity).clickMenuItem(R.id.action_rate);
        assertEquals("https://play.google.com/store/apps/details?id=com.veldefen.zodiac", startedFromApp().getDataString());

        shadowOf(activity).clickMenuItem(R.id.action_log);
        Intent mail = startedFromApp();
        assertEquals("Zodiac. Logs", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Camera type: "));

        shadowOf(activity).clickMenuItem(R.id.action_fit);
        WatchFaceStart.settle();
        // The fit action's toast appears only after the posted work runs, hence the settle before
        // reading it.
        assertEquals("Google FIT connected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void links() {
        click(R.id.btnPrivacy);
        assertEquals("http://goo.gl/1kIXjB", startedFromApp().getDataString());
        click(R.id.swFit);
        assertEquals("http://goo.gl/UShdiW", startedFromApp().getDataString());
        // The fit button both opens a link and shows a toast.
        assertEquals("Opening Google Play", ShadowToast.getTextOfLatestToast());
    }
}
