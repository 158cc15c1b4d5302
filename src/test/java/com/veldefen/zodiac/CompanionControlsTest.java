/*
 * Drives the companion screen's controls and checks that each change lands in three places. These
 * are the config map read through watch(), a field of the running face read through face(), and,
 * where relevant, the face's drawn frame or the control's own look. Colour dialogs are worked
 * through their hex field, the colour wheel and the dialog's positive and negative buttons.
 * Spinners are set through select() and text prompts through answer(). WatchFaceStart.settle()
 * follows steps whose effects arrive through work posted to the main looper.
 */
package com.veldefen.zodiac;

import android.app.AlertDialog;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import com.google.android.gms.wearable.DataMap;
import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompanionControlsTest extends CompanionTestBase {

    @Test
    public void checkboxReachesTheFace() throws Exception {
        CheckBox sweep = view(R.id.swSweep);
        // The pulse checkbox starts disabled and is expected to become enabled only once sweeping
        // seconds is on.
        assertFalse(sweep.isChecked());
        assertFalse(view(R.id.swPulse).isEnabled());
        click(R.id.swSweep);
        assertTrue(watch().getBoolean("SWEEPING_SECS"));
        assertEquals(true, face("isSweepingSecond"));
        assertTrue(view(R.id.swPulse).isEnabled());
    }

    @Test
    public void hexColourReachesTheFrame() throws Exception {
        // Before any colour change the frame holds no pure red pixel, so a positive count at the
        // end proves the new colour was drawn.
        assertEquals(0, reds());
        click(R.id.btnColorPickerWatch);
        AlertDialog picker = dialog();
        EditText hex = shadowOf(picker).getView().findViewById(R.id.editHex);
        hex.setText("#FF0000");
        // Both the picker view's own OK button and the dialog's positive button are clicked before
        // the colour is expected on the watch.
        shadowOf(picker).getView().findViewById(R.id.btnOk).performClick();
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        WatchFaceStart.settle();
        assertEquals(Color.RED, watch().getInt("LEAD_COLOR"));
        assertEquals(Color.RED, face("mColor"));
        assertTrue(reds() > 0);
    }

    @Test
    public void wheelColourAppliesOnlyOnOk() {
        click(R.id.btnColorPicker25);
        AlertDialog picker = dialog();
        ColorPicker wheel = shadowOf(picker).getView().findViewById(R.id.mainColorPickerDialog);
        wheel.setColor(Color.BLUE);
        // Moving the wheel rewrites the hex field, here to "#0000FF" for Color.BLUE.
        assertEquals("#0000FF", ((EditText) shadowOf(picker).getView().findViewById(R.id.editHex)).getText().toString());
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        WatchFaceStart.settle();
        assertEquals(Color.BLUE, watch().getInt("zodiac_key_color_25"));
        assertEquals(Color.BLUE, centre(R.id.btnColorPicker25));
        // The neighbouring button stays white, so only the picked button's background changed.
        assertEquals(Color.WHITE, centre(R.id.btnColorPicker26));
        click(R.id.btnColorPicker25);
        ((ColorPicker) shadowOf(dialog()).getView().findViewById(R.id.mainColorPickerDialog)).setColor(Color.GREEN);
        // Cancelling after moving the wheel to green must leave the stored colour blue.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        WatchFaceStart.settle();
        assertEquals(Color.BLUE, watch().getInt("zodiac_key_color_25"));
    }

    /** The colour at the centre of a button's background. */
    private int centre(int id) {
        // The background is drawn at 20 by 20 and sampled at (10, 10), so a border or rounded edge
        // does not affect the result.
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(20, 20, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.drawable.Drawable bg = view(id).getBackground();
        bg.setBounds(0, 0, 20, 20);
        bg.draw(new android.graphics.Canvas(b));
        return b.getPixel(10, 10);
    }

    /** Pixels of the face's last frame that are pure red. */
    private static int reds() {
        // Reads the static holder of WatchFaceStart, so it counts whatever the face drew last.
        // Only exact opaque red, 0xFFFF0000, counts, so blended edge pixels are missed. A 320 by
        // 320 frame, as startFace(320) makes, means 102400 pixel reads.
        android.graphics.Bitmap frame = WatchFaceStart.holder.bitmap;
        int n = 0;
        for (int y = 0; y < frame.getHeight(); y++) {
            for (int x = 0; x < frame.getWidth(); x++) {
                n += frame.getPixel(x, y) == Color.RED ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void handsAndSignReachTheFace() throws Exception {
        click(R.id.btnHands3);
        click(R.id.zC);
        assertEquals(3, watch().getInt("zodiac_hands_type"));
        assertEquals(3, face("mHandsType"));
        assertEquals("c", face("mZodiacText"));
        click(R.id.zP);
        // Choosing zP stores an empty zodiac text rather than a letter.
        assertEquals("", watch().getString("zodiac_zodiac_text"));
    }

    @Test
    public void ringAlphaSendsOffsetWhenDragEnds() throws Exception {
        SeekBar bar = view(R.id.sbAlphaRings);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // Setting progress is not expected to send by itself; the value goes out when the drag-end
        // callback is called by hand. Progress 60 must arrive as -40 on the watch, on the face and
        // in the label.
        bar.setProgress(60);
        listener.onStopTrackingTouch(bar);
        WatchFaceStart.settle();
        assertEquals(-40, watch().getInt("KEY_VAL_ALPHA_RINGS"));
        assertEquals(-40, face("ringsAlpha"));
        assertEquals("-40", ((android.widget.TextView) view(R.id.txValAlphaRings)).getText().toString());
    }

    @Test
    public void styleSpinnersReachTheFace() throws Exception {
        select(R.id.okGoogle, "middle");
        select(R.id.cards, "standard");
        select(R.id.dimMode, "black and white");
        select(R.id.swScreenOff, "always on");
        // All four spinner choices are checked in one read of the watch config, taken after the
        // last selection.
        DataMap w = watch();
        assertEquals("middle", w.getString("OKG_POS"));
        assertEquals("standard", w.getString("CARD_FORM"));
        assertEquals("black and white", w.getString("DIM_MODE"));
        assertEquals("always on", w.getString("zodiac_soff"));
        assertEquals("middle", face("mOkGoogle"));
        assertEquals("standard", face("mCards"));
    }

    @Test
    public void glassTypeAndInitials() throws Exception {
        select(R.id.swGlassTop, "date");
        assertEquals("date", face("mGlassTop"));
        select(R.id.swGlassLeft, "initials");
        // The prompt that choosing initials opens gets "abcd". Only "ABC", the first three letters
        // upper-cased, is expected in the store.
        answer("abcd");
        assertEquals("initials", watch().getString("zodiac_shadow_glass_lef_key"));
        assertEquals("ABC", watch().getString("zodiac_in_l"));
        assertEquals("initials", face("mGlassLeft"));
        // Reopened, the screen shows "initials" again without asking for the letters.
        open("watch");
        AlertDialog before = dialog();
        click(R.id.settingsToggle);
        assertTrue(before == dialog());
        assertEquals("initials", ((android.widget.Spinner) view(R.id.swGlassLeft)).getSelectedItem());
    }
}
