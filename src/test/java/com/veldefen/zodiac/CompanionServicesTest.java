/*
 * Checks that the companion's weather and steps controls store their settings in the
 * "zodiac_settings" preferences, and that they set, change or cancel the repeating alarms that
 * start WeatherServiceStart and StepsServiceStart. The alarm lookup reads the shadow AlarmManager.
 * The started() helper empties the shadow application's queue of started services, so each call
 * returns only what was started since the previous call.
 */
package com.veldefen.zodiac;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompanionServicesTest extends CompanionTestBase {

    /** The repeating interval of the alarm that starts the service, or null when none is set. */
    private static Long alarmFor(Class<?> service) {
        // Finds the alarm by the class name in its PendingIntent's saved intent and returns the
        // first match's repeat interval in milliseconds.
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (service.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm.interval;
            }
        }
        return null;
    }

    private static SharedPreferences settings() {
        // Mode 0 is Context.MODE_PRIVATE, and the name is the file the screen writes its settings
        // to.
        return RuntimeEnvironment.getApplication().getSharedPreferences("zodiac_settings", 0);
    }

    /** The services started since the last call, by class name. */
    private static List<String> started() {
        List<String> names = new ArrayList<>();
        Intent intent;
        // getNextStartedService removes each intent as it returns it, so this loop leaves the
        // queue empty.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void weatherSwitchProviderAndInterval() {
        click(R.id.weatherToggle);
        click(R.id.swWeather);
        assertTrue(settings().getBoolean("zodiac_is_weather_enabled", false));
        // The default weather interval is 2 hours, which is 7,200,000 ms.
        assertEquals(Long.valueOf(2 * 3600000L), alarmFor(WeatherServiceStart.class));
        // Picking "6 hours" stores 6 and reschedules the alarm at 6 × 3,600,000 = 21,600,000 ms.
        select(R.id.swInterval, activity.getString(R.string.h6));
        assertEquals(6, settings().getInt("zodiac_interval_wea_key", 0));
        assertEquals(Long.valueOf(6 * 3600000L), alarmFor(WeatherServiceStart.class));
        // The return value is dropped: the call only empties the queue, so the list below holds
        // only what the provider change started.
        started();
        select(R.id.swProvider, activity.getString(R.string.yr));
        assertEquals("YR.no (english only)", settings().getString("zodiac_w_provider", null));
        List<String> started = started();
        // A provider change starts the weather service and also the steps service.
        assertTrue(started.toString(), started.contains(WeatherServiceStart.class.getName()));
        assertTrue(started.toString(), started.contains(StepsServiceStart.class.getName()));
        // Turning the switch off clears the setting and cancels the weather alarm.
        click(R.id.swWeather);
        assertFalse(settings().getBoolean("zodiac_is_weather_enabled", true));
        assertNull(alarmFor(WeatherServiceStart.class));
    }

    @Test
    public void providerPickedRightAfterOpeningStartsNothing() {
        // The switch is turned on while the weather section is still closed.
        click(R.id.swWeather);
        // Drops the services started by turning the switch on.
        started();
        // The click is not followed by a settle, so the provider below is picked straight after
        // the section opens.
        view(R.id.weatherToggle).performClick();
        select(R.id.swProvider, activity.getString(R.string.yo));
        assertEquals("Yahoo (english only)", settings().getString("zodiac_w_provider", null));
        // The provider is stored, but picking it at this moment starts no service.
        assertEquals(new ArrayList<String>(), started());
    }

    @Test
    public void stepsSwitchIntervalDailyAndFit() {
        click(R.id.swSteps);
        assertTrue(settings().getBoolean("zodiac_is_steps_enabled", false));
        // The default steps interval is 60 minutes, which is 3,600,000 ms.
        assertEquals(Long.valueOf(60 * 60000L), alarmFor(StepsServiceStart.class));
        // "30" stores 30 and reschedules the alarm at 30 × 60,000 = 1,800,000 ms.
        select(R.id.swIntervalSteps, "30");
        assertEquals(30, settings().getInt("zodiac_interval_steps_key", 0));
        assertEquals(Long.valueOf(30 * 60000L), alarmFor(StepsServiceStart.class));
        click(R.id.swDaily);
        assertTrue(settings().getBoolean("zodiac_is_daily_enabled", false));
        click(R.id.swSteps);
        assertNull(alarmFor(StepsServiceStart.class));
        // The Fit switch is checked only by the toast it shows.
        click(R.id.swConnect);
        assertEquals("Google FIT connected", ShadowToast.getTextOfLatestToast());
    }
}
