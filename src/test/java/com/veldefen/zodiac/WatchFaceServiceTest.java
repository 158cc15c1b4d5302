package com.veldefen.zodiac;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.IntPredicate;

import static com.veldefen.zodiac.WatchFaceStart.holder;
import static com.veldefen.zodiac.WatchFaceStart.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The watch face as the Wear host runs it, configured the way the phone configures it. The app's
 * classes are instrumented so that their System.currentTimeMillis reads the looper's clock, which
 * the tests run: the engine's update timer aligns its ticks to that clock.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.veldefen.zodiac")
public class WatchFaceServiceTest {
    private static final Uri CONFIG_ITEM = Uri.parse("wear://watch" + WatchFaceUtil.PATH_WITH_FEATURE);
    private static final Rect FACE = new Rect(0, 0, 320, 320);
    private static final Rect TOP = glass(160, 90);
    private static final Rect RIGHT = glass(230, 160);
    private static final Rect BOTTOM = glass(160, 230);
    private static final Rect LEFT = glass(90, 160);
    /** The numerals, where the engine draws them on a round face. */
    private static final Rect TWELVE = new Rect(146, 20, 182, 44);
    private static final Rect NINE = new Rect(21, 146, 43, 170);
    private static final Rect THREE = new Rect(276, 146, 298, 170);
    private static final Rect SIX = new Rect(149, 274, 171, 298);
    /** Where both hands always pass, whatever the time. */
    private static final Rect PIVOT = new Rect(130, 130, 190, 190);

    /** The battery icons as a glass draws them. */
    private static final int WATCH_ICON = Color.rgb(123, 167, 187);
    private static final int PHONE_ICON = Color.rgb(123, 185, 148);

    private CanvasWatchFaceService.Engine engine;

    private static Rect glass(int x, int y) {
        return new Rect(x - 48, y - 48, x + 48, y + 48);
    }

    @Before
    public void startFace() {
        Wearable.reset();
        engine = WatchFaceStart.startFace(320);
    }

