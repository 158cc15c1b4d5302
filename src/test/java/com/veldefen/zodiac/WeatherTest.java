package com.veldefen.zodiac;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.support.wearable.watchface.CanvasWatchFaceService;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Wearable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import replacement.WeatherReplacement;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The weather job: WeatherServiceStart finds the phone's location, asks the chosen provider (the
 * replacement in stubs/replacement answers for the nearest place in places.csv) and sends the
 * weather to the running watch face, whose "weather", "weather icon" and "weather temp" glasses
 * show it. The phone's zone is chosen so that it is half past a known hour there: day or night at
 * the place is then certain.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherTest {
    private final TimeZone mZone = TimeZone.getDefault();
    private Application mApp;
    private SharedPreferences mPrefs;

    /** What a frame draws: its texts and the bitmaps drawn into a rectangle (the weather icons). */
    private static class Frame extends Canvas {
        final List<String> texts = new ArrayList<>();
        final List<Bitmap> bitmaps = new ArrayList<>();

        Frame() {
            super(Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            super.drawText(text, x, y, paint);
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
            bitmaps.add(bitmap);
            super.drawBitmap(bitmap, src, dst, paint);
        }
    }

    @Before
    public void setUp() throws IllegalAccessException {
        mApp = RuntimeEnvironment.getApplication();
        mPrefs = mApp.getSharedPreferences("zodiac_settings", Context.MODE_PRIVATE);
        Wearable.reset();
        // AlarmsHelper keeps the first application's AlarmManager in its statics; each test is a
        // new application, as each run of the app is.
        for (Field field : AlarmsHelper.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        WeatherReplacement.install();
        // AsyncTask work runs where it is executed: the looper's time alone decides when.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mZone);
    }

    /** Puts the phone in a zone where it is now half past the hour. */
    private static void clock(int hour) {
        long day = Duration.ofDays(1).toMillis();
        long offset = Math.floorMod(Duration.ofMinutes(hour * 60 + 30).toMillis() - Instant.now().toEpochMilli(), day);
        int minutes = (int) Math.round((offset > day / 2 ? offset - day : offset) / 60000.0);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d",
                minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60)));
    }

    /** Android's location: the network provider on, with a fix there. */
    private void locate(double latitude, double longitude) {
        LocationManager manager = mApp.getSystemService(LocationManager.class);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(Instant.now().toEpochMilli());
        shadowOf(manager).simulateLocation(location);
    }

    /** The watch face running, with its glasses set from the phone to the three weather types. */
    private CanvasWatchFaceService.Engine face(boolean celsius) {
        CanvasWatchFaceService.Engine engine = WatchFaceStart.startFace(320);
        DataMap config = new DataMap();
        config.putString("zodiac_shadow_glass_top_key", "weather");
        config.putString("zodiac_shadow_glass_lef_key", "weather icon");
        config.putString("zodiac_shadow_glass_rig_key", "weather temp");
        config.putBoolean(Tools.WEATHER_ISCELS, celsius);
        Wearable.MessageApi.sendMessage(new GoogleApiClient.Builder(mApp).addApi(Wearable.API).build(),
                Wearable.WATCH_NODE_ID, Tools.PATH_WITH_FEATURE, config.toByteArray());
        WatchFaceStart.settle();
        return engine;
    }

    /** Starts the weather job with the provider chosen and lets what it posts at once run. */
    private WeatherServiceStart weather(String provider) {
        mPrefs.edit().putString(Tools.PROVIDER_KEY, provider).commit();
        WeatherServiceStart service = Robolectric.buildService(WeatherServiceStart.class,
                new Intent(mApp, WeatherServiceStart.class)).create().startCommand(0, 1).get();
        shadowOf(getMainLooper()).idle();
        return service;
    }

    private static Frame draw(CanvasWatchFaceService.Engine engine) {
        Frame frame = new Frame();
        engine.onDraw(frame, new Rect(0, 0, 320, 320));
        return frame;
    }

    /** Checks the frame's texts and that the icon is drawn twice: by "weather" and "weather icon". */
    private void assertShows(Frame frame, int icon, String... texts) {
        assertTrue(frame.texts.toString(), frame.texts.containsAll(Arrays.asList(texts)));
        Bitmap expected = BitmapFactory.decodeResource(mApp.getResources(), icon);
        int drawn = 0;
        for (Bitmap bitmap : frame.bitmaps) {
            drawn += bitmap.sameAs(expected) ? 1 : 0;
        }
        assertEquals(2, drawn);
    }

    @Test
    public void openWeatherShowsTheDayIconInCelsius() {
        clock(12);
        locate(51.51, -0.13); // London: 20 °C, clear, sun up 05:00 to 21:00
        CanvasWatchFaceService.Engine engine = face(true);
        weather("OpenWeather (multilingual)");
        assertShows(draw(engine), R.drawable.sun, "20°C", "20°");
        assertEquals("London", mPrefs.getString("zodiac_weather_loc", null));
        assertEquals(293, mPrefs.getInt("zodiac_weather_temp", 0));
    }

    @Test
    public void yahooShowsTheAfternoonAsDayInFahrenheitFromEitherUnit() {
        clock(14);
        locate(-33.87, 151.21); // Sydney: 31 °C, reported as 88 °F; clear; sun up 6:00 am to 8:00 pm
        CanvasWatchFaceService.Engine engine = face(false);
        weather("Yahoo (english only)");
        assertShows(draw(engine), R.drawable.sun, "88°F", "88°");

        WeatherReplacement.yahooUnit = "C";
        locate(-1.29, 36.82); // Nairobi: 24 °C, which is 75 °F; clear
        weather("Yahoo (english only)");
        assertShows(draw(engine), R.drawable.sun, "75°F", "75°");
    }

    @Test
    public void yrShowsTheNightIconInCelsiusWithOpenWeathersSunTimes() {
        clock(0);
        locate(59.91, 10.75); // Oslo: -4 °C, clear, sun up 08:30 to 16:00
        CanvasWatchFaceService.Engine engine = face(true);
        weather("YR.no (english only)");
        assertShows(draw(engine), R.drawable.moon, "-4°C", "-4°");
        assertEquals("Oslo", mPrefs.getString("zodiac_weather_loc", null));

        WeatherReplacement.yrMeta = false; // the root's children fewer than four
        locate(40.71, -74.01); // New York: 17 °C, clouds
        weather("YR.no (english only)");
        assertEquals("New York", mPrefs.getString("zodiac_weather_loc", null));
    }

    @Test
    public void aFailedDownloadIsRetriedEveryFiveMinutesThreeTimesThenTheServiceStopsUnsent() {
        clock(12);
        locate(51.51, -0.13);
        CanvasWatchFaceService.Engine engine = face(true);
        engine.onAmbientModeChanged(true); // the watch waits in ambient, with no second ticks
        WeatherReplacement.failing = true;
        WeatherServiceStart service = weather("OpenWeather (multilingual)");
        for (int tries = 1; tries <= 3; tries++) {
            assertEquals(tries, WeatherReplacement.requests.size());
            shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(5).minusSeconds(1));
            assertEquals(tries, WeatherReplacement.requests.size());
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertEquals(4, WeatherReplacement.requests.size());
        assertFalse(mPrefs.contains("zodiac_weather_when"));
        for (String text : draw(engine).texts) {
            assertFalse(text, text.endsWith("°C"));
        }
    }

    /** A ping from the watch asking for the weather, as the face sends it. */
    private void ping() {
        DataMap ping = new DataMap();
        ping.putBoolean("ping_to_companion_weather", true);
        Context watch = Robolectric.buildService(SendUnregisterService.class).get();
        Wearable.MessageApi.sendMessage(new GoogleApiClient.Builder(watch).addApi(Wearable.API).build(),
                Wearable.PHONE_NODE_ID, Tools.PATH_WITH_FEATURE, ping.toByteArray());
        WatchFaceStart.settle();
    }

    @Test
    public void aPingWithinTheIntervalAfterADownloadStartsNoOtherOneAPingAfterItDoes() {
        clock(12);
        locate(51.51, -0.13);
        face(true);
        weather("OpenWeather (multilingual)");
        ShadowAlarmManager alarms = shadowOf(mApp.getSystemService(AlarmManager.class));
        while (alarms.getNextScheduledAlarm() != null) {
            // the alarm the face's first ping set, before any download
        }
        ping();
        assertNull(alarms.peekNextScheduledAlarm());

        clock(15); // three hours on, past the default interval of two
        ping();
        Intent started = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(WeatherServiceStart.class.getName(), started.getComponent().getClassName());
    }
}
