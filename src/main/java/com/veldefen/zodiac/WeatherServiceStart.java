/*
 * Fetches current weather for the device's location and pushes it to connected wearable nodes, as
 * a started service that stops itself. Each start command checks the battery service, then
 * rebuilds and connects a wearable client. The connection callback asks for a location, and a
 * usable fix starts DownloadWeatherAsyncTask through checkWeather. The task reads the chosen
 * provider from shared preferences and fills its fields with description, temperature, place name
 * and the shared static sunrise and sunset. It then either schedules a retry or hands the values
 * to sendWeatherDataToWatch, which saves them, sends them as a message to every connected node and
 * stops the service shortly after.
 */
package com.veldefen.zodiac;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pl.charmas.android.reactivelocation.ReactiveLocationProvider;

import rx.functions.Action1;

/**
 * onConnected is what starts the location and weather work; suspension and failure callbacks only
 * log.
 */
public class WeatherServiceStart extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<DataApi.DataItemResult> {

    /**
     * Static, so it is shared by every instance of the service: set before a download task starts
     * and cleared in onPostExecute, it keeps a second task from starting while one runs.
     */
    private static boolean isDownloadingWeather = false;
    /**
     * Sunrise and sunset in epoch milliseconds, static so they outlive an instance; the provider
     * branches overwrite them, and when parsing fails the values from an earlier download stay and
     * are sent.
     */
    private static long sunrise;
    private static long sunset;

    /**
     * Preference key of a boolean that, when true, makes the OpenWeather branch request English
     * text instead of the device language.
     */
    public static final String ENGLISH_KEY = "zodiac_english_lang";
    private static final String TAG = "WatchFaceService";
    private GoogleApiClient mGoogleApiClient;

    /**
     * Name of the preferences file holding the provider choice, the English flag and the saved
     * weather values.
     */
    private static final String SETTINGS_KEY = "zodiac_settings";
    /**
     * The WEATHER_* strings serve as keys both for the saved preference entries and for the
     * DataMap entries sent to the watch.
     */
    private static final String WEATHER_DESC = "zodiac_weather_desc";
    private static final String WEATHER_SHORT = "zodiac_weather_short_desc";
    private static final String WEATHER_ICON = "zodiac_weather_icon";
    private static final String WEATHER_TEMP = "zodiac_weather_temp";
    private static final String WEATHER_LOC = "zodiac_weather_loc";
    private static final String WEATHER_WHEN = "zodiac_weather_when";
    private static final String WEATHER_SUNSET = "zodiac_weather_sunset";
    private static final String WEATHER_SUNRISE = "zodiac_weather_sunrise";

    /**
     * Message path on which each weather payload is sent to the nodes.
     */
    private static final String PATH_WITH_FEATURE = "/zodiac_face_config/watch_zod";

    private SharedPreferences mPrefs;
    Location mLocation;
    /**
     * Kelvin by the end of a successful run: OpenWeather's value is used as returned with no units
     * parameter, while Yahoo and YR values are converted from Celsius or Fahrenheit, except that
     * an unknown Yahoo unit leaves the raw number.
     */
    private float mTempOrg;
    /**
     * Failed download count for this service instance; it is never reset, so at most three retries
     * are posted before the service stops itself.
     */
    int numTries;
    /**
     * Set when a retry has been posted and cleared at the start of each doInBackground, so one
     * failed run posts at most one retry.
     */
    boolean isNewTrySet;
    /**
     * Set by doInBackground when the run produced nothing to send; onPostExecute reads it to
     * choose between retrying and sending.
     */
    boolean doNotSend;
    private boolean isLockChecked;

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
        // Disconnects the wearable client when the service ends, whether through the stop posted
        // after sending or after the last failed retry.
        super.onDestroy();
        Log.d(TAG, "Weather - Service Destroyed");
        disconnectFromWear();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A battery check failure is logged and ignored, so the weather work still starts.
        try {
            checkBatteryService();
        } catch(Exception e) {
            Log.e(TAG, "Cannot check battery service");
        }
        // A repeated start command replaces the client, and the new client's onConnected starts a
        // fresh location and weather round.
        connectToWear();
        mPrefs = getSharedPreferences(SETTINGS_KEY, Context.MODE_PRIVATE);
        // START_NOT_STICKY: if the system kills the service, it is not recreated without a new
        // start request.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Element 0 holds getLatitude() and element 1 holds getLongitude().
     * With no location, both are "0.0".
     */
    private String[] getLocationFromDevice() {

        double lat = 0.0;
        double lng = 0.0;

        if(mLocation != null) {
            lat = mLocation.getLatitude();
            lng = mLocation.getLongitude();
            Log.v(TAG, "location to weather: " + lng + ", " + lat);
        } else {
            Log.v(TAG, "location not enabled");
        }
        // Concatenation uses Double's default string form, so 51.5 becomes "51.5" and very small
        // values come out in exponent form such as "1.0E-4".
        return new String[]{"" + lat, "" + lng};
    }

