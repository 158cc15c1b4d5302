/*
 * Checks three preset round trips: save and reopen through ConfigList, copy and paste through the
 * clipboard, and share through a short link that leads back to the preset text. Each test sets the
 * hands type to one value and then changes it to another. It then restores the preset and expects
 * the first value on the watch and, where checked, on the face. One test resets the Wearable
 * state, so each action must report its failure instead.
 */
package com.veldefen.zodiac;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import replacement.ShareReplacement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompanionPresetsTest extends CompanionTestBase {

    private static ClipboardManager clipboard() {
        return (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Test
    public void savedPresetIsListedAndApplied() {
        // Hands type 2 is what the saved preset must bring back after hands 6 is chosen.
        click(R.id.btnHands2);
        click(R.id.btnSavePreset);
        answer("Evening");
        assertEquals("Preset saved.", ShadowToast.getTextOfLatestToast());
        click(R.id.btnHands6);

        click(R.id.btnOpenPreset);
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The companion is paused and stopped before ConfigList is built, as when a started screen
        // covers it. It is restarted and resumed around the result delivery below.
        controller.pause().stop();
        Activity list = Robolectric.buildActivity(ConfigList.class, open).setup().get();
        ListView rows = find(list.getWindow().getDecorView(), ListView.class);
        // Only "Evening" was saved in this test, so the list holds exactly one row.
        assertEquals(1, rows.getCount());
        // performItemClick needs a row view, so one is made from the adapter for position 0.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        controller.restart();
        // The result intent ConfigList set, carrying "cid", is handed to the companion as the
        // answer to the original request intent.
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        controller.resume();
        WatchFaceStart.settle();

        assertEquals(2, watch().getInt("zodiac_hands_type"));
        assertEquals(2, engineInt("mHandsType"));
        // The button for the restored hands type is expected to show the 0xFFFF6F00 background
        // again.
        assertEquals(0xFFFF6F00, ((android.graphics.drawable.ColorDrawable) view(R.id.btnHands2).getBackground()).getColor());
    }

    /**
     * Wraps any exception from face() in an AssertionError so callers need no throws clause, and
     * unboxes the field as an Integer.
     */
    private int engineInt(String name) {
        try {
            return (Integer) face(name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void copiedPresetPastesBack() {
        click(R.id.btnHands4);
        click(R.id.btnCopyPreset);
        answer(null);
        assertEquals("Preset copied.", ShadowToast.getTextOfLatestToast());
        click(R.id.btnHands1);
        click(R.id.btnPastePreset);
        answer(null);
        assertEquals(4, watch().getInt("zodiac_hands_type"));
        assertEquals(4, engineInt("mHandsType"));

        // Text that is not a preset makes the paste fail with an error toast and leaves hands type
        // 4 on the watch.
        clipboard().setPrimaryClip(ClipData.newPlainText("Preset", "not a preset!"));
        click(R.id.btnPastePreset);
        answer(null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error Recreating Preset"));
        assertEquals(4, watch().getInt("zodiac_hands_type"));
    }

    @Test
    public void withNoWatchConfigSaveCopyAndShareTellTheUser() {
        // After Wearable.reset() save, copy and share are each expected to report an error instead
        // of acting.
        Wearable.reset();
        click(R.id.btnSavePreset);
        answer("Evening");
        assertEquals("Error Saving Preset. Please try again.", ShadowToast.getTextOfLatestToast());
        click(R.id.btnCopyPreset);
        answer(null);
        assertEquals("Preset copy error, please try reload app and try again.", ShadowToast.getTextOfLatestToast());
        click(R.id.btnSharePreset);
        answer("Mine");
        // Share reports through a dialog showing title_no_device_connected rather than a toast.
        assertEquals(activity.getString(R.string.title_no_device_connected), shadowOf(dialog()).getMessage());
    }

    @Test
    public void sharedLinkLeadsBackToThePreset() throws Exception {
        ShareReplacement.install();
        click(R.id.btnHands3);
        click(R.id.btnSharePreset);
        answer("Mine");
        Intent chooser = null;
        // The chooser appears only after the share work completes. The loop polls up to 100 times,
        // 50 ms apart, for about five seconds. Each try settles the main looper so work posted to
        // it can run.
        for (int i = 0; i < 100 && chooser == null; i++) {
            Thread.sleep(50);
            WatchFaceStart.settle();
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        // The shared text sits in the EXTRA_INTENT the chooser wraps. It must name the preset and
        // contain a short link of the expected form.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        Matcher shortLink = Pattern.compile("http://share\\.example/zodiacshare/s/\\d+").matcher(text);
        assertTrue(text, text.contains("Preset: Mine") && shortLink.find());

        HttpURLConnection link = (HttpURLConnection) new URL(shortLink.group()).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read. The part
        // after "?p=" is the URL-encoded preset text.
        link.setInstanceFollowRedirects(false);
        assertEquals(302, link.getResponseCode());
        String p = link.getHeaderField("Location").split("\\?p=")[1];
        clipboard().setPrimaryClip(ClipData.newPlainText("Preset", URLDecoder.decode(p, "UTF-8")));
        click(R.id.btnHands5);
        // After hands 5 is chosen, pasting the decoded text must bring hands type 3 back.
        click(R.id.btnPastePreset);
        answer(null);
        assertEquals(3, watch().getInt("zodiac_hands_type"));
    }
}
