/*
 * Holds the config keys and defaults shared by the watch face, and helpers that read and write its
 * config as a Wearable data item. A write runs through fetchConfigDataMap: it finds the local node
 * id, builds a wear URI, reads the item through DataItemResultCallback, then merges the result
 * with the requested keys. The merged map is stored by putConfigDataItem, or, for an answer
 * request, a ping goes to every connected node instead. The four glass strings are static state:
 * the merge sets them and the ping reads them. The lookup maps for alpha levels and weather icons
 * stay null until initAlphaMap and initIcons have run; the remaining helpers convert Kelvin
 * temperatures, format dates and shift colors in HSV.
 */
package com.veldefen.zodiac;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Helper class for working with preferences.
 *
 */
public final class WatchFaceUtil {
    /**
     * Tag for Log
     */
    private static final String TAG = "WatchFaceEngine";


    /**
     * Path of the config data item and of the messages to the companion.
     */
    static public final String PATH_WITH_FEATURE = "/zodiac_face_config/watch_zod";

    // Preference name key for saving time & for showing in watchface
    static public final  String SETTINGS_KEY = "zodiac_settings";

    /**
     * When this boolean is true in a request to overwriteKeysInConfigDataMap, nothing is written;
     * a ping to the companion may be sent instead.
     */
    static public final String REQUEST_ANSWER = "zodiac_rean";

    /**
     * Default for the Celsius toggle stored under WEATHER_ISCELS: false.
     */
    static public final boolean VAL_ISCELS = false;
    static public final String WEATHER_ISCELS = "zodiac_weather_iscels";
    static public final String WEATHER_TEMP = "zodiac_weather_temp";
    static public final String WEATHER_SHORT = "zodiac_weather_short_desc";
    static public final String WEATHER_LOC = "zodiac_weather_loc";
    static public final String WEATHER_DESC = "zodiac_weather_desc";
    static public final String WEATHER_ICON = "zodiac_weather_icon";
    static public final String WEATHER_SUNSET = "zodiac_weather_sunset";
    static public final String WEATHER_SUNRISE = "zodiac_weather_sunrise";
    static public final String WEATHER_WHEN = "zodiac_weather_when";
    static public final String WEATHER_HOUR = "zodiac_weather_hour";
    static public final String WEATHER_ISTEMP = "zodiac_weather_istemp";
    static public final String WEATHER_ISICON = "zodiac_weather_isicon";

    static public  final String SHOW_A_D = "zodiac_s_a_d";
    static public  final String SHOW_A_N = "zodiac_s_a_n";
    static public  final String SHOW_RBG_D = "zodiac_s_rbg_d";
    static public  final String SHOW_RBG_N = "zodiac_s_rbg_n";

    static public final String IS_PLAIN_BG = "zodiac_is_plain_bg";

    static public final String BATTERY_POS = "zodiac_bat_pos";
    static public final String BATTERY_SHA = "zodiac_bat_sha";
    static public final String BATTERY_ONOFF = "zodiac_bat_onoff";

    static public final String HANDS_TYPE = "zodiac_hands_type";
    public static final String ALPHA_OUTLINES = "zodiac_ALPHA_OUTLINES";
    public static final String ALPHA_DIGITALT = "zodiac_ALPHA_DIGITALT";


    // Keys for Digital Time
    static public final String IS_LEAD_ZERO  = "zodiac_is_l_zero";
    static public final String TIME_SHOW = "zodiac_smooth_timeshow_key";
    static public final String TAIL_SECS = "zodiac_tail_secs_key";
    static public final String TAIL_SECS_SIMPLY = "zodiac_tail_secs_simply_key";
    static public final String SHOW_SECONDS ="zodiac_show_seconds";
    static public final String MY_OWN_TEXT = "zodiac_my_own_text";
    static public final String IS_MY_OWN_TEXT = "zodiac_is_my_own_text";

    // Default percent Text1
    static public final  String UP1_TEXT_KEY = "zodiac_up_level1_key";
    static public final  String BT1_TEXT_KEY = "zodiac_bt_level1_key";
    static public final  String INITIALS_U = "zodiac_in_u";
    static public final  String INITIALS_B = "zodiac_in_b";

    // Default percent Text2
    static public final  String UP2_TEXT_KEY = "zodiac_up_level2_key";
    static public final  String BT2_TEXT_KEY = "zodiac_by_level2_key";
    static public final  String INITIALS_L = "zodiac_in_l";
    static public final  String INITIALS_R = "zodiac_in_r";