    private void sendWeatherDataToWatch(String short_desc, String desc, float temp, String icon, String loc) {
        // With no client the method does nothing, and no stop is posted; otherwise it saves,
        // sends, broadcasts and then schedules the stop, in that order.
        if(mGoogleApiClient != null) {
            SharedPreferences p = getSharedPreferences(SETTINGS_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor e = p.edit();
            // Preferences keep the temperature truncated to an int, for example 293.85 becomes
            // 293, while the DataMap below keeps the float.
            e.putInt(WEATHER_TEMP, (int) temp);
            e.putString(WEATHER_DESC, desc);
            e.putString(WEATHER_SHORT, short_desc);
            e.putString(WEATHER_ICON, icon);
            e.putString(WEATHER_LOC, loc);
            // getNow prefixes the localized label, so this stores the label followed by the
            // formatted current time.
            e.putString(WEATHER_WHEN, getNow());
            // The hour of this download, which MessagesListenerService throttles the watch's pings on.
            e.putInt(WatchFaceUtil.WEATHER_HOUR, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
            // commit writes synchronously before returning, here on the main thread because
            // onPostExecute is the caller.
            e.commit();

            // The payload also carries the static sunrise and sunset, which are not saved to
            // preferences.
            final DataMap config = new DataMap();
            config.putString(WEATHER_DESC, desc);
            config.putString(WEATHER_SHORT, short_desc);
            config.putFloat(WEATHER_TEMP, temp);
            config.putString(WEATHER_ICON, icon);
            config.putString(WEATHER_LOC, loc);
            config.putLong(WEATHER_SUNSET, sunset);
            config.putLong(WEATHER_SUNRISE, sunrise);

            Log.v(TAG, "Sending Wearher: " + config + " " + getNow());
            // The DataMap is flattened to bytes once, outside the callback, and the same array
            // goes to every node.
            final byte[] rawData = config.toByteArray();
            final float fTemp = temp;
            final String fDesc = desc;

            // Node lookup is asynchronous: the sends happen in the callback, after this method has
            // already broadcast and posted the stop. With no connected nodes the loop sends
            // nothing.
            Wearable.NodeApi.getConnectedNodes(mGoogleApiClient)
                    .setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                        @Override
                        public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult) {

                            Log.v(TAG, "MSG W - 2 Found weather Sending to Watch Info = " + fTemp + " " + fDesc + " " + getNow());

                            final List<Node> nodes = getConnectedNodesResult.getNodes();

                            for (Node node : nodes) {
                                Wearable.MessageApi.sendMessage(mGoogleApiClient,
                                        node.getId(),
                                        PATH_WITH_FEATURE,
                                        rawData);
                            }
                        }
                    });
            // Broadcast with no extras, sent as soon as the node lookup is issued rather than when
            // the messages go out.
            Intent in = new Intent("minimal2_weather_sent");
            getApplicationContext().sendBroadcast(in);

            Runnable runnable = new Runnable() {
                public void run() {
                    stopMyService();
                }
            };

            // The Handler binds to the calling thread's looper, the main thread when called from
            // onPostExecute, and stopSelf runs 5250 ms later.
            Handler handler = new Handler();
            handler.postDelayed(runnable, 5250);
            isLockChecked = false;
        }
    }

    /**
     * Builds a new client on every start command, disconnecting the one before.
     */
    private void connectToWear() {
        // Releases a previous connected client before the field is overwritten; the new client
        // reports back through this service's onConnected and onConnectionFailed.
        disconnectFromWear();
        mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Wearable.API)
                .build();

        mGoogleApiClient.connect();
    }

    private void disconnectFromWear() {
        // Only a connected client is disconnected; one still connecting or already disconnected is
        // left as is.
        if ((mGoogleApiClient != null) && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        return;
    }

    private void checkWeather() {

        Log.v(TAG, "Check Wearher: start async");
        // The static flag makes this a no-op while any download task runs, so several location
        // callbacks in one round start only one download at a time.
        if(!isDownloadingWeather) {
            isDownloadingWeather = true;
            // The task reads mLocation in its field initializers at construction, so it uses the
            // fix present at this moment.
            new DownloadWeatherAsyncTask().execute();
        }
    }

    /**
     * Returns the last_wea_upd string followed by the current time, in year-month-day form, or
     * day.month.year form when the default language is German.
     */
    private String getNow() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (Locale.getDefault().getLanguage().equals("de")) {
            formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        }
        String formattedDate = formatter.format(cal.getTime());
        String info = getResources().getString(R.string.last_wea_upd);
        return info + " " + formattedDate;
    }

    /**
     * Same time format as getNow but without the label; it only feeds a log line after a failed
     * download.
     */
    private String getNowTime() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (Locale.getDefault().getLanguage().equals("de")) {
            formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        }
        return formatter.format(cal.getTime());
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onConnected: " + connectionHint);
        }
        // The only place the location and download round starts; retries later re-enter through
        // checkWeather alone.
        getTheWeater();
    }

    @Override
    public void onResult(DataApi.DataItemResult dataItemResult) {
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

    private void displayNoConnectedDeviceDialog() {
        Context context = getApplicationContext();
        String messageText = context.getResources().getString(R.string.title_no_device_connected);
        Log.v(TAG, "displayNoConnectedDeviceDialog: " + messageText);
    }

    /**
     * Parses clock strings of the form hours:minutes, one space, then a suffix, into today's epoch
     * milliseconds and stores them in the static sunset and sunrise. For "7:45 pm" the suffix adds
     * 12, so the hour field becomes 19 and the minute 45. A string without a space or colon
     * throws, which the caller's catch turns into doNotSend.
     */
    private void convertToLongUTC(String sSunset, String sSunrise) {
        String s, h, hh, mm;
        int is, im;

        s = sSunset.split(" ")[1];
        h = sSunset.split(" ")[0];
        is = 0;
        // Only a lowercase or uppercase pm adds 12; any other suffix, am included, adds nothing.
        if (s.equals("pm") || s.equals("PM")) {
            is = 12;
        }
        hh = h.split(":")[0];
        mm = h.split(":")[1];

        Calendar cal = Calendar.getInstance();
        // The times are the place's local times, and the phone is at the place: today's date in
        // the phone's zone, on the 24-hour field. Seconds keep the current clock value.
        cal.set(Calendar.HOUR_OF_DAY, ((Integer.parseInt(hh) + is) % 24));
        cal.set(Calendar.MINUTE, Integer.parseInt(mm));

        long cm = cal.getTimeInMillis();
        // Drops the milliseconds and stays in milliseconds, as the OpenWeather branch sends and
        // the watch reads, for example 1500000000123 becomes 1500000000000.
        sunset = cm - (cm % 1000);

        s = sSunrise.split(" ")[1];
        h = sSunrise.split(" ")[0];
        is = 0;
        if (s.equals("pm") || s.equals("PM")) {
            is = 12;
        }
        hh = h.split(":")[0];
        mm = h.split(":")[1];
        // A fresh Calendar, so sunrise does not build on the fields set for sunset.
        cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, ((Integer.parseInt(hh) + is) % 24));
        cal.set(Calendar.MINUTE, Integer.parseInt(mm));

        cm = cal.getTimeInMillis();
        sunrise = cm - (cm % 1000);
    }

    private static long getTimeZoneOffset(long time, TimeZone zone, TimeZone dstZone){
        int o1 = zone.getOffset(time);
        int o2 = dstZone.getOffset(time);

        if (o1 >= 0){
            if (o2 > 0){
                o2 = o2 * -1;
            }else{
                o2  = Math.abs(o2);
            }
            o2 = (o1 + o2) * -1;
        }else{
            if (o2 <= 0){
                o2  = Math.abs(o2) * -1;
            }
            o2 = Math.abs(o1) + o2;
        }
        return o2;
    }

    /**
     * Tries up to three location sources in order: a one-shot low-power update, a one-shot
     * balanced-accuracy update, then GPSTracker. The updates are asynchronous, so each check after
     * a subscribe sees mLocation as it stands then, which may not hold that update's result yet.
     */
    private void getTheWeater() {

        ReactiveLocationProvider locationProvider = new ReactiveLocationProvider(getApplication());
        try {
            // One update only; the callback overwrites mLocation and starts a download only when
            // both latitude and longitude are non-zero, so a fix of latitude 0.0 with longitude
            // 12.5 is rejected.
            locationProvider.getUpdatedLocation(LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_LOW_POWER)
                    .setNumUpdates(1)
                    .setInterval(10000)
                    .setFastestInterval(5000)
            )
                    .subscribe(new Action1<Location>() {
                        @Override
                        public void call(Location location) {
                            mLocation = location;
                            if((mLocation != null) && ((mLocation.getLatitude() != 0.0 && mLocation.getLongitude() != 0.0))) {
                                Log.d(TAG, "Loc " + mLocation.toString());
                                checkWeather();
                            } else {
                                Log.d(TAG, "Loc EMPTY 1");
                            }
                        }
                    }, new ErrorHandler());
        } catch (Exception e) {
            Log.d(TAG, "loc: " + e.getMessage());
        }
        try {
            // Runs the balanced request when mLocation is null or holds a fix with both
            // coordinates non-zero.
            if((mLocation == null) || ((mLocation != null) && ((mLocation.getLatitude() != 0.0 && mLocation.getLongitude() != 0.0)))) {
                locationProvider.getUpdatedLocation(LocationRequest.create()
                        .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                        .setNumUpdates(1)
                        .setInterval(10000)
                        .setFastestInterval(5000)
                )
                        .subscribe(new Action1<Location>() {
                            @Override
                            public void call(Location location) {
                                mLocation = location;
                                if ((mLocation != null) && ((mLocation.getLatitude() != 0.0 && mLocation.getLongitude() != 0.0))) {
                                    Log.d(TAG, "Loc " + mLocation.toString());
                                    checkWeather();
                                } else {
                                    Log.d(TAG, "Loc EMPTY 2");
                                }
                            }
                        }, new ErrorHandler());
            }
        } catch (Exception e) {
            Log.d(TAG, "loc: " + e.getMessage());
        }
        try {
            // The GPSTracker fallback runs only when mLocation is null or both coordinates are
            // exactly zero.
            if((mLocation == null) || ((mLocation != null) && ((mLocation.getLatitude() == 0.0 && mLocation.getLongitude() == 0.0)))) {
                GPSTracker gps = new GPSTracker(this);
                if (gps.canGetLocation()) {
                    // Unlike the update callbacks, this path accepts any non-null location without
                    // the zero check.
                    mLocation = gps.getLocaionObj();
                    if (mLocation != null) {
                        Runnable runnable = new Runnable() {
                            public void run() {
                                checkWeather();
                            }
                        };

                        Handler handler = new Handler();
                        // The download starts 5250 ms later on this thread's looper;
                        // checkWeather's flag still prevents overlap with a download begun by an
                        // update callback.
                        handler.postDelayed(runnable, 5250);

                    } else {
                        Log.d(TAG, "Loc EMPTY 3");
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "loc: " + e.getMessage());
        }
    }

    /**
     * Error sink for both location subscriptions: it only logs, so a failed subscription leaves
     * the other sources to supply a location.
     */
    private class ErrorHandler implements Action1<Throwable> {
        @Override
        public void call(Throwable throwable) {
            Log.d(TAG, "Error occurred", throwable);
        }
    }

    /**
     * Gives Runnables and the inner task a way to stop the service; once it stops, onDestroy
     * disconnects the client.
     */
    private void stopMyService() {
        stopSelf();
    }

    /**
     * AsyncTask allows one execute per instance, so each attempt builds a new task. Field
     * initializers run where the task is created, taking the coordinates and building the default
     * OpenWeather URL in the device language. Results stay in fields so onPostExecute can pass
     * them on.
     */
    public class DownloadWeatherAsyncTask extends AsyncTask<String, String, String> {
        String[] geoLocData = getLocationFromDevice();
        String args = "lat=" + (geoLocData[0]) + "&lon=" + geoLocData[1];

        String weatherUrl = "http://api.openweathermap.org/data/2.5/weather?" + args + "&lang=" + Locale.getDefault().getLanguage();

        JSONArray dataJsonArr = null;

        /**
         * These start null in each task; the check at the end of doInBackground uses a null
         * description or description_short to block sending.
         */
        String description;
        String icon;
        String main;
        String temperature;
        String description_short;
        String location;
        String hSunrise;
        String hSunset;

        @Override
        protected void onPreExecute() {}

        @Override
        protected String doInBackground(String... params) {

            // Tools.initShorts runs before parsing; the Yahoo and YR branches then look up
            // descriptions in Tools maps.
            Tools.initShorts();
            // Reset each run because these fields belong to the service and would otherwise carry
            // over from the previous attempt.
            doNotSend = false;
            isNewTrySet = false;

            try {
                SharedPreferences p = getSharedPreferences(SETTINGS_KEY,Context.MODE_PRIVATE);
                // The stored provider can be the English label or a localized resource string;
                // each branch accepts both, and the OpenWeather label is the default.
                String sProvider = p.getString("zodiac_w_provider", "OpenWeather (multilingual)");
                Log.d(TAG, "Provider: " + sProvider);
                boolean isEnglish = p.getBoolean(ENGLISH_KEY, false);

                JsonParser jParser = new JsonParser();
                if(sProvider.equals("OpenWeather (multilingual)") || sProvider.equals(getString(R.string.ow))) {

                    if (isEnglish) {
                        weatherUrl = "http://api.openweathermap.org/data/2.5/weather?" + args + "&lang=" + Locale.ENGLISH.getLanguage();
                    }
                    // get JSON data from URL
                    JSONObject json = jParser.getJSONFromUrl(weatherUrl);
                    dataJsonArr = json.getJSONArray("weather");
                    Log.v(TAG, "get array weather " + dataJsonArr.length());

                    // loop through all results
                    for (int i = 0; i < dataJsonArr.length(); i++) {
                        Log.v(TAG, "get weather line " + i);
                        // Each pass reads element 0, so the values come from the first entry
                        // however long the array is; an empty array leaves description null and
                        // blocks sending.
                        JSONObject c = dataJsonArr.getJSONObject(0);
                        description = c.getString("description");
                        description_short = c.getString("main");
                        icon = c.getString("icon");
                        main = c.getString("main");

                        Log.v(TAG, "weather: " + "- description: " + description
                                + ", " + "icon: " + icon
                                + ", " + "main: " + main
                        );
                    }
                    // The temp value is used as returned; with no units parameter in the URL it is
                    // in kelvin, matching the converted values of the other branches.
                    JSONObject c = json.getJSONObject("main");
                    temperature = c.getString("temp");
                    mTempOrg = Float.parseFloat(temperature);
                    Log.v(TAG, "OpenWeather -> weather: " + "- temp: " + temperature);
                    location = json.getString("name");

                    c = json.getJSONObject("sys");
                    String sSunset = c.getString("sunset");
                    String sSunrise = c.getString("sunrise");
                    try {
                        // The sys values are epoch seconds, so multiplying by 1000 gives
                        // milliseconds, for example 1500000000 becomes 1500000000000. A parse
                        // failure keeps the previous static values.
                        sunset = Long.parseLong(sSunset) * 1000;
                        sunrise = Long.parseLong(sSunrise) * 1000;
                    } catch (Exception n) {
                        // do nothing
                    }

                } else if(sProvider.equals("Yahoo (english only)") || sProvider.equals(getString(R.string.yo))) {

                    // The coordinates, latitude first, are spliced into a prebuilt percent-encoded
                    // query; the response is parsed as JSON.
                    weatherUrl = "https://query.yahooapis.com/v1/public/yql?q=select%20*%20from%20weather.forecast%20where%20woeid%20in%20(select%20woeid%20from%20geo.placefinder%20where%20text%3D'"+geoLocData[0]+"%2C%20"+geoLocData[1]+"'%20and%20gflags%3D'R')&format=json&env=store%3A%2F%2Fdatatables.org%2Falltableswithkeys";

                    JSONObject json = jParser.getJSONFromUrl(weatherUrl);

                    JSONObject c0 = json.getJSONObject("query");

                    JSONObject c1 = c0.getJSONObject("results");
                    JSONObject c = c1.getJSONObject("channel");

                    // units temperature F or C
                    JSONObject c100 = c.getJSONObject("units");
                    // The unit letter read here decides the kelvin conversion below.
                    String units = c100.getString("temperature");

                    JSONObject c22 = c.getJSONObject("astronomy");
                    String sSunset = c22.getString("sunset");
                    String sSunrise = c22.getString("sunrise");
                    // Here sunrise and sunset arrive as clock strings rather than epoch seconds,
                    // so convertToLongUTC turns them into today's milliseconds.
                    convertToLongUTC(sSunset, sSunrise);

                    JSONObject c2 = c.getJSONObject("item");
                    JSONObject c3 = c2.getJSONObject("condition");

                    temperature = c3.getString("temp");
                    mTempOrg = Float.parseFloat(temperature);
                    description = c3.getString("text");
                    try {
                        // The lowercase description is the lookup key for the short text; a null
                        // result blocks sending through the check after the branches.
                        String sFind = description.toLowerCase(Locale.ENGLISH);
                        description_short = Tools.mShortWeather.get(sFind);
                    } catch(Exception e) {
                        Log.e(TAG, "get short desc " + e.getMessage());
                        description_short = "not available";
                    }

                    JSONObject c4 = c.getJSONObject("location");
                    location = c4.getString("city");

                    Log.v(TAG, "weather: " + "- temp: " + temperature);

                    // Converts to kelvin: 68 F gives (68 - 32) / 1.8 + 273.15 = 293.15, and 20 C
                    // gives 293.15 as well.
                    if(units != null && units.equals("F")) {
                        mTempOrg = ((mTempOrg - 32.0f)/1.8f)+273.15f;
                    } else if(units != null && units.equals("C")) {
                        mTempOrg = mTempOrg + 273.15f;
                    } else {
                        Log.e(TAG, "Temp units unknown: " + units + " " + mTempOrg);
                    }

                    Log.v(TAG, "Yahoo -> weather: " + "- temp: " + temperature + " " + description);

                } else if(sProvider.equals("YR.no (english only)") || sProvider.equals(getString(R.string.yr))) {

                    // The YR branch first queries OpenWeather in English only for the place name
                    // and sunrise and sunset, then takes temperature and description from the XML
                    // service.
                    weatherUrl = "http://api.openweathermap.org/data/2.5/weather?" + args + "&lang=" + Locale.ENGLISH.getLanguage();
                    JSONObject json = jParser.getJSONFromUrl(weatherUrl);
                    location = json.getString("name");

                    JSONObject c = json.getJSONObject("sys");
                    String sSunset = c.getString("sunset");
                    String sSunrise = c.getString("sunrise");
                    try {
                        sunset = Long.parseLong(sSunset) * 1000;
                        sunrise = Long.parseLong(sSunrise) * 1000;
                    } catch(Exception n) {
                        // do nothing
                    }

                    // Making a request to url and getting response
                    weatherUrl = "http://api.yr.no/weatherapi/locationforecast/1.9/?lat="+geoLocData[0]+";lon="+geoLocData[1];
                    MyXmlParser mxp = new MyXmlParser();
                    // The walk starts at the document's first child and scans that child's
                    // children for product elements.
                    Document doc = mxp.getXMLFromUrl(weatherUrl);
                    NodeList weatherData = doc.getChildNodes();                                                         // document

                    weatherData = weatherData.item(0).getChildNodes();                                                  // weather data
                for (int wd = 0; wd < weatherData.getLength(); wd++) {
                    Log.d(TAG, " wd = " + wd);
                    org.w3c.dom.Node docNode = weatherData.item(wd);
                    if(docNode.getNodeName().equalsIgnoreCase("product")) {
                        if (docNode != null && docNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                            Log.d(TAG, " - " + docNode.getNodeName() + " " + wd);
                        }
                        // For each product found, the inner scan looks again at the first four
                        // children of weatherData and descends into those named product.
                        for (int pd = 0; pd < 4 && pd < weatherData.getLength(); pd++) {
                            Log.d(TAG, " pd = " + pd);
                            org.w3c.dom.Node prodNode = weatherData.item(pd);
                            if(prodNode.getNodeName().equalsIgnoreCase("product")) {
                                if (prodNode != null && prodNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                                    Log.d(TAG, " - - " + prodNode.getNodeName() + " " + pd);
                                }
                                NodeList product2NoteList = prodNode.getChildNodes();                                   // product2
                                // Only a product's first four children are checked: a time element
                                // at index 1 supplies the temperature, one at index 3 supplies the
                                // symbol.
                                for (int pd2 = 0; pd2 < 4 && pd2 < product2NoteList.getLength(); pd2++) {
                                    Log.d(TAG, " pd2 = " + pd2);
                                    org.w3c.dom.Node prodNode2 = product2NoteList.item(pd2);
                                    if (prodNode2 != null && prodNode2.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE &&
                                            prodNode2.getNodeName().equalsIgnoreCase("time")) {                         // Node product2 second element
                                        for (int td = 0; td < 1 && td < product2NoteList.getLength(); td++) {
                                            if (prodNode2 != null && prodNode2.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                                                Log.d(TAG, " - - - " + prodNode2.getNodeName() + " pd2 = " + pd2 + " td = " + td);
                                                if (pd2 == 1) { // temperature
                                                    NodeList loc = prodNode2.getChildNodes();                           // time 1
                                                    for (int ld = 0; ld < loc.getLength(); ld++) {
                                                        org.w3c.dom.Node locNode = loc.item(ld);
                                                        if (locNode.getNodeName().equalsIgnoreCase("location")) {
                                                            NodeList nList = locNode.getChildNodes();                   // loc 1
                                                            for (int nd = 0; nd < nList.getLength(); nd++) {
                                                                // Only the first two children of the location
                                                                // element are checked for a temperature element.
                                                                if (nd < 2) {
                                                                    org.w3c.dom.Node tNode = nList.item(nd);
                                                                    if (tNode != null && tNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                                                                        if (tNode.getNodeName().equalsIgnoreCase("temperature")) {
                                                                            Log.d(TAG, " - - - - | " + tNode.getNodeName() + " " + nd);
                                                                            Element el = (Element) tNode;
                                                                            Log.d(TAG, " - - - - | = " + el.getAttribute("unit"));
                                                                            Log.d(TAG, " - - - - | = " + el.getAttribute("value"));
                                                                            String unit = el.getAttribute("unit");
                                                                            String temp = el.getAttribute("value");
                                                                            // Celsius adds 273.15, so 20.0 becomes 293.15; any
                                                                            // other unit is treated as Fahrenheit, so 68.0 also
                                                                            // becomes 293.15.
                                                                            if (unit.toUpperCase(Locale.ENGLISH).equalsIgnoreCase("celsius")) { // celsius
                                                                                float t1 = Float.parseFloat(temp);
                                                                                mTempOrg = t1 + 273.15f;
                                                                            } else {
                                                                                float t1 = Float.parseFloat(temp);
                                                                                mTempOrg = (((t1 - 32.0f) * 5) / 9) + 273.15f;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                } else if (pd2 == 3) {
                                                    NodeList loc = prodNode2.getChildNodes();                           // time 3
                                                    for (int ld = 0; ld < loc.getLength(); ld++) {
                                                        org.w3c.dom.Node locNode = loc.item(ld);
                                                        if (locNode.getNodeName().equalsIgnoreCase("location")) {
                                                            NodeList nList = locNode.getChildNodes();                   // loc 1
                                                            // The first six children of this location element
                                                            // are searched for the symbol element.
                                                            for (int nd = 0; nd < 6 && nd < nList.getLength(); nd++) {
                                                                if (nd < 6) {
                                                                    org.w3c.dom.Node tNode = nList.item(nd);
                                                                    if (tNode != null && tNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                                                                        Log.d(TAG, " - - - - || " + tNode.getNodeName() + " " + ld);
                                                                        if (tNode.getNodeName().equalsIgnoreCase("symbol")) {
                                                                            Element el = (Element) tNode;
                                                                            Log.d(TAG, " - - - - || = " + el.getAttribute("id"));
                                                                            Log.d(TAG, " - - - - || = " + el.getAttribute("number"));
                                                                            // The symbol's number attribute, not its id, is the
                                                                            // key into the YR description maps.
                                                                            String idw = el.getAttribute("number");
                                                                            try {
                                                                                description = Tools.mLongWeatherYrno.get(idw);
                                                                            } catch (Exception e) {
                                                                                Log.e(TAG, "get desc " + e.getMessage());
                                                                                description_short = "not available";
                                                                            }
                                                                            try {
                                                                                description_short = Tools.mShortWeatherYrno.get(idw);
                                                                            } catch (Exception e) {
                                                                                Log.e(TAG, "get short desc " + e.getMessage());
                                                                                description_short = "not available";
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                }
                // Reached after every branch; an unknown provider string assigns nothing, so it is
                // marked not sendable here.
                if(description != null && description_short != null) {
                    // OK
                } else {
                    doNotSend = true;
                }

            } catch (JSONException e) {
                doNotSend = true;
                e.printStackTrace();
                Log.e(TAG, "JSONException " + e.getMessage());
            } catch (Exception e) {
                doNotSend = true;
                e.printStackTrace();
                Log.e(TAG, "Weather error " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String strFromDoInBg) {
            // Cleared first so a retry or a later location callback can start a new task.
            isDownloadingWeather = false;

            if(doNotSend) {
                numTries++;
                Log.e(TAG, "Weather error doNotSent = " + doNotSend + " tries: " + numTries + " " + getNowTime());
                // Failures one to three each post a checkWeather five minutes later, and the
                // fourth failure stops the service; the number logged next is the coming attempt,
                // for example 2 after the first failure.
                if(numTries<=3 && !isNewTrySet) {
                    Log.e(TAG, "Weather call " + (numTries+1));
                    Runnable runnable = new Runnable() {
                        public void run() {
                            checkWeather();
                        }
                    };
                    isNewTrySet = true;
                    Handler handler = new Handler();
                    // 5 * 60 * 1000 = 300000 ms; the service keeps running while it waits.
                    handler.postDelayed(runnable, 5 * 60 * 1000);

                } else {
                    stopMyService();
                }
            } else {
                // On success, sendWeatherDataToWatch posts the stop itself.
                sendWeatherDataToWatch(description_short, description, mTempOrg, icon, location);
            }
        }
    }

    private void checkBatteryService() {

        Log.v(TAG, "checkBatteryService from weather service");

        getApplicationContext().getApplicationContext().getSharedPreferences(SETTINGS_KEY, Context.MODE_PRIVATE);
        // Both flags are fixed to true, so the outcome depends only on whether BatteryService is
        // already running.
        boolean isBatOn = true;
        boolean isBatOnTop = true;

        // When it is not running, it is started and AlarmsHelper.stopRequestFromWatchAlarms is
        // called.
        if((isBatOn || isBatOnTop) && !Tools.isMyServiceRunning(BatteryService.class, false, getApplicationContext())) {
            Intent i = new Intent(getApplicationContext(), BatteryService.class);
            getApplicationContext().startService(i);
            AlarmsHelper.stopRequestFromWatchAlarms(this.getApplicationContext());
            Log.v(TAG, "runService BatteryService, from weather service");
        } else {
            Log.v(TAG, "No need to restart battery service");
        }
    }

}
