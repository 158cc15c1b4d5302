/*
 * Holds the app's shared constants and static helpers: string keys for stored settings, default
 * alarm and step intervals, alarm ids, and lookup tables. initShorts fills three weather maps: one
 * turns condition phrases into short labels, and two turn condition codes into short or long
 * labels. initStrShort fills a map from settings keys to short codes. All four map fields stay
 * null until the matching init method has run, so those calls must come before any read. The other
 * helpers stand alone: a running-service check, two-digit number padding, opening a mail compose
 * screen with a fallback, the offset between two time zones, and a boolean flag kept in the
 * settings preferences file.
 */
package com.veldefen.zodiac;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Has no instance state: every member is static, so callers use the class name and all callers
 * share the same map fields.
 */
public class Tools {

    /**
     * These two strings, like the keys below, are matched as exact text, so changing one breaks
     * any sender or receiver that still uses the old value.
     */
    public static final String PATH_WITH_FEATURE = "/zodiac_face_config/watch_zod";
    public static final String REQUEST_ANSWER = "zodiac_rean";
    /**
     * Log tag used by every log call in isMyServiceRunning.
     */
    public static final String TAG = "ZodiacWatchFaceService";

    /**
     * Keys for the weather provider and for the weather and step refresh intervals; the stored
     * values are looked up by these exact strings.
     */
    public static final String PROVIDER_KEY = "zodiac_w_provider";
    public static final String INTERVAL_KEY = "zodiac_interval_wea_key";
    public static final String INTERVAL_KEY_STEPS = "zodiac_interval_steps_key";

    /**
     * Flag keys; their values are set and read outside this class.
     */
    public static final String IS_AFTER_BOOT = "zodiac_isab";
    public static final String KEY_SOFF = "zodiac_soff";

    public static final String MY_OWN_TEXT = "zodiac_my_own_text";
    public static final String ZODIAC_TEXT = "zodiac_zodiac_text";
    public static final String IS_MY_OWN_TEXT = "zodiac_is_my_own_text";
    public static final String IS_AFTER_CHANGE = "zodiac_change";

    /**
     * Scans the services that ActivityManager reports as running and returns true on the first one
     * whose class name equals serviceClass's fully qualified name. It returns false if the list
     * holds no match. If anything in the lookup throws, it returns the caller-supplied response
     * instead. On recent platform versions the running-services list covers only the caller's own
     * services, so this check is reliable only for a service in this app.
     */
    public static boolean isMyServiceRunning(Class<?> serviceClass, boolean response, Context cx) {
        Log.d(TAG, "isMyServiceRunning start");
        try {
            // Integer.MAX_VALUE asks for every entry rather than a capped count; a null list from
            // getSystemService or getRunningServices would throw and go to the catch below.
            for (ActivityManager.RunningServiceInfo service : ((ActivityManager)cx.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
                // The comparison uses the full package-qualified name, so a class with the same
                // simple name in another package does not match.
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    Log.d(TAG, "isMyServiceRunning = true");
                    return true;
                }
            }
        } catch(Exception e){
            Log.d(TAG, "isMyServiceRunning = false");
            // on failure the caller's fallback value is returned
            return response;
        }
        // Reached only when the loop finished without a match.
        Log.d(TAG, "isMyServiceRunning = false");
        return false;
    }



    // Shared Prefs
    public static final String KEY_VAL_ALPHA_RINGS = "KEY_VAL_ALPHA_RINGS";

    /**
     * Each ring alpha key comes in a normal and a dim form, so both forms can be stored
     * separately.
     */
    public static final String KEY_VAL_ALPHA_RINGS_DIM = "KEY_VAL_ALPHA_RINGS_DIM";

    /**
     * The constant's name and its stored string differ; code that reads the preference directly
     * must use the string value "zodiac_is_daily_enabled".
     */
    public static final String KEY_ENABLE_EXPERIMENTAL =  "zodiac_is_daily_enabled";
    public static final String KEY_ENABLE_STEPS =  "zodiac_is_steps_enabled";
    public static final String KEY_ENABLE_STEPS_WATCH =  "zodiac_is_steps_watch_enabled";
    public static final String KEY_ENABLE_WEATHER =  "zodiac_is_weather_enabled";

    /**
     * Colour keys 01 to 06. Keys 07 to 13 have no constants here; 07 to 10 appear only as literals
     * in initStrShort.
     */
    public static final String KEY_COLOR_01 = "zodiac_key_color_01";
    public static final String KEY_COLOR_02 = "zodiac_key_color_02";
    public static final String KEY_COLOR_03 = "zodiac_key_color_03";
    public static final String KEY_COLOR_04 = "zodiac_key_color_04";
    public static final String KEY_COLOR_05 = "zodiac_key_color_05";
    public static final String KEY_COLOR_06 = "zodiac_key_color_06";

    /**
     * Colour keys 14 to 26 continue after the gap; each one has its own short code in
     * initStrShort.
     */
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

    public static final String HANDS_TYPE = "zodiac_hands_type";





    /**
     * Name of the preferences file opened by savePingReceived and isPingReceived.
     */
    public static final String SETTINGS_KEY = "zodiac_settings";
    public static final String USING_STEPS = "z_u_steps";


    /**
     * Keys for the step count and its related time and rounding values. STEPS_TIME does not use
     * the "zodiac_" prefix the others share.
     */
    public static final String STEPS_COUNT = "zodiac_steps_count";
    public static final String STEPS_TIME = "steps_time_zod";
    public static final String STEPS_ROUND = "zodiac_steps_round";

    public static final String IS_DIM_CARD = "z_isdimcard";



