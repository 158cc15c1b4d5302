/*
 * Runs the phone's background services against a live watch face in the same process and checks
 * their effects. Those effects are the battery values in the watch's config item and the battery
 * ring drawn on the face, the alarms set on boot and network changes, the rules that decide when
 * RequestAnswer schedules downloads, the cleanup when the face is removed, and the step count sent
 * from Fit. setUp resets the statics, moves the clock to 10:50 tomorrow, hides the seconds hand
 * and empties the service and alarm queues. Each test therefore sees only what its own actions
 * start. Alarms are turned into short sorted strings, so a whole schedule can be compared at once.
 */
package com.veldefen.zodiac;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.wearable.watchface.CanvasWatchFaceService;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Wearable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.veldefen.zodiac.WatchFaceStart.holder;
import static com.veldefen.zodiac.WatchFaceStart.settle;
import static com.veldefen.zodiac.WatchFaceStart.startFace;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone's background jobs with the watch face running in the same run. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneServicesTest {
    /**
     * The application that every service, broadcast and preference here goes through.
     */
    private Application app;
    private SharedPreferences prefs;
    private CanvasWatchFaceService.Engine engine;

    /** One process per test: the data layer and the phone classes' statics start empty. */
    @Before
    public void setUp() throws Exception {
        Wearable.reset();
        // Static state of these three classes is reset per test. Boolean fields get false because
        // null cannot be set on a primitive, and every other non-final static gets null.
        for (Class<?> c : Arrays.asList(AlarmsHelper.class, AfterBootCheck.class, BatteryService.class)) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, f.getType() == boolean.class ? (Object) false : null);
                }
            }
        }
        app = RuntimeEnvironment.getApplication();
        // The preferences the phone services read and write, under Tools.SETTINGS_KEY.
        prefs = app.getSharedPreferences(Tools.SETTINGS_KEY, Context.MODE_PRIVATE);
        engine = startFace(320);
        // the hands at 10:50 and no seconds hand: clear of the right and bottom glasses
        Calendar at = Calendar.getInstance();
        // Moves to tomorrow and then sets 10:50; the seconds are kept from the current time.
        at.add(Calendar.DAY_OF_MONTH, 1);
        at.set(Calendar.HOUR_OF_DAY, 10);
        at.set(Calendar.MINUTE, 50);
        SystemClock.setCurrentTimeMillis(at.getTimeInMillis());
        configToWatch(Tools.SHOW_SECONDS, false);
        // what the face's first ping started is not the test's
        clear();
    }

    private void clear() {
        // Empties the started-services queue, and the empty loop below drains the stopped-services
        // queue.
        shadowOf(app).clearStartedServices();
        while (shadowOf(app).getNextStoppedService() != null) {
        }
        // Cancels each scheduled alarm by its PendingIntent, so alarms() starts empty.
        for (ShadowAlarmManager.ScheduledAlarm a : alarmManager().getScheduledAlarms()) {
            ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(a.operation);
        }
    }

    /** What ActivityManager lists as running, as the system would after these were started. */
    private void running(Class<?>... services) {
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        for (Class<?> c : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, c);
            list.add(info);
        }
        // Replaces the whole list ActivityManager reports as running; services not named here
        // count as not running.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
    }

    /** A started service run the way the system runs it. */
    private <T extends Service> ServiceController<T> run(Class<T> service, Intent intent) {
        // A null intent becomes an explicit intent for the service. startCommand passes flags 0
        // and start id 1.
        ServiceController<T> controller = Robolectric.buildService(service,
                intent != null ? intent : new Intent(app, service)).create().startCommand(0, 1);
        settle();
        return controller;
    }

    private ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The scheduled alarms as "service in delay" or "service every interval", sorted. */
    private List<String> alarms() {
        List<String> list = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarmManager().getScheduledAlarms()) {
            // The short class name has a leading dot for classes in the app's package, for example
            // ".RequestAnswer".
            String service = shadowOf(a.operation).getSavedIntent().getComponent().getShortClassName();
            // Repeating alarms show whole minutes, so 7,200,000 ms gives "every 120m". One-shot
            // alarms show whole seconds until they fire on the elapsed clock, so 180,000 ms ahead
            // gives "in 180s". Integer division drops any remainder.
            list.add(a.interval > 0 ? service + " every " + a.interval / 60000 + "m"
                    : service + " in " + (a.triggerAtTime - SystemClock.elapsedRealtime()) / 1000 + "s");
        }
        // Sorting makes the comparison independent of scheduling order.
        Collections.sort(list);
        return list;
    }

    private static List<String> sorted(String... alarms) {
        List<String> list = new ArrayList<>(Arrays.asList(alarms));
        Collections.sort(list);
        return list;
    }

    /** The four requests to the watch and the stop of AfterBootCheck. */
    private static List<String> requestsAnd(String stop) {
        // The one-shot requests fire at 30, 90, 240 and 1200 seconds, and the stop alarm is passed
        // in.
        return sorted(".RequestAnswer in 30s", ".RequestAnswer in 90s", ".RequestAnswer in 240s", ".RequestAnswer in 1200s", stop);
    }

    /** The intent of the scheduled alarm that starts the service. */
    private Intent alarmIntent(Class<?> service) {
        // Returns the intent of the first alarm aimed at the class, or null when none is.
        for (ShadowAlarmManager.ScheduledAlarm a : alarmManager().getScheduledAlarms()) {
            Intent intent = shadowOf(a.operation).getSavedIntent();
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    private String nextStarted() {
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : intent.getComponent().getShortClassName();
    }

    private String nextStopped() {
        Intent intent = shadowOf(app).getNextStoppedService();
        return intent == null ? null : intent.getComponent().getShortClassName();
    }

    private void battery(int level, int scale, int status) {
        // A sticky broadcast is also handed to receivers that register later, so a service started
        // afterwards still reads it. The level is taken against the scale.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", level).putExtra("scale", scale).putExtra("status", status));
        settle();
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Idling the main looper runs the receivers that the broadcast reached.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DataMap watchConfig() {
        Uri uri = Uri.parse("wear://" + Wearable.WATCH_NODE_ID + Tools.PATH_WITH_FEATURE);
        // Parses the item's raw bytes into a DataMap.
        return DataMap.fromByteArray(Wearable.DataApi.getDataItem(null, uri).await().getDataItem().getData());
    }

    /** A config change from the phone, as the companion sends it. */
    private void configToWatch(String key, Object value) {
        DataMap config = new DataMap();
        // Only Boolean and String values are handled; any other value type fails the cast.
        if (value instanceof Boolean) {
            config.putBoolean(key, (Boolean) value);
        } else {
            config.putString(key, (String) value);
        }
        // A message from a fresh client on the config path to the watch node, the way the
        // companion sends changes.
        Wearable.MessageApi.sendMessage(new GoogleApiClient.Builder(app).build(), Wearable.WATCH_NODE_ID,
                Tools.PATH_WITH_FEATURE, config.toByteArray());
        settle();
    }

    /**
     * Degrees of the right glass's ring (centre 230,160, radius 30 on a 320 face) drawn lighter
     * than its dark grey track: the phone battery's arc.
     */
    private int phoneBatteryArc() {
        // Redraws the face into holder.bitmap so the pixels read below are current.
        engine.invalidate();
        int lit = 0;
        // Samples one pixel per degree on the circle. At 0° the pixel is (260,160) and at 90° it
        // is (230,190). A pixel counts as lit when its red channel is above 0x66, so the result
        // lies between 0 and 360.
        for (int a = 0; a < 360; a++) {
            double r = Math.toRadians(a);
            if (Color.red(holder.bitmap.getPixel(230 + (int) Math.round(30 * Math.cos(r)),
                    160 + (int) Math.round(30 * Math.sin(r)))) > 0x66) {
                lit++;
            }
        }
        return lit;
    }

    @Test
    public void batteryLevelAndStatusReachThePhoneBatteryGlass() {
        running(AfterBootCheck.class);
        // Set before the service runs, so the service reads 30 of 100 and charging from the sticky
        // intent.
        battery(30, 100, BatteryManager.BATTERY_STATUS_CHARGING);
        ServiceController<AfterBootCheck> check = run(AfterBootCheck.class, null);
        assertEquals(30, watchConfig().getInt("zodiac_key_level"));
        assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, watchConfig().getInt("zodiac_key_status"));
        // degrees of the ring: 3.4 a percent, as its dashes cover 4 of every 72
        assertEquals(102, phoneBatteryArc(), 10);
        // The level last sent is kept as Bat_Lev_Min.
        assertEquals(30, prefs.getInt("Bat_Lev_Min", 0));
        // AfterBootCheck is stopped once it has sent the battery.
        assertEquals(".AfterBootCheck", nextStopped());
        check.destroy();
        // From here only BatteryService is reported as running.
        running(BatteryService.class);

        run(BatteryService.class, null);
        // 4000 of 5000 is 80 percent, sent as 80; the ring then shows about 80 × 3.4 = 272
        // degrees.
        battery(4000, 5000, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals(80, watchConfig().getInt("zodiac_key_level"));
        assertEquals(272, phoneBatteryArc(), 10);
        assertEquals(80, prefs.getInt("Bat_Lev_Min", 0));
    }

    @Test
    public void batteryIsSentOnlyOnALevelChangeOrAfterBoot() {
        // Records 50 as already sent, so the same level below sends nothing.
        prefs.edit().putInt("Bat_Lev_Min", 50).commit();
        battery(50, 100, BatteryManager.BATTERY_STATUS_CHARGING);
        run(BatteryService.class, null);
        assertFalse("the level last sent", watchConfig().containsKey("zodiac_key_level"));

        // The after-boot flag forces the unchanged level to be sent, and the flag is cleared once
        // it has been sent.
        prefs.edit().putBoolean(Tools.IS_AFTER_BOOT, true).commit();
        battery(50, 100, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals(50, watchConfig().getInt("zodiac_key_level"));
        assertFalse(prefs.getBoolean(Tools.IS_AFTER_BOOT, true));

        // A one-point drop is a change, so the level and the new status are both sent.
        battery(49, 100, BatteryManager.BATTERY_STATUS_FULL);
        assertEquals(49, watchConfig().getInt("zodiac_key_level"));
        assertEquals(BatteryManager.BATTERY_STATUS_FULL, watchConfig().getInt("zodiac_key_status"));
    }

    @Test
    public void bootSetsTheForceFlagsTheRequestsAndA3MinuteStopOfAfterBootCheck() {
        // Boot sets the after-boot flag and Bat_Lev_Min to -2, schedules the requests and a stop 3
        // minutes out, and starts AfterBootCheck.
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertTrue(prefs.getBoolean(Tools.IS_AFTER_BOOT, false));
        assertEquals(-2, prefs.getInt("Bat_Lev_Min", 0));
        assertEquals(requestsAnd(".AfterBootCheckStop in 180s"), alarms());
        assertEquals(".AfterBootCheck", nextStarted());

        running(AfterBootCheck.class);
        // Runs the stop service with the same intent its alarm would deliver.
        AfterBootCheckStop stopper = run(AfterBootCheckStop.class, alarmIntent(AfterBootCheckStop.class)).get();
        assertEquals(".AfterBootCheck", nextStopped());
        // After 250 ms the stop service has stopped itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertTrue(shadowOf(stopper).isStoppedBySelf());
    }

    @Test
    public void airplaneModeStopsIn3MinutesAConnectivityChangeIn12Hours() throws Exception {
        // Airplane mode must clear this flag and also act like boot.
        Tools.savePingReceived(app, true);
        broadcast("android.intent.action.AIRPLANE_MODE");
        assertTrue(prefs.getBoolean(Tools.IS_AFTER_BOOT, false));
        assertFalse(Tools.isPingReceived(app));
        assertEquals(requestsAnd(".AfterBootCheckStop in 180s"), alarms());
        assertEquals(".AfterBootCheck", nextStarted());

        // A connectivity change replaces the 3-minute stop with one due in 43,200 s, which is 12
        // hours.
        broadcast("android.net.conn.CONNECTIVITY_CHANGE");
        assertEquals(requestsAnd(".AfterBootCheckStop in 43200s"), alarms());
        java.lang.reflect.Field cached = AlarmsHelper.class.getDeclaredField("piAfterCheckStop");
        cached.setAccessible(true);
        cached.set(null, null); // as after a process restart
        // With the cached PendingIntent gone, the cancel still finds and removes the 12-hour
        // alarm.
        AlarmsHelper.stopAfterBootCheckStopLong(app);
        assertNull("the 12-hour stop cancelled", alarmIntent(AfterBootCheckStop.class));
        ServiceController<AfterBootCheck> check = run(AfterBootCheck.class, null);
        // Empties the queue so the next started service is the one that destroy starts.
        shadowOf(app).clearStartedServices();
        check.destroy();
        assertEquals("no ping yet: ask again", ".RequestAnswer", nextStarted());
    }

    @Test
    public void theWatchsAnswerStartsBatteryEndsTheRequestsAndStartsDownloads() {
        // Steps are enabled, so the watch's answer must schedule the steps download next to the
        // weather download.
        prefs.edit().putBoolean(Tools.KEY_ENABLE_STEPS, true).commit();
        Tools.savePingReceived(app, false);
        // Schedules the request alarms whose intent the RequestAnswer run below is given.
        AlarmsHelper.startRequestFromWatchAlarms(app);
        running(AfterBootCheck.class);

        run(RequestAnswer.class, alarmIntent(RequestAnswer.class));
        // The answer starts BatteryService, cancels the four request alarms, and leaves only the
        // two repeating downloads.
        assertEquals(".BatteryService", nextStarted());
        assertEquals(sorted(".StepsServiceStart every 60m", ".WeatherServiceStart every 120m"), alarms());
        assertTrue(Tools.isPingReceived(app));
        assertEquals(".AfterBootCheck", nextStopped());
    }

    @Test
    public void pingRulesPhoneBatteryGlassWeatherHourAndStepsInterval() {
        // A right glass that is not the phone battery, so RequestAnswer starts no BatteryService.
        configToWatch(Tools.GLASS_RIG, "date");
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // weather every 2 hours (the default): due when the hour is more than 2 on, past midnight too
        prefs.edit().putBoolean(Tools.KEY_ENABLE_STEPS, true).putInt("zodiac_weather_hour", (hour + 22) % 24)
                .putLong(Tools.STEPS_TIME, System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(59)).commit();
        // Drops the services and alarms caused by the config change and the preference writes.
        clear();
        // The weather hour is 2 hours back and steps ran 59 minutes ago, so neither is due. For
        // example, at hour 10 the stored hour is 8, which is only 2 on.
        run(RequestAnswer.class, null);
        assertNull("no phone battery glass", nextStarted());
        assertEquals(Collections.emptyList(), alarms());

        // Now the weather hour is 3 hours back and steps are 60 minutes old, so both downloads are
        // scheduled. At hour 1 the stored hour is 22, which stays due across midnight.
        prefs.edit().putInt("zodiac_weather_hour", (hour + 21) % 24)
                .putLong(Tools.STEPS_TIME, System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(60)).commit();
        run(RequestAnswer.class, null);
        assertEquals(sorted(".StepsServiceStart every 60m", ".WeatherServiceStart every 120m"), alarms());
    }

    @Test
    public void theFaceRemovedStopsDownloadsBatteryRequestsAndAfterBootCheck() {
        AlarmsHelper.startWeatherDownloading(app);
        AlarmsHelper.startStepsDownloading(app);
        AlarmsHelper.startRequestFromWatchAlarms(app);
        // Both services are reported as running, so the cleanup has something to stop.
        running(AfterBootCheck.class, BatteryService.class);

        // Removing the face starts SendUnregisterService and does nothing more itself.
        engine.onDestroy();
        Intent unregister = shadowOf(app).getNextStartedService();
        assertEquals(SendUnregisterService.class.getName(), unregister.getComponent().getClassName());
        // Started as the system starts it; not to be restarted once done.
        SendUnregisterService sender = Robolectric.buildService(SendUnregisterService.class, unregister).create().get();
        assertEquals(Service.START_NOT_STICKY, sender.onStartCommand(unregister, 0, 1));
        settle();
        // The unregister run cancels every alarm and stops BatteryService and then AfterBootCheck.
        assertEquals(Collections.emptyList(), alarms());
        assertEquals(".BatteryService", nextStopped());
        assertEquals(".AfterBootCheck", nextStopped());
    }

    @Test
    public void todaysStepsReachTheStepsGlass() {
        // Puts the steps glass at the bottom, where the pixel region below is checked.
        configToWatch(Tools.GLASS_BOT, "steps");
        engine.invalidate();
        // A copy of the frame before the steps arrive, for the pixel comparison.
        Bitmap before = holder.bitmap.copy(Bitmap.Config.ARGB_8888, false);
        DataSet set = DataSet.create(DataType.TYPE_STEP_COUNT_DELTA);
        long now = System.currentTimeMillis();
        // One step delta of 4321 over the minute that ended a second ago, so it falls within
        // today.
        DataPoint point = set.createDataPoint().setTimeInterval(now - 60000, now - 1000, TimeUnit.MILLISECONDS);
        point.getValue(Field.FIELD_STEPS).setInt(4321);
        set.add(point);
        Fitness.HistoryApi.insertData(new GoogleApiClient.Builder(app).build(), set);

        // Reads today's steps from Fit and sends the total to the watch.
        run(StepsServiceStart.class, null);
        assertEquals(4321L, watchConfig().getLong(Tools.STEPS_COUNT));
        engine.invalidate();
        int changed = 0;
        // The region is 120 × 40 = 4800 pixels, and more than 150 of them must differ after the
        // redraw.
        for (int x = 100; x < 220; x++) {
            for (int y = 205; y < 245; y++) {
                if (before.getPixel(x, y) != holder.bitmap.getPixel(x, y)) {
                    changed++;
                }
            }
        }
        assertTrue("steps glass redrawn: " + changed, changed > 150);
        // The service records when it ran, within 5 seconds of the clock.
        assertEquals(System.currentTimeMillis(), prefs.getLong(Tools.STEPS_TIME, 0), 5000);
    }
}
