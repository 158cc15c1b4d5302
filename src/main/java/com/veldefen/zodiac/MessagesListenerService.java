/*
 * Reacts to wearable messages on one path by starting or stopping the companion's background work.
 * Each message carries a DataMap of flags. The handler first makes sure a Wearable API client is
 * connected. It then either tears everything down on the unregister flag, or starts the battery
 * service and schedules weather and step downloads once their intervals have passed, as set in
 * zodiac_settings. The client is built once per service instance and disconnected in onDestroy.
 */
package com.veldefen.zodiac;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class MessagesListenerService extends WearableListenerService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "WatchFaceEngine";

    /**
     * Same value as Context.MODE_PRIVATE, used to open zodiac_settings.
     */
    public static final int MODE_PRIVATE = 0;

    public static final String KEY_ENABLE_WEATHER = "zodiac_is_weather_enabled";

    private static final String PATH_WITH_FEATURE = "/zodiac_face_config/watch_zod";

    private static final String KEY_PING = "ping_to_companion";
    private static final String KEY_WEATHER = "ping_to_companion_weather";
    private static final String KEY_UNREGISTER = "ping_to_companion_unregister";
    private static final String WEATHER_HOUR = "zodiac_weather_hour";


    private GoogleApiClient mGoogleApiClient;

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        Log.d(TAG, "Received watch face config message: ?" + messageEvent.getPath());
        if (messageEvent.getPath().equals(PATH_WITH_FEATURE)) {
            byte[] rawData = messageEvent.getData();
            DataMap configKeysToOverwrite = DataMap.fromByteArray(rawData);
            // The client is created on the first matching message and kept in the field for later
            // messages and for onDestroy.
            if (mGoogleApiClient == null) {
                mGoogleApiClient = new GoogleApiClient.Builder(this)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(Wearable.API)
                        .build();
            }
            if (!mGoogleApiClient.isConnected()) {
                // Blocks the listener thread for up to 50 seconds. If the connection fails, the
                // message is dropped and nothing is done.
                ConnectionResult connectionResult =
                        mGoogleApiClient.blockingConnect(50, TimeUnit.SECONDS);
                if (!connectionResult.isSuccess()) {
                    Log.e(TAG, "Failed to connect to GoogleApiClient.");
                    return;
                }
            }
            boolean unregister = false;
            try {
                // If reading the flag throws, the exception is logged and the flag stays false.
                unregister = configKeysToOverwrite.getBoolean(KEY_UNREGISTER, false);
            } catch (Exception e) {
                Log.v(TAG, "KEY_UNREGISTER " + e.getMessage());
            }
            if (unregister) {
                // Stops the weather and step downloads, BatteryService and the request-from-watch
                // alarms, and also AfterBootCheck if it is running.
                AlarmsHelper.stopWeatherDownloading(getApplicationContext());
                AlarmsHelper.stopStepsDownloading(getApplicationContext());
                Intent i = new Intent(getApplicationContext(), BatteryService.class);
                getApplicationContext().stopService(i);
                AlarmsHelper.stopRequestFromWatchAlarms(getApplicationContext());
                if (Tools.isMyServiceRunning(AfterBootCheck.class, true, getApplicationContext())) {
                    Intent ia= new Intent(getApplicationContext(), AfterBootCheck.class);
                    getApplicationContext().stopService(ia);
                }
            } else {
                boolean runService = false;
                boolean runServiceWeather = false;
                boolean usingPbat = false;
                try {
                    runService = configKeysToOverwrite.getBoolean(KEY_PING, false);
                    runServiceWeather = configKeysToOverwrite.getBoolean(KEY_WEATHER, false);
                    // z_u_pbat defaults to true, so a ping starts the battery service unless the
                    // watch sends false. If a read throws, flags read before it keep their values
                    // and the rest stay false.
                    usingPbat = configKeysToOverwrite.getBoolean("z_u_pbat", true);
                } catch (Exception e) {
                    Log.v(TAG, "runService " + e.getMessage());
                }
                Log.v(TAG, "MSG Received pingToCompanion runService = " + runService + " runServiceWeather = " + runServiceWeather);
                if (runService) {
                    // A ping is recorded, BatteryService is started when usingPbat is set, and
                    // then the request-from-watch alarms are stopped.
                    Tools.savePingReceived(getApplicationContext(), true);
                    if(usingPbat) {
                        Intent i = new Intent(getApplicationContext(), BatteryService.class);
                        getApplicationContext().startService(i);
                    }
                    AlarmsHelper.stopRequestFromWatchAlarms(getApplicationContext());
                }
                SharedPreferences p = getApplicationContext().getApplicationContext().getSharedPreferences("zodiac_settings", MODE_PRIVATE);
                boolean isWeatherOn = p.getBoolean(KEY_ENABLE_WEATHER, true);
                boolean isSteps = p.getBoolean("zodiac_is_steps_enabled", false);
                // -9 is the default when no weather hour is stored. At 0:00 the first difference
                // is 0 - (-9) = 9, so weather runs on the first ping whenever the interval is
                // below 9.
                int hourOfDay = p.getInt(WEATHER_HOUR, -9);
                int alarmInterval = p.getInt("zodiac_interval_wea_key", Tools.DEF_INTERVAL_INT);
                long lastSteps = p.getLong("steps_time_zod", 0L);
                // The steps interval is stored in minutes and converted to milliseconds. For
                // example, 30 gives 30 * 60 * 1000 = 1,800,000.
                long stepsInterval = p.getInt("zodiac_interval_steps_key", Tools.DEF_INTERVAL_INT_STEPS)* 60 * 1000L;
                // Compares hours of day only, counting on past midnight: stored 22 and now 1 is 3
                // hours on, so it fires. The same hour on a later day gives 0, so it does not.
                if (runServiceWeather && isWeatherOn &&
                        (getHourOfDay() - hourOfDay > alarmInterval ||
                                (getHourOfDay() - hourOfDay + 24) % 24 > alarmInterval)) {
                    AlarmsHelper.startWeatherDownloading(getApplicationContext());

                }
                long ct = Calendar.getInstance().getTimeInMillis();
                // With no steps time stored, lastSteps is 0, so the elapsed time is the whole
                // current epoch time and steps download on the first ping.
                if (isSteps && (ct - lastSteps) >= stepsInterval) {
                    AlarmsHelper.startStepsDownloading(getApplicationContext());
                }
                // A running AfterBootCheck is stopped after each message that is not an
                // unregister, and a failure to stop it is ignored.
                if (Tools.isMyServiceRunning(AfterBootCheck.class, true, getApplicationContext())) {
                        try {
                            Intent i = new Intent(getApplicationContext(), AfterBootCheck.class);
                            getApplicationContext().stopService(i);
                            Log.e(TAG,"DISABLED AfterBootCheck (from listener)");
                        } catch (Exception ignored) {

                        }
                }
            }
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disconnects only a client that was built and is connected. A service that never received
        // a matching message has no client.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }
    @Override
    public void onConnected(Bundle connectionHint) {
        // The connection callbacks only log, and only when DEBUG logging is enabled for the tag.
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onConnected: " + connectionHint);
        }
    }
    @Override
    public void onConnectionSuspended(int cause) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onConnectionSuspended: " + cause);
        }
    }
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onConnectionFailed: " + result);
        }
    }

    /**
     * Hour of day in the device's default time zone, 0 to 23, compared against the stored weather
     * hour.
     */
    private int getHourOfDay() {
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.HOUR_OF_DAY);
    }
}