    /// Default level of Batteries
    static public final  String BAT_LEVEL = "zodiac_key_level";

    /// Default for interval between show steps
    static public final String INTERVAL_KEY_STEPS = "zodiac_interval_steps_key";
    static public final String STEPS_COUNT = "zodiac_steps_count";
    static public final String STEPS_ROUND = "zodiac_steps_round";

    // Keys for the shadowed glass and its four sides
    static public final String SHADOW_GLASS  = "zodiac_shadow_glass_key";
    static public final String GLASS_TOP  = "zodiac_shadow_glass_top_key";
    static public final String GLASS_BOT  = "zodiac_shadow_glass_bot_key";
    static public final String GLASS_LEF  = "zodiac_shadow_glass_lef_key";
    public static final String GLASS_RIG = "zodiac_shadow_glass_rig_key";

    // Toggle for the dimmed card mode
    static public final String IS_DIM_CARD  = "z_isdimcard";

    // using percents from companion
    public static final String USING_PBAT = "z_u_pbat";
    public static final String USING_STEPS = "z_u_steps";


    // Keys of the ping message to the companion
    public static final String KEY_PING = "ping_to_companion";
    public static final String KEY_WEATHER = "ping_to_companion_weather";

    public static final String KEY_ENABLE_STEPS_WATCH = "zodiac_is_steps_watch_enabled";
    public static final String KEY_OKG_POS = "OKG_POS";



    // Colors map

    public static final String KEY_COLOR_01 = "zodiac_key_color_01";
    public static final String KEY_COLOR_02 = "zodiac_key_color_02";
    public static final String KEY_COLOR_03 = "zodiac_key_color_03";
    public static final String KEY_COLOR_04 = "zodiac_key_color_04";
    public static final String KEY_COLOR_05 = "zodiac_key_color_05";
    public static final String KEY_COLOR_06 = "zodiac_key_color_06";

    public static final String KEY_COLOR_14 = "zodiac_key_color_14";
    public static final String KEY_COLOR_15 = "zodiac_key_color_15";
    public static final String KEY_COLOR_16 = "zodiac_key_color_16";
    public static final String KEY_COLOR_17 = "zodiac_key_color_17";
    public static final String KEY_COLOR_18 = "zodiac_key_color_18";
    public static final String KEY_COLOR_19 = "zodiac_key_color_19";
    public static final String KEY_COLOR_20 = "zodiac_key_color_20";
    public static final String KEY_COLOR_21 = "zodiac_key_color_21";

    public static final String KEY_COLOR_22 = "zodiac_key_color_22";
    public static final String KEY_COLOR_23 = "zodiac_key_color_23";
    public static final String KEY_COLOR_24 = "zodiac_key_color_24";
    public static final String KEY_COLOR_25 = "zodiac_key_color_25";
    public static final String KEY_COLOR_26 = "zodiac_key_color_26";



    /**
     * The keys for config utils, for faster use
     */
    public static final String KEY_COLOR = "LEAD_COLOR";
    public static final String KEY_TEXT_COLOR = "TEXT_COLOR";
    public static final String KEY_CARD = "CARD_FORM";




    // Red frame -- digits
    static public final String TINT_U_R = "zodiac_TINT_U_R";
    static public final String TINT_R_R = "zodiac_TINT_R_R";
    static public final String TINT_B_R = "zodiac_TINT_B_R";
    static public final String TINT_L_R = "zodiac_TINT_L_R";
    static public final String KEY_VAL_ALPHA_RINGS = "KEY_VAL_ALPHA_RINGS";
    static public final String KEY_VAL_ALPHA_RINGS_DIM = "KEY_VAL_ALPHA_RINGS_DIM";
    static public final String KEY_TINT_HANDS = "KEY_TINT_HANDS";
    static public final String KEY_TINT_SECONDS = "KEY_TINT_SECONDS";
    static public final String KEY_TINT_HANDS_DIM = "KEY_TINT_HANDS_DIM";
    static public final String KEY_TINT_SECONDS_DIM = "KEY_TINT_SECONDS_DIM";


    static public final String KEY_HIDEAMPM = "HIDE_AMPM";
    static public final String KEY_TRANSLUCENT = "TRANSLUCENT_CARDS";

