/*
 * Drives the companion config screen the way a user would and checks what reaches the watch.
 * CompanionTestBase starts a face and opens the screen for the peer "watch" before each test. Each
 * test then clicks or picks values on the screen. The click and select helpers settle the face
 * after each action. The test then reads the result back from the watch's config data item through
 * watch(), from a field of the running engine through face(), or from the latest dialog or toast.
 */
package com.veldefen.zodiac;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Wearable;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompanionScreenTest extends CompanionTestBase {

    @Test
    public void reopenedScreenShowsTheWatchConfig() {
        // The freshly started face's config has numbers shown, so the switch starts checked; the
        // click below turns it off.
        assertTrue(((CheckBox) view(R.id.swNumbers)).isChecked());
        click(R.id.swNumbers);
        click(R.id.btnHands5);
        // Opening again builds a new activity, so the checks below read what the screen restores
        // from the watch's stored config, not the views that were clicked.
        open("watch");
        assertFalse(((CheckBox) view(R.id.swNumbers)).isChecked());
        // The picked hands button carries the colour value as its background, and the button that
        // is not picked has a background of 0.
        assertEquals(0xFFFF6F00, ((ColorDrawable) view(R.id.btnHands5).getBackground()).getColor());
        assertEquals(0, ((ColorDrawable) view(R.id.btnHands1).getBackground()).getColor());
    }

    @Test
    public void withoutWatchTellsNoDeviceAndSendsNothing() {
        // A snapshot taken before the peer-less screen opens, so the value can be compared once
        // the click below has run.
        DataMap before = watch();
        // A null peer id opens the screen with no watch to send to.
        open(null);
        assertEquals(activity.getString(R.string.title_no_device_connected), shadowOf(dialog()).getMessage().toString());
        click(R.id.swNumbers);
        // The stored value is still the one from before, so the click was not sent anywhere.
        assertEquals(before.getBoolean("zodiac_SHOW_NUMBERS"), watch().getBoolean("zodiac_SHOW_NUMBERS"));
    }

    @Test
    public void headersShowAndHideTheirSections() {
        // Each pair is a header's id followed by the id of the section it folds.
        int[][] pairs = {{R.id.settingsToggle, R.id.settingsSection}, {R.id.colorsToggle, R.id.colorsSection},
                {R.id.zodiacToggle, R.id.zodiacSection}, {R.id.countdownToggle, R.id.countdownSection},
                {R.id.weatherToggle, R.id.weatherSection}, {R.id.stepsToggle, R.id.stepsSection},
                {R.id.presetsToggle, R.id.presetsSection}, {R.id.actionsToggle, R.id.actionsSection}};
        for (int[] pair : pairs) {
            // Every section starts hidden, and the first loop opens them one by one without
            // closing the ones already open.
            assertEquals(View.GONE, view(pair[1]).getVisibility());
            click(pair[0]);
            assertEquals(View.VISIBLE, view(pair[1]).getVisibility());
        }
        // A second click on each header hides its section again.
        for (int[] pair : pairs) {
            click(pair[0]);
            assertEquals(View.GONE, view(pair[1]).getVisibility());
        }
    }

    @Test
    public void countdownDateAndTimeReachTheFace() throws Exception {
        click(R.id.txDate);
        // The picker is a fragment found by the tag constant the activity shows it under.
        DatePickerDialog date = (DatePickerDialog) activity.getSupportFragmentManager().findFragmentByTag(CompanionConfigActivity.DATEPICKER_TAG);
        // The month is zero-based: 2 is shown as "03" in the text checked at the end.
        date.onDayOfMonthSelected(2020, 2, 14);
        date.getView().findViewById(com.fourmob.datetimepicker.R.id.done).performClick();
        // Settling lets the date sent by the done click reach the face before the time picker
        // opens.
        WatchFaceStart.settle();
        click(R.id.txDateTime);
        DialogFragment time = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(CompanionConfigActivity.TIMEPICKER_TAG);
        ((RadialPickerLayout) time.getView().findViewById(com.fourmob.datetimepicker.R.id.time_picker)).setTime(15, 30);
        // The time is only applied when the done button is pressed, not when the picker is set.
        time.getView().findViewById(com.fourmob.datetimepicker.R.id.done_button).performClick();
        WatchFaceStart.settle();
        DataMap w = watch();
        assertEquals(2020, w.getInt("zodiac_year"));
        assertEquals(2, w.getInt("zodiac_month"));
        assertEquals(14, w.getInt("zodiac_day"));
        assertEquals(15, w.getInt("zodiac_hour"));
        assertEquals(30, w.getInt("zodiac_minute"));
        // Picking a date and time marks the countdown as not using the user's own text.
        assertFalse(w.getBoolean("zodiac_is_my_own_text"));
        assertEquals(2020, face("mCYear"));
        // 15:30 is shown in 12-hour form as 03:30PM, and month 2 as 03.
        assertEquals("2020-03-14 03:30PM", ((TextView) view(R.id.txDateTime)).getText().toString());
    }

    @Test
    public void syncButtonsResendTheScreen() throws Exception {
        // The lead colour stored before anything changes; btnSync must restore it later.
        int lead = watch().getInt("LEAD_COLOR");
        // This click turns sweeping on, so the screen's checkbox ends up checked.
        click(R.id.swSweep);
        // Another phone sender turns sweeping off on the watch; the watch sync sends the screen's
        // checkbox again.
        GoogleApiClient other = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication()).addApi(Wearable.API).build();
        // A config message with sweeping off and a different lead colour. It is sent on the same
        // path and to the same node that the screen uses.
        DataMap off = new DataMap();
        off.putBoolean("SWEEPING_SECS", false);
        off.putInt("LEAD_COLOR", 0xFF123456);
        Wearable.MessageApi.sendMessage(other, "watch", "/zodiac_face_config/watch_zod", off.toByteArray());
        WatchFaceStart.settle();
        // The face has taken the other sender's value, so the screen and the watch now disagree.
        assertEquals(false, face("isSweepingSecond"));
        // The watch sync resends the screen's checkbox, which turns sweeping back on in both the
        // item and the face.
        click(R.id.btnSyncWatch);
        assertTrue(watch().getBoolean("SWEEPING_SECS"));
        assertEquals(true, face("isSweepingSecond"));
        // The general sync resends the screen's colours, which puts back the lead colour the other
        // sender overwrote.
        click(R.id.btnSync);
        assertEquals(lead, watch().getInt("LEAD_COLOR"));
        assertEquals(lead, face("mColor"));
        // The texts sync is checked only by the toast it shows.
        click(R.id.btnSyncTexts);
        assertEquals(activity.getString(R.string.synced), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void countdownHeaderLeavesWeatherHeaderAlone() {
        // The countdown section is opened first, so the check below shows that its header does not
        // fold the weather section.
        click(R.id.countdownToggle);
        click(R.id.weatherToggle);
        assertEquals(View.VISIBLE, view(R.id.weatherSection).getVisibility());
    }

    @Test
    public void infoDialogCanBeSilenced() {
        // Toggling the sweep switch pops up an info dialog.
        click(R.id.swSweep);
        AlertDialog info = dialog();
        assertTrue(info.isShowing());
        ((CheckBox) shadowOf(info).getView().findViewById(R.id.checkbox)).setChecked(true);
        // Pressing OK with the checkbox ticked silences this dialog from now on.
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Two clicks put the switch back where it was; neither shows a new dialog, so the latest
        // dialog is still the same instance.
        click(R.id.swSweep);
        click(R.id.swSweep);
        assertTrue(dialog() == info);
        // Another switch still shows its own info dialog, so the silencing applies only to the
        // sweep dialog.
        click(R.id.swSecondsHand);
        assertTrue(dialog() != info && dialog().isShowing());
    }
}