    // key for cards
    public static final String SHOW_A_N = "zodiac_s_a_n";
    /**
     * Card display keys: an alpha key and a background key for each of the two suffixes N and D.
     */
    public static final String SHOW_RBG_N = "zodiac_s_rbg_n";
    public static final String SHOW_A_D = "zodiac_s_a_d";
    public static final String SHOW_RBG_D = "zodiac_s_rbg_d";

    /**
     * Glass shadow keys: one master key and one key for each of the four sides. All five have
     * short codes s21s to s25s.
     */
    public static final String SHADOW_GLASS = "zodiac_shadow_glass_key";
    public static final String GLASS_TOP = "zodiac_shadow_glass_top_key";
    public static final String GLASS_BOT = "zodiac_shadow_glass_bot_key";
    public static final String GLASS_LEF = "zodiac_shadow_glass_lef_key";
    public static final String GLASS_RIG = "zodiac_shadow_glass_rig_key";

    /**
     * Seconds-hand and time display keys; SMOOTH_SECS, TAIL_SECS, TAIL_SECS_SIMPLY, TIME_SHOW and
     * PULSING_SECS have short codes, but SHOW_SECONDS and IS_PLAIN_BG do not.
     */
    public static final String SMOOTH_SECS = "zodiac_smooth_secs_key";
    public static final String SHOW_SECONDS = "zodiac_show_seconds";
    public static final String PULSING_SECS = "zodiac_PULSING_SECS";
    public static final String TAIL_SECS = "zodiac_tail_secs_key";
    public static final String TAIL_SECS_SIMPLY = "zodiac_tail_secs_simply_key";
    public static final String TIME_SHOW = "zodiac_smooth_timeshow_key";
    public static final String IS_PLAIN_BG = "zodiac_is_plain_bg";

    /**
     * Outline and glow keys, each with a separate dim variant stored under its own string.
     */
    public static final String ZOD_OUTLN = "zodiac_ZOD_OUTLN";
    public static final String ZOD_OUTLN_DIM = "zodiac_ZOD_OUTLN_DIM";
    public static final String ZOD_GLOW = "zodiac_ZOD_GLOW";
    public static final String ZOD_GLOW_DIM = "zodiac_ZOD_GLOW_DIM";

    /**
     * Number, alpha, tint and initials keys for the four sides U, B, L and R. Only the TINT_*_R
     * keys and SHOW_NUMBERS and its dim variant appear in initStrShort.
     */
    public static final String SHOW_NUMBERS = "zodiac_SHOW_NUMBERS";
    public static final String SHOW_NUMBERS_DIM = "zodiac_SHOW_NUMBERS_DIM";
    public static final String ALPHA_DIGITALT = "zodiac_ALPHA_DIGITALT";
    public static final String ALPHA_OUTLINES = "zodiac_ALPHA_OUTLINES";
    public static final String TINT_U_R = "zodiac_TINT_U_R";
    public static final String TINT_B_R = "zodiac_TINT_B_R";
    public static final String TINT_L_R = "zodiac_TINT_L_R";
    public static final String TINT_R_R = "zodiac_TINT_R_R";
    public static final String INITIALS_U = "zodiac_in_u";
    public static final String INITIALS_B = "zodiac_in_b";
    public static final String INITIALS_L = "zodiac_in_l";
    public static final String INITIALS_R = "zodiac_in_r";

    /**
     * Battery indicator keys; the first three get codes s15s to s17s.
     */
    public static final String BATTERY_POS = "zodiac_bat_pos";
    public static final String BATTERY_SHA = "zodiac_bat_sha";
    public static final String BATTERY_ONOFF = "zodiac_bat_onoff";
    public static final String USING_PBAT = "z_u_pbat";

    /**
     * Background and ring tint keys, all mapped to short codes s49s to s55s.
     */
    public static final String TINT_BG = "zodiac_TINT_BG";
    public static final String TINT_BGVAL = "zodiac_TINT_BGVAL";
    public static final String TINT_BGDIM = "zodiac_TINT_BGDIM";
    public static final String TINT_BGDIMVAL = "zodiac_TINT_BGDIMVAL";
    public static final String TINT_BGVAL_SIGNS = "zodiac_TINT_BGVAL_SIGNS";
    /**
     * The stored string ends in "TINT_BGDIM_SIGNS", not "TINT_BGDIMVAL_SIGNS", so the constant's
     * name does not match its text.
     */
    public static final String TINT_BGDIMVAL_SIGNS = "zodiac_TINT_BGDIM_SIGNS";
    public static final String TINT_DECRING = "zodiac_TINT_DECRING";


    /**
     * Date and time keys, one per field, mapped in order to codes s42s to s46s.
     */
    public static final String DT_YEAR = "zodiac_year";
    public static final String DT_MONTH = "zodiac_month";
    public static final String DT_DAY = "zodiac_day";
    public static final String DT_HOUR = "zodiac_hour";
    public static final String DT_MINUTE = "zodiac_minute";

    /**
     * Weather display option keys, mapped to codes s56s to s58s.
     */
    public static final String WEATHER_ISICON = "zodiac_weather_isicon";
    public static final String WEATHER_ISTEMP = "zodiac_weather_istemp";
    public static final String WEATHER_ISCELS = "zodiac_weather_iscels";


    /**
     * Per-side dim visibility keys for top, bottom, left and right, mapped to codes s33s to s36s.
     */
    public static final String SHOW_T_R_DIM = "zodiac_SHOW_T_R_DIM";
    public static final String SHOW_B_R_DIM = "zodiac_SHOW_B_R_DIM";
    public static final String SHOW_L_R_DIM = "zodiac_SHOW_L_R_DIM";
    public static final String SHOW_R_R_DIM = "zodiac_SHOW_R_R_DIM";