    static public final String KEY_SWEEPING = "SWEEPING_SECS";
    static public final String TINT_DECRING = "zodiac_TINT_DECRING";
    static public final String PULSING_SECS = "zodiac_PULSING_SECS";


    static public final String KEY_ALPHA_TEXT = "ALPHA_TEXT";
    public static final String KEY_LEFT_ARC = "LEFT_ARC";
    public static final String KEY_RIGHT_ARC = "RIGHT_ARC";

    static public final String TINT_BG = "zodiac_TINT_BG";
    static public final String TINT_BGDIM = "zodiac_TINT_BGDIM";
    static public final String TINT_BGVAL = "zodiac_TINT_BGVAL";
    static public final String TINT_BGDIMVAL = "zodiac_TINT_BGDIMVAL";

    static public final String TINT_BGDIMVAL_SIGNS = "zodiac_TINT_BGDIM_SIGNS";
    static public final String TINT_BGVAL_SIGNS = "zodiac_TINT_BGVAL_SIGNS";
    static public final String ZOD_OUTLN = "zodiac_ZOD_OUTLN";
    static public final String ZOD_GLOW = "zodiac_ZOD_GLOW";
    static public final String ZOD_OUTLN_DIM = "zodiac_ZOD_OUTLN_DIM";
    static public final String ZOD_GLOW_DIM = "zodiac_ZOD_GLOW_DIM";

    static public final String SHOW_NUMBERS  = "zodiac_SHOW_NUMBERS";
    static public final String SHOW_NUMBERS_DIM  = "zodiac_SHOW_NUMBERS_DIM";


    static public final String SHOW_L_R_DIM = "zodiac_SHOW_L_R_DIM";
    static public final String SHOW_R_R_DIM = "zodiac_SHOW_R_R_DIM";
    static public final String SHOW_B_R_DIM = "zodiac_SHOW_B_R_DIM";
    static public final String SHOW_T_R_DIM = "zodiac_SHOW_T_R_DIM";
    public static final String KEY_SOFF = "zodiac_soff";
    public static final String KEY_TORCH = "KEY_TORCH";
    public static final String ZODIAC_TEXT = "zodiac_zodiac_text";
    public static final String KEY_DIMMOD = "DIM_MODE";


    public static final String DT_DAY = "zodiac_day";
    public static final String DT_MONTH = "zodiac_month";
    public static final String DT_YEAR = "zodiac_year";
    public static final String DT_HOUR = "zodiac_hour";
    public static final String DT_MINUTE = "zodiac_minute";

    static public final String KEY_COLOR_ZODIAC = "ZODIAC_COLOR";



    //default values
    public static final int VAL_TEXT_COLOR = parseColor("#00f0ff");

    /**
     * Kept both as a name and as a parsed int, so the same default is available as a string and as
     * a color value.
     */
    static public final String COLOR_NAME_DEFAULT_AND_AMBIENT_DIGITS = "#d70c0c";
    /**
     * Parsed during class initialization, so a name Color.parseColor rejects would make the class
     * fail to load.
     */
    static public final int COLOR_VALUE_DEFAULT_AND_AMBIENT_DIGITS = parseColor(COLOR_NAME_DEFAULT_AND_AMBIENT_DIGITS);

    static public final  String GPOS_VAL = "top";
    static public final  String DIMMMOD_VAL = "color";

    static public final  String CARD_VAL = "short";
    static public final  boolean SWEEPING_VAL = false;
    static public final  boolean TRANSLUCENT_VAL = true;
    /**
     * This default is one of the three keys ("low", "standard", "high") that initAlphaMap puts in
     * every alpha map.
     */
    static public final  String VAL_ALPHA_TEXT = "standard";
    /**
     * checkBat matches this text as a substring, so any glass value that contains "phone battery"
     * counts as using the phone battery.
     */
    static public final String VAL_LEFT_ARC = "phone battery";
    static public final String VAL_RIGHT_ARC = "watch battery";
    // Maps
    static public Map <String, Integer> mAlphaMain;
    /**
     * These four maps are null until initAlphaMap runs, and each call replaces them with new
     * instances.
     */
    static public Map <String, Integer> mAlphaAmb;
    static public Map <String, Integer> mAlphaImgMain;
    static public Map <String, Integer> mAlphaImgAmb;