    private static GoogleApiClient phone() {
        GoogleApiClient client = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication())
                .addApi(Wearable.API).build();
        client.connect();
        return client;
    }

    /** Sends keys and values as the phone does: one DataMap in a message on the config path. */
    private static void send(Object... keysAndValues) {
        DataMap map = new DataMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object value = keysAndValues[i + 1];
            if (value instanceof String) {
                map.putString(key, (String) value);
            } else if (value instanceof Integer) {
                map.putInt(key, (Integer) value);
            } else {
                map.putBoolean(key, (Boolean) value);
            }
        }
        Wearable.MessageApi.sendMessage(phone(), Wearable.WATCH_NODE_ID, WatchFaceUtil.PATH_WITH_FEATURE, map.toByteArray());
        settle();
    }

    private static DataMap configItem() {
        return DataMapItem.fromDataItem(Wearable.DataApi.getDataItem(phone(), CONFIG_ITEM).await().getDataItem()).getDataMap();
    }

    private Bitmap frame() {
        engine.invalidate();
        return holder.bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    private static int[] pixels(Bitmap bitmap, Rect r) {
        int[] pixels = new int[r.width() * r.height()];
        bitmap.getPixels(pixels, 0, r.width(), r.left, r.top, r.width(), r.height());
        return pixels;
    }

    private static int count(Bitmap bitmap, Rect r, IntPredicate test) {
        return (int) Arrays.stream(pixels(bitmap, r)).filter(test).count();
    }

    private static int changed(Bitmap a, Bitmap b, Rect r) {
        int[] pa = pixels(a, r);
        int[] pb = pixels(b, r);
        int n = 0;
        for (int i = 0; i < pa.length; i++) {
            if (pa[i] != pb[i]) {
                n++;
            }
        }
        return n;
    }

    private static boolean white(int p) {
        return Color.red(p) > 230 && Color.green(p) > 230 && Color.blue(p) > 230;
    }

    private static boolean red(int p) {
        return Color.red(p) > 150 && Color.green(p) < 80 && Color.blue(p) < 80;
    }

    /** Whether a pixel is within 12 of the colour in each channel. */
    private static IntPredicate near(int colour) {
        return p -> Math.abs(Color.red(p) - Color.red(colour)) < 12
                && Math.abs(Color.green(p) - Color.green(colour)) < 12
                && Math.abs(Color.blue(p) - Color.blue(colour)) < 12;
    }

    /** Frames the face draws while the clock runs for the given time. */
    private static int framesDuring(Duration duration) {
        int before = holder.frames;
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        return holder.frames - before;
    }

    /** Runs the face's clock to just past a whole minute, so the hands stay put for a while. */
    private static void toStartOfMinute() {
        long now = ShadowSystem.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60_000 - now % 60_000 + 500));
    }

    @Test
    public void startWritesTheDefaultConfigBackAndDrawsTheDefaultGlasses() {
        DataMap config = configItem();
        assertEquals("digital time", config.getString(WatchFaceUtil.GLASS_TOP));
        assertEquals("phone battery", config.getString(WatchFaceUtil.GLASS_RIG));
        assertEquals("date with day", config.getString(WatchFaceUtil.GLASS_BOT));
        assertEquals("watch battery", config.getString(WatchFaceUtil.GLASS_LEF));
        assertEquals(1, config.getInt(WatchFaceUtil.HANDS_TYPE));
        assertEquals(Color.RED, config.getInt(WatchFaceUtil.TINT_DECRING));

        // The time in white digits on top, the date in ring 4's grey at the bottom; then, with the
        // hands off so that none covers a glass, the phone icon (green) right and the watch icon
        // (blue) left.
        Bitmap face = frame();
        assertTrue(count(face, FACE, p -> p != Color.BLACK) > 320 * 320 / 2);
        assertTrue(count(face, TOP, WatchFaceServiceTest::white) > 100);
        assertTrue(count(face, BOTTOM, near(Color.GRAY)) > 30);
        send(WatchFaceUtil.SHOW_A_N, false);
        face = frame();
        assertTrue(count(face, RIGHT, near(PHONE_ICON)) > 50);
        assertTrue(count(face, LEFT, near(WATCH_ICON)) > 50);
        assertEquals(0, count(face, LEFT, near(PHONE_ICON)) + count(face, RIGHT, near(WATCH_ICON)));
    }

    @Test
    public void configFromThePhoneIsMergedIntoTheItemAndRedrawsGlassesColoursAndHands() {
        // No seconds hand and a fresh minute, so only what the config changes moves.
        send(WatchFaceUtil.SHOW_SECONDS, false);
        toStartOfMinute();
        Bitmap before = frame();
        send(WatchFaceUtil.GLASS_RIG, "disabled");
        send(WatchFaceUtil.KEY_COLOR_04, Color.GREEN);
        DataMap config = configItem();
        assertEquals("disabled", config.getString(WatchFaceUtil.GLASS_RIG));
        assertEquals(Color.GREEN, config.getInt(WatchFaceUtil.KEY_COLOR_04));
        assertEquals("digital time", config.getString(WatchFaceUtil.GLASS_TOP));

        Bitmap after = frame();
        assertTrue(changed(before, after, RIGHT) > 2000);
        assertEquals(0, count(after, RIGHT, near(PHONE_ICON)));
        assertEquals(0, count(before, BOTTOM, near(Color.GREEN)));
        assertTrue(count(after, BOTTOM, near(Color.GREEN)) > 100);

        send(WatchFaceUtil.HANDS_TYPE, 3);
        assertTrue(changed(after, frame(), PIVOT) > 20);
    }

    @Test
    public void configFromThePhoneSetsTheWatchFaceStyle() {
        WatchFaceStyle style = engine.getWatchFaceStyle();
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, style.getHotwordIndicatorGravity());
        assertEquals(WatchFaceStyle.PEEK_MODE_SHORT, style.getCardPeekMode());
        assertEquals(WatchFaceStyle.PEEK_OPACITY_MODE_TRANSLUCENT, style.getPeekOpacityMode());
        assertEquals(WatchFaceStyle.AMBIENT_PEEK_MODE_VISIBLE, style.getAmbientPeekMode());

        send(WatchFaceUtil.KEY_OKG_POS, "middle");
        send(WatchFaceUtil.KEY_CARD, "standard");
        send(WatchFaceUtil.KEY_TRANSLUCENT, false);
        send(WatchFaceUtil.IS_DIM_CARD, true);
        style = engine.getWatchFaceStyle();
        assertEquals(Gravity.CENTER, style.getHotwordIndicatorGravity());
        assertEquals(WatchFaceStyle.PEEK_MODE_VARIABLE, style.getCardPeekMode());
        assertEquals(WatchFaceStyle.PEEK_OPACITY_MODE_OPAQUE, style.getPeekOpacityMode());
        assertEquals(WatchFaceStyle.AMBIENT_PEEK_MODE_HIDDEN, style.getAmbientPeekMode());

        // "center" puts the hotword at the bottom; an unknown card form falls back to short.
        send(WatchFaceUtil.KEY_OKG_POS, "center");
        send(WatchFaceUtil.KEY_CARD, "tall");
        style = engine.getWatchFaceStyle();
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, style.getHotwordIndicatorGravity());
        assertEquals(WatchFaceStyle.PEEK_MODE_SHORT, style.getCardPeekMode());
    }

    @Test
    public void ambientModeDimsTheColoursAndLowBitDrawsWithoutAntialiasing() {
        // The red rings and seconds hand go in ambient; with low-bit ambient the dim numerals lose
        // their antialiasing; back from ambient the red returns.
        assertTrue(count(frame(), FACE, WatchFaceServiceTest::red) > 1000);
        send(WatchFaceUtil.SHOW_NUMBERS_DIM, true);
        engine.onAmbientModeChanged(true);
        settle();
        Bitmap ambient = frame();
        assertTrue(count(ambient, FACE, WatchFaceServiceTest::red) < 100);

        engine.onAmbientModeChanged(false);
        engine.onPropertiesChanged(lowBitAmbient(true));
        engine.onAmbientModeChanged(true);
        settle();
        Bitmap lowBit = frame();
        assertTrue(changed(ambient, lowBit, TWELVE) + changed(ambient, lowBit, NINE)
                + changed(ambient, lowBit, THREE) + changed(ambient, lowBit, SIX) > 20);

        engine.onAmbientModeChanged(false);
        settle();
        assertTrue(count(frame(), FACE, WatchFaceServiceTest::red) > 1000);
    }

    @Test
    public void aFaceThatStartsInAmbientDrawsDimmed() {
        // The host gives the properties and the ambient switch before the first frame; a square
        // face dims at once.
        CanvasWatchFaceService.Engine late = (CanvasWatchFaceService.Engine) Robolectric
                .setupService(com.veldefen.zodiac.WatchFaceService.class).onCreateEngine();
        WatchFaceStart.BitmapHolder surface = new WatchFaceStart.BitmapHolder(320);
        late.onCreate(surface);
        late.onApplyWindowInsets(new WindowInsets.Builder().setStableInsets(Insets.NONE).setRound(false).build());
        late.onPropertiesChanged(lowBitAmbient(true));
        late.onAmbientModeChanged(true);
        settle();
        late.invalidate();
        assertTrue(count(surface.bitmap, FACE, WatchFaceServiceTest::red) < 100);
    }

    private static Bundle lowBitAmbient(boolean lowBit) {
        Bundle properties = new Bundle();
        properties.putBoolean(WatchFaceService.PROPERTY_LOW_BIT_AMBIENT, lowBit);
        return properties;
    }

    @Test
    public void eachGlassTypeDrawsItsOwnOverlay() {
        String[] types = {"weather", "weather icon", "weather temp", "watch battery", "phone battery",
                "both batteries", "watch battery colored icon", "phone battery colored icon",
                "both batteries colored icon", "watch battery percent", "phone battery percent", "date",
                "date with day", "countdown days", "countdown hours", "digital time", "digital time and date",
                "initials", "steps", "steps colored icon", "steps no icon"};
        Calendar countdown = Calendar.getInstance();
        countdown.add(Calendar.DAY_OF_MONTH, 3);
        // No hands over the glass; a ring colour that tints the coloured icons; a countdown date
        // and initials for the glasses that show them.
        send(WatchFaceUtil.SHOW_A_N, false);
        send(WatchFaceUtil.KEY_COLOR_01, Color.RED);
        send(WatchFaceUtil.DT_YEAR, countdown.get(Calendar.YEAR), WatchFaceUtil.DT_MONTH, countdown.get(Calendar.MONTH),
                WatchFaceUtil.DT_DAY, countdown.get(Calendar.DAY_OF_MONTH), WatchFaceUtil.DT_HOUR, 12,
                WatchFaceUtil.DT_MINUTE, 0);
        send(WatchFaceUtil.GLASS_TOP, "disabled");
        int[] disabled = pixels(frame(), TOP);

        List<int[]> drawn = new ArrayList<>();
        for (String type : types) {
            if (type.equals("initials")) {
                send(WatchFaceUtil.GLASS_TOP, type, WatchFaceUtil.INITIALS_U, "AB");
            } else {
                send(WatchFaceUtil.GLASS_TOP, type);
            }
            int[] top = pixels(frame(), TOP);
            assertFalse(type, Arrays.equals(disabled, top));
            for (int i = 0; i < drawn.size(); i++) {
                assertFalse(type + " draws as " + types[i], Arrays.equals(drawn.get(i), top));
            }
            drawn.add(top);
        }
    }

    @Test
    public void tappingTheTorchOverlayLightsTheWholeFaceAndTappingAgainTurnsItOff() {
        // The torch setting adds the overlay view; the system hands it the taps.
        send(WatchFaceUtil.KEY_TORCH, true);
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> overlays = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
        assertEquals(1, overlays.size());

        tap(overlays.get(0));
        assertTrue(count(frame(), FACE, WatchFaceServiceTest::white) > 320 * 320 * 95 / 100);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Hidden, the lit torch lets the screen go; shown again, it holds it again.
        PowerManager.WakeLock torch = ShadowPowerManager.getLatestWakeLock();
        engine.onVisibilityChanged(false);
        assertFalse(torch.isHeld());
        engine.onVisibilityChanged(true);
        settle();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(count(frame(), FACE, WatchFaceServiceTest::white) > 320 * 320 * 95 / 100);

        tap(overlays.get(0));
        assertTrue(count(frame(), FACE, WatchFaceServiceTest::white) < 320 * 320 / 10);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    private static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 40, 40, 0));
        settle();
    }

    @Test
    public void theBatteryBroadcastFillsTheWatchBatteryGlassOnAnyScale() {
        send(WatchFaceUtil.SHOW_A_N, false);
        Bitmap empty = frame();
        // 80 of 100 fills the left glass's ring; a raw 4000 of 5000 must fill it just as far.
        batteryChanged(80, 100);
        Bitmap at80 = frame();
        assertTrue(changed(empty, at80, LEFT) > 200);
        batteryChanged(4000, 5000);
        assertArrayEquals(pixels(at80, LEFT), pixels(frame(), LEFT));
    }

    private static void batteryChanged(int level, int scale) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", level).putExtra("scale", scale));
        settle();
    }

    @Test
    public void interruptionFilterTimeZoneUnreadCountAndPeekCard() {
        // Total silence: a frame a minute at most; all interruptions: a frame each second again.
        engine.onInterruptionFilterChanged(WatchFaceService.INTERRUPTION_FILTER_NONE);
        settle();
        assertTrue(framesDuring(Duration.ofSeconds(30)) <= 2);
        engine.onInterruptionFilterChanged(WatchFaceService.INTERRUPTION_FILTER_ALL);
        assertTrue(framesDuring(Duration.ofSeconds(30)) >= 25);

        // A zone 5 h 45 min off whole hours moves both hands at once.
        send(WatchFaceUtil.SHOW_SECONDS, false);
        toStartOfMinute();
        Bitmap before = frame();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED)
                .putExtra("time-zone", "Asia/Kathmandu"));
        settle();
        assertTrue(changed(before, frame(), PIVOT) > 20);

        // An unread count and a peek card each redraw the face at once; the peek card's wake lock
        // is let go.
        int frames = holder.frames;
        engine.onUnreadCountChanged(3);
        engine.onPeekCardPositionUpdate(new Rect(0, 200, 320, 320));
        assertEquals(frames + 2, holder.frames);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(count(frame(), FACE, p -> p != Color.BLACK) > 320 * 320 / 2);
    }

    @Test
    public void updateRateFollowsTheSecondsHandAndAmbient() {
        // Sweeping seconds: about 15 frames a second. No seconds hand, or ambient: one a minute.
        send(WatchFaceUtil.KEY_SWEEPING, true);
        assertTrue(framesDuring(Duration.ofSeconds(1)) >= 10);
        send(WatchFaceUtil.SHOW_SECONDS, false);
        assertTrue(framesDuring(Duration.ofSeconds(30)) <= 2);
        send(WatchFaceUtil.SHOW_SECONDS, true);
        engine.onAmbientModeChanged(true);
        settle();
        assertTrue(framesDuring(Duration.ofSeconds(30)) <= 2);
    }

    @Test
    public void aPresetKeepsOnlyTheWeatherAndAnAnswerRequestWritesNothing() {
        send(WatchFaceUtil.WEATHER_SHORT, "rain");
        send(WatchFaceUtil.GLASS_RIG, "disabled");
        // Keys the preset lacks are dropped from the item, the weather stays, and the face fills
        // the rest with defaults: the right glass shows the phone battery again.
        send("IS_FROM_PRESET", true, WatchFaceUtil.GLASS_TOP, "date", WatchFaceUtil.SHOW_A_N, false);
        DataMap config = configItem();
        assertEquals("date", config.getString(WatchFaceUtil.GLASS_TOP));
        assertEquals("rain", config.getString(WatchFaceUtil.WEATHER_SHORT));
        assertFalse(config.containsKey(WatchFaceUtil.GLASS_RIG));
        assertTrue(count(frame(), RIGHT, near(PHONE_ICON)) > 50);

        // A request for an answer writes none of its keys.
        send(WatchFaceUtil.REQUEST_ANSWER, true, WatchFaceUtil.GLASS_TOP, "steps");
        assertEquals("date", configItem().getString(WatchFaceUtil.GLASS_TOP));
    }
}