    /**
     * Same value as Intent.FLAG_ACTIVITY_NEW_TASK. That flag is needed when an activity is started
     * from a Context that is not an Activity.
     */
    public static final int FLAG_FOR_APINTENT = Intent.FLAG_ACTIVITY_NEW_TASK;
    /**
     * Default intervals in milliseconds: 60*60*1000 = 3,600,000 (one hour) and 60*1000 = 60,000
     * (one minute). The products are computed as int and then widened, which is safe because both
     * fit in int.
     */
    public static final long DEF_INTERVAL_FOR_ALARMS= 60*60*1000;
    public static final long DEF_INTERVAL_FOR_STEPS= 60*1000;
    /**
     * Plain integer defaults kept apart from the millisecond values above; the code that reads
     * them is not shown, so their units are not defined here.
     */
    public static final int DEF_INTERVAL_INT= 2;
    public static final int DEF_INTERVAL_INT_STEPS= 60;
    /**
     * Eight distinct alarm ids (661 to 665, 667, 669, 670). A new id should avoid these values so
     * it cannot collide with an existing one.
     */
    public static final int ID_FOR_START_ALARM = 669;
    public static final int ID_FOR_START_ALARM_WQ = 667;
    public static final int ID_FOR_START_ALARM_W1 = 661;
    public static final int ID_FOR_START_ALARM_W2 = 662;
    public static final int ID_FOR_START_ALARM_W3 = 663;
    public static final int ID_FOR_START_ALARM_W4 = 664;
    public static final int ID_FOR_START_ALARM_WA = 665;
    public static final int ID_FOR_START_ALARM_ST = 670;


    public static final String IS_LEAD_ZERO = "zodiac_is_l_zero";

    /**
     * Filled by initStrShort and null before it runs.
     */
    public static Map<String,String> shortenString;
    /**
     * Filled by initShorts along with the two maps below; all three are null before that call.
     */
    public static Map<String,String> mShortWeather;
    /**
     * Maps a condition code to a short label; shares its key set with mLongWeatherYrno.
     */
    public static Map<String,String> mShortWeatherYrno;
    /**
     * Maps the same condition codes to longer descriptive labels.
     */
    public static Map<String,String> mLongWeatherYrno;


    /**
     * Pads to at least two digits with a leading zero: 7 gives "07", 12 gives "12", 123 stays
     * "123" and -5 gives "-5", because width 2 is already met by the sign and digit.
     */
    public static String normalize(int num) {

        // String.format uses the default locale, so the digits follow that locale's number
        // formatting.
        return String.format( "%02d",  num);
    }