    /**
     * Lowercases the name first, so hex digits and color names are passed to Color.parseColor in
     * one case whatever case the caller used.
     */
    private static int parseColor(String colorName) {
        return Color.parseColor(colorName.toLowerCase());
    }

    /**
     * Pads to at least two digits with zeros: 7 gives "07", 12 gives "12", 123 stays "123".
     */
    public static String normalize(int num){
        return String.format("%02d", num);
    }

    /**
     * Runs two asynchronous steps, getting the local node and then reading the data item, and
     * calls the callback only from the second one. If reading the item fails, the callback is
     * never called.
     */
    public static void fetchConfigDataMap(final GoogleApiClient client,
                                          final FetchConfigDataMapCallback callback) {
        Wearable.NodeApi.getLocalNode(client).setResultCallback(
                new ResultCallback<NodeApi.GetLocalNodeResult>() {
                    @Override
                    public void onResult(NodeApi.GetLocalNodeResult getLocalNodeResult) {
                        String localNode = getLocalNodeResult.getNode().getId();
                        Uri uri = new Uri.Builder()
                                .scheme("wear")
                                .path(PATH_WITH_FEATURE)
                                .authority(localNode)
                                .build();
                        Wearable.DataApi.getDataItem(client, uri)
                                .setResultCallback(new DataItemResultCallback(callback));
                    }
                }
        );
    }

    /**
     * Overwrites (or sets, if not present) the keys in the current config {@link DataItem} with
     * the ones appearing in the given {@link DataMap}. If the config DataItem doesn't exist,
     * it's created.
     * <p/>
     * For a config from a preset, only the weather keys of the current config are kept.
     * If an answer is requested, nothing is written and a ping is sent to the companion instead.
     */
    public static void overwriteKeysInConfigDataMap(final GoogleApiClient googleApiClient,
                                                    final DataMap configKeysToOverwrite,
                                                    final Context context) {
        // All of the merge work happens inside the fetch callback, so nothing is written until the
        // current config has been read.
        WatchFaceUtil.fetchConfigDataMap(googleApiClient,
                new FetchConfigDataMapCallback() {
                    @Override
                    public void onConfigDataMapFetched(DataMap currentConfig) {

                        // Only the request decides whether the config comes from a preset. The
                        // current config's copy of this key is never read here.
                        boolean fromPreset = configKeysToOverwrite.getBoolean("IS_FROM_PRESET", false);
                        boolean rean = configKeysToOverwrite.getBoolean(REQUEST_ANSWER, false);
                        // The four glass values are kept in static fields because the ping built
                        // later reads them to set USING_PBAT and USING_STEPS. A request without
                        // these keys keeps the glasses of the current config.
                        mGlassTop = configKeysToOverwrite.getString(GLASS_TOP, currentConfig.getString(GLASS_TOP, ""));
                        mGlassBottom = configKeysToOverwrite.getString(GLASS_BOT, currentConfig.getString(GLASS_BOT, ""));
                        mGlassLeft = configKeysToOverwrite.getString(GLASS_LEF, currentConfig.getString(GLASS_LEF, ""));
                        mGlassRight = configKeysToOverwrite.getString(GLASS_RIG, currentConfig.getString(GLASS_RIG, ""));

                        //Process preset
                        DataMap newConfig = new DataMap();
                        // In the preset branch, newConfig stays empty. The old config is dropped
                        // except for the seven weather keys copied into the request below.
                        // WEATHER_WHEN, WEATHER_HOUR and the weather toggles are not carried over.
                        if (fromPreset) {
                            try {

                                // These puts change the caller's own DataMap, so after the call
                                // the caller's map also holds the copied weather values.
                                configKeysToOverwrite.putString(WEATHER_DESC,
                                        currentConfig.getString(WEATHER_DESC, ""));
                                configKeysToOverwrite.putString(WEATHER_SHORT,
                                        currentConfig.getString(WEATHER_SHORT, ""));
                                configKeysToOverwrite.putFloat(WEATHER_TEMP,
                                        currentConfig.getFloat(WEATHER_TEMP, 0));
                                configKeysToOverwrite.putString(WEATHER_ICON,
                                        currentConfig.getString(WEATHER_ICON, ""));
                                configKeysToOverwrite.putString(WEATHER_LOC,
                                        currentConfig.getString(WEATHER_LOC, ""));
                                configKeysToOverwrite.putLong(WEATHER_SUNSET,
                                        currentConfig.getLong(WEATHER_SUNSET, 0));
                                configKeysToOverwrite.putLong(WEATHER_SUNRISE,
                                        currentConfig.getLong(WEATHER_SUNRISE, 0));
                            } catch (Exception e) {
                                Log.d(TAG, "Config is from preset, recreating weather error: " + e.getMessage());
                            }
                            Log.d(TAG, "Config is from preset");
                        } else {
                            // Without a preset, every current key is kept and the preset flag is
                            // forced to false, so the next plain update also starts from the full
                            // config.
                            newConfig.putAll(currentConfig);
                            newConfig.putBoolean("IS_FROM_PRESET", false);
                        }

                        // An answer request writes nothing and sends a ping only while
                        // isFaceSelected is true. Otherwise the request is dropped.
                        if (rean) {
                            if (isFaceSelected()) {
                                sendPingToCompanionManual(googleApiClient, true);
                            }
                        } else {
                            // The request is merged last, so its keys replace current values of
                            // the same name, and keys it omits keep their current values.
                            newConfig.putAll(configKeysToOverwrite);
                            putConfigDataItem(googleApiClient, newConfig);
                        }
                    }
                });
    }

