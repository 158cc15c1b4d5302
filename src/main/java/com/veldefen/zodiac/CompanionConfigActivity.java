/*
 * Phone-side settings screen for a Wear watch face. It reads the watch's stored configuration
 * DataItem from the peer node named in the launch intent, fills every checkbox, spinner, color
 * swatch and seek bar from it, and then pushes user changes to the watch as small DataMap messages
 * on the "/zodiac_face_config/watch_zod" path. The weather, steps and daily switches are kept in
 * the local "zodiac_settings" preferences instead, and they start or stop AlarmsHelper schedules.
 * Presets pass through serializeConfig and deserializeConfig (deflate plus URL-safe Base64) to a
 * local database, the clipboard or a share link, and are applied by sending the whole map and
 * re-running setUpAllPickers. While setUpAllPickers fills the widgets it lowers isSyncAllowed, so
 * the change callbacks those widgets fire send nothing. isRecreating and isPresetChecked stop a
 * freshly fetched watch config from overwriting a preset that is being applied.
 */
package com.veldefen.zodiac;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.ShareActionProvider;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Locale;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Wearable client callbacks, both picker listeners and ResultCallback, so this one
 * instance receives connection events, picked dates and times, and the fetched config DataItem in
 * onResult.
 */
public class CompanionConfigActivity extends FragmentActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
        ResultCallback<DataApi.DataItemResult> {

    private static final String AUTH_PENDING = "auth_state_pending";
    /**
     * Set just before connectToFit starts a Fit sign-in resolution, and cleared when that request
     * comes back to onActivityResult. While it is true, further connection failures do not start a
     * second resolution.
     */
    private boolean authInProgress = false;
    /**
     * Request code for the Fit consent screen. onActivityResult reconnects mClient only when this
     * request returns RESULT_OK.
     */
    private static final int REQUEST_OAUTH = 1;
    /**
     * True while a preset map is being applied. onResult ignores any fetched watch config while it
     * is set, and setUpAllPickers clears it on exit.
     */
    private boolean isRecreating = false;
    /**
     * Raised before the preset list opens or a paste is applied, so that the reconnect in
     * onConnected does not fetch the watch config. setUpAllPickers lowers it again.
     */
    private boolean isPresetChecked = false;
    /**
     * Selected sign letter, "a" to "l", or empty for the zP button. setZodiacColor highlights the
     * button that matches this value.
     */
    private String zodiacString = "a";
    /**
     * Name typed in the last preset prompt. The asynchronous save callback and ShareShortenedURL
     * read it later, after the prompt has already closed.
     */
    private String presetName = "Preset";

    /**
     * Fragment tags under which the date and time pickers are shown through the support fragment
     * manager.
     */
    public static final String DATEPICKER_TAG = "datepicker";
    public static final String TIMEPICKER_TAG = "timepicker";

    private static final String TAG = "ZodiacWatchFaceConfig";

    /**
     * Weather DataMap keys. recreateConfig, pastePreset and serializeConfig remove the same names,
     * written out as literals, so a preset never carries weather data.
     */
    private static final String WEATHER_DESC = "zodiac_weather_desc";
    private static final String WEATHER_SHORT = "zodiac_weather_short_desc";
    private static final String WEATHER_TEMP = "zodiac_weather_temp";
    private static final String WEATHER_ICON = "zodiac_weather_icon";
    private static final String WEATHER_LOC = "zodiac_weather_loc";
    private static final String WEATHER_SUNRISE = "zodiac_weather_sunrise";
    private static final String WEATHER_SUNSET = "zodiac_weather_sunset";
    /**
     * Request code for the ConfigList preset screen. It has to differ from REQUEST_OAUTH, because
     * onActivityResult switches on it.
     */
    private static final int RESULT_PRESETS = 1003;
    /**
     * DataMap keys for the lead color and the zodiac color. syncMyColors slots 6 and 7 send under
     * these keys, and so does onClickSync.
     */
    private static final String KEY_COLOR = "LEAD_COLOR";
    private static final String KEY_COLOR_ZODIAC = "ZODIAC_COLOR";

    private static final String KEY_TEXT_COLOR = "TEXT_COLOR";
    private static final String KEY_OKG_POS = "OKG_POS";
    private static final String KEY_CARD = "CARD_FORM";
    private static final String KEY_DIMMODE = "DIM_MODE";

    private static final String KEY_TINT_HANDS = "KEY_TINT_HANDS";
    private static final String KEY_TINT_HANDS_DIM = "KEY_TINT_HANDS_DIM";
    private static final String KEY_TINT_SECONDS = "KEY_TINT_SECONDS";
    private static final String KEY_TINT_SECONDS_DIM = "KEY_TINT_SECONDS_DIM";

    private static final String KEY_ALPHA_TEXT = "ALPHA_TEXT";
    private static final String KEY_SWEEPING = "SWEEPING_SECS";
    private static final String KEY_TRANSLUCENT = "TRANSLUCENT_CARDS";
    private static final String KEY_TORCH = "KEY_TORCH";

    /**
     * Mirrors swTorch. It is sent like any other switch, but KEY_TORCH is removed from every
     * preset map, so presets never change it.
     */
    boolean isTorch;

    /**
     * Fit client built by connectToFit. It is kept separate from mGoogleApiClient, which carries
     * only the Wearable API and owns the watch connection.
     */
    private GoogleApiClient mClient;

    /**
     * Mirrors the "zodiac_is_steps_enabled" preference. When it is true, steps alarms are started
     * and Fit is connected without prompting.
     */
    private boolean isSteps;
    /**
     * Visibility flags of the steps section and the weather-related state. The toggle methods flip
     * each flag together with its view.
     */
    private boolean isStepsVis;

    boolean isDaily;
    private boolean isWeather;

    /**
     * Wearable client. It is connected in onStart, disconnected in onStop, and every message to
     * the watch goes through it.
     */
    private GoogleApiClient mGoogleApiClient;
    private String mPeerId;
    /**
     * Preset id returned by ConfigList. It is held so that onConnected can apply the preset if the
     * client was not connected when the result arrived.
     */
    private String mCid;
    private Activity mActivity;
    /**
     * Gate for all outgoing traffic and alarm changes. setUpAllPickers lowers it while it sets
     * widgets programmatically, so the change callbacks that fire then neither message the watch
     * nor reschedule alarms.
     */
    private boolean isSyncAllowed;
    private boolean mBatONOFF;
    private String mBatShape;
    private String mBatPos;
    /**
     * One flag per glass spinner: top, bottom, left, right. While a flag is false, picking
     * "initials" on that spinner neither prompts nor sends anything; the flag is simply raised
     * again.
     */
    private boolean isShowDalogsAllowed1;
    private boolean isShowDalogsAllowed2;
    private boolean isShowDalogsAllowed3;
    private boolean isShowDalogsAllowed4;
    private boolean isWeatherCels;
    private boolean isWeatherTemp;
    private boolean isWeatherIcon;
    private boolean isMyOwnText;
    /**
     * Countdown target as picked: hour in 24-hour form, minute, year, month counted from zero, and
     * day. sendDateTime sends these fields and updateDateText shows them.
     */
    private int mHour;
    private int mMinute;
    /**
     * Hour as shown in the label, 1 to 12 in 12-hour mode. It is derived from mHour by
     * updateDateText.
     */
    private int mHourDisplay;
    private int mYear;
    private int mMonth;
    private int mDay;
    /**
     * Lead color, slot 6 in syncMyColors. Every color field is shown on one swatch button and sent
     * under its own key.
     */
    private int mColor;
    /**
     * Slots 1 to 5, sent under "zodiac_key_color_01" to "_05".
     */
    private int mColor01;
    private int mColor02;
    private int mColor03;
    private int mColor04;
    private int mColor05;

    /**
     * Slots 14 to 22. Each is sent under the key whose suffix equals its slot number, for example
     * slot 19 under "zodiac_key_color_19".
     */
    private int mColor14;
    private int mColor15;
    private int mColor16;
    private int mColor17;
    private int mColor18;
    private int mColor19;
    private int mColor20;
    private int mColor21;
    private int mColor22;

    /**
     * Slots 23 to 26, sent under keys with the matching suffix.
     */
    private int mColor23;
    private int mColor24;
    private int mColor25;
    private int mColor26;

    /**
     * Tint colors. In syncMyColors, slot 9 is the normal background, slot 10 the dim background,
     * slots 11 and 12 the sign tints and slot 13 the decoration ring.
     */
    private int mColorTintBG;
    private int mColorTintBGSigns;
    private int mColorDecRing;
    private int mColorTintDimBGSigns;
    private int mColorTintDimBG;
    /**
     * mDialog covers the first watch connection: shown in onStart, dismissed in onConnected.
     * mDialogPreset covers applying a preset from the list.
     */
    private ProgressDialog mDialog;
    private ProgressDialog mDialogPreset;
    /**
     * Zodiac color is slot 7. The seconds color is slot 8, which is sent under
     * "zodiac_key_color_06", not a key numbered 08.
     */
    private int mColorZodiac;
    private int mColorSeconds;
    /**
     * Free text shown instead of the date while isMyOwnText is true.
     */
    private String myOwnText;
    /**
     * Initials for each glass position, at most three upper-case characters. Each is offered as
     * the preset text of its prompt and replaced when the user presses OK.
     */
    private String iniUp;
    private String iniBo;
    private String iniLe;
    private String iniRi;
    private ShareActionProvider mShareActionProvider;
    /**
     * Serialized preset handed from sharePreset to ShareShortenedURL, whose doInBackground reads
     * it on a worker thread.
     */
    private String mSerialized = "";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are told apart by request code: REQUEST_OAUTH for the Fit consent,
        // RESULT_PRESETS for the preset list.
        switch (requestCode) {
            case REQUEST_OAUTH:
                // Cleared whatever the result, so a cancelled consent does not block a later
                // resolution attempt.
                authInProgress = false;
                if (resultCode == RESULT_OK) {
                    // Make sure the app is not already connected or attempting to connect
                    if (!mClient.isConnecting() && !mClient.isConnected()) {
                        mClient.connect();
                    }
                }
                break;

            case RESULT_PRESETS:  // for presets
                if (resultCode == RESULT_OK) { // means do the preset
                    // The spinner dialog stays up until setUpColorPickerSelection dismisses it
                    // during setUpAllPickers.
                    mDialogPreset.show();
                    // cid identifies a DataHelper row; readConfig takes the stored string from
                    // column 2 of that row.
                    String cid = data.getStringExtra("cid");
                    mCid = cid;
                    if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                        recreateConfig(cid);
                    } else {
                        if (mGoogleApiClient != null) {
                            isReconectedRetry = true;
                            mGoogleApiClient.connect();
                        }
                    }
                }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.countdown, menu);
        MenuItem item = menu.findItem(R.id.menu_item_share);

        try {
            // A missing menu item, or a provider of another type, throws here. The catch logs it
            // and the menu is still shown.
            mShareActionProvider = (ShareActionProvider) item.getActionProvider();
            mShareActionProvider.setShareIntent(getDefaultIntent("text/plain"));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return true;
    }

    /**
     * Builds an ACTION_SEND intent of the given MIME type. Its text recommends the app with a
     * store listing link built from getPackageName().
     */
    public Intent getDefaultIntent(String type) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        String storeUrl = "https://play.google.com/store/apps/details?id=" + getPackageName();
        intent.putExtra(Intent.EXTRA_TEXT, "Check out this Watch Face, it looks interesting: " + storeUrl);

        return intent;
    }

    @OnCheckedChanged(R.id.swDimCards)
    void onCheckedswDimCards(boolean checked) {
        // Sent as "z_isdimcard". The explanation dialog appears only when hiding is switched on
        // while sync is allowed, so restoring a saved true value in setUpAllPickers does not pop
        // it.
        isDimCardsHidden = checked;
        sendConfigUpdateMessage("z_isdimcard", checked);

        if (isDimCardsHidden && isSyncAllowed) {
            DialogMessages.buildMyDialog(this, "cards_dim_hide", getString(this, R.string.dim_cars_tx), "Zodiac");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The four menu actions are credits, rate, send logs and Fit connect. Whatever is chosen,
        // the item is still passed to the superclass.
        if (id == R.id.action_credits) {
            Intent intent = new Intent(this, Credits.class);
            startActivity(intent);

        } else if (id == R.id.action_rate) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
            // NEW_TASK is required because the activity is started from the application context,
            // not from this Activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(i);

        } else if (id == R.id.action_log) {
            sendLogs();

        } else if (id == R.id.action_fit) {
            // Passing true lets connectToFit show the connected toast and start the consent screen
            // when authorization is missing.
            connectToFit(true);
        }
        return super.onOptionsItemSelected(item);
    }

    @OnCheckedChanged(R.id.swAnalogDim)
    void onCheckedswAnalogDim(boolean checked) {
        // Analog hands in dim and in normal mode, sent as booleans under "zodiac_s_a_d" and
        // "zodiac_s_a_n".
        isShowAnalogDim = checked;
        sendConfigUpdateMessage("zodiac_s_a_d", checked);
    }

    @OnCheckedChanged(R.id.swAnalogNormal)
    void onCheckedswAnalogNormal(boolean checked) {
        isShowAnalogNormal = checked;
        sendConfigUpdateMessage("zodiac_s_a_n", checked);
    }

    @OnClick(R.id.btnHands1)
    void onChangeHands1() {
        // Each hands button stores its type 1 to 6, sends it as an int and moves the highlight
        // through setHandsType. The hands handlers further down follow the same pattern.
        mHandsType = 1;
        sendConfigUpdateMessage("zodiac_hands_type", 1);
        setHandsType();
    }

    @OnClick(R.id.swFit)
    void onClickOpenAll() {
        // Opens a fixed external link through the application context, with NEW_TASK for the same
        // reason as the rate action.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://goo.gl/UShdiW"));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(i);
        Toast.makeText(getApplicationContext(), "Opening Google Play", Toast.LENGTH_SHORT).show();
    }

    @OnClick(R.id.swConnect)
    void onClickFitConnect() {
        connectToFit(true);
    }

    @OnClick(R.id.btnColorPicker01)
    void onChangeColor01() {
        // Each color button opens showColorPicker with its slot number and current color. It is
        // the slot number, not the button, that decides in syncMyColors which field and key get
        // the chosen color.
        showColorPicker(1, mColor01);
    }

    @OnClick(R.id.btnColorPicker02)
    void onChangeColor02() {
        showColorPicker(2, mColor02);
    }

    @OnClick(R.id.btnColorPicker03)
    void onChangeColor03() {
        showColorPicker(3, mColor03);
    }

    @OnClick(R.id.btnColorPicker04)
    void onChangeColor04() {
        showColorPicker(4, mColor04);
    }

    @OnClick(R.id.btnColorPickerHands)
    void onChangeColor05() {
        showColorPicker(5, mColor05);
    }

    @OnClick(R.id.btnColorPickerSeconds)
    void onChangeColor08() {
        // Slot 8 edits mColorSeconds, which syncMyColors sends under "zodiac_key_color_06".
        showColorPicker(8, mColorSeconds);
    }

    @OnClick(R.id.btnColorPickerWatch)
    void onChangeColor06() {
        // Slot 6 is the lead color, sent under KEY_COLOR.
        showColorPicker(6, mColor);
    }

    @OnClick(R.id.btnColorPickerZodiac)
    void onChangeColor07() {
        showColorPicker(7, mColorZodiac);
    }

    @OnClick(R.id.btnColorPickerNormalBG)
    void onChangeColor09() {
        showColorPicker(9, mColorTintBG);
    }

    @OnClick(R.id.btnColorPickerDimBG)
    void onChangeColor10() {
        showColorPicker(10, mColorTintDimBG);
    }

    @OnClick(R.id.btnColorPickerNormalBGSigns)
    void onChangeColor11() {
        showColorPicker(11, mColorTintBGSigns);
    }

    @OnClick(R.id.btnColorPickerDimBGSigns)
    void onChangeColor12() {
        showColorPicker(12, mColorTintDimBGSigns);
    }

    @OnClick(R.id.btnColorPickerDecRing)
    void onChangeColor13() {
        showColorPicker(13, mColorDecRing);
    }

    @OnClick(R.id.btnColorPickerHandsDim)
    void onChangeColor14() {
        showColorPicker(14, mColor14);
    }

    @OnClick(R.id.btnColorPickerSecondsDim)
    void onChangeColor15() {
        showColorPicker(15, mColor15);
    }

    @OnClick(R.id.btnColorPickerWatchDim)
    void onChangeColor16() {
        showColorPicker(16, mColor16);
    }

    @OnClick(R.id.btnColorPickerDecRingDim)
    void onChangeColor17() {
        showColorPicker(17, mColor17);
    }

    @OnClick(R.id.btnColorPickerZodiacDim)
    void onChangeColor18() {
        showColorPicker(18, mColor18);
    }

    @OnClick(R.id.btnColorPicker01Dim)
    void onChangeColor19() {
        showColorPicker(19, mColor19);
    }

    @OnClick(R.id.btnColorPicker04Dim)
    void onChangeColor20() {
        showColorPicker(20, mColor20);
    }

    @OnClick(R.id.btnColorPicker02Dim)
    void onChangeColor21() {
        showColorPicker(21, mColor21);
    }

    @OnClick(R.id.btnColorPicker03Dim)
    void onChangeColor22() {
        showColorPicker(22, mColor22);
    }

    @OnClick(R.id.btnColorPickerDecRingOuter)
    void onChangeColor23() {
        showColorPicker(23, mColor23);
    }

    @OnClick(R.id.btnColorPickerDecRingOuterDim)
    void onChangeColor24() {
        showColorPicker(24, mColor24);
    }

    @OnClick(R.id.btnColorPicker25)
    void onChangeColor25() {
        showColorPicker(25, mColor25);
    }

    @OnClick(R.id.btnColorPicker26)
    void onChangeColor26() {
        showColorPicker(26, mColor26);
    }

    @OnClick(R.id.btnHands2)
    void onChangeHands2() {
        mHandsType = 2;
        sendConfigUpdateMessage("zodiac_hands_type", 2);
        setHandsType();
    }

    @OnClick(R.id.btnHands3)
    void onChangeHands3() {
        mHandsType = 3;
        sendConfigUpdateMessage("zodiac_hands_type", 3);
        setHandsType();
    }

    @OnClick(R.id.btnHands4)
    void onChangeHands4() {
        mHandsType = 4;
        sendConfigUpdateMessage("zodiac_hands_type", 4);
        setHandsType();
    }

    @OnClick(R.id.btnHands5)
    void onChangeHands5() {
        mHandsType = 5;
        sendConfigUpdateMessage("zodiac_hands_type", 5);
        setHandsType();
    }

    @OnClick(R.id.btnHands6)
    void onChangeHands6() {
        mHandsType = 6;
        sendConfigUpdateMessage("zodiac_hands_type", 6);
        setHandsType();
    }

    @OnClick(R.id.txDateTime)
    void onChangeTime() {
        // The picker opens at the current wall-clock time, not at the stored mHour and mMinute.
        // The chosen value comes back through onTimeSet.
        Calendar calendar = Calendar.getInstance();
        TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
                this,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                false, false);
        timePickerDialog.setVibrate(false);
        timePickerDialog.setCloseOnSingleTapMinute(false);
        timePickerDialog.show(getSupportFragmentManager(), TIMEPICKER_TAG);
    }

    @OnCheckedChanged(R.id.swIcon)
    void onCheckedWeatherIcon(boolean checked) {
        // Weather icon and temperature visibility are watch-side settings, sent as booleans. The
        // weather download switch itself lives in preferences.
        isWeatherIcon = checked;
        sendConfigUpdateMessage("zodiac_weather_isicon", isWeatherIcon);
    }

    @OnCheckedChanged(R.id.swTemp)
    void onCheckedIconTemp(boolean checked) {
        isWeatherTemp = checked;
        sendConfigUpdateMessage("zodiac_weather_istemp", isWeatherTemp);
    }

    @OnClick(R.id.zA)
    void btnZA_Action() {
        // Each sign button sends its letter first, then updates zodiacString and recolors the
        // buttons. sendConfigUpdateMessage drops the letter whenever isSyncAllowed is false.
        sendConfigUpdateMessage("zodiac_zodiac_text", "a");
        zodiacString = "a";
        setZodiacColor();
    }

    @OnClick(R.id.zB)
    void btnZB_Action() {
        sendConfigUpdateMessage("zodiac_zodiac_text", "b");
        zodiacString = "b";
        setZodiacColor();
    }

    @OnClick(R.id.zC)
    void btnZC_Action() {
        sendConfigUpdateMessage("zodiac_zodiac_text", "c");
        zodiacString = "c";
        setZodiacColor();
    }

    @OnClick(R.id.zD)
    void btnZD_Action() {
        sendConfigUpdateMessage("zodiac_zodiac_text", "d");
        zodiacString = "d";
        setZodiacColor();
    }

    @OnClick(R.id.zE)
    void btnZE_Action() {
        sendConfigUpdateMessage("zodiac_zodiac_text", "e");
        zodiacString = "e";
        setZodiacColor();
    }

    @OnClick(R.id.zF)
    void btnZF_Action() {
        sendConfigUpdateMessage("zodiac_zodiac_text", "f");
        zodiacString = "f";
        setZodiacColor();
    }

    @OnClick(R.id.zG)
    void btnZG_Action() {
        sendConfigUpdateMessage("zodiac_zodiac_text", "g");
        zodiacString = "g";
        setZodiacColor();
    }

    @OnClick(R.id.zH)
    void btnZH_Action() {
        sendConfigUpdateMessage("zodiac_zodiac_text", "h");
        zodiacString = "h";
        setZodiacColor();
    }

    @OnClick(R.id.zI)
    void btnZI_Action() {
        sendConfigUpdateMessage("zodiac_zodiac_text", "i");
        zodiacString = "i";
        setZodiacColor();
    }

    @OnClick(R.id.zJ)
    void btnZJ_Action() {
        sendConfigUpdateMessage("zodiac_zodiac_text", "j");
        zodiacString = "j";
        setZodiacColor();
    }

    @OnClick(R.id.zK)
    void btnZK_Action() {
        sendConfigUpdateMessage("zodiac_zodiac_text", "k");
        zodiacString = "k";
        setZodiacColor();
    }

    @OnClick(R.id.zL)
    void btnZL_Action() {
        sendConfigUpdateMessage("zodiac_zodiac_text", "l");
        zodiacString = "l";
        setZodiacColor();
    }

    @OnClick(R.id.zP)
    void btnZP_Action() {
        // The empty string selects no sign; setZodiacColor then highlights btnZP.
        sendConfigUpdateMessage("zodiac_zodiac_text", "");
        zodiacString = "";
        setZodiacColor();
    }

    @OnClick(R.id.btnSharePreset)
    void btnSharePreset() {
        sharePreset();
    }

    @OnClick(R.id.btnSavePreset)
    void btnSavePreset() {
        saveCustomPreset();
    }

    @OnClick(R.id.btnOpenPreset)
    void btnOpenPreset() {
        // Raised before leaving, so that onConnected, which runs again after this activity
        // restarts, does not load the watch config over the preset about to be applied.
        isPresetChecked = true;
        Intent intent = new Intent(this, ConfigList.class);
        // The result comes back to onActivityResult under RESULT_PRESETS, carrying the chosen
        // preset id as the "cid" extra.
        startActivityForResult(intent, RESULT_PRESETS);
    }

    @OnClick(R.id.btnCopyPreset)
    void btnCopyPreset() {
        copyPreset();
    }

    @OnClick(R.id.btnPastePreset)
    void btnPastePreset() {
        pastePreset();
    }

    @OnClick(R.id.settingsToggle)
    void sett_togg() {
        // Section header clicks. Each one forwards to its toggle method with a null view, because
        // the toggles never read the view.
        toggle_settings(null);
    }

    @OnClick(R.id.stepsToggle)
    void steps_togg() {
        toggle_steps(null);
    }

    @OnClick(R.id.weatherToggle)
    void wea_togg() {
        toggle_weather(null);
    }

    @OnClick(R.id.countdownToggle)
    void cnt_togg() {
        toggle_countdown(null);
    }

    @OnClick(R.id.colorsToggle)
    void cols_togg() {
        toggle_colors(null);
    }

    @OnClick(R.id.zodiacToggle)
    void zodiac_togg() {
        toggle_zodiac(null);
    }

    @OnClick(R.id.actionsToggle)
    void actions_togg() {
        toggle_actions(null);
    }

    @OnClick(R.id.presetsToggle)
    void presets_togg() {
        toggle_presets(null);
    }


    private boolean isShowAnalogDim;
    private boolean isShowAnalogNormal;
    /**
     * Selected hands style, 1 to 6. setHandsType highlights the matching button, and any other
     * value leaves all six plain.
     */
    private int mHandsType;
    /**
     * Steps refresh interval, loaded from preferences in setUpAllPickers.
     * sendConfigUpdateMessageSteps sends it together with its flag.
     */
    private int iStepsInterval;
    private boolean isRoundSteps;
    boolean isSweep;
    boolean isTail;
    boolean isTailSimply;
    boolean isTopDim;
    boolean isBottomDim;
    boolean isLeftDim;
    boolean isRightDim;
    boolean isPulse;
    boolean isNumbersDim;
    boolean isNumbers;
    boolean isZodOut;
    boolean isZodOutDim;
    boolean isZodGlow;
    boolean isZodGlowDim;
    boolean isBgRingsDim;
    boolean isBgRingsNormal;
    boolean isAlphaDigital;
    boolean isAlphaRings;
    boolean isLeadDigital;
    boolean isSecondsHand;
    boolean isTranslucent;
    boolean isTintNormalBG;
    boolean isTintDimBG;
    boolean isTintBottomOutline;
    boolean isTintUpperOutline;
    boolean isTintLeftOutline;
    boolean isTintRightOutline;
    boolean isTinthands;
    boolean isTinthandsDim;
    boolean isTintSeconds;
    boolean isPlainBG;

    @OnClick(R.id.btnSync)
    void onClickSync() {
        // Sends the lead and zodiac colors in one message. The toast appears whether or not
        // anything was sent.
        syncConfigurationColorsBoth(mColor, mColorZodiac);
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.synced), Toast.LENGTH_SHORT).show();
    }


    @OnClick(R.id.btnPrivacy)
    void onClickCommunity() {
        // Opens a fixed external link through the application context with NEW_TASK.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://goo.gl/1kIXjB"));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(i);
    }

    @OnCheckedChanged(R.id.swTintNormalBG)
    void onCheckedTintNormalBG(boolean checked) {
        // Background tint switches, sent under "zodiac_TINT_BG" and "zodiac_TINT_BGDIM". The tint
        // colors themselves are color slots 9 and 10.
        isTintNormalBG = checked;
        sendConfigUpdateMessage("zodiac_TINT_BG", isTintNormalBG);
    }

    @OnCheckedChanged(R.id.swPlainBG)
    void onCheckedswPlainBG(boolean checked) {
        isPlainBG = checked;
        sendConfigUpdateMessage("zodiac_is_plain_bg", checked);
    }

    @OnCheckedChanged(R.id.swTintDimBG)
    void onCheckedTintDimBG(boolean checked) {
        isTintDimBG = checked;
        sendConfigUpdateMessage("zodiac_TINT_BGDIM", isTintDimBG);
    }

    /**
     * Mirrors swDimCards; it decides whether the dim-cards explanation dialog is shown.
     */
    boolean isDimCardsHidden;

    @OnCheckedChanged(R.id.swLeadDigital)
    void onCheckedswLeadDigital(boolean checked) {
        isLeadDigital = checked;
        // Leading zero on the digital time, sent as "zodiac_is_l_zero".
        sendConfigUpdateMessage("zodiac_is_l_zero", checked);
    }

    @OnCheckedChanged(R.id.swSecondsHand)
    void onCheckedswSecondsHand(boolean checked) {
        isSecondsHand = checked;
        sendConfigUpdateMessage("zodiac_show_seconds", checked);
        // The notice appears on every switch-off and is not gated by isSyncAllowed, unlike the
        // dim-cards dialog.
        if (!isSecondsHand) {
            DialogMessages.buildMyDialog(this, "seconds_info", "Disabled seconds will disable all related elements, tail, pulsing and ect.", "Zodiac");
        }
    }

    @OnCheckedChanged(R.id.swAlphaDigital)
    void onCheckedswAlphaDigital(boolean checked) {
        isAlphaDigital = checked;
        sendConfigUpdateMessage("zodiac_ALPHA_DIGITALT", checked);
    }

    @OnCheckedChanged(R.id.swAlphaRings)
    void onCheckedswAlphaRings(boolean checked) {
        isAlphaRings = checked;
        sendConfigUpdateMessage("zodiac_ALPHA_OUTLINES", checked);
    }

    @OnCheckedChanged(R.id.swTorch)
    void onCheckedTorch(boolean checked) {
        isTorch = checked;
        // Sent live, yet stripped from every preset, so copying or applying a preset leaves the
        // torch as it is.
        sendConfigUpdateMessage(KEY_TORCH, isTorch);
    }

    @OnCheckedChanged(R.id.swBgRingsDim)
    void onCheckedswBgRingsDim(boolean checked) {
        isBgRingsDim = checked;
        sendConfigUpdateMessage("zodiac_s_rbg_d", checked);
    }

    @OnCheckedChanged(R.id.swBgRingsNormal)
    void onCheckedswBgRingsNormal(boolean checked) {
        isBgRingsNormal = checked;
        sendConfigUpdateMessage("zodiac_s_rbg_n", checked);
    }

    @OnCheckedChanged(R.id.swSweep)
    void onCheckedSweep(boolean checked) {
        isSweep = checked;
        // Pulsing seconds are only available with sweeping seconds, so swPulse is enabled exactly
        // when isSweep is true.
        if (isSweep) {
            DialogMessages.buildMyDialog(this, "sweep_info", "Sweeping seconds may decrease battery life, please have it in mind when enabling this option", "Zodiac");
            swPulse.setEnabled(true);
        } else {
            swPulse.setEnabled(false);
        }
        sendConfigUpdateMessage(KEY_SWEEPING, isSweep);
    }

    @OnCheckedChanged(R.id.swTintUpperOutline)
    void onCheckedswTintUpperOutline(boolean checked) {
        // Outline tint switches for the four rings, sent under "zodiac_TINT_U_R", "_B_R", "_L_R"
        // and "_R_R".
        isTintUpperOutline = checked;
        sendConfigUpdateMessage("zodiac_TINT_U_R", isTintUpperOutline);
    }

    @OnCheckedChanged(R.id.swTintBottomOutline)
    void onCheckedswTintBottomOutline(boolean checked) {
        isTintBottomOutline = checked;
        sendConfigUpdateMessage("zodiac_TINT_B_R", isTintBottomOutline);
    }

    @OnCheckedChanged(R.id.swTintLeftOutline)
    void onCheckedswTintLeftOutline(boolean checked) {
        isTintLeftOutline = checked;
        sendConfigUpdateMessage("zodiac_TINT_L_R", isTintLeftOutline);
    }

    @OnCheckedChanged(R.id.swTintRightOutline)
    void onCheckedswTintRightOutline(boolean checked) {
        isTintRightOutline = checked;
        sendConfigUpdateMessage("zodiac_TINT_R_R", isTintRightOutline);
    }

    @OnCheckedChanged(R.id.swZodiacOutline)
    void onCheckedswZodiacOutline(boolean checked) {
        // Zodiac outline and glow, for normal and dim mode, each sent under its own boolean key.
        isZodOut = checked;
        sendConfigUpdateMessage("zodiac_ZOD_OUTLN", isZodOut);
    }

    @OnCheckedChanged(R.id.swZodiacOutlineDim)
    void onCheckedswZodiacOutlineDim(boolean checked) {
        isZodOutDim = checked;
        sendConfigUpdateMessage("zodiac_ZOD_OUTLN_DIM", isZodOutDim);
    }

    @OnCheckedChanged(R.id.swNumbersDim)
    void onCheckedswNumbersDim(boolean checked) {
        isNumbersDim = checked;
        sendConfigUpdateMessage("zodiac_SHOW_NUMBERS_DIM", isNumbersDim);
    }

    @OnCheckedChanged(R.id.swNumbers)
    void onCheckedswNumbers(boolean checked) {
        isNumbers = checked;
        sendConfigUpdateMessage("zodiac_SHOW_NUMBERS", isNumbers);
    }

    @OnCheckedChanged(R.id.swZodiacGlow)
    void onCheckedswZodiacGlow(boolean checked) {
        isZodGlow = checked;
        sendConfigUpdateMessage("zodiac_ZOD_GLOW", isZodGlow);
    }

    @OnCheckedChanged(R.id.swZodiacGlowDim)
    void onCheckedswZodiacGlowDim(boolean checked) {
        isZodGlowDim = checked;
        sendConfigUpdateMessage("zodiac_ZOD_GLOW_DIM", isZodGlowDim);
    }

    @OnCheckedChanged(R.id.swTintHands)
    void onCheckedTintHands(boolean checked) {
        isTinthands = checked;
        sendConfigUpdateMessage(KEY_TINT_HANDS, isTinthands);
    }

    @OnCheckedChanged(R.id.swTintHandsDim)
    void onCheckedTintHandsDim(boolean checked) {
        isTinthandsDim = checked;
        sendConfigUpdateMessage(KEY_TINT_HANDS_DIM, isTinthandsDim);
    }

    @OnCheckedChanged(R.id.swTintSeconds)
    void onCheckedTintSeconds(boolean checked) {
        isTintSeconds = checked;
        sendConfigUpdateMessage(KEY_TINT_SECONDS, isTintSeconds);
    }

    @OnCheckedChanged(R.id.swTranslucent)
    void onCheckedTranslucentCard(boolean checked) {
        isTranslucent = checked;
        sendConfigUpdateMessage(KEY_TRANSLUCENT, isTranslucent);
    }

    @OnCheckedChanged(R.id.swDaily)
    void onCheckeDaily(boolean checked) {
        // Stored only in preferences; nothing is sent to the watch for this switch.
        isDaily = checked;
        SharedPreferences p = getSharedPreferences("zodiac_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        e.putBoolean("zodiac_is_daily_enabled", checked);
        e.commit();

        // The alarm follows isSteps, not the daily flag. With steps on, the schedule is restarted;
        // with steps off, it is stopped.
        if (isSyncAllowed) {
            if (isSteps) {
                connectToFit(false);
                AlarmsHelper.startStepsDownloading(getApplicationContext());
            } else {
                AlarmsHelper.stopStepsDownloading(getApplicationContext());
            }
        }
    }

    @OnCheckedChanged(R.id.swSteps)
    void onCheckeSteps(boolean checked) {
        isSteps = checked;
        // While setUpAllPickers restores the switch, isSyncAllowed is false, so a restore does not
        // connect to Fit or reschedule the alarm.
        if (isSyncAllowed) {
            if (isSteps) {
                connectToFit(false);
                AlarmsHelper.startStepsDownloading(getApplicationContext());

            } else {
                AlarmsHelper.stopStepsDownloading(getApplicationContext());
            }
        }

        // The preference is written on every change, restores included, and setUpAllPickers reads
        // it back next time.
        SharedPreferences p = getSharedPreferences("zodiac_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        e.putBoolean("zodiac_is_steps_enabled", checked);
        e.commit();
    }

    @OnCheckedChanged(R.id.swWeather)
    void onCheckedWeather(boolean checked) {
        isWeather = checked;

        // Weather downloads are scheduled on the phone through AlarmsHelper. The watch only
        // receives the display options, such as Celsius, icon and temperature.
        if (isSyncAllowed) {
            if (isWeather) {
                AlarmsHelper.startWeatherDownloading(getApplicationContext());
            } else {
                AlarmsHelper.stopWeatherDownloading(getApplicationContext());
            }
        }

        SharedPreferences p = getSharedPreferences("zodiac_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        e.putBoolean("zodiac_is_weather_enabled", checked);
        e.commit();
    }

    @OnCheckedChanged(R.id.swCels)
    void onCheckedTempCels(boolean checked) {
        isWeatherCels = checked;
        sendConfigUpdateMessage("zodiac_weather_iscels", isWeatherCels);
    }

    @OnCheckedChanged(R.id.swRoundSteps)
    void onCheckedswRoundSteps(boolean checked) {
        // Rounding of the step count, sent as "zodiac_steps_round".
        isRoundSteps = checked;
        sendConfigUpdateMessage("zodiac_steps_round", checked);
    }

    /**
     * Alpha offsets of the normal and dim ring outlines, -100 to 100 as set by setUpAllPickers.
     * The seek bars show them shifted up by 100, so that their 0..200 range covers this span.
     */
    int valueAlphaRings;
    int valueAlphaRingsDim;

    /**
     * Views bound by ButterKnife.inject in onCreate. They are null until that call, so nothing may
     * use them earlier.
     */
    @InjectView(R.id.txValAlphaRings) TextView txValAlphaRings;
    @InjectView(R.id.sbAlphaRings) SeekBar sbAlphaRings;
    @InjectView(R.id.txValAlphaRingsDim) TextView txValAlphaRingsDim;
    @InjectView(R.id.sbAlphaRingsDim) SeekBar sbAlphaRingsDim;

    @InjectView(R.id.btnColorPicker01) Button btnColorPicker01;
    @InjectView(R.id.btnColorPicker02) Button btnColorPicker02;
    @InjectView(R.id.btnColorPicker03) Button btnColorPicker03;
    @InjectView(R.id.btnColorPicker04) Button btnColorPicker04;
    @InjectView(R.id.btnColorPickerHands) Button btnColorPickerHands;
    @InjectView(R.id.btnColorPickerWatch) Button btnColorPickerWatch;
    @InjectView(R.id.btnColorPickerZodiac) Button btnColorPickerZodiac;
    @InjectView(R.id.btnColorPickerNormalBG) Button btnColorPickerNormalBG;
    @InjectView(R.id.btnColorPickerDimBG) Button btnColorPickerDimBG;
    @InjectView(R.id.btnColorPickerNormalBGSigns) Button btnColorPickerNormalBGSigns;
    @InjectView(R.id.btnColorPickerDimBGSigns) Button btnColorPickerDimBGSigns;
    @InjectView(R.id.btnColorPickerDecRing) Button btnColorPickerDecRing;
    @InjectView(R.id.btnColorPickerSeconds) Button btnColorPickerSeconds;

    @InjectView(R.id.btnColorPickerHandsDim) Button btnColorPickerHandsDim;
    @InjectView(R.id.btnColorPickerWatchDim) Button btnColorPickerWatchDim;
    @InjectView(R.id.btnColorPickerSecondsDim) Button btnColorPickerSecondsDim;
    @InjectView(R.id.btnColorPickerDecRingDim) Button btnColorPickerDecRingDim;
    @InjectView(R.id.btnColorPickerDecRingOuter) Button btnColorPickerDecRingOuter;
    @InjectView(R.id.btnColorPickerDecRingOuterDim) Button btnColorPickerDecRingOuterDim;

    @InjectView(R.id.btnColorPickerZodiacDim) Button btnColorPickerZodiacDim;
    @InjectView(R.id.btnColorPicker01Dim) Button btnColorPicker01Dim;
    @InjectView(R.id.btnColorPicker04Dim) Button btnColorPicker04Dim;
    @InjectView(R.id.btnColorPicker02Dim) Button btnColorPicker02Dim;
    @InjectView(R.id.btnColorPicker03Dim) Button btnColorPicker03Dim;
    @InjectView(R.id.btnColorPicker25) Button btnColorPicker25;
    @InjectView(R.id.btnColorPicker26) Button btnColorPicker26;

    @InjectView(R.id.btnHands1) ImageButton btnHands1;
    @InjectView(R.id.btnHands2) ImageButton btnHands2;
    @InjectView(R.id.btnHands3) ImageButton btnHands3;
    @InjectView(R.id.btnHands4) ImageButton btnHands4;
    @InjectView(R.id.btnHands5) ImageButton btnHands5;
    @InjectView(R.id.btnHands6) ImageButton btnHands6;

    @InjectView(R.id.actionsSection) LinearLayout actionsSection;
    @InjectView(R.id.actionsToggle) TextView actionsToggle;
    @InjectView(R.id.colorsSection) LinearLayout colorsSection;
    @InjectView(R.id.colorsToggle) TextView colorsToggle;
    @InjectView(R.id.countdownSection) LinearLayout countdownSection;
    @InjectView(R.id.zodiacSection) LinearLayout zodiacSection;
    @InjectView(R.id.zodiacToggle) TextView zodiacToggle;
    @InjectView(R.id.imgPreview) ImageView imgPreview;
    @InjectView(R.id.txDateTime) TextView txDateTime;
    @InjectView(R.id.weatherSection) LinearLayout weatherSection;
    @InjectView(R.id.countdownToggle) TextView countdownToggle;
    @InjectView(R.id.settingsSection) LinearLayout settingsSection;
    @InjectView(R.id.settingsToggle) TextView settingsToggle;
    @InjectView(R.id.stepsSection) LinearLayout stepsSection;
    @InjectView(R.id.stepsToggle) TextView stepsToggle;
    @InjectView(R.id.presetsSection) LinearLayout presetsSection;

    public void toggle_presets(View v)
    {
        // Flips the section's visibility flag and shows or hides the section to match. Every flag
        // starts false, so the first click shows its section.
        if (isPresVis) {
            isPresVis = false;
            presetsSection.setVisibility(View.GONE);
        } else {
            isPresVis = true;
            presetsSection.setVisibility(View.VISIBLE);
        }
    }

    public void toggle_steps(View v) {
        if (isStepsVis) {
            isStepsVis = false;
            stepsSection.setVisibility(View.GONE);
        } else {
            isStepsVis = true;
            stepsSection.setVisibility(View.VISIBLE);

            // The Fit notice appears each time the steps section is opened, never when it is
            // closed.
            DialogMessages.buildMyDialog(this, "reconnect_info", getString(R.string.steps_popup), "Zodiac - Google FIT");
        }
    }

    private boolean isSettVis;

    public void toggle_settings(View v) {
        // Flags lowered before the settings section changes visibility. For 450 ms afterwards, an
        // "initials" selection callback fired by the glass spinners neither opens the initials
        // prompt nor sends anything.
        isShowDalogsAllowed1 = false;
        isShowDalogsAllowed2 = false;
        isShowDalogsAllowed3 = false;
        isShowDalogsAllowed4 = false;

        if (isSettVis) {
            isSettVis = false;
            settingsSection.setVisibility(View.GONE);
        } else {
            isSettVis = true;
            settingsSection.setVisibility(View.VISIBLE);
        }

        Runnable runnable = new Runnable() {
            public void run() {
                isShowDalogsAllowed1 = true;
                isShowDalogsAllowed2 = true;
                isShowDalogsAllowed3 = true;
                isShowDalogsAllowed4 = true;
            }
        };
        // The Handler is created on the UI thread, so the runnable raises the flags on that same
        // thread.
        new Handler().postDelayed(runnable, 450);

    }

    private boolean isWeaVis;
    private boolean isCntVis;

    public void toggle_countdown(View v) {
        if (isCntVis) {
            isCntVis = false;
            countdownSection.setVisibility(View.GONE);
        } else {

            isCntVis = true;
            countdownSection.setVisibility(View.VISIBLE);
        }
    }

    private boolean isColVis;

    public void toggle_colors(View v) {
        if(isColVis) {
            isColVis = false;
            colorsSection.setVisibility(View.GONE);
        } else {
            isColVis = true;
            colorsSection.setVisibility(View.VISIBLE);
        }
    }

    private boolean isZodVis;

    public void toggle_zodiac(View v) {
        if (isZodVis) {
            isZodVis = false;
            zodiacSection.setVisibility(View.GONE);
        } else {
            isZodVis = true;
            zodiacSection.setVisibility(View.VISIBLE);
        }
    }


    private boolean isActVis;
    private boolean isPresVis;

    public void toggle_actions(View v) {
        if (isActVis) {
            isActVis = false;
            actionsSection.setVisibility(View.GONE);
        } else {
            isActVis = true;
            actionsSection.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Raised by toggle_weather and cleared 350 ms later by a posted runnable. The provider
     * listener reads it.
     */
    private boolean isWeatherToggling;

    public void toggle_weather(View v) {
        // Raised before the visibility change, so provider selection callbacks caused by showing
        // the section fall inside the 350 ms window.
        isWeatherToggling = true;
        if (isWeaVis) {
            isWeaVis = false;
            weatherSection.setVisibility(View.GONE);
        } else {
            isWeaVis = true;
            weatherSection.setVisibility(View.VISIBLE);
        }

        Runnable runnable = new Runnable() {
            public void run() {
                isWeatherToggling = false;
            }
        };
        new Handler().postDelayed(runnable, 350);
    }

    private void sendBatteryConfig() {
        // Sends the battery position, shape and on/off settings in one message. The check is on
        // the client, not on mPeerId.
        if (mGoogleApiClient != null && isSyncAllowed) {
            DataMap DM = new DataMap();
            DM.putString("zodiac_bat_pos", mBatPos);
            DM.putString("zodiac_bat_sha", mBatShape);
            DM.putBoolean("zodiac_bat_onoff", mBatONOFF);

            // Adds an int from 0 to 999, so two messages that are otherwise identical still differ
            // in content; for example, Math.random() returning 0.4567 gives 456.
            DM.putInt("RND", (int) (Math.random() * 1000));

            byte[] rawData = DM.toByteArray();
            Wearable.MessageApi.sendMessage(mGoogleApiClient, mPeerId, "/zodiac_face_config/watch_zod", rawData);
        }
    }

    @OnCheckedChanged(R.id.swTail)
    void onTailChanged(boolean checked) {
        isTail = checked;

        // The simple tail only makes sense with the tail on, so swTailSimply is enabled exactly
        // when isTail is true.
        if (isTail) {
            swTailSimply.setEnabled(true);
        } else {
            swTailSimply.setEnabled(false);
        }
        sendConfigUpdateMessage("zodiac_tail_secs_key", checked);
    }

    @OnCheckedChanged(R.id.swTailSimply)
    void onTaiSimplylChanged(boolean checked) {
        isTailSimply = checked;
        sendConfigUpdateMessage("zodiac_tail_secs_simply_key", checked);
    }

    @OnCheckedChanged(R.id.swTopDim)
    void onswTopDimChanged(boolean checked) {
        // Rings shown in dim mode, one switch each for top, bottom, left and right, sent under the
        // "zodiac_SHOW_*_R_DIM" keys.
        isTopDim = checked;
        sendConfigUpdateMessage("zodiac_SHOW_T_R_DIM", checked);
    }

    @OnCheckedChanged(R.id.swBottomDim)
    void onswBottomDimChanged(boolean checked) {
        isBottomDim = checked;
        sendConfigUpdateMessage("zodiac_SHOW_B_R_DIM", checked);
    }

    @OnCheckedChanged(R.id.swLeftDim)
    void onswLeftDimChanged(boolean checked) {
        isLeftDim = checked;
        sendConfigUpdateMessage("zodiac_SHOW_L_R_DIM", checked);
    }

    @OnCheckedChanged(R.id.swRightDim)
    void onswRightDimChanged(boolean checked) {
        isRightDim = checked;
        sendConfigUpdateMessage("zodiac_SHOW_R_R_DIM", checked);
    }

    @OnCheckedChanged(R.id.swPulse)
    void onswPulseDimChanged(boolean checked) {
        isPulse = checked;

        // Pulsing excludes the tail: both tail switches are disabled while pulsing is on. When it
        // goes off, swTail comes back and swTailSimply again follows isTail.
        if (isPulse) {
            swTail.setEnabled(false);
            swTailSimply.setEnabled(false);
        } else {
            swTail.setEnabled(true);
            if (isTail) {
                swTailSimply.setEnabled(true);
            } else {
                swTailSimply.setEnabled(false);
            }
        }
        sendConfigUpdateMessage("zodiac_PULSING_SECS", checked);
    }

    @InjectView(R.id.swTail)
    CheckBox swTail;
    @InjectView(R.id.swTailSimply)
    CheckBox swTailSimply;

    @InjectView(R.id.swTopDim)
    CheckBox swTopDim;
    @InjectView(R.id.swBottomDim)
    CheckBox swBottomDim;
    @InjectView(R.id.swLeftDim)
    CheckBox swLeftDim;
    @InjectView(R.id.swRightDim)
    CheckBox swRightDim;

    @InjectView(R.id.swPulse)
    CheckBox swPulse;

    @InjectView(R.id.swAnalogDim)
    CheckBox swAnalogDim;
    @InjectView(R.id.swAnalogNormal)
    CheckBox swAnalogNormal;

    @InjectView(R.id.swTintUpperOutline)
    CheckBox swTintUpperOutline;
    @InjectView(R.id.swTintBottomOutline)
    CheckBox swTintBottomOutline;
    @InjectView(R.id.swTintLeftOutline)
    CheckBox swTintLeftOutline;
    @InjectView(R.id.swTintRightOutline)
    CheckBox swTintRightOutline;

    @InjectView(R.id.swZodiacOutline)
    CheckBox swZodiacOutline;
    @InjectView(R.id.swZodiacOutlineDim)
    CheckBox swZodiacOutlineDim;

    @InjectView(R.id.swTintHands)
    CheckBox swTintHands;
    @InjectView(R.id.swTintHandsDim)
    CheckBox swTintHandsDim;

    @InjectView(R.id.swTintSeconds)
    CheckBox swTintSeconds;

    @InjectView(R.id.swZodiacGlow)
    CheckBox swZodiacGlow;
    @InjectView(R.id.swZodiacGlowDim)
    CheckBox swZodiacGlowDim;

    @InjectView(R.id.swBgRingsDim)
    CheckBox swBgRingsDim;
    @InjectView(R.id.swBgRingsNormal)
    CheckBox swBgRingsNormal;

    @InjectView(R.id.swSecondsHand)
    CheckBox swSecondsHand;

    @InjectView(R.id.swNumbers)
    CheckBox swNumbers;
    @InjectView(R.id.swNumbersDim)
    CheckBox swNumbersDim;

    @InjectView(R.id.swSweep)
    CheckBox swSweep;

    @InjectView(R.id.swAlphaDigital)
    CheckBox swAlphaDigital;
    @InjectView(R.id.swAlphaRings)
    CheckBox swAlphaRings;

    @InjectView(R.id.swDaily)
    CheckBox swDaily;
    @InjectView(R.id.swSteps)
    CheckBox swSteps;
    @InjectView(R.id.swRoundSteps)
    CheckBox swRoundSteps;

    @InjectView(R.id.swWeather)
    CheckBox swWeather;
    @InjectView(R.id.swCels)
    CheckBox swCels;
    @InjectView(R.id.swIcon)
    CheckBox swIcon;
    @InjectView(R.id.swTemp)
    CheckBox swTemp;

    @InjectView(R.id.swLeadDigital)
    CheckBox swLeadDigital;
    @InjectView(R.id.swTranslucent)
    CheckBox swTranslucent;
    @InjectView(R.id.swTintNormalBG)
    CheckBox swTintNormalBG;
    @InjectView(R.id.swPlainBG)
    CheckBox swPlainBG;
    @InjectView(R.id.swTintDimBG)
    CheckBox swTintDimBG;
    /**
     * swShadow has no boolean mirror. syncWatch and setUpAllPickers work with the widget's checked
     * state directly.
     */
    @InjectView(R.id.swShadow)
    CheckBox swShadow;

    @InjectView(R.id.swDimCards)
    CheckBox swDimCards;

    @InjectView(R.id.swTorch)
    CheckBox swTorch;

    @OnClick(R.id.btnSyncTexts)
    void syncTexts() {

        if (mPeerId != null && isSyncAllowed) {

            // sends an empty config map
            DataMap config = new DataMap();

            final byte[] rawData = config.toByteArray();

            Wearable.MessageApi.sendMessage(mGoogleApiClient, mPeerId, "/zodiac_face_config/watch_zod", rawData);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.synced), Toast.LENGTH_SHORT).show();
        }
    }


    @OnClick(R.id.btnSyncWatch)
    void syncWatch() {

        // Resends three current checkbox states, read from the widgets rather than from the
        // boolean fields.
        if (mPeerId != null && isSyncAllowed) {

            DataMap config = new DataMap();
            config.putBoolean("zodiac_tail_secs_key", swTail.isChecked());
            config.putBoolean("zodiac_shadow_glass_key", swShadow.isChecked());
            config.putBoolean(KEY_SWEEPING, swSweep.isChecked());

            final byte[] rawData = config.toByteArray();

            Wearable.MessageApi.sendMessage(mGoogleApiClient, mPeerId, "/zodiac_face_config/watch_zod", rawData);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.synced), Toast.LENGTH_SHORT).show();
        }
    }


    @OnCheckedChanged(R.id.swShadow)
    void onShadowChange(boolean checked) {
        sendConfigUpdateMessage("zodiac_shadow_glass_key", checked);
    }

    @OnClick(R.id.txDate)
    void onChangeDate() {

        // The picker opens on today's date, not on the stored mYear, mMonth and mDay.
        Calendar calendar = Calendar.getInstance();
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                this,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH),
                false
        );
        datePickerDialog.setVibrate(false);
        // Years outside this range cannot be chosen in the picker.
        datePickerDialog.setYearRange(2014, 2024);
        datePickerDialog.setCloseOnSingleTapDay(false);
        datePickerDialog.show(getSupportFragmentManager(), DATEPICKER_TAG);
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {

        // month arrives counted from zero, as in Calendar; updateDateText adds 1 only for display.
        mYear = year;
        mMonth = month;
        mDay = day;
        // Picking a date leaves own-text mode. The label returns to the formatted date, and
        // sendDateTime tells the watch that own text is off.
        isMyOwnText = false;
        updateDateText();
        sendDateTime();

        Log.v("STM", "Date set: " + mYear + ":" + mMonth + ":" + mDay);
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {

        // hourOfDay is 0 to 23 whatever the display mode; updateDateText derives the 12-hour form
        // from it.
        mHour = hourOfDay;
        mMinute = minute;
        isMyOwnText = false;
        updateDateText();
        sendDateTime();

        // Logs mHourDisplay, which updateDateText has just computed.
        Log.v("STM", "Hour set: " + mHourDisplay + ":" + mMinute);
    }

    private void syncTimeShowChange(boolean b) {
        // Sends one boolean plus the RND value, only when a client exists and sync is allowed.
        if (mGoogleApiClient != null && isSyncAllowed) {
            DataMap DM = new DataMap();
            DM.putBoolean("zodiac_smooth_timeshow_key", b);

            DM.putInt("RND", (int) (Math.random() * 1000));

            byte[] rawData = DM.toByteArray();
            Wearable.MessageApi.sendMessage(mGoogleApiClient, mPeerId, "/zodiac_face_config/watch_zod", rawData);
        }
    }

    private void syncTailChangeSettings(boolean b) {
        // Same shape as syncTimeShowChange, for the tail switch key.
        if (mGoogleApiClient != null && isSyncAllowed) {
            DataMap DM = new DataMap();
            DM.putBoolean("zodiac_tail_secs_key", b);

            DM.putInt("RND", (int) (Math.random() * 1000));

            byte[] rawData = DM.toByteArray();
            Wearable.MessageApi.sendMessage(mGoogleApiClient, mPeerId, "/zodiac_face_config/watch_zod", rawData);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before ButterKnife.inject, which looks up every annotated view in
        // it.
        setContentView(R.layout.activity_watch_face_config);
        ButterKnife.inject(this);

        // Kept as the Activity context for the color picker dialog builder.
        mActivity = this;

        init();
        Tools.initStrShort();
        // Runs after inject, because it sets the font on the injected zodiac buttons.
        setZdiacTypeface();

        mDialog = new ProgressDialog(this);
        // Connection progress dialog, shown by onStart and dismissed by onConnected.
        mDialog.setMessage("Connecting to watch...");
        mDialog.setIndeterminate(false);
        mDialog.setCancelable(true);
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        mDialogPreset = new ProgressDialog(this);
        // Spinner dialog, shown when a preset result arrives and dismissed inside
        // setUpColorPickerSelection.
        mDialogPreset.setMessage("Processing Preset...");
        mDialogPreset.setIndeterminate(false);
        mDialogPreset.setCancelable(true);
        mDialogPreset.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // Peer node id that the Wear companion configuration launch puts in the intent. When it is
        // null, every send is skipped and onConnected reports that no device is connected.
        mPeerId = getIntent().getStringExtra("android.support.wearable.watchface.extra.PEER_ID");

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Wearable.API)
                .build();

        // A range of 0..200 on the bar represents alpha offsets -100 to 100.
        sbAlphaRings.setMax(200);
        sbAlphaRings.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progress = valueAlphaRingsDim;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                progress = progresValue;
                // The label shows the offset, for example progress 150 shows "50" and progress 0
                // shows "-100".
                txValAlphaRings.setText("" + (progress - 100));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The field stores the raw progress here, while the watch receives progress minus
                // 100, so a thumb left at 150 sends 50.
                valueAlphaRings = progress;
                sendConfigUpdateMessage("KEY_VAL_ALPHA_RINGS", valueAlphaRings - 100);
            }
        });

        sbAlphaRingsDim.setMax(200);
        // Same mapping as the normal-mode bar, under the dim key.
        sbAlphaRingsDim.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progressDim = valueAlphaRingsDim;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                progressDim = progresValue;
                txValAlphaRingsDim.setText("" + (progressDim - 100));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                valueAlphaRingsDim = progressDim;
                sendConfigUpdateMessage("KEY_VAL_ALPHA_RINGS_DIM", valueAlphaRingsDim - 100);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The client connects only when Play services are available and it is neither connected
        // nor connecting. Otherwise the platform error dialog explains the problem.
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (result == ConnectionResult.SUCCESS) {
            if (mGoogleApiClient != null && (!mGoogleApiClient.isConnected() && !mGoogleApiClient
                    .isConnecting())) {
                mGoogleApiClient.connect();
            }
        } else {
            // Request code 0 is not handled in onActivityResult, so nothing retries after this
            // dialog closes.
            Dialog d = GooglePlayServicesUtil.getErrorDialog(result, this, 0 /*requestCode*/);
            d.show();
        }



        // The connection dialog is shown even when Play services are missing; it is cancelable, so
        // the user can close it.
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
    }

    @Override
    protected void onStop() {

        // The Wearable client is released on every stop, so a return from ConfigList or any other
        // screen goes through onStart and onConnected again.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

    /**
     * Set when a preset result arrived while the client was disconnected. onConnected then applies
     * mCid once and clears the flag.
     */
    private boolean isReconectedRetry;

    @Override
    public void onConnected(Bundle connectionHint) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onConnected: " + connectionHint);
        }

        // Dissmiss first message dialog
        if (mDialog.isShowing()) {
            // The first connection dialog closes on every connection, successful device or not.
            mDialog.dismiss();
        }

        if (mPeerId != null) {


            // A preset waiting from onActivityResult takes precedence over loading the watch's
            // stored config.
            if (isReconectedRetry) {
                recreateConfig(mCid);
                isReconectedRetry = false;
            } else {

                if(!isPresetChecked) {
                    Uri uri = new Uri.Builder()
                            .scheme("wear")
                            .path("/zodiac_face_config/watch_zod")
                            .authority(mPeerId)
                            .build();
                    Wearable.DataApi.getDataItem(mGoogleApiClient, uri).setResultCallback(this);
                }


            }
        } else {
            displayNoConnectedDeviceDialog();
        }
    }

    @Override
    public void onResult(DataApi.DataItemResult dataItemResult) {
        // A config fetched while a preset is being applied is dropped, so the preset values stay
        // in the widgets.
        if (!isRecreating) {
            if (dataItemResult.getStatus().isSuccess() && dataItemResult.getDataItem() != null) {
                DataItem configDataItem = dataItemResult.getDataItem();
                DataMapItem dataMapItem = DataMapItem.fromDataItem(configDataItem);
                DataMap config = dataMapItem.getDataMap();
                // The map fills the widgets as a normal load, not as a preset.
                setUpAllPickers(config, false);
            } else {
                // If DataItem with the current config can't be retrieved select the default items on
                // each picker.
                setUpAllPickers(null, false);
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Suspension and failure are only logged. No retry is made, and the connection dialog
        // stays until dismissed.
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

        // Shown when no peer id was passed in, or when a preset action finds no stored config. The
        // OK button only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String messageText = getResources().getString(R.string.title_no_device_connected);
        String okText = getResources().getString(R.string.ok_no_device_connected);

        builder.setMessage(messageText)
                .setCancelable(false)
                .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Copies a config map, or built-in defaults when config is null, into every field and widget.
     * It also wires the spinner listeners and refreshes the label, the zodiac highlight and the
     * hands highlight. It always ends with sync and dialogs allowed, and with isRecreating and
     * isPresetChecked cleared.
     */
    private void setUpAllPickers(DataMap config, boolean isFromPreset) {

        // Lowered first, so the setChecked and setSelection calls below cannot message the watch,
        // start alarms or pop initials prompts through their listeners.
        isSyncAllowed = false;
        isShowDalogsAllowed1 = false;
        isShowDalogsAllowed2 = false;
        isShowDalogsAllowed3 = false;
        isShowDalogsAllowed4 = false;

        // The body runs for a normal load (not from a preset, not recreating) or for a preset
        // being applied (from a preset and recreating). A watch config fetched during recreation,
        // or a preset call without isRecreating, only resets the flags below.
        if ((!isFromPreset && !isRecreating) || (isFromPreset && isRecreating)) {

            SharedPreferences p = getSharedPreferences("zodiac_settings", Context.MODE_PRIVATE);
            // Provider and intervals come from local preferences, not from the watch map, so
            // presets never change them.
            String sProvider = p.getString("zodiac_w_provider", "OpenWeather (multilingual)");
            int iInterval = p.getInt("zodiac_interval_wea_key", Tools.DEF_INTERVAL_INT);
            iStepsInterval = p.getInt("zodiac_interval_steps_key", Tools.DEF_INTERVAL_INT_STEPS);

            // Each spinner gets its selection from the map, or the given default, and a listener
            // that sends later picks. For all four, setUpColorPickerListener sends the picked
            // string under the same key.
            setUpColorPickerSelection(R.id.okGoogle, KEY_OKG_POS, config, "top");
            setUpColorPickerListener(R.id.okGoogle, KEY_OKG_POS);

            setUpColorPickerSelection(R.id.cards, KEY_CARD, config, "short");
            setUpColorPickerListener(R.id.cards, KEY_CARD);

            setUpColorPickerSelection(R.id.dimMode, KEY_DIMMODE, config, "color");
            setUpColorPickerListener(R.id.dimMode, KEY_DIMMODE);

            setUpColorPickerSelection(R.id.swScreenOff, "zodiac_soff", config, "standard");
            setUpColorPickerListener(R.id.swScreenOff, "zodiac_soff");

            setUpProviderPickerSelection(R.id.swProvider, sProvider);
            setUpProviderPickerListener(R.id.swProvider, "zodiac_w_provider");

            setUpIntervalPickerSelection(R.id.swInterval, iInterval);
            setUpIntervalPickerListener(R.id.swInterval, "zodiac_interval_wea_key");

            setUpStepsIntervalPickerSelection(R.id.swIntervalSteps, iStepsInterval);
            setUpStepsIntervalPickerListener(R.id.swIntervalSteps, "zodiac_interval_steps_key");

            // For the four glass spinners, the listener is attached before the selection is set.
            // Any initials prompt is held back by the isShowDalogsAllowed flags, not by the order.
            setUpStringPickerListener(R.id.swGlassTop, "zodiac_shadow_glass_top_key");
            setUpGlassPickerSelection(R.id.swGlassTop, "zodiac_shadow_glass_top_key", config, "digital time");

            setUpStringPickerListener(R.id.swGlassBottom, "zodiac_shadow_glass_bot_key");
            setUpGlassPickerSelection(R.id.swGlassBottom, "zodiac_shadow_glass_bot_key", config, "date with day");

            setUpStringPickerListener(R.id.swGlassLeft, "zodiac_shadow_glass_lef_key");
            setUpGlassPickerSelectionLR(R.id.swGlassLeft, "zodiac_shadow_glass_lef_key", config, "watch battery");

            setUpStringPickerListener(R.id.swGlassRight, "zodiac_shadow_glass_rig_key");
            setUpGlassPickerSelectionLR(R.id.swGlassRight, "zodiac_shadow_glass_rig_key", config, "phone battery");

            // When the config is null or lacks the key, sign "a" is selected.
            zodiacString = config == null ? "a" : config.getString("zodiac_zodiac_text", "a");

            valueAlphaRings = config == null ? 100 : config.getInt("KEY_VAL_ALPHA_RINGS", 100);
            // Stored offsets are shifted up by 100 for the bar, so the default of 100 puts the
            // thumb at 200, the right end.
            sbAlphaRings.setProgress(valueAlphaRings + 100);
            txValAlphaRings.setText("" + valueAlphaRings);
            valueAlphaRingsDim = config == null ? 100 : config.getInt("KEY_VAL_ALPHA_RINGS_DIM", 100);
            sbAlphaRingsDim.setProgress(valueAlphaRingsDim + 100);
            txValAlphaRingsDim.setText("" + valueAlphaRingsDim);

            isSweep = config == null ? false : config.getBoolean(KEY_SWEEPING, false);
            swSweep.setChecked(isSweep);

            // Keeps swPulse's enabled state consistent with the restored sweep value, as
            // onCheckedSweep does for user changes.
            if (isSweep) {
                swPulse.setEnabled(true);
            } else {
                swPulse.setEnabled(false);
            }

            // Each line follows one pattern: the value after "?" applies when there is no config
            // at all, the getX default applies when a present config lacks the key, and the field
            // and its checkbox are set together.
            isShowAnalogDim = config == null ? true : config.getBoolean("zodiac_s_a_d", true);
            swAnalogDim.setChecked(isShowAnalogDim);
            isShowAnalogNormal = config == null ? true : config.getBoolean("zodiac_s_a_n", true);
            swAnalogNormal.setChecked(isShowAnalogNormal);

            isTintUpperOutline = config == null ? false : config.getBoolean("zodiac_TINT_U_R", false);
            swTintUpperOutline.setChecked(isTintUpperOutline);
            isTintBottomOutline = config == null ? false : config.getBoolean("zodiac_TINT_B_R", false);
            swTintBottomOutline.setChecked(isTintBottomOutline);
            isTintRightOutline = config == null ? false : config.getBoolean("zodiac_TINT_R_R", false);
            swTintRightOutline.setChecked(isTintRightOutline);
            isTintLeftOutline = config == null ? false : config.getBoolean("zodiac_TINT_L_R", false);
            swTintLeftOutline.setChecked(isTintLeftOutline);

            isZodOut = config == null ? false : config.getBoolean("zodiac_ZOD_OUTLN", false);
            swZodiacOutline.setChecked(isZodOut);
            isZodOutDim = config == null ? false : config.getBoolean("zodiac_ZOD_OUTLN_DIM", false);
            swZodiacOutlineDim.setChecked(isZodOutDim);

            isSecondsHand = config == null ? true : config.getBoolean("zodiac_show_seconds", true);
            swSecondsHand.setChecked(isSecondsHand);

            isAlphaDigital = config == null ? false : config.getBoolean("zodiac_ALPHA_DIGITALT", false);
            swAlphaDigital.setChecked(isAlphaDigital);
            isAlphaRings = config == null ? false : config.getBoolean("zodiac_ALPHA_OUTLINES", false);
            swAlphaRings.setChecked(isAlphaRings);

            isTorch = config == null ? false : config.getBoolean(KEY_TORCH, false);
            swTorch.setChecked(isTorch);

            isLeadDigital = config == null ? true : config.getBoolean("zodiac_is_l_zero", true);
            swLeadDigital.setChecked(isLeadDigital);

            isBgRingsDim = config == null ? true : config.getBoolean("zodiac_s_rbg_d", true);
            swBgRingsDim.setChecked(isBgRingsDim);
            isBgRingsNormal = config == null ? true : config.getBoolean("zodiac_s_rbg_n", true);
            swBgRingsNormal.setChecked(isBgRingsNormal);

            isZodGlow = config == null ? true : config.getBoolean("zodiac_ZOD_GLOW", true);
            swZodiacGlow.setChecked(isZodGlow);
            isZodGlowDim = config == null ? false : config.getBoolean("zodiac_ZOD_GLOW_DIM", false);
            swZodiacGlowDim.setChecked(isZodGlowDim);

            isNumbers = config == null ? true : config.getBoolean("zodiac_SHOW_NUMBERS", true);
            swNumbers.setChecked(isNumbers);
            isNumbersDim = config == null ? false : config.getBoolean("zodiac_SHOW_NUMBERS_DIM", false);
            swNumbersDim.setChecked(isNumbersDim);

            isTranslucent = config == null ? true : config.getBoolean(KEY_TRANSLUCENT, true);
            swTranslucent.setChecked(isTranslucent);

            isTinthands = config == null ? false : config.getBoolean(KEY_TINT_HANDS, false);
            swTintHands.setChecked(isTinthands);
            isTinthandsDim = config == null ? false : config.getBoolean(KEY_TINT_HANDS_DIM, false);
            swTintHandsDim.setChecked(isTinthandsDim);

            isTintNormalBG = config == null ? false : config.getBoolean("zodiac_TINT_BG", false);
            swTintNormalBG.setChecked(isTintNormalBG);

            isPlainBG = config == null ? false : config.getBoolean("zodiac_is_plain_bg", false);
            swPlainBG.setChecked(isPlainBG);

            isTintDimBG = config == null ? false : config.getBoolean("zodiac_TINT_BGDIM", false);
            swTintDimBG.setChecked(isTintDimBG);

            isTintSeconds = config == null ? false : config.getBoolean(KEY_TINT_SECONDS, false);
            swTintSeconds.setChecked(isTintSeconds);

            isRoundSteps = config == null ? false : config.getBoolean("zodiac_steps_round", false);
            swRoundSteps.setChecked(isRoundSteps);

            isWeatherCels = config == null ? false : config.getBoolean("zodiac_weather_iscels", false);
            swCels.setChecked(isWeatherCels);

            // Weather, steps and daily come from preferences, which is why applying a preset
            // leaves the weather settings untouched.
            isWeather = p.getBoolean("zodiac_is_weather_enabled", false);
            swWeather.setChecked(isWeather);

            isSteps = p.getBoolean("zodiac_is_steps_enabled", false);
            swSteps.setChecked(isSteps);

            // Only when steps are enabled does Fit connect here, silently, without the toast or
            // the consent screen.
            if (isSteps) {
                connectToFit(false);
            }

            isDaily = p.getBoolean("zodiac_is_daily_enabled", false);
            swDaily.setChecked(isDaily);

            isDimCardsHidden = config == null ? false : config.getBoolean("z_isdimcard", false);
            swDimCards.setChecked(isDimCardsHidden);

            // Only the field is set here; setHandsType at the end applies the highlight.
            mHandsType = config == null ? 1 : config.getInt("zodiac_hands_type", 1);

            isTail = config == null ? true : config.getBoolean("zodiac_tail_secs_key", true);
            swTail.setChecked(isTail);

            isTailSimply = config == null ? true : config.getBoolean("zodiac_tail_secs_simply_key", true);
            swTailSimply.setChecked(isTailSimply);

            // Restores the tail dependency before pulse is restored. onswPulseDimChanged may still
            // override it if its listener fires.
            if (isTail) {
                swTailSimply.setEnabled(true);
            } else {
                swTailSimply.setEnabled(false);
            }

            //initials
            iniUp = config == null ? "" : config.getString("zodiac_in_u", "");
            iniBo = config == null ? "" : config.getString("zodiac_in_b", "");
            iniLe = config == null ? "" : config.getString("zodiac_in_l", "");
            iniRi = config == null ? "" : config.getString("zodiac_in_r", "");


            isPulse = config == null ? false : config.getBoolean("zodiac_PULSING_SECS", false);
            swPulse.setChecked(isPulse);

            isTopDim = config == null ? true : config.getBoolean("zodiac_SHOW_T_R_DIM", true);
            swTopDim.setChecked(isTopDim);

            isBottomDim = config == null ? true : config.getBoolean("zodiac_SHOW_B_R_DIM", true);
            swBottomDim.setChecked(isBottomDim);

            isLeftDim = config == null ? true : config.getBoolean("zodiac_SHOW_L_R_DIM", true);
            swLeftDim.setChecked(isLeftDim);

            isRightDim = config == null ? true : config.getBoolean("zodiac_SHOW_R_R_DIM", true);
            swRightDim.setChecked(isRightDim);

            // With no config the shadow is off, but a config without the key turns it on.
            swShadow.setChecked(config == null ? false : config.getBoolean("zodiac_shadow_glass_key", true));

            // Zero defaults give a date label built from year 0 and month index 0, which
            // updateDateText shows as month 1.
            mYear = config == null ? 0 : config.getInt("zodiac_year", 0);
            mMonth = config == null ? 0 : config.getInt("zodiac_month", 0);
            mDay = config == null ? 0 : config.getInt("zodiac_day", 0);
            mHour = config == null ? 0 : config.getInt("zodiac_hour", 0);
            mMinute = config == null ? 0 : config.getInt("zodiac_minute", 0);
            isMyOwnText = config == null ? false : config.getBoolean("zodiac_is_my_own_text", false);
            myOwnText = config == null ? "" : config.getString("zodiac_my_own_text", "");

            isWeatherIcon = config == null ? true : config.getBoolean("zodiac_weather_isicon", false);
            swIcon.setChecked(isWeatherIcon);

            isWeatherTemp = config == null ? true : config.getBoolean("zodiac_weather_istemp", false);
            swTemp.setChecked(isWeatherTemp);

            // Each color is read into its field and painted onto its swatch through
            // prepareColorButton.
            mColor = config == null ? Color.parseColor("#00f0ff") : config.getInt(KEY_COLOR, Color.parseColor("#00f0ff"));
            mColorZodiac = config == null ? Color.parseColor("#00f0ff") : config.getInt(KEY_COLOR_ZODIAC, Color.parseColor("#00f0ff"));
            btnColorPickerWatch.setBackground(prepareColorButton(mColor));
            btnColorPickerZodiac.setBackground(prepareColorButton(mColorZodiac));

            //COLOR SETS
            mColor01 = config == null ? Color.WHITE : config.getInt("zodiac_key_color_01", Color.WHITE);
            btnColorPicker01.setBackground(prepareColorButton(mColor01));

            mColor02 = config == null ? Color.GRAY : config.getInt("zodiac_key_color_02", Color.GRAY);
            btnColorPicker02.setBackground(prepareColorButton(mColor02));

            mColor03 = config == null ? Color.GRAY : config.getInt("zodiac_key_color_03", Color.GRAY);
            btnColorPicker03.setBackground(prepareColorButton(mColor03));

            mColor04 = config == null ? Color.GRAY : config.getInt("zodiac_key_color_04", Color.GRAY);
            btnColorPicker04.setBackground(prepareColorButton(mColor04));

            mColor05 = config == null ? Color.parseColor("#ffffff") : config.getInt("zodiac_key_color_05", Color.parseColor("#ffffff"));
            btnColorPickerHands.setBackground(prepareColorButton(mColor05));

            mColor14 = config == null ? Color.parseColor("#ffffff") : config.getInt("zodiac_key_color_14", Color.parseColor("#ffffff"));
            btnColorPickerHandsDim.setBackground(prepareColorButton(mColor14));

            mColor16 = config == null ? Color.parseColor("#ffffff") : config.getInt("zodiac_key_color_16", Color.parseColor("#ffffff"));
            btnColorPickerWatchDim.setBackground(prepareColorButton(mColor16));

            // Defaults differ here: white when there is no config, light gray (#c0c0c0) when the
            // key is missing from a present config.
            mColorSeconds = config == null ? Color.parseColor("#ffffff") : config.getInt("zodiac_key_color_06", Color.parseColor("#c0c0c0"));
            btnColorPickerSeconds.setBackground(prepareColorButton(mColorSeconds));

            mColor15 = config == null ? Color.parseColor("#ffffff") : config.getInt("zodiac_key_color_15", Color.parseColor("#c0c0c0"));
            btnColorPickerSecondsDim.setBackground(prepareColorButton(mColor15));

            mColorTintBG = config == null ? Color.BLACK : config.getInt("zodiac_TINT_BGVAL", Color.BLACK);
            btnColorPickerNormalBG.setBackground(prepareColorButton(mColorTintBG));

            mColorTintDimBG = config == null ? Color.BLACK : config.getInt("zodiac_TINT_BGDIMVAL", Color.BLACK);
            btnColorPickerDimBG.setBackground(prepareColorButton(mColorTintDimBG));

            mColorTintBGSigns = config == null ? Color.WHITE : config.getInt("zodiac_TINT_BGVAL_SIGNS", Color.GRAY);
            btnColorPickerNormalBGSigns.setBackground(prepareColorButton(mColorTintBGSigns));

            mColorTintDimBGSigns = config == null ? Color.WHITE : config.getInt("zodiac_TINT_BGDIM_SIGNS", Color.WHITE);
            btnColorPickerDimBGSigns.setBackground(prepareColorButton(mColorTintDimBGSigns));

            mColorDecRing = config == null ? Color.DKGRAY : config.getInt("zodiac_TINT_DECRING", Color.RED);
            btnColorPickerDecRing.setBackground(prepareColorButton(mColorDecRing));

            mColor17 = config == null ? Color.DKGRAY : config.getInt("zodiac_key_color_17", Color.DKGRAY);
            btnColorPickerDecRingDim.setBackground(prepareColorButton(mColor17));

            mColor18 = config == null ? Color.DKGRAY : config.getInt("zodiac_key_color_18", Color.DKGRAY);
            btnColorPickerZodiacDim.setBackground(prepareColorButton(mColor18));

            mColor19 = config == null ? Color.parseColor("#ffffff") : config.getInt("zodiac_key_color_19", Color.parseColor("#ffffff"));
            btnColorPicker01Dim.setBackground(prepareColorButton(mColor19));

            mColor20 = config == null ? Color.parseColor("#ffffff") : config.getInt("zodiac_key_color_20", Color.parseColor("#ffffff"));
            btnColorPicker04Dim.setBackground(prepareColorButton(mColor20));

            mColor21 = config == null ? Color.parseColor("#ffffff") : config.getInt("zodiac_key_color_21", Color.parseColor("#ffffff"));
            btnColorPicker02Dim.setBackground(prepareColorButton(mColor21));

            mColor22 = config == null ? Color.parseColor("#ffffff") : config.getInt("zodiac_key_color_22", Color.parseColor("#ffffff"));
            btnColorPicker03Dim.setBackground(prepareColorButton(mColor22));

            mColor23 = config == null ? Color.DKGRAY : config.getInt("zodiac_key_color_23", Color.GRAY);
            btnColorPickerDecRingOuter.setBackground(prepareColorButton(mColor23));

            mColor24 = config == null ? Color.DKGRAY : config.getInt("zodiac_key_color_24", Color.DKGRAY);
            btnColorPickerDecRingOuterDim.setBackground(prepareColorButton(mColor24));


            mColor25 = config == null ? Color.WHITE : config.getInt("zodiac_key_color_25", Color.WHITE);
            btnColorPicker25.setBackground(prepareColorButton(mColor25));

            mColor26 = config == null ? Color.WHITE : config.getInt("zodiac_key_color_26", Color.WHITE);
            btnColorPicker26.setBackground(prepareColorButton(mColor26));

            // Runs after the date fields and own-text fields are loaded, so the label reflects the
            // map just read.
            updateDateText();

            setZodiacColor();
            setHandsType();

            // Preset notices: weather is excluded from presets, and updates have to be enabled
            // separately in the weather section.
            if (isFromPreset) {
                DialogMessages.buildMyDialog(this, "preset_weather_info", "IMPORTANT: if the preset contains weather - please remember to Enable Updates in Weather section.", "Zodiac");
                Toast.makeText(getApplicationContext(), "Preset applied. Please remember to check weather settings - weather part is not changed by the preset.", Toast.LENGTH_LONG).show();
            }
        }

        // Raised again on every path, including the skipped one, so user changes made after this
        // call are sent.
        isSyncAllowed = true;
        isShowDalogsAllowed1 = true;
        isShowDalogsAllowed2 = true;
        isShowDalogsAllowed3 = true;
        isShowDalogsAllowed4 = true;
        isRecreating = false;

        isPresetChecked = false;
    }

    /**
     * Selects the spinner entry equal to the map's value for configKey, or the default in arg.
     * Only keys with a branch below are handled; a value with no matching entry leaves the
     * selection unchanged.
     */
    private void setUpColorPickerSelection(int spinnerId, String configKey, DataMap config, String arg) {

        if (configKey.equals(KEY_COLOR)) {

            // For the color keys, arg must be a color string Color.parseColor accepts, and the
            // array entries must be hex colors as well.
            int defaultColor = Color.parseColor(arg);
            if (config != null) {
                defaultColor = config.getInt(configKey, defaultColor);
            }
            Spinner spinner = (Spinner) findViewById(spinnerId);
            String[] colorArray = getResources().getStringArray(R.array.color_array_hex);
            for (int i = 0; i < colorArray.length; i++) {
                if (Color.parseColor(colorArray[i]) == defaultColor) {
                    spinner.setSelection(i);
                    break;
                }
            }
        }

        if (configKey.equals(KEY_TEXT_COLOR)) {

            int defaultColor = Color.parseColor(arg);
            if (config != null) {
                defaultColor = config.getInt(configKey, defaultColor);
            }
            Spinner spinner = (Spinner) findViewById(spinnerId);
            String[] colorArray = getResources().getStringArray(R.array.color_array_hex);
            for (int i = 0; i < colorArray.length; i++) {
                if (Color.parseColor(colorArray[i]) == defaultColor) {
                    spinner.setSelection(i);
                    break;
                }
            }
        }

        // Four branches, for Ok Google position, card form, dim mode and screen-off mode. Each
        // compares strings exactly, so case matters.
        if (configKey.equals(KEY_OKG_POS)) {
            Spinner spinner = (Spinner) findViewById(spinnerId);
            String[] arrStr = getResources().getStringArray(R.array.ok_google_arr);
            String opt = "top";
            if (config != null) {
                opt = config.getString(configKey, opt);
            }
            for (int i = 0; i < arrStr.length; i++) {
                if (arrStr[i].equals(opt)) {
                    spinner.setSelection(i);
                    break;
                }
            }
        }

        if (configKey.equals(KEY_CARD)) {
            Spinner spinner = (Spinner) findViewById(spinnerId);
            String[] arrStr = getResources().getStringArray(R.array.cards_arr);
            String opt = "short";
            if (config != null) {
                opt = config.getString(configKey, opt);
            }
            for (int i = 0; i < arrStr.length; i++) {
                if (arrStr[i].equals(opt)) {
                    spinner.setSelection(i);
                    break;
                }
            }
        }

        if (configKey.equals(KEY_DIMMODE)) {
            Spinner spinner = (Spinner) findViewById(spinnerId);
            String[] arrStr = getResources().getStringArray(R.array.dim_arr);
            String opt = "color";
            if (config != null) {
                opt = config.getString(configKey, opt);
            }
            for (int i = 0; i < arrStr.length; i++) {
                if (arrStr[i].equals(opt)) {
                    spinner.setSelection(i);
                    break;
                }
            }
        }

        if (configKey.equals("zodiac_soff")) {
            Spinner spinner = (Spinner) findViewById(spinnerId);
            String[] arrStr = getResources().getStringArray(R.array.soff_arr);
            String opt = "standard";
            if (config != null) {
                opt = config.getString(configKey, opt);
            }
            for (int i = 0; i < arrStr.length; i++) {
                if (arrStr[i].equals(opt)) {
                    spinner.setSelection(i);
                    break;
                }
            }
        }


        // Every call ends here, so the first call in setUpAllPickers already closes the preset
        // progress dialog.
        if (mDialogPreset != null && mDialogPreset.isShowing()) {
            mDialogPreset.dismiss();
        }
    }

    /**
     * Accepts the stored value in either the localized provider array or the English one at the
     * same index. Both arrays must have the same length and order.
     */
    private void setUpProviderPickerSelection(int spinnerId, String val) {
        Spinner spinner = (Spinner) findViewById(spinnerId);
        String[] arrStr = getResources().getStringArray(R.array.provider_arr);
        String[] arrStrE = getResources().getStringArray(R.array.provider_arr_en);

        for (int i = 0; i < arrStr.length; i++) {
            if (arrStr[i].equals(val) || arrStrE[i].equals(val)) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    private void setUpProviderPickerListener(int spinnerId, final String configKey) {

        Spinner spinner = (Spinner) findViewById(spinnerId);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                SharedPreferences p = getSharedPreferences("zodiac_settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor e = p.edit();
                // Stores the text as displayed, which can be localized; the selection method above
                // accepts either language on restore.
                String value = (String) adapterView.getItemAtPosition(pos);
                e.putString(configKey, value);
                e.commit();

                // isWeatherToggling is raised for 350 ms by toggle_weather. While it is up, a
                // selection callback does not start the weather and steps services. The provider
                // is still written to preferences in every case.
                if (isWeather && isSyncAllowed && !isWeatherToggling) {

                    Intent i = new Intent(getApplicationContext(), WeatherServiceStart.class);
                    getApplicationContext().startService(i);

                    Runnable runnable = new Runnable() {
                        public void run() {
                            Intent i = new Intent(getApplicationContext(), StepsServiceStart.class);
                            getApplicationContext().startService(i);
                        }
                    };
                    // Starts the steps service 250 ms after the weather service, on the UI thread.
                    new Handler().postDelayed(runnable, 250);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }


    private void setUpColorPickerListener(int spinnerId, final String configKey) {

        Spinner spinner = (Spinner) findViewById(spinnerId);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {

                // The color branch maps a display name to a fixed hex value, and any name it does
                // not know becomes white, "#FFFFFF". For example, "Teal" is sent as the int for
                // #009688.
                if (configKey.equals(KEY_COLOR) || configKey.equals(KEY_TEXT_COLOR)) {
                    String colorName = (String) adapterView.getItemAtPosition(pos);
                    String s = "#FFFFFF";
                    if (colorName.equals("Light Blue")) {
                        s = "#02a3d9";
                    } else if (colorName.equals("Teal")) {
                        s = "#009688";
                    } else if (colorName.equals("Red")) {
                        s = "#F44336";
                    } else if (colorName.equals("Purple")) {
                        s = "#8e24aa";
                    } else if (colorName.equals("Amber")) {
                        s = "#FFAB00";
                    } else if (colorName.equals("Light Green")) {
                        s = "#64DD17";
                    } else if (colorName.equals("Pink")) {
                        s = "#ec407a";
                    } else if (colorName.equals("White")) {
                        s = "#FFFFFF";
                    } else if (colorName.equals("Beige")) {
                        s = "#FFFBD1";
                    } else if (colorName.equals("Gray")) {
                        s = "#CBCCD1";
                    }
                    int colorInt = Color.parseColor(s);
                    sendConfigUpdateMessage(configKey, colorInt);
                } else if (configKey.equals(KEY_CARD) || configKey.equals(KEY_OKG_POS) || configKey.equals(KEY_DIMMODE)) {
                    sendConfigUpdateMessage(configKey, (String) adapterView.getItemAtPosition(pos));
                } else {
                    sendConfigUpdateMessage(configKey, (String) adapterView.getItemAtPosition(pos));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Every send helper has this shape: a fresh DataMap holding only the changed keys, serialized
     * and sent as a message to the peer on the config path. The watch therefore receives partial
     * updates, not the whole config. Nothing is sent when mPeerId is null or isSyncAllowed is
     * false.
     */
    private void sendConfigUpdateMessage(String configKey, int intVal) {
        if (mPeerId != null && isSyncAllowed) {
            DataMap config = new DataMap();
            config.putInt(configKey, intVal);
            byte[] rawData = config.toByteArray();
            Wearable.MessageApi.sendMessage(mGoogleApiClient, mPeerId, "/zodiac_face_config/watch_zod", rawData);
        }
    }

    private void sendConfigUpdateMessageOwnText(String configKey, String arg) {
        if (mPeerId != null && isSyncAllowed) {
            DataMap config = new DataMap();

            // The own-text flag travels in the same message as the text, so the watch switches to
            // the new text in one step.
            config.putBoolean("zodiac_is_my_own_text", true);

            config.putString(configKey, arg);
            byte[] rawData = config.toByteArray();
            Wearable.MessageApi.sendMessage(mGoogleApiClient, mPeerId, "/zodiac_face_config/watch_zod", rawData);
        }
    }

    private void sendConfigUpdateMessage(String configKey, String arg) {
        if (mPeerId != null && isSyncAllowed) {
            DataMap config = new DataMap();
            config.putString(configKey, arg);
            byte[] rawData = config.toByteArray();
            Wearable.MessageApi.sendMessage(mGoogleApiClient, mPeerId, "/zodiac_face_config/watch_zod", rawData);
        }
    }

    /**
     * Two strings in one message. The initials prompts use it to send the glass option "initials"
     * together with the letters for that position.
     */
    private void sendConfigUpdateMessage(String configKey, String arg, String configKey2, String arg2) {
        if (mPeerId != null && isSyncAllowed) {
            DataMap config = new DataMap();
            config.putString(configKey, arg);
            config.putString(configKey2, arg2);
            byte[] rawData = config.toByteArray();
            Wearable.MessageApi.sendMessage(mGoogleApiClient, mPeerId, "/zodiac_face_config/watch_zod", rawData);
        }
    }

    private void sendConfigUpdateMessageTime(String configKey, boolean val) {
        if (mPeerId != null && isSyncAllowed) {
            DataMap config = new DataMap();
            config.putBoolean(configKey, val);

            // true clears own-text mode on the watch. false re-asserts own-text mode only if it is
            // active here; otherwise the flag is left out.
            if (val) {
                config.putBoolean("zodiac_is_my_own_text", false);
            } else if (isMyOwnText) {
                config.putBoolean("zodiac_is_my_own_text", true);
            }

            byte[] rawData = config.toByteArray();
            Wearable.MessageApi.sendMessage(mGoogleApiClient, mPeerId, "/zodiac_face_config/watch_zod", rawData);
        }
    }

    private void sendConfigUpdateMessage(String configKey, boolean boolVal) {
        if (mPeerId != null && isSyncAllowed) {
            DataMap config = new DataMap();
            config.putBoolean(configKey, boolVal);
            byte[] rawData = config.toByteArray();
            Wearable.MessageApi.sendMessage(mGoogleApiClient, mPeerId, "/zodiac_face_config/watch_zod", rawData);
        }
    }

    private void sendConfigUpdateMessageSteps(String configKey, boolean boolVal) {
        if (mPeerId != null && isSyncAllowed) {
            DataMap config = new DataMap();
            config.putBoolean(configKey, boolVal);

            // The current steps interval travels with the steps flag.
            config.putInt("zodiac_interval_steps_key", iStepsInterval);

            byte[] rawData = config.toByteArray();
            Wearable.MessageApi.sendMessage(mGoogleApiClient, mPeerId, "/zodiac_face_config/watch_zod", rawData);
        }
    }

    /**
     * Selects the glass_arr entry matching the stored option, ignoring case. The dialog flags are
     * lowered around the setSelection call and raised again before returning.
     */
    private void setUpGlassPickerSelection(int spinnerId, String configKey, DataMap config, String val) {
        isShowDalogsAllowed1 = false;
        isShowDalogsAllowed2 = false;
        isShowDalogsAllowed3 = false;
        isShowDalogsAllowed4 = false;
        Spinner spinner = (Spinner) findViewById(spinnerId);

        String opt = val;
        if (config != null) {
            opt = config.getString(configKey, val);
        }
        String[] arrStr = getResources().getStringArray(R.array.glass_arr);
        for (int i = 0; i < arrStr.length; i++) {
            if (arrStr[i].equalsIgnoreCase(opt)) {
                spinner.setSelection(i);
                break;
            }
        }

        isShowDalogsAllowed1 = true;
        isShowDalogsAllowed2 = true;
        isShowDalogsAllowed3 = true;
        isShowDalogsAllowed4 = true;
    }

    /**
     * Left and right glass positions use the glass_arr_sides options, which differ from top and
     * bottom, and do not touch the dialog flags.
     */
    private void setUpGlassPickerSelectionLR(int spinnerId, String configKey, DataMap config, String val) {
        Spinner spinner = (Spinner) findViewById(spinnerId);

        String opt = val;
        if (config != null) {
            opt = config.getString(configKey, val);
        }
        String[] arrStr = getResources().getStringArray(R.array.glass_arr_sides);
        for (int i = 0; i < arrStr.length; i++) {
            if (arrStr[i].equalsIgnoreCase(opt)) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    private void setUpStepsIntervalPickerSelection(int spinnerId, int val) {
        Spinner spinner = (Spinner) findViewById(spinnerId);

        String[] arrStr = getResources().getStringArray(R.array.int_steps_arr);

        for (int i = 0; i < arrStr.length; i++) {
            // Matches the interval as decimal text; for example, an interval of 30 selects an
            // entry spelled "30" if one exists. Otherwise the spinner is left as it is.
            if (arrStr[i].equalsIgnoreCase(val + "")) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    private void setUpStepsIntervalPickerListener(int spinnerId, final String configKey) {

        Spinner spinner = (Spinner) findViewById(spinnerId);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                SharedPreferences p = getSharedPreferences("zodiac_settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor e = p.edit();
                String value = (String) adapterView.getItemAtPosition(pos);

                // Falls back to the default steps interval when the picked text is not a plain
                // integer.
                int iv = Tools.DEF_INTERVAL_INT_STEPS;
                try {
                    iv = Integer.parseInt(value);
                } catch (Exception ex) {

                }

                // The field is updated before the alarm restarts, so the new schedule uses the new
                // interval.
                iStepsInterval = iv;
                e.putInt(configKey, iv);
                e.commit();

                // Each pick restarts or stops the steps alarm according to isSteps, but only once
                // sync is allowed.
                if (isSyncAllowed) {
                    if (isSteps) {
                        connectToFit(false);
                        AlarmsHelper.startStepsDownloading(getApplicationContext());
                    } else {
                        AlarmsHelper.stopStepsDownloading(getApplicationContext());
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private void setUpIntervalPickerSelection(int spinnerId, int val) {
        Spinner spinner = (Spinner) findViewById(spinnerId);

        String[] arrStr = getResources().getStringArray(R.array.int_arr);
        String check = "";

        // Maps hours to localized labels: 1, 2, 3 or 6. Any other value leaves check empty, and
        // then no entry is selected unless one of them is empty.
        if (val == 1) {
            check = getString(R.string.h1);
        } else if (val == 2) {
            check = getString(R.string.h2);
        } else if (val == 3) {
            check = getString(R.string.h3);
        } else if (val == 6) {
            check = getString(R.string.h6);
        }

        for (int i = 0; i < arrStr.length; i++) {
            if (arrStr[i].equalsIgnoreCase(check)) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    private void setUpIntervalPickerListener(int spinnerId, final String configKey) {

        Spinner spinner = (Spinner) findViewById(spinnerId);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                SharedPreferences p = getSharedPreferences("zodiac_settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor e = p.edit();
                String value = (String) adapterView.getItemAtPosition(pos);

                // Reverse of the mapping above. Text matching none of the four labels stores the
                // default weather interval.
                int iv = Tools.DEF_INTERVAL_INT;
                if (value.equalsIgnoreCase(getString(R.string.h1))) {
                    iv = 1;
                } else if (value.equalsIgnoreCase(getString(R.string.h2))) {
                    iv = 2;
                } else if (value.equalsIgnoreCase(getString(R.string.h3))) {
                    iv = 3;
                } else if (value.equalsIgnoreCase(getString(R.string.h6))) {
                    iv = 6;
                }

                e.putInt(configKey, iv);
                e.commit();

                // Restarts the weather alarm with the stored interval when weather is on, or stops
                // it when weather is off.
                if (isSyncAllowed) {
                    if (isWeather) {
                        AlarmsHelper.startWeatherDownloading(getApplicationContext());
                    } else {
                        AlarmsHelper.stopWeatherDownloading(getApplicationContext());
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Selects the arc_arr entry matching the stored option, ignoring case, with val as the default
     * when no map is given.
     */
    private void setUpStringPickerSelection(int spinnerId, String configKey, DataMap config, String val) {
        Spinner spinner = (Spinner) findViewById(spinnerId);
        String[] arrStr = getResources().getStringArray(R.array.arc_arr);

        if (config.equals(KEY_ALPHA_TEXT)) {
            arrStr = getResources().getStringArray(R.array.alpha_arr);
        }

        String opt = val;
        if (config != null) {
            opt = config.getString(configKey, val);
        }
        for (int i = 0; i < arrStr.length; i++) {
            if (arrStr[i].equalsIgnoreCase(opt)) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    private void setUpStringPickerListener(int spinnerId, String aConfigKey) {

        Spinner spinner = (Spinner) findViewById(spinnerId);
        // The spinner id is captured so the single listener can tell which glass position fired.
        final int spId = spinnerId;
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                String optionSelected = (String) adapterView.getItemAtPosition(pos);
                final String opsel = optionSelected;

                final String configKey = aConfigKey;

                // Nothing is sent or prompted until setUpAllPickers has finished restoring the
                // widgets.
                if (isSyncAllowed) {
                    if (spId == R.id.swGlassTop && "initials".equals(opsel)) {
                        PromptDialog dlg = new PromptDialog(CompanionConfigActivity.this,
                                                            R.string.app_name, R.string.set_text_initial, true, iniUp) {

                            @Override
                            public boolean onOkClicked(String input) {
                                // Keeps at most the first three characters, upper-cased in the
                                // default locale; for example, "abcd" becomes "ABC", and an empty
                                // input sends an empty string.
                                String s = input.substring(0, Math.min(3, input.length())).toUpperCase(Locale.getDefault());
                                sendConfigUpdateMessage(configKey, opsel, "zodiac_in_u", s);
                                iniUp = s;
                                return true;
                            }
                        };
                        // When the flag is down, this selection came from a restore or a section
                        // toggle. The prompt is skipped and the flag is raised, so the next real
                        // pick prompts.
                        if (isShowDalogsAllowed1) {
                            dlg.show();
                        } else {
                            isShowDalogsAllowed1 = true;
                        }


                    } else if (spId == R.id.swGlassBottom && "initials".equals(opsel)) {
                        PromptDialog dlg = new PromptDialog(CompanionConfigActivity.this,
                                                            R.string.app_name, R.string.set_text_initial, true, iniBo) {

                            @Override
                            public boolean onOkClicked(String input) {
                                String s = input.substring(0, Math.min(3, input.length())).toUpperCase(Locale.getDefault());
                                sendConfigUpdateMessage(configKey, opsel, "zodiac_in_b", s);
                                iniBo = s;
                                return true;
                            }
                        };
                        if (isShowDalogsAllowed2) {
                            dlg.show();
                        } else {
                            isShowDalogsAllowed2 = true;
                        }


                    } else if (spId == R.id.swGlassLeft && "initials".equals(opsel)) {
                        PromptDialog dlg = new PromptDialog(CompanionConfigActivity.this,
                                                            R.string.app_name, R.string.set_text_initial, true, iniLe) {

                            @Override
                            public boolean onOkClicked(String input) {
                                String s = input.substring(0, Math.min(3, input.length())).toUpperCase(Locale.getDefault());
                                sendConfigUpdateMessage(configKey, opsel, "zodiac_in_l", s);
                                iniLe = s;
                                return true;
                            }
                        };
                        if (isShowDalogsAllowed3) {
                            dlg.show();
                        } else {
                            isShowDalogsAllowed3 = true;
                        }


                    } else if (spId == R.id.swGlassRight && "initials".equals(opsel)) {
                        PromptDialog dlg = new PromptDialog(CompanionConfigActivity.this,
                                                            R.string.app_name, R.string.set_text_initial, true, iniRi) {

                            @Override
                            public boolean onOkClicked(String input) {
                                String s = input.substring(0, Math.min(3, input.length())).toUpperCase(Locale.getDefault());
                                sendConfigUpdateMessage(configKey, opsel, "zodiac_in_r", s);
                                iniRi = s;
                                return true;
                            }
                        };
                        if (isShowDalogsAllowed4) {
                            dlg.show();
                        } else {
                            isShowDalogsAllowed4 = true;
                        }


                    } else {
                        // Every option other than "initials" is sent as a plain string under the
                        // spinner's key.
                        sendConfigUpdateMessage(configKey, optionSelected);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Sends the lead and zodiac colors together with an RND value. The check is on the client, not
     * on mPeerId.
     */
    private void syncConfigurationColorsBoth(int lColor, int zColor) {
        if (mGoogleApiClient != null && isSyncAllowed) {
            DataMap DM = new DataMap();

            DM.putInt(KEY_COLOR, lColor);
            DM.putInt(KEY_COLOR_ZODIAC, zColor);

            DM.putInt("RND", (int) (Math.random() * 1000));

            byte[] rawData = DM.toByteArray();
            Wearable.MessageApi.sendMessage(mGoogleApiClient, mPeerId, "/zodiac_face_config/watch_zod", rawData);
        }

    }

    /**
     * Single-color variants of the method above, one for KEY_COLOR and one for KEY_COLOR_ZODIAC.
     */
    private void syncConfigurationColor(int lColor) {
        if (mGoogleApiClient != null && isSyncAllowed) {
            DataMap DM = new DataMap();

            DM.putInt(KEY_COLOR, lColor);

            DM.putInt("RND", (int) (Math.random() * 1000));

            byte[] rawData = DM.toByteArray();
            Wearable.MessageApi.sendMessage(mGoogleApiClient, mPeerId, "/zodiac_face_config/watch_zod", rawData);
        }
    }

    private void syncConfigurationColorZodiac(int zColor) {
        if (mGoogleApiClient != null && isSyncAllowed) {
            DataMap DM = new DataMap();

            DM.putInt(KEY_COLOR_ZODIAC, zColor);

            DM.putInt("RND", (int) (Math.random() * 1000));

            byte[] rawData = DM.toByteArray();
            Wearable.MessageApi.sendMessage(mGoogleApiClient, mPeerId, "/zodiac_face_config/watch_zod", rawData);
        }
    }

    public static String getMyString(Context context, int resourceId) {
        // Casts the CharSequence from getText, which holds only for resources without styling,
        // because styled text comes back as a non-String CharSequence.
        return (String) context.getResources().getText(resourceId);
    }

    /**
     * Static helper with the same behavior as getMyString. onCheckedswDimCards uses it for the
     * dim-cards text.
     */
    public static String getString(Context context, int id) {
        Resources res = context.getResources();
        return (String) res.getText(id);
    }

    /**
     * Click listener built in init that lets the user type free text in place of the countdown
     * date.
     */
    private View.OnClickListener openDialogListener;

    private void init() {
        openDialogListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The info dialog is built before the prompt, and then the prompt is shown.
                DialogMessages.buildMyDialog(CompanionConfigActivity.this, "colors_scheduler_info", getMyString(getApplicationContext(), R.string.text_info), "Countdown");

                PromptDialog dlg = new PromptDialog(CompanionConfigActivity.this, R.string.app_name, R.string.set_text, true, null) {

                    @Override
                    public boolean onOkClicked(String input) {
                        // Own text replaces the date label immediately, and
                        // sendConfigUpdateMessageOwnText sends the text with the own-text flag
                        // set.
                        myOwnText = input;

                        txDateTime.setText(input);

                        isMyOwnText = true;

                        sendConfigUpdateMessageOwnText("zodiac_my_own_text", input);

                        return true;
                    }
                };
                dlg.show();
            }
        };
    }

    private void updateDateText() {

        // In own-text mode the stored text is shown. Otherwise the label is built from the date
        // and time fields, following the phone's 12/24-hour setting.
        if (!isMyOwnText) {

            String postfix = "";

            if (!DateFormat.is24HourFormat(getApplicationContext())) {

                // 12-hour conversion: hour 0 shows as 12 AM, hour 12 as 12 PM, and hour 13 as 1 PM
                // through 13 % 12.
                if (mHour < 12) {
                    postfix = "AM";
                } else {
                    postfix = "PM";
                }

                if (mHour != 12) {

                    if (mHour == 0) {
                        mHourDisplay = 12;
                    } else {
                        mHourDisplay = mHour % 12;
                    }

                } else {
                    mHourDisplay = 12;
                }
            } else {
                mHourDisplay = mHour;
            }

            // Month is stored counted from zero, so 1 is added for display; for example, mMonth 0
            // shows as January. Every part goes through Tools.normalize.
            txDateTime.setText(mYear + "-" + Tools.normalize(mMonth + 1) + "-" + Tools.normalize(mDay) + " " + Tools.normalize(mHourDisplay) + ":" + Tools.normalize(mMinute) + postfix);
        } else {
            txDateTime.setText(myOwnText);
        }
    }

    /**
     * Builds a swatch: the gray circle drawable tinted with SRC_ATOP, which keeps the circle's
     * shape and transparency and replaces its color, wrapped in a one-layer LayerDrawable.
     */
    private Drawable prepareColorButton(int theColor) {
        Drawable d = getApplicationContext().getResources().getDrawable(R.drawable.circle_gray);
        d.setColorFilter(theColor, PorterDuff.Mode.SRC_ATOP);
        Drawable[] arD = {d};
        return new LayerDrawable(arD);
    }

    /**
     * Sends the whole countdown target in one message and clears own-text mode on the watch,
     * matching the local isMyOwnText = false set by the pickers.
     */
    private void sendDateTime() {
        if (mGoogleApiClient != null && isSyncAllowed) {
            DataMap DM = new DataMap();

            DM.putInt("zodiac_year", mYear);
            DM.putInt("zodiac_month", mMonth);
            DM.putInt("zodiac_day", mDay);
            DM.putInt("zodiac_hour", mHour);
            DM.putInt("zodiac_minute", mMinute);
            DM.putBoolean("zodiac_is_my_own_text", false);

            DM.putInt("RND", (int) (Math.random() * 1000));

            Log.v("STM", "Date sending: " + mYear + ":" + mMonth + ":" + mDay + " " + mHour + ":" + mMinute);

            byte[] rawData = DM.toByteArray();
            Wearable.MessageApi.sendMessage(mGoogleApiClient, mPeerId, "/zodiac_face_config/watch_zod", rawData);
        }
    }

    private void setZdiacTypeface() {

        // Loads the zodiac glyph font from assets and applies it to the twelve sign buttons; btnZP
        // keeps its default typeface.
        Typeface zcf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/zodiac_s3.ttf");
        btnZA.setTypeface(zcf);
        btnZB.setTypeface(zcf);
        btnZC.setTypeface(zcf);
        btnZD.setTypeface(zcf);
        btnZE.setTypeface(zcf);
        btnZF.setTypeface(zcf);
        btnZG.setTypeface(zcf);
        btnZH.setTypeface(zcf);
        btnZI.setTypeface(zcf);
        btnZJ.setTypeface(zcf);
        btnZK.setTypeface(zcf);
        btnZL.setTypeface(zcf);
    }

    @InjectView(R.id.zA)
    Button btnZA;
    @InjectView(R.id.zB)
    Button btnZB;
    @InjectView(R.id.zC)
    Button btnZC;
    @InjectView(R.id.zD)
    Button btnZD;
    @InjectView(R.id.zE)
    Button btnZE;
    @InjectView(R.id.zF)
    Button btnZF;
    @InjectView(R.id.zG)
    Button btnZG;
    @InjectView(R.id.zH)
    Button btnZH;
    @InjectView(R.id.zI)
    Button btnZI;
    @InjectView(R.id.zJ)
    Button btnZJ;
    @InjectView(R.id.zK)
    Button btnZK;
    @InjectView(R.id.zL)
    Button btnZL;
    @InjectView(R.id.zP)
    Button btnZP;

    /**
     * Resets all thirteen buttons to dark gray and then paints the one matching zodiacString red.
     * A value other than "a" to "l" or "" leaves every button gray.
     */
    private void setZodiacColor() {
        btnZA.setTextColor(Color.DKGRAY);
        btnZB.setTextColor(Color.DKGRAY);
        btnZC.setTextColor(Color.DKGRAY);
        btnZD.setTextColor(Color.DKGRAY);
        btnZE.setTextColor(Color.DKGRAY);
        btnZF.setTextColor(Color.DKGRAY);
        btnZG.setTextColor(Color.DKGRAY);
        btnZH.setTextColor(Color.DKGRAY);
        btnZI.setTextColor(Color.DKGRAY);
        btnZJ.setTextColor(Color.DKGRAY);
        btnZK.setTextColor(Color.DKGRAY);
        btnZL.setTextColor(Color.DKGRAY);
        btnZP.setTextColor(Color.DKGRAY);
        switch (zodiacString) {
            case "a":
                btnZA.setTextColor(Color.RED);
                break;
            case "b":
                btnZB.setTextColor(Color.RED);
                break;
            case "c":
                btnZC.setTextColor(Color.RED);
                break;
            case "d":
                btnZD.setTextColor(Color.RED);
                break;
            case "e":
                btnZE.setTextColor(Color.RED);
                break;
            case "f":
                btnZF.setTextColor(Color.RED);
                break;
            case "g":
                btnZG.setTextColor(Color.RED);
                break;
            case "h":
                btnZH.setTextColor(Color.RED);
                break;
            case "i":
                btnZI.setTextColor(Color.RED);
                break;
            case "j":
                btnZJ.setTextColor(Color.RED);
                break;
            case "k":
                btnZK.setTextColor(Color.RED);
                break;
            case "l":
                btnZL.setTextColor(Color.RED);
                break;
            case "":
                btnZP.setTextColor(Color.RED);
                break;
        }
    }

    /**
     * Clears all six backgrounds, then marks the button for mHandsType with the #FF6F00
     * background.
     */
    private void setHandsType() {

        btnHands1.setBackgroundColor(Color.TRANSPARENT);
        btnHands2.setBackgroundColor(Color.TRANSPARENT);
        btnHands3.setBackgroundColor(Color.TRANSPARENT);
        btnHands4.setBackgroundColor(Color.TRANSPARENT);
        btnHands5.setBackgroundColor(Color.TRANSPARENT);
        btnHands6.setBackgroundColor(Color.TRANSPARENT);

        switch (mHandsType) {
            case 1:
                btnHands1.setBackgroundColor(Color.parseColor("#FF6F00"));
                break;
            case 2:
                btnHands2.setBackgroundColor(Color.parseColor("#FF6F00"));
                break;
            case 3:
                btnHands3.setBackgroundColor(Color.parseColor("#FF6F00"));
                break;
            case 4:
                btnHands4.setBackgroundColor(Color.parseColor("#FF6F00"));
                break;
            case 5:
                btnHands5.setBackgroundColor(Color.parseColor("#FF6F00"));
                break;
            case 6:
                btnHands6.setBackgroundColor(Color.parseColor("#FF6F00"));
                break;
        }
    }

    private DatePickerDialog.OnDateSetListener lDateStart;

    /**
     * Opens the HSV picker dialog for one color slot, starting at colorIn. Only the dialog's OK
     * button applies the color, through syncMyColors with the same slot number; Cancel changes
     * nothing.
     */
    private void showColorPicker(final int number, int colorIn) {

        LayoutInflater li = LayoutInflater.from(getApplicationContext());
        View promptsView = li.inflate(R.layout.color_picker, null);
        // The builder gets the Activity, because an AlertDialog needs an Activity context to show
        // its window.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
        alertDialogBuilder.setView(promptsView);

        final ColorPicker dialogPicker = (ColorPicker) promptsView.findViewById(R.id.mainColorPickerDialog);
        SaturationBar saturationBar = (SaturationBar) promptsView.findViewById(R.id.saturationbarDialog);
        ValueBar valueBar = (ValueBar) promptsView.findViewById(R.id.valuebarDialog);
        final EditText editHexField = (EditText) promptsView.findViewById(R.id.editHex);
        ImageButton btnOk = (ImageButton) promptsView.findViewById(R.id.btnOk);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The small OK button copies typed hex text into the picker. Text that
                    // Color.parseColor rejects is ignored, and the picker keeps its color.
                    dialogPicker.setColor(Color.parseColor(editHexField.getText().toString()));
                } catch (Exception e) {

                }
            }
        });

        ColorPicker.OnColorChangedListener cpl = new ColorPicker.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                // Shows the color as six hex digits with alpha masked off; for example, 0xFF02A3D9
                // becomes "#02A3D9".
                editHexField.setText(String.format("#%06X", (0xFFFFFF & color)));
            }
        };

        dialogPicker.setOnColorChangedListener(cpl);
        dialogPicker.setShowOldCenterColor(true);
        dialogPicker.addSaturationBar(saturationBar);
        dialogPicker.addValueBar(valueBar);
        // The old center shows the starting color, next to the new one, for comparison.
        dialogPicker.setColor(colorIn);
        dialogPicker.setOldCenterColor(colorIn);

        alertDialogBuilder
                .setCancelable(true)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        syncMyColors(number, dialogPicker.getColor());
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Stores the color in the field for the slot, repaints that slot's swatch and sends the color
     * under the slot's key. Slot numbers outside 1 to 26 do nothing.
     */
    private void syncMyColors(int number, int color) {

        switch (number) {
            case 1:
                mColor01 = color;
                btnColorPicker01.setBackground(prepareColorButton(mColor01));
                sendConfigUpdateMessage("zodiac_key_color_01", mColor01);
                break;
            case 2:
                mColor02 = color;
                btnColorPicker02.setBackground(prepareColorButton(mColor02));
                sendConfigUpdateMessage("zodiac_key_color_02", mColor02);
                break;
            case 3:
                mColor03 = color;
                btnColorPicker03.setBackground(prepareColorButton(mColor03));
                sendConfigUpdateMessage("zodiac_key_color_03", mColor03);
                break;
            case 4:
                mColor04 = color;
                btnColorPicker04.setBackground(prepareColorButton(mColor04));
                sendConfigUpdateMessage("zodiac_key_color_04", mColor04);
                break;
            case 5:
                mColor05 = color;
                btnColorPickerHands.setBackground(prepareColorButton(mColor05));
                sendConfigUpdateMessage("zodiac_key_color_05", mColor05);
                break;
            case 6:
                mColor = color;
                btnColorPickerWatch.setBackground(prepareColorButton(mColor));
                sendConfigUpdateMessage(KEY_COLOR, mColor);
                break;
            case 7:
                mColorZodiac = color;
                btnColorPickerZodiac.setBackground(prepareColorButton(mColorZodiac));
                sendConfigUpdateMessage(KEY_COLOR_ZODIAC, mColorZodiac);
                break;
            case 8:
                mColorSeconds = color;
                btnColorPickerSeconds.setBackground(prepareColorButton(mColorSeconds));
                sendConfigUpdateMessage("zodiac_key_color_06", mColorSeconds);
                break;
            case 9:
                mColorTintBG = color;
                btnColorPickerNormalBG.setBackground(prepareColorButton(mColorTintBG));
                sendConfigUpdateMessage("zodiac_TINT_BGVAL", mColorTintBG);
                break;
            case 10:
                mColorTintDimBG = color;
                btnColorPickerDimBG.setBackground(prepareColorButton(mColorTintDimBG));
                sendConfigUpdateMessage("zodiac_TINT_BGDIMVAL", mColorTintDimBG);
                break;
            case 11:
                mColorTintBGSigns = color;
                btnColorPickerNormalBGSigns.setBackground(prepareColorButton(mColorTintBGSigns));
                sendConfigUpdateMessage("zodiac_TINT_BGVAL_SIGNS", mColorTintBGSigns);
                break;
            case 12:
                mColorTintDimBGSigns = color;
                btnColorPickerDimBGSigns.setBackground(prepareColorButton(mColorTintDimBGSigns));
                sendConfigUpdateMessage("zodiac_TINT_BGDIM_SIGNS", mColorTintDimBGSigns);
                break;
            case 13:
                mColorDecRing = color;
                btnColorPickerDecRing.setBackground(prepareColorButton(mColorDecRing));
                sendConfigUpdateMessage("zodiac_TINT_DECRING", mColorDecRing);
                break;
            case 14:
                mColor14 = color;
                btnColorPickerHandsDim.setBackground(prepareColorButton(mColor14));
                sendConfigUpdateMessage("zodiac_key_color_14", mColor14);
                break;
            case 15:
                mColor15 = color;
                btnColorPickerSecondsDim.setBackground(prepareColorButton(mColor15));
                sendConfigUpdateMessage("zodiac_key_color_15", mColor15);
                break;
            case 16:
                mColor16 = color;
                btnColorPickerWatchDim.setBackground(prepareColorButton(mColor16));
                sendConfigUpdateMessage("zodiac_key_color_16", mColor16);
                break;
            case 17:
                mColor17 = color;
                btnColorPickerDecRingDim.setBackground(prepareColorButton(mColor17));
                sendConfigUpdateMessage("zodiac_key_color_17", mColor17);
                break;
            case 18:
                mColor18 = color;
                btnColorPickerZodiacDim.setBackground(prepareColorButton(mColor18));
                sendConfigUpdateMessage("zodiac_key_color_18", mColor18);
                break;
            case 19:
                mColor19 = color;
                btnColorPicker01Dim.setBackground(prepareColorButton(mColor19));
                sendConfigUpdateMessage("zodiac_key_color_19", mColor19);
                break;
            case 20:
                mColor20 = color;
                btnColorPicker04Dim.setBackground(prepareColorButton(mColor20));
                sendConfigUpdateMessage("zodiac_key_color_20", mColor20);
                break;
            case 21:
                mColor21 = color;
                btnColorPicker02Dim.setBackground(prepareColorButton(mColor21));
                sendConfigUpdateMessage("zodiac_key_color_21", mColor21);
                break;
            case 22:
                mColor22 = color;
                btnColorPicker03Dim.setBackground(prepareColorButton(mColor22));
                sendConfigUpdateMessage("zodiac_key_color_22", mColor22);
                break;
            case 23:
                mColor23 = color;
                btnColorPickerDecRingOuter.setBackground(prepareColorButton(mColor23));
                sendConfigUpdateMessage("zodiac_key_color_23", mColor23);
                break;
            case 24:
                mColor24 = color;
                btnColorPickerDecRingOuterDim.setBackground(prepareColorButton(mColor24));
                sendConfigUpdateMessage("zodiac_key_color_24", mColor24);
                break;
            case 25:
                mColor25 = color;
                btnColorPicker25.setBackground(prepareColorButton(mColor25));
                sendConfigUpdateMessage("zodiac_key_color_25", mColor25);
                break;
            case 26:
                mColor26 = color;
                btnColorPicker26.setBackground(prepareColorButton(mColor26));
                sendConfigUpdateMessage("zodiac_key_color_26", mColor26);
                break;
        }
    }

    private void recreateConfig(String cid) {
        // Loads the stored preset string by id and decodes it into a DataMap.
        DataMap config = readConfig(cid);
        // Set before setUpAllPickers(config, true), whose condition requires it; it also makes
        // onResult ignore any config fetched meanwhile.
        isRecreating = true;

        try {
            // The IS_FROM_PRESET marker goes to the watch with the map. Weather entries and the
            // torch flag are removed, so applying a preset leaves them as they are.
            config.putBoolean("IS_FROM_PRESET", true);

            config.remove("zodiac_weather_desc");
            config.remove("zodiac_weather_short_desc");
            config.remove("zodiac_weather_temp");
            config.remove("zodiac_weather_icon");
            config.remove("zodiac_weather_loc");
            config.remove("zodiac_weather_sunset");
            config.remove("zodiac_weather_sunrise");
            config.remove(KEY_TORCH);
        } catch (Exception ignored) {
        }

        Log.d(TAG, "applying, recreate - number of keys: " + config.keySet().size());
        Log.d(TAG, "applying, key config = " + config);

        if (mPeerId != null) {
            // The whole preset map goes to the watch as one message, unlike the single-key updates
            // sent elsewhere.
            byte[] rawData = config.toByteArray();
            Wearable.MessageApi.sendMessage(mGoogleApiClient, mPeerId, "/zodiac_face_config/watch_zod", rawData);
        }
        setUpAllPickers(config, true);
    }

    /**
     * Turns a clipboard item into text, preferring its text, then its URI (read as a text stream
     * or, failing that, the URI string), then its intent as a URI. readFromClipboard calls it only
     * when the item has no text.
     */
    public CharSequence coerceToText(Context context, ClipData.Item item) throws Exception {
        // If this Item has an explicit textual value, simply return that.
        CharSequence text = item.getText();
        if (text != null) {
            return text;
        }

        // If this Item has a URI value, try using that.
        Uri uri = item.getUri();
        if (uri != null) {

            // First see if the URI can be opened as a plain text stream
            // (of any sub-type).  If so, this is the best textual
            // representation for it.
            FileInputStream stream = null;
            try {
                // Ask for a stream of the desired type.
                AssetFileDescriptor descr = context.getContentResolver()
                        .openTypedAssetFileDescriptor(uri, "text/*", null);
                stream = descr.createInputStream();
                InputStreamReader reader = new InputStreamReader(stream, "UTF-8");

                // Got it...  copy the stream into a local string and return it.
                StringBuilder builder = new StringBuilder(128);
                char[] buffer = new char[8192];
                int len;
                while ((len = reader.read(buffer)) > 0) {
                    builder.append(buffer, 0, len);
                }
                return builder.toString();

            } catch (FileNotFoundException e) {
                // Unable to open content URI as text...  not really an
                // error, just something to ignore.

            } catch (IOException e) {
                // Something bad has happened.
                Log.w("ClippedData", "Failure loading text", e);
                // An IOException is returned as the exception's text, not thrown, so the caller
                // receives that text as clipboard content.
                return e.toString();

            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
            }

            // If we couldn't open the URI as a stream, then the URI itself
            // probably serves fairly well as a textual representation.
            return uri.toString();
        }

        // Finally, if all we have is an Intent, then we can just turn that
        // into text.  Not the most user-friendly thing, but it's something.
        Intent intent = item.getIntent();
        if (intent != null) {
            return intent.toUri(Intent.URI_INTENT_SCHEME);
        }

        // Shouldn't get here, but just in case...
        return "";
    }

    /**
     * Reads text stored in the device's clipboard
     *
     * @param context Context
     */
    public String readFromClipboard(Context context) {
        // Returns the first clipboard item as text, or an empty string when the clipboard is
        // empty. Every "EQAS" is turned back into "=", which undoes the substitution
        // ShareShortenedURL makes in share links.
        String pasteData = "";

        ClipboardManager clipboard;

        clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        context.getContentResolver();

        ClipData clip = clipboard.getPrimaryClip();

        if (clip != null) {

            // Only the first item is read; any further items are ignored.
            ClipData.Item item = clip.getItemAt(0);
            // Try to coerce it to text
            CharSequence clipText = item.getText();
            pasteData = clipText != null ? clipText.toString() : null;
            if (pasteData == null) {
                try {
                    pasteData = coerceToText(context, item).toString();
                } catch (Exception e) {
                    Log.e(TAG, "coerce error: " + e.getMessage());
                }
            }

            // remove EQAS
            pasteData = pasteData.replaceAll("EQAS", "=");

            return pasteData;
        } else {
            return pasteData;
        }
    }

    private void pastePreset() {
        // The prompt's input is ignored. OK only confirms, and the preset is always taken from the
        // clipboard.
        PromptDialog dlg = new PromptDialog(this, R.string.preset_paste, R.string.preset_paste_info, true, null) {

            @Override
            public boolean onOkClicked(String input) {
                try {

                    // Throws if the clipboard does not hold a preset string that decodes to a
                    // DataMap; the outer catch then shows the error toast.
                    DataMap config = deserializeConfig(readFromClipboard(getApplicationContext()));

                    try {
                        config.putBoolean("IS_FROM_PRESET", true);

                        config.remove("zodiac_weather_desc");
                        config.remove("zodiac_weather_short_desc");
                        config.remove("zodiac_weather_temp");
                        config.remove("zodiac_weather_icon");
                        config.remove("zodiac_weather_loc");
                        config.remove("zodiac_weather_sunset");
                        config.remove("zodiac_weather_sunrise");
                        config.remove(KEY_TORCH);
                    } catch (Exception ignored) {
                    }

                    Log.d(TAG, "applying, paste - number of keys: " + config.keySet().size());

                    // Applying needs a known peer and a finished load. Both flags are raised
                    // before setUpAllPickers, which requires isRecreating for a preset and clears
                    // both flags when it is done.
                    if (mPeerId != null && isSyncAllowed) {
                        isRecreating = true;
                        isPresetChecked = true;

                        byte[] rawData = config.toByteArray();
                        Wearable.MessageApi.sendMessage(mGoogleApiClient, mPeerId, "/zodiac_face_config/watch_zod", rawData);
                        setUpAllPickers(config, true);
                    } else {

                        Toast.makeText(getApplicationContext(), "Recreating interrupted. Please try again.", Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {

                    Toast.makeText(getApplicationContext(), "Error Recreating Preset. Please copy content again and try once more.", Toast.LENGTH_SHORT).show();
                }

                return true;
            }
        };
        dlg.show();
    }

    /**
     * Saves the watch's currently stored config, not the widget state, under a typed name. Without
     * a peer id it shows the no-device dialog instead.
     */
    private void saveCustomPreset() {
        if (mPeerId != null) {
            PromptDialog dlg = new PromptDialog(this, R.string.preset_name, R.string.preset_name_info, true, null) {

                @Override
                public boolean onOkClicked(String input) {

                    presetName = input;

                    Uri uri = new Uri.Builder()
                            .scheme("wear")
                            .path("/zodiac_face_config/watch_zod")
                            .authority(mPeerId)
                            .build();

                    // The DataItem is fetched asynchronously. The prompt has already returned true
                    // by the time the callback saves.
                    Wearable.DataApi.getDataItem(mGoogleApiClient, uri)
                            .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                                @Override
                                public void onResult(DataApi.DataItemResult dataItemResult) {

                                    DataItem configDataItem = dataItemResult.getDataItem();
                                    // No stored item yields an error toast and nothing is saved.
                                    if (configDataItem == null) {
                                        Toast.makeText(getApplicationContext(), "Error Saving Preset. Please try again.", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    DataMapItem dataMapItem = DataMapItem.fromDataItem(configDataItem);
                                    DataMap config = dataMapItem.getDataMap();
                                    String serialized = serializeConfig(config);

                                    // Success depends only on DataHelper.putConfig's return value.
                                    boolean isSavedConfig = saveConfig(presetName, serialized);

                                    if (isSavedConfig) {
                                        Toast.makeText(getApplicationContext(), "Preset saved.", Toast.LENGTH_SHORT).show();
                                    } else {

                                        Toast.makeText(getApplicationContext(), "Error Saving Preset. Please try again.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                    return true;
                }
            };
            dlg.show();

        } else {

            displayNoConnectedDeviceDialog();
        }
    }

    /**
     * Copies the watch's stored config, serialized, to the clipboard as plain text labeled
     * "Preset". pastePreset reads it back.
     */
    private void copyPreset() {

        if (mPeerId != null) {

            Log.d(TAG, "Copied: preparing");


            PromptDialog dlg = new PromptDialog(CompanionConfigActivity.this, R.string.preset_copy, R.string.preset_copy_info, true, null) {

                @Override
                public boolean onOkClicked(String input) {
                    Log.d(TAG, "Copied: hint");

                    CompanionConfigActivity activity = CompanionConfigActivity.this;

                    Uri uri = new Uri.Builder()
                            .scheme("wear")
                            .path("/zodiac_face_config/watch_zod")
                            .authority(activity.mPeerId)
                            .build();

                    Wearable.DataApi.getDataItem(activity.mGoogleApiClient, uri)
                            .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                                @Override
                                public void onResult(DataApi.DataItemResult dataItemResult) {
                                    Log.d(TAG, "Copied: onResult");

                                    DataItem configDataItem = dataItemResult.getDataItem();
                                    if (configDataItem == null) {
                                        Toast.makeText(getApplicationContext(), "Preset copy error, please try reload app and try again.", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    DataMapItem dataMapItem = DataMapItem.fromDataItem(configDataItem);
                                    DataMap config = dataMapItem.getDataMap();
                                    String serialized = serializeConfig(config);

                                    ClipboardManager clipboard;

                                    try {
                                        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                        // The clipboard holds the raw serialized string, without
                                        // the EQAS substitution used for share links.
                                        ClipData clip = ClipData.newPlainText("Preset", serialized);
                                        clipboard.setPrimaryClip(clip);

                                        Log.d(TAG, "Copied: " + serialized);
                                        Toast.makeText(getApplicationContext(), "Preset copied.", Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) {
                                        Log.d(TAG, "Copied: error = " + e.getMessage());
                                        Toast.makeText(getApplicationContext(), "Preset copy error, please try reload app and try again.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                    return true;
                }
            };
            dlg.show();

        } else {

            Toast.makeText(getApplicationContext(), "Preset copy error, please try reload app and try again", Toast.LENGTH_SHORT).show();
            displayNoConnectedDeviceDialog();
        }
    }


    /**
     * Removes the weather and torch entries from the map, deflates its byte form and returns
     * URL-safe Base64. It returns null if compression throws.
     */
    private String serializeConfig(DataMap config) {

        try {
            config.remove("zodiac_weather_desc");
            config.remove("zodiac_weather_short_desc");
            config.remove("zodiac_weather_temp");
            config.remove("zodiac_weather_icon");
            config.remove("zodiac_weather_loc");
            config.remove("zodiac_weather_sunset");
            config.remove("zodiac_weather_sunrise");
            config.remove(KEY_TORCH);
        } catch (Exception ignored) {
        }

        String encoded = null;
        try {
            encoded = compress(config.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return encoded;
    }

    /**
     * Stores a preset row through DataHelper, labeled "custom preset", with the last two columns
     * empty, and closes the helper whatever the result.
     */
    private boolean saveConfig(String name, String config) {
        boolean ret;
        DataHelper mdh = new DataHelper(getApplicationContext());
        ret = mdh.putConfig(name, config, "custom preset", "", "");

        Log.d(TAG, "PRESET: " + config);

        mdh.close();

        return ret;
    }

    private DataMap readConfig(String id) {

        DataHelper mdh = new DataHelper(getApplicationContext());
        // Index 2 of the returned row holds the serialized preset string.
        String stringFromDB = mdh.getConfigData(id)[2];
        mdh.close();

        return deserializeConfig(stringFromDB);
    }

    /**
     * Reverses serializeConfig: Base64 decode, inflate, DataMap.fromByteArray. If decompress
     * throws, config stays null and the logging line below throws.
     */
    private DataMap deserializeConfig(String s) {

        DataMap config = null;
        try {
            config = DataMap.fromByteArray(decompress(s));
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "COMPR: " + "deserialized = " + config.toString());

        return config;
    }

    /**
     * Deflates at best compression, draining into an 8 KB buffer until the deflater reports
     * finished; for example, 20,000 bytes of output take three deflate calls. end() releases the
     * native deflater state.
     */
    private String compress(byte[] bytes) throws IOException {

        Deflater deflater = new Deflater();
        deflater.setLevel(Deflater.BEST_COMPRESSION);
        deflater.setInput(bytes);
        deflater.finish();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            int byteCount = deflater.deflate(buf);
            baos.write(buf, 0, byteCount);
        }
        deflater.end();

        // URL_SAFE uses "-" and "_" instead of "+" and "/", but keeps "=" padding. That padding is
        // what ShareShortenedURL sees URL-encoded as "%3D".
        String ret = Base64.encodeToString(baos.toByteArray(), Base64.URL_SAFE);
        Log.d(TAG, "COMPR: compress return = " + ret);

        return ret;
    }

    private byte[] decompress(String compressed) throws IOException {

        // The flag must match compress: text encoded with URL-safe characters does not decode with
        // the default alphabet.
        byte[] compressed2 = Base64.decode(compressed, Base64.URL_SAFE);

        Inflater inflater = new Inflater();
        inflater.setInput(compressed2);
        // The buffer starts at the compressed length and grows as inflated bytes are written.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(compressed2.length);
        byte[] buffer = new byte[8192];
        long startTime = Calendar.getInstance().getTimeInMillis();
        long timeDiff = 0;
        // Inflates until the stream reports finished, or until 3500 ms have passed since the loop
        // began. Damaged input stops it at the first DataFormatException, truncated input once
        // inflate yields nothing and needs more input. Whatever was inflated by then is returned,
        // and DataMap.fromByteArray in deserializeConfig receives those partial bytes.
        while (!inflater.finished() && timeDiff < 3500) {
            int count = 0;
            try {
                count = inflater.inflate(buffer);
            } catch (DataFormatException e) {
                e.printStackTrace();
                break;
            }
            outputStream.write(buffer, 0, count);
            if (count == 0 && inflater.needsInput()) {
                break;
            }
            timeDiff = Calendar.getInstance().getTimeInMillis() - startTime;
        }
        outputStream.close();

        return outputStream.toByteArray();
    }

    /**
     * Gzips the string's bytes in the platform default charset, behind a 4-byte little-endian
     * prefix holding the character count, and returns default Base64. For example, "abc" gets the
     * prefix bytes 03 00 00 00.
     */
    private String compress(String str) throws IOException {

        byte[] lengthPrefix = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).
                putInt(str.length()).array();
        ByteArrayOutputStream os = new ByteArrayOutputStream(str.length());
        GZIPOutputStream gos = new GZIPOutputStream(os);
        gos.write(str.getBytes());
        gos.close();
        os.close();
        byte[] compressed = new byte[4 + os.toByteArray().length];
        System.arraycopy(lengthPrefix, 0, compressed, 0, 4);
        System.arraycopy(os.toByteArray(), 0, compressed, 4, os.toByteArray().length);
        return Base64.encodeToString(compressed, Base64.DEFAULT);
    }


    /**
     * Collects the device log with "logcat -d", which dumps the current buffer and exits, adds
     * device build names and hands the text to Tools.composeEmail. If no line can be read, a fixed
     * explanation is sent instead.
     */
    public void sendLogs() {

        StringBuilder log = new StringBuilder();
        try {
            Process process = Runtime.getRuntime().exec("logcat -d");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            String line;
            long i = 0;
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line);
                log.append(System.getProperty("line.separator"));
                i++;
            }
            bufferedReader.close();
            process.destroy();

            // Zero lines read means the log could not be accessed, so the explanation replaces the
            // empty dump.
            if (i == 0) {
                log.append("Reading logs is not possible, system denied access to logs. Please try with dedicated software: Log Collector for example. ");
            }

        } catch (Exception ignored) {

            log.append("Reading logs is not possible, system denied access to logs. Please try with dedicated software: Log Collector for example. ");
        }

        try {
            log.append(System.getProperty("line.separator"));
            // Brand, product and device names from Build, on their own line after the log.
            log.append("Camera type: " + Build.BRAND + "/" + Build.PRODUCT + "/" + Build.DEVICE);
        } catch (Exception ignored) {
        }


        try {
            Tools.composeEmail(getApplicationContext(), "developer@mail.example", "Zodiac. Logs", log.toString());
        } catch (Exception e) {
            Log.e(TAG, "Sending: " + e.getMessage());
        }
    }


    /**
     * Asks for a preset name, fetches the watch's stored config and serializes it into
     * mSerialized. ShareShortenedURL then builds and shares a link.
     */
    private void sharePreset() {

        PromptDialog dlg = new PromptDialog(this, R.string.preset_name, R.string.preset_name_info, true, null) {

            @Override
            public boolean onOkClicked(String input) {

                presetName = input;

                Uri uri = new Uri.Builder()
                        .scheme("wear")
                        .path("/zodiac_face_config/watch_zod")
                        .authority(mPeerId)
                        .build();

                Wearable.DataApi.getDataItem(mGoogleApiClient, uri).setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                    @Override
                    public void onResult(DataApi.DataItemResult dataItemResult) {

                        DataItem configDataItem = dataItemResult.getDataItem();
                        // No config item: no peer is known, or the watch has not stored one yet.
                        if (configDataItem == null) {
                            displayNoConnectedDeviceDialog();
                            return;
                        }
                        DataMapItem dataMapItem = DataMapItem.fromDataItem(configDataItem);
                        DataMap config = dataMapItem.getDataMap();
                        String serialized = serializeConfig(config);

                        mSerialized = serialized;
                        // The task reads mSerialized and presetName when it runs, so both must be
                        // set before execute.
                        new ShareShortenedURL().execute();
                    }
                });

                return true;
            }
        };
        dlg.show();
    }


    /**
     * AsyncTask that turns mSerialized into a share link on a worker thread and opens the system
     * share chooser with it on the UI thread.
     */
    public class ShareShortenedURL extends AsyncTask<String, String, JSONObject> {

        private ProgressDialog pDialog;
        /**
         * Long share address, built in doInBackground and reused in onPostExecute when no JSON
         * result comes back.
         */
        private String adr;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(CompanionConfigActivity.this);
            pDialog.setMessage("Preparing Preset ...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... args) {

            URLShortener jParser = new URLShortener();

            // getting JSON string
            Log.d(TAG, "Skipping shortener...");

            try {
                // The serialized preset is URL-encoded into the query parameter, so its "="
                // padding becomes "%3D".
                adr = "http://share.example/zodiacshare/?p=" + URLEncoder.encode(mSerialized, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // "%3D" becomes "EQAS" in the shared text. readFromClipboard turns "EQAS" back into
            // "=", so the preset decodes again after copying.
            adr = adr.replaceAll("%3D", "EQAS");

            // A returned JSON object supplies the link to share; null means the long address is
            // shared as it is.
            return jParser.getJSONFromUrl(adr);
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            // The progress dialog closes before either branch builds the share intent.
            pDialog.dismiss();

            try {


                if (json != null) {
                    // The "id" field of the JSON is used as the link. A missing field throws
                    // JSONException, which is only logged, and nothing is shared.
                    String shortUrl = json.getString("id");
                    Log.v(TAG, "json = " + shortUrl);

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");

                    String shareTxt = "I would like to share with you my \n *Zodiac Watch Face Preset: " + presetName + "* \n";

                    try {
                        intent.putExtra(Intent.EXTRA_TEXT, shareTxt + shortUrl + " \n\n *Find more in the stream:* #zodiacfacepresets");
                    } catch (Exception e) {
                        e.printStackTrace();
                        intent.putExtra(Intent.EXTRA_TEXT, "Error, please reload the app and try again.");
                    }

                    // NEW_TASK is added to the intent before the chooser wraps it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(Intent.createChooser(intent, "Share via"));

                } else {
                    // Fallback without JSON: the same share text, built around the long address.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");

                    String shareTxt = "I would like to share with you my \n *Zodiac Watch Face Preset: " + presetName + "* \n";

                    try {
                        intent.putExtra(Intent.EXTRA_TEXT, shareTxt + adr + " \n *Find more in the stream:* #zodiacfacepresets");
                    } catch (Exception e) {
                        e.printStackTrace();
                        intent.putExtra(Intent.EXTRA_TEXT, "Error, please reload the app and try again.");
                    }

                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(Intent.createChooser(intent, "Share via"));

                    Log.v(TAG, "json NULL");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Builds a Fit History client with read access to activity data and connects it only to check
     * authorization, disconnecting as soon as it connects. shouldShowDialog decides whether
     * success shows a toast and whether missing authorization opens the consent screen; with
     * false, failures only toast or show the error dialog.
     */
    private void connectToFit(boolean shouldShowDialog) {

        // Each call builds a new Fit client and replaces mClient, which is the client
        // REQUEST_OAUTH reconnects after consent. The replaced client is disconnected first.
        if (mClient != null) {
            mClient.disconnect();
        }
        mClient = new GoogleApiClient.Builder(this)
                .addApi(Fitness.HISTORY_API)
                .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.read"))
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

                    @Override
                    public void onConnected(Bundle bundle) {
                        // Now you can make calls to the Fitness APIs.
                        Log.i(TAG, "Connected!!!");

                        if (shouldShowDialog) {
                            Toast.makeText(getApplicationContext(), "Google FIT connected", Toast.LENGTH_LONG).show();
                        }

                        // The connection is only a check, so it is closed as soon as it opens.
                        mClient.disconnect();
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        // If your connection to the sensor gets lost at some point,
                        // you'll be able to determine the reason and react to it here.
                        if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) {
                            Log.i(TAG, "Connection lost.  Cause: Network Lost.");
                        } else if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED) {
                            Log.i(TAG, "Connection lost.  Reason: Service Disconnected");
                        }
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        Log.i(TAG, "Connection failed. Cause: " + result.toString());
                        // Failures without a resolution show the platform error dialog, even when
                        // shouldShowDialog is false.
                        if (!result.hasResolution()) {
                            // Show the localized error dialog
                            GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), CompanionConfigActivity.this, 0).show();
                            return;
                        }
                        // The failure has a resolution. Resolve it.
                        // Called typically when the app is not yet authorized, and an  authorization
                        // dialog is displayed to the user.
                        if (!authInProgress) {
                            try {
                                Toast.makeText(getApplicationContext(), "Google FIT not connected yet...", Toast.LENGTH_LONG).show();
                                // The consent screen is launched only on user-initiated calls.
                                // Background calls from setUpAllPickers and the steps listeners
                                // only toast.
                                if (shouldShowDialog) {
                                    Log.i(TAG, "Attempting to resolve failed connection");
                                    authInProgress = true;
                                    // The outcome returns to onActivityResult under REQUEST_OAUTH,
                                    // which reconnects mClient on RESULT_OK.
                                    result.startResolutionForResult(CompanionConfigActivity.this, REQUEST_OAUTH);
                                }
                            } catch (IntentSender.SendIntentException e) {
                                Log.e(TAG, "Exception while starting resolution activity", e);
                            }
                        }
                    }
                })
                .build();

        // The client connects only when Play services are available; otherwise the platform error
        // dialog is shown.
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (result == ConnectionResult.SUCCESS) {
            mClient.connect();
        } else {
            Dialog d = GooglePlayServicesUtil.getErrorDialog(result, this, 0 /*requestCode*/);
            d.show();
        }
    }
}