    /**
     * Tries to open one specific mail app's compose screen, with addr as the data URI and subj and
     * body as extras. If that start fails for any reason, it retries with a generic ACTION_SEND
     * chooser target that puts addr in the recipient list. If no activity handles that either, it
     * shows a toast. addr is therefore used in two ways: as a parsed URI on the first path and as
     * a raw address string on the fallback.
     */
    public static void composeEmail(Context cx, String addr, String subj, String body) {
        Intent intent = new Intent(Intent.ACTION_VIEW );
        intent.setType("plain/text");
        intent.setData(Uri.parse(addr));

        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subj);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, body );
        // Pins the intent to one package and activity class. When that app is absent,
        // startActivity throws, which is what sends control to the fallback.
        intent.setClassName( "com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
        // Needed because cx may be a service or application context, and starting an activity from
        // a non-Activity context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try{
            // The surrounding catch takes any Exception, not just ActivityNotFoundException, so a
            // security or other runtime failure also leads to the fallback.
            cx.startActivity(intent);
        } catch(Exception e) {
            try{
                // This fallback is not tied to a package, so any installed app that accepts
                // ACTION_SEND with this type can handle it.
                Intent mailIntent = new Intent(android.content.Intent.ACTION_SEND);
                mailIntent.setType("plain/text");
                // EXTRA_EMAIL expects a String array; one element holds the single recipient.
                String[] recipients = new String[]{ addr };
                mailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
                mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subj);
                mailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body );
                mailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                cx.startActivity(mailIntent);
            } catch(ActivityNotFoundException ae) {
                // The text is fixed and not localized.
                Toast toast = Toast.makeText(cx, "Not found ", Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * Builds three new maps each time it is called and replaces whatever the fields held before. A
     * reader that kept an old reference keeps the old map. Callers must run this before using any
     * weather map, or they will hit a null field.
     */
    public static void initShorts() {
        // Keys in this first map are all lower-case phrases, so a lookup matches only if the
        // incoming text is lower-cased first.
        mShortWeather=new HashMap<String, String>();
        mShortWeatherYrno =new HashMap<String, String>();
        mLongWeatherYrno =new HashMap<String, String>();
        mShortWeather.put("tropical storm","Storm");
        mShortWeather.put("hurricane","Hurricane");
        mShortWeather.put("severe thunderstorms","Thunderstorm");
        mShortWeather.put("thunderstorms","Rain");
        mShortWeather.put("mixed rain and snow","Rain and snow");
        mShortWeather.put("mixed rain and sleet","Rain and snow");
        mShortWeather.put("mixed snow and sleet","Sleet");
        mShortWeather.put("freezing drizzle","Drizzle");
        mShortWeather.put("drizzle","Drizzle");
        mShortWeather.put("freezing rain","Rain");
        mShortWeather.put("showers","Shower");
        // A repeated put with the same key just replaces the value. Here the value is the same, so
        // the map still holds one "showers" entry.
        mShortWeather.put("showers","Shower");
        mShortWeather.put("snow flurries","Snow");
        mShortWeather.put("light snow showers","Snow");
        mShortWeather.put("light rain","Rain");
        mShortWeather.put("blowing snow","Snow");
        mShortWeather.put("snow","Snow");
        mShortWeather.put("hail","Hail");
        mShortWeather.put("sleet","Sleet");
        mShortWeather.put("dust","Dust");
        mShortWeather.put("foggy","Foggy");
        mShortWeather.put("haze","Haze");
        mShortWeather.put("smoky","Smoky");
        mShortWeather.put("blustery","Blustery");
        mShortWeather.put("windy","Windy");
        mShortWeather.put("cold","Cold");
        mShortWeather.put("cloudy","Clouds");
        mShortWeather.put("mostly cloudy (night)","Clouds");
        mShortWeather.put("mostly cloudy (day)","Clouds");
        mShortWeather.put("partly cloudy (night)","Clouds");
        mShortWeather.put("partly cloudy (day)","Clouds");
        mShortWeather.put("clear (night)","Clear");
        mShortWeather.put("sunny","Clear");
        mShortWeather.put("fair (night)","Fair");
        mShortWeather.put("fair (day)","Fair");
        mShortWeather.put("mixed rain and hail","Rain");
        mShortWeather.put("hot","Hot");
        mShortWeather.put("isolated thunderstorms","Thunderstorm");
        mShortWeather.put("scattered thunderstorms","Thunderstorm");
        mShortWeather.put("scattered thunderstorms","Thunderstorm");
        mShortWeather.put("scattered showers","Showers");
        mShortWeather.put("heavy snow","Snow");
        mShortWeather.put("scattered snow showers","Snow");
        mShortWeather.put("heavy snow","Snow");
        mShortWeather.put("partly cloudy","Clouds");
        mShortWeather.put("thundershowers","Thundershowers");
        mShortWeather.put("snow showers","Snow");
        mShortWeather.put("isolated thundershowers","Thundershowers");
        mShortWeather.put("not available","Not available");
        mShortWeather.put("mostly cloudy","Clouds");
        mShortWeather.put("clear","Clear");
        mShortWeather.put("fair","Fair");
        mShortWeather.put("sun","Clear");
        mShortWeather.put("clear sky","Clear");

        // A second set of phrases in the style of the code-based labels below, such as "heavy rain
        // showers and thunder", so that both kinds of description resolve to a short label.
        mShortWeather.put("light rain showers","Rain");
        mShortWeather.put("rain showers","Rain");
        mShortWeather.put("heavy rain showers","Rain");
        mShortWeather.put("light rain showers and thunder","Storm");
        mShortWeather.put("rain showers and thunder","Storm");
        mShortWeather.put("heavy rain showers and thunder","Storm");
        mShortWeather.put("light sleet showers","Sleet");
        mShortWeather.put("sleet showers","Sleet");
        mShortWeather.put("heavy sleet showers","Sleet");
        mShortWeather.put("light sleet showers and thunder","Storm");
        mShortWeather.put("sleet showers and thunder","Storm");
        mShortWeather.put("heavy sleet showers and thunder","Storm");
        // These keys were already put above with "Snow". HashMap.put keeps the last value, so
        // "light snow showers" and "snow showers" now resolve to "Rain". Any reordering of these
        // lines changes what those lookups return.
        mShortWeather.put("light snow showers","Rain");
        mShortWeather.put("snow showers","Rain");
        mShortWeather.put("heavy snow showers","Rain");
        mShortWeather.put("light snow showers and thunder","Storm");
        mShortWeather.put("snow showers and thunder","Storm");
        mShortWeather.put("heavy snow showers and thunder","Storm");
        mShortWeather.put("heavy rain","Rain");
        mShortWeather.put("light rain and thunder","Storm");
        mShortWeather.put("rain and thunder","Rain");
        mShortWeather.put("heavy rain and thunder","Rain");
        mShortWeather.put("light sleet","Sleet");
        mShortWeather.put("sleet","Sleet");
        mShortWeather.put("heavy sleet","Sleet");
        mShortWeather.put("light sleet and thunder","Storm");
        mShortWeather.put("sleet and thunder","Storm");
        mShortWeather.put("heavy sleet and thunder","Storm");
        mShortWeather.put("light snow","Snow");
        mShortWeather.put("snow","Snow");
        mShortWeather.put("heavy snow","Snow");
        mShortWeather.put("light snow and thunder","Storm");
        mShortWeather.put("snow and thunder","Storm");
        mShortWeather.put("heavy snow and thunder","Storm");
        // The phrase "fog" maps to "Mist", while the code "15" below maps to "Fog", so the two
        // maps give different words for what may be the same condition.
        mShortWeather.put("fog","Mist");

        // Most code groups appear four times: bare and with the suffixes d, n and m. All four
        // forms map to the same label, so the suffix never changes the result.
        mShortWeatherYrno.put("1", "Clear");
        mShortWeatherYrno.put("1d", "Clear");
        mShortWeatherYrno.put("1n", "Clear");
        mShortWeatherYrno.put("1m", "Clear");

        mShortWeatherYrno.put("2", "Few clouds");
        mShortWeatherYrno.put("2d", "Few clouds");
        mShortWeatherYrno.put("2n", "Few clouds");
        mShortWeatherYrno.put("2m", "Few clouds");

        mShortWeatherYrno.put("3", "Few clouds");
        mShortWeatherYrno.put("3d", "Few clouds");
        mShortWeatherYrno.put("3n", "Few clouds");
        mShortWeatherYrno.put("3m", "Few clouds");

        // "4" has only the bare form; "4d", "4n" and "4m" are absent and return null.
        mShortWeatherYrno.put("4", "Clouds");

        mShortWeatherYrno.put("40", "Showers");
        mShortWeatherYrno.put("40d", "Showers");
        mShortWeatherYrno.put("40n", "Showers");
        mShortWeatherYrno.put("40m", "Showers");
        mShortWeatherYrno.put("5", "Showers");
        mShortWeatherYrno.put("5d", "Showers");
        mShortWeatherYrno.put("5n", "Showers");
        mShortWeatherYrno.put("5m", "Showers");
        mShortWeatherYrno.put("41", "Showers");
        mShortWeatherYrno.put("41d", "Showers");
        mShortWeatherYrno.put("41n", "Showers");
        mShortWeatherYrno.put("41m", "Showers");

        mShortWeatherYrno.put("24", "Storm");
        mShortWeatherYrno.put("24d", "Storm");
        mShortWeatherYrno.put("24n", "Storm");
        mShortWeatherYrno.put("24m", "Storm");

        mShortWeatherYrno.put("6", "Rain");
        mShortWeatherYrno.put("6d", "Rain");
        mShortWeatherYrno.put("6n", "Rain");
        mShortWeatherYrno.put("6m", "Rain");

        mShortWeatherYrno.put("25", "Rain");
        mShortWeatherYrno.put("25d", "Rain");
        mShortWeatherYrno.put("25n", "Rain");
        mShortWeatherYrno.put("25m", "Rain");

        mShortWeatherYrno.put("42", "Snow");
        mShortWeatherYrno.put("42d", "Snow");
        mShortWeatherYrno.put("42n", "Snow");
        mShortWeatherYrno.put("42m", "Snow");

        mShortWeatherYrno.put("7", "Snow");
        mShortWeatherYrno.put("7d", "Snow");
        mShortWeatherYrno.put("7n", "Snow");
        mShortWeatherYrno.put("7m", "Snow");

        mShortWeatherYrno.put("43", "Snow");
        mShortWeatherYrno.put("43d", "Snow");
        mShortWeatherYrno.put("43n", "Snow");
        mShortWeatherYrno.put("43m", "Snow");

        mShortWeatherYrno.put("26", "Storm");
        mShortWeatherYrno.put("26d", "Storm");
        mShortWeatherYrno.put("26n", "Storm");
        mShortWeatherYrno.put("26m", "Storm");

        mShortWeatherYrno.put("20", "Storm");
        mShortWeatherYrno.put("20d", "Storm");
        mShortWeatherYrno.put("20n", "Storm");
        mShortWeatherYrno.put("20m", "Storm");

        mShortWeatherYrno.put("27", "Rain");
        mShortWeatherYrno.put("27d", "Rain");
        mShortWeatherYrno.put("27n", "Rain");
        mShortWeatherYrno.put("27m", "Rain");

        mShortWeatherYrno.put("44", "Snow");
        mShortWeatherYrno.put("44d", "Snow");
        mShortWeatherYrno.put("44n", "Snow");
        mShortWeatherYrno.put("44m", "Snow");


        mShortWeatherYrno.put("8", "Snow showers");
        mShortWeatherYrno.put("8d", "Snow showers");
        mShortWeatherYrno.put("8n", "Snow showers");
        mShortWeatherYrno.put("8m", "Snow showers");

        mShortWeatherYrno.put("45", "Snow");
        mShortWeatherYrno.put("45d", "Snow");
        mShortWeatherYrno.put("45n", "Snow");
        mShortWeatherYrno.put("45m", "Snow");

        mShortWeatherYrno.put("28", "Storm");
        mShortWeatherYrno.put("28d", "Storm");
        mShortWeatherYrno.put("28n", "Storm");
        mShortWeatherYrno.put("28m", "Storm");

        mShortWeatherYrno.put("21", "Snow");
        mShortWeatherYrno.put("21d", "Snow");
        mShortWeatherYrno.put("21n", "Snow");
        mShortWeatherYrno.put("21m", "Snow");

        mShortWeatherYrno.put("29", "Snow");
        mShortWeatherYrno.put("29d", "Snow");
        mShortWeatherYrno.put("29n", "Snow");
        mShortWeatherYrno.put("29m", "Snow");

        // From here on, each code has only its bare form, so a suffixed lookup such as "9d"
        // returns null.
        mShortWeatherYrno.put("46", "Light rain");
        mShortWeatherYrno.put("9", "Rain");
        mShortWeatherYrno.put("10", "Rain");

        mShortWeatherYrno.put("30", "Storm");
        mShortWeatherYrno.put("22", "Storm");
        mShortWeatherYrno.put("11", "Rain");

        mShortWeatherYrno.put("47", "Snow");
        mShortWeatherYrno.put("12", "Snow");
        mShortWeatherYrno.put("48", "Snow");
        mShortWeatherYrno.put("31", "Storm");
        mShortWeatherYrno.put("23", "Storm");
        mShortWeatherYrno.put("32", "Storm");

        mShortWeatherYrno.put("49", "Snow");
        mShortWeatherYrno.put("13", "Snow");
        mShortWeatherYrno.put("50", "Snow");
        mShortWeatherYrno.put("33", "Snow");
        mShortWeatherYrno.put("14", "Snow");
        mShortWeatherYrno.put("34", "Snow");

        mShortWeatherYrno.put("15", "Fog");



        // This map has the same keys as mShortWeatherYrno, checked group by group, but gives finer
        // labels. For example, "24" is "Storm" in the short map and "Light rain showers and
        // thunder" here, while "6" is "Rain" there and "Rain showers and thunder" here.
        mLongWeatherYrno.put("1", "Clear sky");
        mLongWeatherYrno.put("1d", "Clear sky");
        mLongWeatherYrno.put("1n", "Clear sky");
        mLongWeatherYrno.put("1m", "Clear sky");

        mLongWeatherYrno.put("2", "Few clouds");
        mLongWeatherYrno.put("2d", "Few clouds");
        mLongWeatherYrno.put("2n", "Few clouds");
        mLongWeatherYrno.put("2m", "Few clouds");

        mLongWeatherYrno.put("3", "Few clouds");
        mLongWeatherYrno.put("3d", "Few clouds");
        mLongWeatherYrno.put("3n", "Few clouds");
        mLongWeatherYrno.put("3m", "Few clouds");

        mLongWeatherYrno.put("4", "Clouds");

        mLongWeatherYrno.put("40", "Light rain showers");
        mLongWeatherYrno.put("40d", "Light rain showers");
        mLongWeatherYrno.put("40n", "Light rain showers");
        mLongWeatherYrno.put("40m", "Light rain showers");
        mLongWeatherYrno.put("5", "Rain showers");
        mLongWeatherYrno.put("5d", "Rain showers");
        mLongWeatherYrno.put("5n", "Rain showers");
        mLongWeatherYrno.put("5m", "Rain showers");
        mLongWeatherYrno.put("41", "Heavy rain showers");
        mLongWeatherYrno.put("41d", "Heavy rain showers");
        mLongWeatherYrno.put("41n", "Heavy rain showers");
        mLongWeatherYrno.put("41m", "Heavy rain showers");

        mLongWeatherYrno.put("24", "Light rain showers and thunder");
        mLongWeatherYrno.put("24d", "Light rain showers and thunder");
        mLongWeatherYrno.put("24n", "Light rain showers and thunder");
        mLongWeatherYrno.put("24m", "Light rain showers and thunder");

        mLongWeatherYrno.put("6", "Rain showers and thunder");
        mLongWeatherYrno.put("6d", "Rain showers and thunder");
        mLongWeatherYrno.put("6n", "Rain showers and thunder");
        mLongWeatherYrno.put("6m", "Rain showers and thunder");

        mLongWeatherYrno.put("25", "Heavy rain showers and thunder");
        mLongWeatherYrno.put("25d", "Heavy rain showers and thunder");
        mLongWeatherYrno.put("25n", "Heavy rain showers and thunder");
        mLongWeatherYrno.put("25m", "Heavy rain showers and thunder");

        mLongWeatherYrno.put("42", "Light sleet showers");
        mLongWeatherYrno.put("42d", "Light sleet showers");
        mLongWeatherYrno.put("42n", "Light sleet showers");
        mLongWeatherYrno.put("42m", "Light sleet showers");
        mLongWeatherYrno.put("7", "Sleet showers");
        mLongWeatherYrno.put("7d", "Sleet showers");
        mLongWeatherYrno.put("7n", "Sleet showers");
        mLongWeatherYrno.put("7m", "Sleet showers");
        mLongWeatherYrno.put("43", "Heavy sleet showers");
        mLongWeatherYrno.put("43d", "Heavy sleet showers");
        mLongWeatherYrno.put("43n", "Heavy sleet showers");
        mLongWeatherYrno.put("43m", "Heavy sleet showers");

        mLongWeatherYrno.put("26", "Light sleet showers and thunder");
        mLongWeatherYrno.put("26d", "Light sleet showers and thunder");
        mLongWeatherYrno.put("26n", "Light sleet showers and thunder");
        mLongWeatherYrno.put("26m", "Light sleet showers and thunder");

        mLongWeatherYrno.put("20", "Sleet showers and thunder");
        mLongWeatherYrno.put("20d", "Sleet showers and thunder");
        mLongWeatherYrno.put("20n", "Sleet showers and thunder");
        mLongWeatherYrno.put("20m", "Sleet showers and thunder");

        mLongWeatherYrno.put("27", "Heavy sleet showers and thunder");
        mLongWeatherYrno.put("27d", "Heavy sleet showers and thunder");
        mLongWeatherYrno.put("27n", "Heavy sleet showers and thunder");
        mLongWeatherYrno.put("27m", "Heavy sleet showers and thunder");

        mLongWeatherYrno.put("44", "Light snow showers");
        mLongWeatherYrno.put("44d", "Light snow showers");
        mLongWeatherYrno.put("44n", "Light snow showers");
        mLongWeatherYrno.put("44m", "Light snow showers");
        mLongWeatherYrno.put("8", "Snow showers");
        mLongWeatherYrno.put("8d", "Snow showers");
        mLongWeatherYrno.put("8n", "Snow showers");
        mLongWeatherYrno.put("8m", "Snow showers");
        mLongWeatherYrno.put("45", "Heavy snow showers");
        mLongWeatherYrno.put("45d", "Heavy snow showers");
        mLongWeatherYrno.put("45n", "Heavy snow showers");
        mLongWeatherYrno.put("45m", "Heavy snow showers");

        mLongWeatherYrno.put("28", "Light snow showers and thunder");
        mLongWeatherYrno.put("28d", "Light snow showers and thunder");
        mLongWeatherYrno.put("28n", "Light snow showers and thunder");
        mLongWeatherYrno.put("28m", "Light snow showers and thunder");

        mLongWeatherYrno.put("21", "Snow showers and thunder");
        mLongWeatherYrno.put("21d", "Snow showers and thunder");
        mLongWeatherYrno.put("21n", "Snow showers and thunder");
        mLongWeatherYrno.put("21m", "Snow showers and thunder");

        mLongWeatherYrno.put("29", "Heavy snow showers and thunder");
        mLongWeatherYrno.put("29d", "Heavy snow showers and thunder");
        mLongWeatherYrno.put("29n", "Heavy snow showers and thunder");
        mLongWeatherYrno.put("29m", "Heavy snow showers and thunder");

        mLongWeatherYrno.put("46", "Light rain");
        mLongWeatherYrno.put("9", "Rain");
        mLongWeatherYrno.put("10", "Heavy rain");

        mLongWeatherYrno.put("30", "Light rain and thunder");
        mLongWeatherYrno.put("22", "Rain and thunder");
        mLongWeatherYrno.put("11", "Heavy rain and thunder");

        mLongWeatherYrno.put("47", "Light sleet");
        mLongWeatherYrno.put("12", "Sleet");
        mLongWeatherYrno.put("48", "Heavy sleet");
        mLongWeatherYrno.put("31", "Light sleet and thunder");
        mLongWeatherYrno.put("23", "Sleet and thunder");
        mLongWeatherYrno.put("32", "Heavy sleet and thunder");

        mLongWeatherYrno.put("49", "Light snow");
        mLongWeatherYrno.put("13", "Snow");
        mLongWeatherYrno.put("50", "Heavy snow");
        mLongWeatherYrno.put("33", "Light snow and thunder");
        mLongWeatherYrno.put("14", "Snow and thunder");
        mLongWeatherYrno.put("34", "Heavy snow and thunder");

        mLongWeatherYrno.put("15", "Fog");
    }


    /**
     * Returns the milliseconds to add to device local time to get remote local time at instant
     * timeInMillis. Both branches reduce to offsetRemote minus offsetDevice. Example with device
     * at UTC+2 (7,200,000) and remote at UTC-5 (-18,000,000): the first branch flips remote to
     * 18,000,000, and (7,200,000 + 18,000,000) * -1 = -25,200,000, which is minus 7 hours.
     */
    public static long getTimeZoneOffset(long timeInMillis, TimeZone deviceTimeZone, TimeZone remoteTz) {
        long offsetToRemote = 0;
        // TimeZone.getOffset(long) includes daylight saving time at that instant, so the result
        // can differ across a DST change even for the same two zones.
        int offsetDevice = deviceTimeZone.getOffset(timeInMillis);
        int offsetRemote = remoteTz.getOffset(timeInMillis);

        // With device offset zero or positive, remote is negated in both sub-cases: a positive
        // value becomes negative, and a zero or negative value becomes its absolute value.
        if(offsetDevice>=0){
            if(offsetRemote>0){
                offsetRemote=-1*offsetRemote;
            } else {
                offsetRemote=Math.abs(offsetRemote);
            }
            // Device plus negated remote, then negated again, which equals remote minus device;
            // with both zones at UTC the result is 0.
            offsetToRemote = (offsetDevice + offsetRemote)*-1;

        } else {
            // For zero or negative remote, -1*abs keeps the value unchanged, and a positive remote
            // is left alone too, so remote keeps its sign in this branch.
            if(offsetRemote<=0){
                offsetRemote= -1*Math.abs(offsetRemote);
            }

            // Because device is negative here, adding its absolute value subtracts it. For
            // example, device UTC-3 (-10,800,000) and remote UTC+1 (3,600,000) give 3,600,000 +
            // 10,800,000 = 14,400,000, which is plus 4 hours.
            offsetToRemote=offsetRemote+Math.abs(offsetDevice);

        }
        // The int offsets are added as int before the result is widened to long. Real zone offsets
        // are far too small to overflow int.
        return offsetToRemote;
    }

    /**
     * Rebuilds shortenString on every call, mapping each settings key to a unique code of the form
     * "s" + number + "s", numbered 1 to 83 in the order written. A new key must take an unused
     * code, such as s84s, because two keys sharing a code could not be told apart by anyone
     * reading the codes.
     */
    public static void initStrShort() {
        shortenString = new HashMap<String, String>();

        // These first fourteen keys are bare upper-case literals with no "zodiac_" prefix and no
        // constant in this class, so they must match exactly the strings used where those settings
        // are stored.
        shortenString.put("LEAD_COLOR", "s1s");
        shortenString.put("ZODIAC_COLOR", "s2s");
        shortenString.put("TEXT_COLOR", "s3s");
        shortenString.put("OKG_POS", "s4s");
        shortenString.put("CARD_FORM", "s5s");
        shortenString.put("DIM_MODE", "s6s");
        shortenString.put("SWEEPING_SECS", "s7s");

        shortenString.put("KEY_TORCH", "s8s");
        shortenString.put("KEY_TINT_HANDS", "s9s");
        shortenString.put("KEY_TINT_HANDS_DIM", "s10s");
        shortenString.put("KEY_TINT_SECONDS", "s11s");
        shortenString.put("KEY_TINT_SECONDS_DIM", "s12s");
        shortenString.put("TRANSLUCENT_CARDS", "s13s");
        shortenString.put("ALPHA_TEXT", "s14s");

        // From here the keys come from this class's constants, so renaming a constant's value
        // changes the map key too.
        shortenString.put(Tools.BATTERY_POS, "s15s");
        shortenString.put(Tools.BATTERY_SHA, "s16s");
        shortenString.put(Tools.BATTERY_ONOFF, "s17s");

        shortenString.put(TIME_SHOW, "s18s");
        shortenString.put(TAIL_SECS, "s19s");
        shortenString.put(TAIL_SECS_SIMPLY, "s20s");

        shortenString.put(SHADOW_GLASS, "s21s");
        shortenString.put(GLASS_TOP, "s22s");
        shortenString.put(GLASS_BOT, "s23s");
        shortenString.put(GLASS_LEF, "s24s");
        shortenString.put(GLASS_RIG, "s25s");

        shortenString.put(SMOOTH_SECS, "s26s");

        shortenString.put(ZOD_OUTLN, "s27s");
        shortenString.put(ZOD_OUTLN_DIM, "s28s");
        shortenString.put(ZOD_GLOW, "s29s");
        shortenString.put(ZOD_GLOW_DIM, "s30s");
        shortenString.put(SHOW_NUMBERS, "s31s");
        shortenString.put(SHOW_NUMBERS_DIM, "s32s");

        shortenString.put(SHOW_T_R_DIM, "s33s");
        shortenString.put(SHOW_B_R_DIM, "s34s");
        shortenString.put(SHOW_L_R_DIM, "s35s");
        shortenString.put(SHOW_R_R_DIM, "s36s");

        shortenString.put(PULSING_SECS, "s37s");
        shortenString.put(TINT_U_R, "s38s");
        shortenString.put(TINT_B_R, "s39s");
        shortenString.put(TINT_L_R, "s40s");
        shortenString.put(TINT_R_R, "s41s");
        
        shortenString.put(DT_YEAR, "s42s");
        shortenString.put(DT_MONTH, "s43s");
        shortenString.put(DT_DAY, "s44s");
        shortenString.put(DT_HOUR, "s45s");
        shortenString.put(DT_MINUTE, "s46s");

        shortenString.put(Tools.MY_OWN_TEXT, "s47s");
        shortenString.put(Tools.IS_MY_OWN_TEXT, "s48s");

        shortenString.put(Tools.TINT_BG, "s49s");
        shortenString.put(Tools.TINT_BGVAL, "s50s");
        shortenString.put(Tools.TINT_BGDIM, "s51s");
        shortenString.put(Tools.TINT_BGDIMVAL, "s52s");
        shortenString.put(Tools.TINT_BGVAL_SIGNS, "s53s");
        shortenString.put(Tools.TINT_BGDIMVAL_SIGNS, "s54s");
        shortenString.put(Tools.TINT_DECRING, "s55s");

        shortenString.put(Tools.WEATHER_ISICON, "s56s");
        shortenString.put(Tools.WEATHER_ISTEMP, "s57s");
        shortenString.put(Tools.WEATHER_ISCELS, "s58s");

        shortenString.put(Tools.ZODIAC_TEXT, "s59s");

        shortenString.put(Tools.HANDS_TYPE, "s60s");

        shortenString.put(KEY_COLOR_01, "s61s");
        shortenString.put(KEY_COLOR_02, "s62s");
        shortenString.put(KEY_COLOR_03, "s63s");
        shortenString.put(KEY_COLOR_04, "s64s");
        shortenString.put(KEY_COLOR_05, "s65s");
        shortenString.put(KEY_COLOR_06, "s66s");
        // Colour keys 07 to 10 are written as literals because this class has no constants for
        // them; they must stay identical to the KEY_COLOR_ naming pattern to pair with the stored
        // keys.
        shortenString.put("zodiac_key_color_07", "s67s");
        shortenString.put("zodiac_key_color_08", "s68s");
        shortenString.put("zodiac_key_color_09", "s69s");
        shortenString.put("zodiac_key_color_10", "s70s");

        // Codes continue at s71s with no gap, although colour keys 11 to 13 are skipped, so the
        // code number does not track the colour number.
        shortenString.put(KEY_COLOR_14, "s71s");
        shortenString.put(KEY_COLOR_15, "s72s");
        shortenString.put(KEY_COLOR_16, "s73s");
        shortenString.put(KEY_COLOR_17, "s74s");
        shortenString.put(KEY_COLOR_18, "s75s");
        shortenString.put(KEY_COLOR_19, "s76s");
        shortenString.put(KEY_COLOR_20, "s77s");
        shortenString.put(KEY_COLOR_21, "s78s");
        shortenString.put(KEY_COLOR_22, "s79s");
        shortenString.put(KEY_COLOR_23, "s80s");
        shortenString.put(KEY_COLOR_24, "s81s");
        shortenString.put(KEY_COLOR_25, "s82s");
        shortenString.put(KEY_COLOR_26, "s83s");
    }

    /**
     * Writes the GOT_PING flag into the SETTINGS_KEY preferences file; isPingReceived reads back
     * the same file and key.
     */
    public static void savePingReceived(Context cx, boolean isPingR) {
        SharedPreferences sharedPreferences = cx.getSharedPreferences(Tools.SETTINGS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("GOT_PING", isPingR);
        // commit writes synchronously and returns whether the write succeeded; that result is
        // ignored here.
        editor.commit();
    }


    /**
     * Reads the flag written by savePingReceived from the same file and key.
     */
    public static boolean isPingReceived(Context cx) {

        SharedPreferences sharedPreferences = cx.getSharedPreferences(Tools.SETTINGS_KEY, Context.MODE_PRIVATE);
        // Returns false when the flag has never been saved, so a fresh install counts as no ping
        // received.
        return sharedPreferences.getBoolean("GOT_PING", false);
    }
}