    private static boolean isFaceSelected() {
        return isFaceSelected;
    }

    /**
     * Starts false, so pings from overwriteKeysInConfigDataMap are suppressed until this flag is
     * set to true.
     */
    public static boolean isFaceSelected = false;

    /**
     * Finds the connected nodes asynchronously and sends each one the same small DataMap as a
     * message on PATH_WITH_FEATURE.
     */
    private static void sendPingToCompanionManual(final GoogleApiClient mGoogleApiClient,
                                                  final boolean valueToSend) {
        Log.i(TAG, "sendPingToCompanionManual UTILS");

        // Send message data to companion device asynchronously
        Wearable.NodeApi.getConnectedNodes(mGoogleApiClient)
                .setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                    @Override
                    public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
                        final List<Node> nodes = getConnectedNodesResult.getNodes();

                        final DataMap newConfig = new DataMap();
                        // KEY_PING is always true. KEY_WEATHER carries valueToSend, which the only
                        // call above passes as true.
                        newConfig.putBoolean(WatchFaceUtil.KEY_PING, true);
                        newConfig.putBoolean(WatchFaceUtil.KEY_WEATHER, valueToSend);
                        // Joins the four glass values so each check looks at one string. For
                        // example, "steps" + "phone battery" + "" + "" makes both flags true.
                        String glasses = mGlassTop + mGlassBottom + mGlassLeft + mGlassRight;
                        boolean usingPercBat = checkBat(glasses);
                        boolean usingSteps = checkSteps(glasses);
                        newConfig.putBoolean(USING_PBAT, usingPercBat);
                        newConfig.putBoolean(USING_STEPS, usingSteps);

                        // Serialized once, so every node receives identical bytes.
                        byte[] rawData = newConfig.toByteArray();
                        // Go through the nodes and send the message to each one
                        for (Node node : nodes) {
                            // One message per connected node. The send results are not checked,
                            // and with no connected nodes nothing is sent.
                            Wearable.MessageApi.sendMessage(
                                    mGoogleApiClient,
                                    node.getId(),
                                    PATH_WITH_FEATURE,            // Path of message
                                    rawData                       // Byte array data
                            );
                            Log.i(TAG, "Sent ping to " + node.getDisplayName());

                        }
                    }
                });
    }

    /**
     * Returns false for null. Because VAL_LEFT_ARC is "phone battery", it already matches "phone
     * battery colored icon" and "phone battery percent". For example, "watch battery" gives false
     * and "both batteries" gives true.
     */
    public static boolean checkBat(String glasses){
        boolean using_pbat = false;

        if (glasses != null
                && (glasses.contains(VAL_LEFT_ARC)
                || glasses.contains("both batteries")
                || glasses.contains("phone battery colored icon")
                || glasses.contains("both batteries colored icon")
                || glasses.contains("phone battery percent")
        )
                ) {
            using_pbat = true;
        }

        return using_pbat;
    }

    /**
     * True for any string containing "steps" anywhere, whichever glass held it. Null gives false.
     */
    public static boolean checkSteps(String glasses){
        boolean using_steps = false;

        if (glasses != null
                && (glasses.contains("steps")
        )
                ) {
            using_steps = true;
        }

        return using_steps;
    }

    /**
     * Creates the request on the same path that fetchConfigDataMap reads and copies the whole map
     * into it, so the stored item holds exactly the keys of newConfig. That is why callers pass
     * the merged config rather than just the changed keys.
     */
    public static void putConfigDataItem(GoogleApiClient googleApiClient, DataMap newConfig) {
        PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(WatchFaceUtil.PATH_WITH_FEATURE);
        DataMap configToPut = putDataMapRequest.getDataMap();
        configToPut.putAll(newConfig);
        Log.d(TAG, "applying, putting keys: " + newConfig.keySet().size());
        Wearable.DataApi.putDataItem(googleApiClient, putDataMapRequest.asPutDataRequest())
                .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                                       @Override
                                       public void onResult(DataApi.DataItemResult dataItemResult) {
                                           // The put result is only logged, and only when DEBUG
                                           // logging is enabled for the tag; a failure does not
                                           // reach the caller.
                                           if (Log.isLoggable(TAG, Log.DEBUG)) {
                                               Log.d(TAG, "putDataItem result status: " + dataItemResult.getStatus());
                                           }
                                       }
                                   }
                );
    }

    /**
     * Builds four maps keyed by "low", "standard" and "high"; get on any other key returns null.
     * Text alpha rises with the level (15/35/55 in the main maps, 25/45/65 in the ambient ones).
     * Image values fall as the level rises (225/185/145 and 185/145/125).
     */
    public static void initAlphaMap(){
        mAlphaMain = new HashMap<>();
        mAlphaAmb = new HashMap<>();

        mAlphaImgMain = new HashMap<>();
        mAlphaImgAmb = new HashMap<>();

        mAlphaMain.put("low", 15);
        mAlphaMain.put("standard", 35);
        mAlphaMain.put("high", 55);

        mAlphaAmb.put("low", 25);
        mAlphaAmb.put("standard", 45);
        mAlphaAmb.put("high", 65);

        //Images dim
        mAlphaImgMain.put("low", 225);
        mAlphaImgMain.put("standard", 185);
        mAlphaImgMain.put("high", 145);

        //Images amb
        mAlphaImgAmb.put("low", 185);
        mAlphaImgAmb.put("standard", 145);
        mAlphaImgAmb.put("high", 125);
    }


    /**
     * Interface for a callback to be invoked after the current config {@link DataMap} has been
     * fetched.
     */
    public interface FetchConfigDataMapCallback {
        /**
         * Callback invoked with the current config {@link DataMap} for
         * {@link WatchFaceUtil#PATH_WITH_FEATURE}.
         */
        void onConfigDataMapFetched(DataMap config);
    }

    /**
     * Callback that passes the fetched config {@link DataMap} for {@link WatchFaceUtil#PATH_WITH_FEATURE}
     * on, or an empty one if there is no data item.
     */
    private static class DataItemResultCallback implements ResultCallback<DataApi.DataItemResult> {

        /**
         * Receives the fetched map; set once in the constructor.
         */
        private final FetchConfigDataMapCallback mCallback;

        public DataItemResultCallback(FetchConfigDataMapCallback callback) {
            mCallback = callback;
        }

        @Override
        public void onResult(DataApi.DataItemResult dataItemResult) {
            // On a failed status, mCallback is not called at all, so a pending overwrite does
            // nothing.
            if (dataItemResult.getStatus().isSuccess()) {
                if (dataItemResult.getDataItem() != null) {
                    DataItem dataItem = dataItemResult.getDataItem();
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                    DataMap config = dataMapItem.getDataMap();
                    mCallback.onConfigDataMapFetched(config);
                } else {

                    // A missing item gives an empty map, so the first overwrite creates the item
                    // with just the requested keys.
                    mCallback.onConfigDataMapFetched(new DataMap());

                }
            }
        }


    }


    /**
     * Suppresses default constructor for noninstantiability.
     */
    private WatchFaceUtil() {
    }

    // ---- ICONS
    public static Map<String, Integer> mDayIcons;
    /**
     * Like mDayIcons, this stays null until initIcons runs. Keys are lowercase weather
     * descriptions matched exactly.
     */
    public static Map<String, Integer> mNightIcons;

    /**
     * Fills both maps in two batches. A later put on the same key replaces the earlier value:
     * "thunderstorm" maps to storm by day and cloud_storm by night. "fog" exists only in the night
     * map, while both maps have "foggy" and "mist".
     */
    public static void initIcons() {
        mDayIcons = new HashMap<>();
        mNightIcons = new HashMap<>();
        mDayIcons.put("clear sky", R.drawable.sun);
        mDayIcons.put("few clouds", R.drawable.cloud_sun);
        mDayIcons.put("scattered clouds", R.drawable.cloud);
        mDayIcons.put("broken clouds", R.drawable.cloud);
        mDayIcons.put("shower rain", R.drawable.cloud_drizzle_sun);
        mDayIcons.put("rain", R.drawable.cloud_rain);
        mDayIcons.put("thunderstorm", R.drawable.storm);
        mDayIcons.put("snow", R.drawable.cloud_snow);
        mDayIcons.put("snow showers", R.drawable.cloud_snow);
        mDayIcons.put("mist", R.drawable.cloud_fog);


        mNightIcons.put("clear sky", R.drawable.moon);
        mNightIcons.put("few clouds", R.drawable.cloud_moon);
        mNightIcons.put("scattered clouds", R.drawable.cloud);
        mNightIcons.put("broken clouds", R.drawable.cloud);
        mNightIcons.put("shower rain", R.drawable.cloud_drizzle_moon);
        mNightIcons.put("rain", R.drawable.cloud_rain);
        mNightIcons.put("thunderstorm", R.drawable.cloud_storm);
        mNightIcons.put("snow showers", R.drawable.cloud_snow);
        mNightIcons.put("snow", R.drawable.cloud_snow);
        mNightIcons.put("mist", R.drawable.cloud_fog);


        // This second batch adds shorter descriptions and repeats some keys ("thunderstorm",
        // "rain") with the same drawables, so the repeats change nothing.
        mDayIcons.put("storm",R.drawable.cloud_storm);
        mDayIcons.put("hurricane",R.drawable.storm);
        mDayIcons.put("thunderstorm",R.drawable.storm);
        mDayIcons.put("rain",R.drawable.cloud_rain);
        mDayIcons.put("rain and snow",R.drawable.cloud_rain_snow_sun);
        mDayIcons.put("sleet",R.drawable.cloud_hail_sun_alt);
        mDayIcons.put("drizzle",R.drawable.cloud_drizzle_sun);
        mDayIcons.put("shower",R.drawable.cloud_drizzle_sun);
        mDayIcons.put("hail",R.drawable.cloud_hail_sun_alt);
        mDayIcons.put("dust",R.drawable.cloud_fog);
        mDayIcons.put("foggy",R.drawable.cloud_fog);
        mDayIcons.put("haze",R.drawable.cloud_fog);
        mDayIcons.put("smoky",R.drawable.cloud_fog);
        mDayIcons.put("blustery",R.drawable.cloud);
        mDayIcons.put("windy",R.drawable.cloud);
        mDayIcons.put("cold",R.drawable.cloud);
        mDayIcons.put("clouds",R.drawable.cloud);
        mDayIcons.put("clear",R.drawable.sun);
        mDayIcons.put("fair",R.drawable.sun);
        mDayIcons.put("rain",R.drawable.cloud_rain);
        mDayIcons.put("hot",R.drawable.sun);

        mDayIcons.put("showers",R.drawable.cloud_drizzle_sun);
        mDayIcons.put("light rain",R.drawable.cloud_drizzle_sun);

        mNightIcons.put("storm",R.drawable.cloud_storm);
        mNightIcons.put("hurricane",R.drawable.cloud_storm);
        mNightIcons.put("thunderstorm",R.drawable.cloud_storm);
        mNightIcons.put("rain",R.drawable.cloud_rain);
        mNightIcons.put("rain and snow",R.drawable.cloud_rain_snow_moon);
        mNightIcons.put("sleet",R.drawable.cloud_hail_moon_alt);
        mNightIcons.put("drizzle",R.drawable.cloud_drizzle_moon);
        mNightIcons.put("shower",R.drawable.cloud_drizzle_moon);
        mNightIcons.put("hail",R.drawable.cloud_hail_moon_alt);
        mNightIcons.put("dust",R.drawable.cloud_fog);
        mNightIcons.put("foggy",R.drawable.cloud_fog);
        mNightIcons.put("fog",R.drawable.cloud_fog);
        mNightIcons.put("haze",R.drawable.cloud_fog);
        mNightIcons.put("smoky",R.drawable.cloud_fog);
        mNightIcons.put("blustery",R.drawable.cloud);
        mNightIcons.put("windy",R.drawable.cloud);
        mNightIcons.put("cold",R.drawable.cloud);
        mNightIcons.put("clouds",R.drawable.cloud);
        mNightIcons.put("clear",R.drawable.moon);
        mNightIcons.put("fair",R.drawable.moon);
        mNightIcons.put("rain",R.drawable.cloud_rain);
        mNightIcons.put("hot",R.drawable.moon);

        mNightIcons.put("showers",R.drawable.cloud_drizzle_moon);
        mNightIcons.put("light rain",R.drawable.cloud_drizzle_moon);

    }




    /**
     * The glass fields start empty, so a ping sent before any overwrite reports both USING_PBAT
     * and USING_STEPS as false.
     */
    private static String mGlassTop = "";
    private static String mGlassBottom = "";
    private static String mGlassLeft = "";
    private static String mGlassRight = "";
    public static SurfaceHolder globalScreenHolder;


    // Temperatures arrive in Kelvin; 0 or below means no value
    public static int getCelsiusFromTemp(float t) {
        // Rounds Kelvin minus 273.15 to the nearest degree: 293.15 gives 20. Any t at or below 0
        // returns 0, the same result as 273.15 K.
        int Cels = 0;
        if (t > 0f) {
            Cels = Math.round(t - 273.15f);
        }
        return Cels;
    }

    /**
     * Rounds to whole Celsius before converting: 300 K gives 27 °C, then 9 * 27 / 5 + 32 = 80.6,
     * which rounds to 81. Any t at or below 0 returns 0.
     */
    public static int getFahrFromTemp(float t) {
        int Fahr = 0;
        int Cels = Math.round(t - 273.15f);
        if (t > 0f) {
            Fahr = Math.round(9 * Cels / 5f + 32);
        }
        return Fahr;
    }

    /**
     * Removes every '<' and '>' from the pattern and formats the current time with it. The default
     * locale is used unless engLocBased is true; then English is used, so "<EEE>" gives an English
     * day name. If formatting throws, the result is the pattern wrapped in angle brackets.
     */
    public static String getDateString(String example, boolean engLocBased, boolean isAmb) {
        String buf = "<" + example + ">";
        try {
            String format = example.replaceAll("<", "");
            format = format.replaceAll(">", "");
            Calendar cal = Calendar.getInstance();
            // An invalid pattern makes the SimpleDateFormat constructor throw, which leaves buf as
            // "<" + example + ">".
            SimpleDateFormat dftb = new SimpleDateFormat(format);
            if (engLocBased) {
                dftb = new SimpleDateFormat(format, Locale.ENGLISH);
            }
            buf = dftb.format(cal.getTime());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        // In ambient mode, a seconds-only pattern ("s" to "ssss") gives an empty string. The test
        // uses the raw example, so "<ss>" is still formatted.
        if (isAmb && (example.equals("s") || example.equals("ss") || example.equals("sss") || example.equals("ssss"))) {
            buf = "";
        }
        return buf;
    }


    /**
     * Returns the last character of the decimal form. The "0000" prefix keeps the string from
     * being empty. For example, 123 gives "3" and -7 gives "7".
     */
    public static String lastLetter(int value) {
        String text = "0000" + value;
        return text.substring(text.length() - 1, text.length());
    }

    /**
     * Keeps hue and saturation and scales brightness to 40%: a color with brightness 1.0 drops to
     * 0.4. Color.HSVToColor(float[]) returns an opaque color, so any input alpha is lost.
     */
    public static int darken(int col) {
        float[] hsv = new float[3];
        Color.colorToHSV(col, hsv);
        hsv[2] *= 0.4f;
        return Color.HSVToColor(hsv);
    }

    /**
     * Scales both saturation and brightness by 1.3: 0.5 becomes 0.65. A grey with saturation 0
     * stays grey and only gets brighter. As in darken, the result is opaque.
     */
    public static int lighten(int col) {
        float[] hsv = new float[3];
        Color.colorToHSV(col, hsv);
        hsv[1] *= 1.3f;
        hsv[2] *= 1.3f;
        return Color.HSVToColor(hsv);
    }

}
