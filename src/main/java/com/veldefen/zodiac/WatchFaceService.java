/*
 * Draws an analog face with tintable backgrounds, four data rings, a large centre glyph, numerals
 * and hour, minute and seconds hands, and keeps its look in step with a config DataMap received
 * over the Wearable Data API. The engine builds its bitmap elements once, on the first onDraw,
 * sized from the canvas height; later frames only rotate, tint and swap those elements. Config
 * reaches updateUiForConfigDataMap from onConnected or onDataChanged. It stores each key in fields
 * shared with the frame code, sets dirty flags such as isTintChanged or isTailChanged that the
 * next onDraw consumes, and invalidates. A Handler re-posts redraws at 66 ms, one second or one
 * minute depending on mode, and wake locks cover the torch screen, redraws after peek-card moves
 * and large config updates. Messages to connected nodes ask for weather and battery data when the
 * stored timestamps are stale.
 */
package com.veldefen.zodiac;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.veldefen.zodiac.graphics.DataContainer;
import com.veldefen.zodiac.graphics.GlassElement;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Hosts the engine. Many display settings are instance fields of this service rather than of the
 * engine, so every engine made by one service instance reads and writes the same values. The
 * static colour fields go further and are shared by every instance in the process.
 */
public class WatchFaceService extends CanvasWatchFaceService {
    private static final String TAG = "WatchFaceService";

    /**
     * Interval for a ticking seconds hand, and the value mInteractiveUpdateRateMs starts from
     * before onCreate switches to the fast rate.
     */
    private static final long SECOND_UPDATE_RATE_MS = 1000;

    private static final int FONT_SIZE = 100;

    /**
     * Light gray fill for the plain centre dot drawn in ambient when dimming is enabled; its
     * anti-aliasing is switched off in low-bit ambient and back on otherwise.
     */
    private Paint paintWhite;
    /**
     * Stroke paint for the three torch-screen rings; onDraw sets its width before each ring, so no
     * width set elsewhere survives into those rings.
     */
    private Paint paintGrayLine;
    private LightingColorFilter lfNormal;
    private LightingColorFilter lfDim;

    /**
     * Lead accent colour, static so it outlives a single engine. setMColor changes it. The first
     * frame pushes it to the main hands, and drawZodiac receives its darkness test.
     */
    private static int mColor = WatchFaceUtil.COLOR_VALUE_DEFAULT_AND_AMBIENT_DIGITS;

    /**
     * Color.WHITE, the config default for ring 1.
     */
    private static int mColor01 = Color.WHITE;
    /**
     * Ring colours 2 to 4 mirror zodiac_key_color_02 to 04; setColorRing stores them here and
     * pushes them to the right, left and bottom glass respectively.
     */
    private static int mColor02 = Color.GRAY;
    private static int mColor03 = Color.GRAY;
    private static int mColor04 = Color.GRAY;
    /**
     * Glyph colour for interactive frames; drawZodiac uses mColor18 instead while in ambient.
     */
    private static int mColorZodiac = Color.GRAY;
    private static int mColorTxt = Color.WHITE;

    /**
     * Glyph typeface and paint are created on the first drawZodiac call and then reused, so the
     * text size chosen on that call stays for every later frame.
     */
    private Typeface zodiacTf;
    private Paint zodiacPaint;

    /**
     * One minute; used in ambient, under a total-silence interruption filter, while the torch is
     * lit, and when no seconds hand is shown.
     */
    private static final long MINUTE_UPDATE_RATE_MS = TimeUnit.MINUTES.toMillis(1);

    /**
     * About fifteen frames per second. It drives the sweeping hand and the pulse fade. It is also
     * set for the first frame and after a manual clock change.
     */
    private static final long FAST_UPDATE_RATE_MS = 66;

    /**
     * Each call makes a fresh Engine, but the settings it reads live in this service instance and
     * in static fields, so they carry over to the new engine.
     */
    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }


    /**
     * Draws the face and also listens for config data changes and GoogleApiClient connection
     * events. Its life runs through onCreate, then onDraw frames that build the model on the first
     * pass, then visibility and ambient callbacks that connect, register receivers and retime the
     * handler, and finally onDestroy, which tears down messages, receivers and locks.
     */
    private class Engine extends CanvasWatchFaceService.Engine implements DataApi.DataListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
        /**
         * Only message code handled by mUpdateTimeHandler; removeMessages with this code cancels
         * any pending redraw.
         */
        static final int MSG_UPDATE_TIME = 0;

        /**
         * Full opacity given to the seconds-hand accent when the model is built.
         */
        final static int NORMAL_ALPHA = 255;
        final static int MUTE_ALPHA = 100;
        /**
         * Scale from the 320-pixel reference layout to the real canvas. Both start at 1 and are
         * recomputed every frame, and because onDraw squares the canvas first they always end
         * equal. Paints sized in onCreate therefore use a factor of 1, because no frame has run
         * yet.
         */
        float modX = 1.0f;
        float modY = 1.0f;
        /**
         * Side of the squared canvas, recomputed every frame; sizes inside createModel come from
         * the first frame's value only.
         */
        int width;
        int height;
        int orgHeight;
        /**
         * Data container handed to all four glasses, so weather and temperature values stored here
         * reach every ring through one call.
         */
        public DataContainer myAllData;
        int prevWidth;
        int prevHeight;
        /**
         * Bottom stable inset; non-zero on round screens with a flat bottom edge. It hides the
         * bottom numeral, shortens the pulsing segment near six o'clock and decides whether
         * entering ambient is delayed.
         */
        int mChinSize;
        /**
         * Path and oval reused for the simple seconds arc; both are created on the first frame,
         * and the path is reset before each use.
         */
        Path mainPath;
        RectF mainRectF;
        /**
         * Full-screen background art scaled to the canvas height. The ambient pair is drawn in
         * ambient mode; each pair is re-decoded when its tint flag changes.
         */
        Bitmap mAmbientBackground;
        Bitmap mMainBackground;
        Bitmap mAmbientBackgroundSquare;
        Bitmap mMainBackgroundSquare;
        /**
         * Hour-mark and ring overlays for round and square screens. All four are decoded together
         * whenever any is null and are tinted through the signs paints at draw time.
         */
        Bitmap mMainBackgroundTime;
        Bitmap mMainBackgroundTimeRing;
        Bitmap mMainBackgroundSquareTime;
        Bitmap mMainBackgroundSquareTimeRing;
        /**
         * Decorative arc layer for round screens and square-block layer for square screens. Both
         * take their colour from zodiac_TINT_DECRING and their ambient colour from
         * zodiac_key_color_17.
         */
        RotatingElement accArcs;
        RotatingElement accArcsSquare;
        RotatingElement accArcsOuter;
        RotatingElement accArcsOuterSquare;
        /**
         * Centre cap in three layers drawn in order: background disc, a disc tinted with the
         * darkened lead colour, and an untinted overlay on top.
         */
        RotatingElement dotBackgound;
        RotatingElement dotColor;
        RotatingElement dotColorOverlay;
        /**
         * Filtered paint without a colour filter, for bitmaps drawn untinted.
         */
        Paint bitmapPaint;
        /**
         * Each hand has a main layer coloured from zodiac_key_color_05 and an accent layer
         * coloured from the lead colour; accent layers are drawn only when mHandsType is above 1.
         */
        RotatingElement mHourObject;
        RotatingElement mHourObjectAccent;
        RotatingElement mMinuteObject;
        RotatingElement mMinuteObjectAccent;
        /**
         * mSecondsObject carries the lead colour and may be swapped for a tail image;
         * mSecondsObjectBackground takes zodiac_key_color_06. onDraw always rotates the two
         * together.
         */
        RotatingElement mSecondsObject;
        RotatingElement mSecondsObjectBackground;
        /**
         * Four data rings placed above, right of, left of and below centre; each shows the content
         * type named by its matching mGlass string.
         */
        GlassElement glassTop;
        GlassElement glassRight;
        GlassElement glassLeft;
        GlassElement glassBottom;
        /**
         * Partial lock held around redraws after peek-card moves; nulled on release so a fresh one
         * is made next time. pm is created lazily wherever a lock is needed.
         */
        private PowerManager.WakeLock wl;
        private PowerManager pm;
        /**
         * Partial lock held while a config map with more than two keys is applied.
         */
        private PowerManager.WakeLock wlsoff;
        /**
         * Screen-bright lock held while the torch is lit; it is released and nulled when the torch
         * goes off or the face is hidden or destroyed.
         */
        private PowerManager.WakeLock wlTorch;
        /**
         * Epoch milliseconds of the last phone battery value; zero until one arrives.
         * checkIfNeedToSend also consults the copy in preferences, so this field starting at zero
         * after a restart doesn't force a request by itself.
         */
        private long mBatteryLastTime;

        /**
         * Half the side of the touch overlay; with modY still 1 when onCreate runs, the window is
         * 80 by 80 pixels.
         */
        float radiusT = 40f;
        /**
         * Centre of the squared canvas, from which hands and the pulsing segment are placed.
         */
        float centerX;
        float centerY;

        /**
         * Pulsing seconds geometry: secRot in radians, secLength the outer radius, and the segment
         * from (secX0, secY0) to (secX, secY) relative to centre on round screens; on square
         * screens secX0 and secY0 are absolute pixel positions of a dot.
         */
        float secLength;
        float secX,secY,secRot,secX0,secY0;
        /**
         * Millisecond part of the current second, 0 to 999, read by the sweeping hand and the
         * pulse fade.
         */
        int milliseconds;
        /**
         * Half of milliseconds, 0 to 499, from which the pulse alpha is derived.
         */
        int al;
        /**
         * Stroke for the simple seconds arc, drawn twice per frame, once sharp and once with an
         * outer blur.
         */
        Paint simplePaint;
        /**
         * Paint for the pulsing seconds mark; on square screens it switches to fill so the mark
         * becomes a dot.
         */
        Paint pulsingPaint;
        /**
         * Numeral paints for interactive and ambient frames; each can carry a LightingColorFilter
         * from zodiac_key_color_25 or 26.
         */
        Paint paintNumbersNormal;
        Paint paintNumbersDim;


        /**
         * Ring height as a fraction of canvas height: 0.4 gives 128 pixels on a 320 canvas and 112
         * on a 280 one.
         */
        float glassSize = 0.4f;
        /**
         * Distance from centre to each ring in reference pixels, scaled by modY when the model is
         * built: 70 on a 320 canvas, 61 on a 280 one.
         */
        int glassOffset = 70;

        /**
         * Hand style 1 to 6, chosen in refreshHands; values above 1 also draw the accent layers.
         */
        int mHandsType = 1;
        /**
         * Ring alpha for interactive and ambient frames, forwarded to every glass when its key
         * arrives.
         */
        int ringsAlpha = 100;
        int ringsAlphaDim = 100;
        /**
         * True while the interruption filter blocks everything; forces the one-minute rate in the
         * frame-rate rules.
         */
        boolean mMute;
        /* Handler to update the time periodically while the timer should be running. */
        final Handler mUpdateTimeHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                // Each MSG_UPDATE_TIME draws one frame and, while the timer should run, schedules
                // the next one.
                switch (message.what) {
                    case MSG_UPDATE_TIME:
                        if (Log.isLoggable(TAG, Log.VERBOSE)) {
                            Log.v(TAG, "updating time");
                        }
                        // Invalidating before the check means the current frame is still requested
                        // even when the loop is about to stop.
                        invalidate();
                        if (shouldTimerBeRunning()) {
                            long timeMs = System.currentTimeMillis();
                            // Aligns the next tick to a multiple of the rate. At one second with
                            // the clock at ...12,340 ms, 340 is past the boundary, so the delay is
                            // 660 ms and the tick lands on ...13,000; at 66 ms the ticks fall on
                            // multiples of 66 ms since the epoch.
                            long delayMs = mInteractiveUpdateRateMs - (timeMs % mInteractiveUpdateRateMs);
                            // Each handled message posts at most one successor; updateTimer clears
                            // pending messages before starting a new chain.
                            mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
                        break;
                }
            }
        };
        /**
         * Shared clock refreshed by setToNow in onDraw and the receivers; its time zone is reset
         * whenever the face becomes visible.
         */
        Time mTime;
        /**
         * Last ambient state seen by onAmbientModeChanged; used to skip repeat notifications and
         * to choose between the plain dot and the bitmap cap.
         */
        boolean mAmbient;
        private Typeface type;
        /**
         * Typeface for the 12, 3, 6 and 9 numerals in both numeral paints.
         */
        private Typeface typeNumbers;

        /**
         * Wearable API client with this engine as its connection and failure listener. It connects
         * when the face becomes visible or ambient changes while idle, and disconnects when
         * hidden.
         */
        GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(WatchFaceService.this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Wearable.API)
                .build();
        boolean isReconnectRequested = false;

        /**
         * Custom receiver for the time zone intent.
         */
        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Resets the zone to the one named in the broadcast; if this throws, the trace
                    // is printed and the clock is still refreshed below.
                    mTime.clear(intent.getStringExtra("time-zone"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mTime.setToNow();
                // Requests a frame at once without clearing pending messages.
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        };
        /**
         * A manual time change refreshes the clock and bumps the rate to 66 ms; the next frame's
         * rate rules then choose the mode's rate again.
         */
        final BroadcastReceiver mTimeChangedCustReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    mTime.setToNow();
                    setInteractiveUpdateRateMs(FAST_UPDATE_RATE_MS);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        final BroadcastReceiver gotBatteryChange = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both extras default to -1 when absent.
                int level = intent.getIntExtra("level", -1);
                int scale = intent.getIntExtra("scale", -1);
                // A level above 100 is treated as raw and scaled: level 250 with scale 500 gives
                // 50. A level of 100 or less is used directly and scale is ignored, so 80 stays
                // 80.
                watchBattery = level > 100 ? (int) (((float) level) / scale * 100) : level;
                // Pushes the new level to all four rings before the redraw.
                setGlassesWatchBattery();
                invalidate();
            }
        };

        /**
         * Whether the receiver is registered. Used to avoid registering the receiver multiple times.
         */
        boolean mRegisteredTimeZoneReceiver = false;
        /**
         * Starts true, which by shouldTimerBeRunning keeps the handler loop alive in ambient as
         * long as the face is visible.
         */
        boolean isDimAnimEnabled = true;
        /**
         * Hour of the last weather update. Starting at -10 puts every hour 0 to 23 at least 10
         * hours away, so the first staleness test always passes through to the stored timestamp.
         */
        int weatherCheckHour = -10;

        /**
         * Latest weather values from the config map: short and long description, icon flag and
         * temperature.
         */
        String wShort;
        boolean isWeatherIcon;
        String wDesc;
        float wTemp;


        /**
         * Current handler interval; changed only through setInteractiveUpdateRateMs so the loop is
         * restarted on change.
         */
        long mInteractiveUpdateRateMs = SECOND_UPDATE_RATE_MS;


        /**
         * Minute and hour recorded at the end of each frame; -1 until the first frame ends, so the
         * first frame never counts as an hour change.
         */
        int prevMinute = -1;
        int prevHour = -1;


        /**
         * Connection opens: optionally ping the phone side, start listening for data changes, then
         * load the stored config and apply it.
         */
        @Override // GoogleApiClient.ConnectionCallbacks
        public void onConnected(Bundle connectionHint) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onConnected: " + connectionHint);
            }
            // firstTimeConnected is re-armed by onDraw when the hour changes, so at most one ping
            // is sent per connection and hour.
            if (firstTimeConnected){
                sendPingToCompanion();
                firstTimeConnected = false;
            }
            // The listener is added before the fetch, so changes made while the fetch runs are
            // still delivered.
            Wearable.DataApi.addListener(mGoogleApiClient, this);
            // Calling run rather than start executes the fetch request on this callback's thread;
            // its result still arrives later through a callback.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    updateConfigDataItemAndUiOnStartup();
                }
            }).run();
        }

        /**
         * Only logs; the next visibility or ambient change calls connect again.
         */
        @Override // GoogleApiClient.ConnectionCallbacks
        public void onConnectionSuspended(int cause) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onConnectionSuspended: " + cause);
            }
        }

        /**
         * Only logs; no retry is scheduled here, onAmbientModeChanged and onVisibilityChanged
         * reconnect when idle.
         */
        @Override // GoogleApiClient.OnConnectionFailedListener
        public void onConnectionFailed(ConnectionResult result) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onConnectionFailed: " + result);
            }
        }

        /**
         * Forwards the unread count to every ring. The glasses are null until the first frame
         * builds the model, and the empty catch absorbs that case.
         */
        @Override
        public void onUnreadCountChanged(int count) {
            super.onUnreadCountChanged(count);

            try {
                glassTop.setUnrCount(count);
                glassRight.setUnrCount(count);
                glassLeft.setUnrCount(count);
                glassBottom.setUnrCount(count);
            } catch (Exception e) {
            }
            // Hidden faces skip the redraw; the count is already stored in the glasses for the
            // next frame.
            if (isVisible()) {
                invalidate();
            }

        }

        /**
         * Peek card moved: redraw under the partial lock so the frame completes even if the device
         * would otherwise sleep.
         */
        @Override
        public void onPeekCardPositionUpdate(Rect rect) {
            super.onPeekCardPositionUpdate(rect);
            try {
                // When the lock is already held, only a redraw is needed and the lock is left as
                // is.
                if (wl != null && wl.isHeld()) {
                    invalidate();
                } else {
                    // Ensures pm and wl exist, takes the lock, requests the frame and releases it
                    // again; releaseWakelock also nulls wl.
                    checkWakelockObjects();
                    acquireWakelock();
                    invalidate();
                    releaseWakelock();
                }

            } catch (Exception e) {
            }
        }

        /**
         * One-time setup: clock, data container, fonts, every paint, the torch overlay and its
         * listener, the alpha map, the watch style and the first timer start. Paint sizes use modY
         * of 1 here and are partly rescaled on the first frame.
         */
        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            // Global flags let other code see the face is active and reach its surface holder.
            WatchFaceUtil.isFaceSelected = true;
            mTime = new Time();
            WatchFaceUtil.globalScreenHolder = holder;
            myAllData = new DataContainer();

            // Both fonts are loaded from assets once per engine.
            type = Typeface.createFromAsset(getAssets(), "fonts/DIN-Alternate-Bold.ttf");
            typeNumbers = Typeface.createFromAsset(getAssets(), "fonts/good_times_rg.ttf");
            bitmapPaint = new Paint();
            bitmapPaint.setFilterBitmap(true);
            paintWhite = new Paint();
            // paintWhite is a light gray, not pure white.
            paintWhite.setColor(Color.parseColor("#b5b6b5"));
            paintWhite.setAntiAlias(true);
            paintGrayLine = new Paint();
            paintGrayLine.setColor(Color.parseColor("#c0c0c0"));
            paintGrayLine.setAntiAlias(true);
            paintGrayLine.setStyle(Paint.Style.STROKE);
            paintGrayLine.setAntiAlias(true);

            // Stroke width is 4 pixels here because modY is still 1; the first frame doesn't
            // resize it.
            simplePaint = new Paint();
            simplePaint.setAntiAlias(true);
            simplePaint.setStyle(Paint.Style.STROKE);
            simplePaint.setStrokeWidth(4f*modY);

            // Starts at 6 pixels; the first frame sets it to 10, and round caps make the segment
            // ends rounded.
            pulsingPaint = new Paint();
            pulsingPaint.setAntiAlias(true);
            pulsingPaint.setStyle(Paint.Style.STROKE);
            pulsingPaint.setStrokeWidth(6f*modY);
            pulsingPaint.setStrokeCap(Paint.Cap.ROUND);


            // Six filtered tint paints; until their LightingColorFilters are set by tint keys,
            // they draw bitmaps unchanged.
            paintTintDim = new Paint();
            paintTintDim.setFilterBitmap(true);
            paintTintNormal = new Paint();
            paintTintNormal.setFilterBitmap(true);
            paintTintDimSigns = new Paint();
            paintTintDimSigns.setFilterBitmap(true);
            paintTintDimSignsRing = new Paint();
            paintTintDimSignsRing.setFilterBitmap(true);
            paintTintNormalSigns = new Paint();
            paintTintNormalSigns.setFilterBitmap(true);
            paintTintNormalSignsRing = new Paint();
            paintTintNormalSignsRing.setFilterBitmap(true);


            // Starts at 18 pixels; the first frame resizes both numeral paints to 20 times modY.
            paintNumbersNormal = new Paint();
            paintNumbersNormal.setAntiAlias(true);
            paintNumbersNormal.setTypeface(typeNumbers);
            paintNumbersNormal.setTextSize(18);
            paintNumbersNormal.setColor(Color.WHITE);

            paintNumbersDim = new Paint();
            paintNumbersDim.setAntiAlias(true);
            paintNumbersDim.setTypeface(typeNumbers);
            paintNumbersDim.setTextSize(18);
            paintNumbersDim.setColor(Color.WHITE);


            // Window manager and an empty inflated view form the invisible touch overlay used by
            // the torch mode.
            wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            myView = inflater.inflate(R.layout.empty, null);


            // Tapping the overlay toggles the torch mode
            gestureListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only a finger lift inside the overlay counts; outside touches arrive with a
                    // different action and are ignored.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if ((event.getX() > 0 && event.getY() > 0)) {
                            // Toggles between 0 and 1: 0 becomes 1, 1 becomes 0.
                            isTorchValue = (isTorchValue + 1) % 2;
                            if (isTorchValue == 1) {
                                // The dim lock is dropped first, so the screen-bright torch lock
                                // is the only one held while lit.
                                releaseWakelock();
                                if (pm == null) {
                                    pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

                                }
                                // Any earlier torch lock is released before a new one is made, so
                                // only one is held at a time.
                                if (wlTorch != null && wlTorch.isHeld()) {
                                    wlTorch.release();
                                }
                                wlTorch = null;
                                wlTorch = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "com.veldefen.wten.longerscreen_torch");
                                wlTorch.acquire();

                            }
                            else {
                                // Turning off releases and nulls the lock; a null or unheld lock
                                // needs nothing.
                                if (wlTorch != null && wlTorch.isHeld()) {
                                    wlTorch.release();
                                    wlTorch = null;

                                }
                            }

                        }
                    }
                    // Returning false leaves the event unconsumed.
                    return false;
                }
            };
            // System-alert overlay that watches outside touches, isn't touch-modal and takes no
            // focus, so touches elsewhere still reach the face; translucent so it draws nothing
            // visible.
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            // 40 times 2 times 1 gives an 80-pixel square.
            params.width = (int) (radiusT * 2f * modY);
            params.height = (int) (radiusT * 2f * modY);
            myView.setOnTouchListener(gestureListener);
            // Builds the shared alpha table before any element may read it; createModel repeats
            // the check.
            WatchFaceUtil.initAlphaMap();
            // Applies the style with the field defaults: hotword at the top, short cards,
            // translucent peek, ambient peek visible.
            setWatchFaceConfig();
            // Starts at the fast rate; the first frame keeps it, and later frames switch to the
            // mode's rate.
            setInteractiveUpdateRateMs(FAST_UPDATE_RATE_MS);

            // Starts the loop only if shouldTimerBeRunning allows it; otherwise visibility will
            // start it.
            updateTimer();
        }


        @Override
        public void onDestroy() {
            // Pending redraws are cancelled first so no frame runs while teardown proceeds.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            WatchFaceUtil.isFaceSelected = false;
            // Starts a separate service to tell the phone side the face is gone.
            sendPingUnregisterToCompanion();
            unregisterReceiver();
            releaseWakelock();
            releaseTorchWakelock();
            // The superclass is called last, after all receivers and locks are released.
            super.onDestroy();

        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            if (visible) {
                // Checks Play Services before connecting; on failure a system notification offers
                // resolution instead.
                int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
                if (result == ConnectionResult.SUCCESS) {
                    mGoogleApiClient.connect();
                } else {
                    Log.e(TAG, "Play Services error: " + GooglePlayServicesUtil.getErrorString(result));
                    GoogleApiAvailability.getInstance().showErrorNotification(getApplicationContext(), result);
                }
                // The overlay is added once and tracked by isTouchActionCenterAdded so a second
                // add can't happen.
                if (isTorch && !isTouchActionCenterAdded) {
                    wm.addView(myView, params);
                    isTouchActionCenterAdded = true;
                }
                // A torch lit when the face was hidden takes its screen-bright lock again.
                if (isTorchValue == 1 && isTorch && wlTorch == null) {
                    // pm is set by this point, since isTorchValue only becomes 1 in the touch
                    // listener, which creates pm first.
                    wlTorch = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "com.veldefen.wten.longerscreen_torch");
                    wlTorch.acquire();
                }
                // Guarded by mRegisteredTimeZoneReceiver, so repeated visible calls don't register
                // twice.
                registerReceiver();
                // Update time zone and date formats, in case they changed while we weren't visible.
                mTime.clear(TimeZone.getDefault().getID());
                mTime.setToNow();
            } else {
                // Custom broadcast announcing the face is hidden.
                sendBroadcast(bcIntent);
                if (isTouchActionCenterAdded) {
                    wm.removeView(myView);
                    isTouchActionCenterAdded = false;
                }
                unregisterReceiver();
                // The data listener is removed before disconnecting, while the client can still
                // accept the call.
                if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                    Wearable.DataApi.removeListener(mGoogleApiClient, this);
                    mGoogleApiClient.disconnect();
                }
                // Hidden faces hold no wake locks; both the dim and torch locks go here.
                releaseWakelock();
                releaseTorchWakelock();

            }
            // Starts or stops the loop to match the new visibility.
            updateTimer();
        }

        /**
         * Lighter visibility switch with no Play Services check, overlay or torch handling; it
         * also redraws at once and frees the config-update wake lock if held.
         */
        public void onMyVisibilityChanged(boolean visible) {
            if (visible) {
                mGoogleApiClient.connect();

                registerReceiver();
                // Update time zone and date formats, in case they changed while we weren't visible.
                mTime.clear(TimeZone.getDefault().getID());
                mTime.setToNow();
            } else {
                unregisterReceiver();
                if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                    Wearable.DataApi.removeListener(mGoogleApiClient, this);
                    mGoogleApiClient.disconnect();
                }


            }
            updateTimer();
            invalidate();
            if (wlsoff != null && wlsoff.isHeld())
                wlsoff.release();
        }

        /**
         * Registers the zone/time, manual-time and battery receivers once; one flag guards all
         * three, so unregisterReceiver undoes the same set.
         */
        private void registerReceiver() {
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            // The zone receiver hears both time-zone and time changes, so a manual clock change
            // reaches both it and mTimeChangedCustReceiver.
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            filter.addAction(Intent.ACTION_TIME_CHANGED);

            WatchFaceService.this.registerReceiver(mTimeZoneReceiver, filter);
            IntentFilter filtertc = new IntentFilter(Intent.ACTION_TIME_CHANGED);
            WatchFaceService.this.registerReceiver(mTimeChangedCustReceiver, filtertc);
            // Battery changes are sticky, so the receiver is called with the current level soon
            // after registering.
            IntentFilter filterBat = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            WatchFaceService.this.registerReceiver(gotBatteryChange, filterBat);


        }

        /**
         * Undoes registerReceiver under the same flag; the battery receiver is removed inside a
         * try so a failure there doesn't escape.
         */
        private void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            WatchFaceService.this.unregisterReceiver(mTimeZoneReceiver);
            WatchFaceService.this.unregisterReceiver(mTimeChangedCustReceiver);
            try {
                WatchFaceService.this.unregisterReceiver(gotBatteryChange);
            } catch (Exception e) {

            }


        }

        /**
         * Records screen shape and chin height; both steer layout choices in onDraw and the delay
         * when entering ambient. TargetApi marks the WindowInsets calls as Lollipop-level.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);

            mIsRound = insets.isRound();
            mChinSize = insets.getStableInsetBottom();

        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);

            properties.getBoolean(PROPERTY_BURN_IN_PROTECTION, false);
            // Stored before the model exists as well, since onDraw reapplies it right after
            // createModel.
            mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
            setLowBitToAllElements(mLowBitAmbient);

        }


        boolean mIsRound;
        private boolean mLowBitAmbient;

        /**
         * The system's minute tick in ambient adds a redraw on top of the handler loop.
         */
        @Override
        public void onTimeTick() {
            super.onTimeTick();
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);

            // Reconnects only when idle, so an ongoing connect isn't restarted.
            if (mGoogleApiClient != null && !mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting())
                mGoogleApiClient.connect();

            // Repeat notifications for the same mode fall through to the redraw without reapplying
            // state.
            if (mAmbient != inAmbientMode) {
                mAmbient = inAmbientMode;


                // Low-bit ambient turns off anti-aliasing on the three paints drawn in that mode;
                // the same flag also restores it when leaving.
                if (mLowBitAmbient) {
                    paintWhite.setAntiAlias(false);
                    paintNumbersDim.setAntiAlias(false);
                    simplePaint.setAntiAlias(false);
                } else {
                    paintWhite.setAntiAlias(true);
                    paintNumbersDim.setAntiAlias(true);
                    simplePaint.setAntiAlias(true);
                }
                if (mAmbient) {

                    // Round screens without a chin delay dimming by 650 ms; the runnable then
                    // dims, redraws and retimes the loop. Other screens dim at once.
                    if (mIsRound && mChinSize == 0) {
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                setDimToAllObjects(true);
                                invalidate();
                                updateTimer();
                            }
                        };
                        // This Handler uses the calling thread's looper, so the runnable runs on
                        // the same thread as this callback.
                        Handler handler = new Handler();
                        int dealy = 650; //milliseconds
                        handler.postDelayed(runnable, dealy);
                    } else {
                        setDimToAllObjects(true);
                    }


                } else {
                    // Leaving ambient undims at once, with no delay.
                    setDimToAllObjects(false);
                }


            }
            // Always redraw and retime, since shouldTimerBeRunning depends on the new ambient
            // state.
            invalidate();
            updateTimer();
        }

        /**
         * Total silence switches to the one-minute rate; any other filter restores one second
         * until the next frame picks its own rate.
         */
        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {
            super.onInterruptionFilterChanged(interruptionFilter);
            boolean inMuteMode = (interruptionFilter == WatchFaceService.INTERRUPTION_FILTER_NONE);
            setInteractiveUpdateRateMs(inMuteMode ? MINUTE_UPDATE_RATE_MS : SECOND_UPDATE_RATE_MS);
            if (mMute != inMuteMode) {
                mMute = inMuteMode;
                invalidate();
            }
        }


        /**
         * Restarts the loop only when the rate really changes and the timer should run, so
         * repeated calls with the same value cost nothing.
         */
        public void setInteractiveUpdateRateMs(long updateRateMs) {
            if (updateRateMs != mInteractiveUpdateRateMs) {
                mInteractiveUpdateRateMs = updateRateMs;

                // Stop and restart timer if necessary.
                if (shouldTimerBeRunning()) {
                    updateTimer();
                }
            }
        }


        /**
         * Tint paints: Dim and Normal for backgrounds, Signs for hour marks, SignsRing for the
         * ring overlay, each in ambient and interactive form.
         */
        Paint paintTintDim;
        Paint paintTintDimSigns;
        Paint paintTintDimSignsRing;
        Paint paintTintNormal;
        Paint paintTintNormalSigns;
        Paint paintTintNormalSignsRing;

        /**
         * Draws one frame in fixed order: torch screen or background, numerals, glyph, arcs and
         * mark overlays, rings, hands and centre cap, then picks the next update rate. The model
         * is built on the first call, and dirty flags set by config updates are consumed only on
         * non-torch frames, so changes made while the torch shows wait until it goes off.
         */
        @Override
        public void onDraw(Canvas canvas, Rect bounds) {

            // Compares the hour from the clock's last refresh with the hour recorded after the
            // previous frame; a difference re-arms the connection ping and, after the first frame,
            // sets isFTCHour.
            if (prevHour != mTime.hour) {
                firstTimeConnected = true;
                if (prevHour != -1) {
                    isFTCHour = true;
                }
            }


            width = bounds.width();
            height = bounds.height();
            orgHeight = canvas.getHeight();
            // Non-square bounds are squared to the larger side: 320 by 290 becomes 320 by 320,
            // which keeps modX and modY equal.
            if (width != height) {
                width = Math.max(width, height);
                height = width;
            }

            centerX = width / 2f;
            centerY = height / 2f;
            // A 280-pixel canvas gives a factor of 0.875, so 70 reference pixels become 61.25.
            modX = ((float) width) / 320f;
            modY = ((float) height) / 320f;

            // Runs once: builds every element, then applies colour, low-bit and dim state, which
            // the setters skip until isModelCreated is true.
            if (!isModelCreated) {
                createModel(bounds);
                setHandsColor(mColor);
                isModelCreated = true;
                setLowBitToAllElements(mLowBitAmbient);
                setDimToAllObjects(mAmbient);
                // 20 reference pixels: 20 on a 320 canvas, 17.5 on a 280 one.
                paintNumbersNormal.setTextSize(20f*modY);
                paintNumbersDim.setTextSize(20f*modY);
                // Fixed at 10 pixels, not scaled.
                pulsingPaint.setStrokeWidth(10f);
                mainRectF = new RectF();
                // On square screens the pulse is drawn as a filled dot instead of a segment.
                if (!mIsRound)   pulsingPaint.setStyle(Paint.Style.FILL);


                // Inset of 18 reference pixels below scale 1, else 17. On 280, 18 times 0.875 is
                // 15.75, cast to 15, giving an oval from 15 to 264.
                if (modX < 1.0f) {
                    mainRectF.set((int) (18f*modX), (int) (18f*modY), (int) (width - 18f*modX), (int) (height - 18f*modY));
                } else {
                    mainRectF.set((int) (17f*modX), (int) (17f*modY), (int) (width - 17f*modX), (int) (height - 17f*modY));
                }

                mainPath = new Path();
            }

            // The clock is refreshed once here and every later reading in this frame uses it.
            mTime.setToNow();
            long now = System.currentTimeMillis();
            milliseconds = (int) (now % 1000);
            mMinutes = mTime.minute;
            mHour = mTime.hour;
            if (isTorchValue == 1 && isTorch && isTouchActionCenterAdded) {

                // Torch screen: white fill with three gray rings of radius 12, 24 and 36 times
                // modY and strokes of 2, 4 and 6 times modY; nothing else is drawn.
                canvas.drawColor(Color.WHITE);
                paintGrayLine.setStrokeWidth(2f*modY);
                canvas.drawCircle(centerX, centerY, 12f*modY, paintGrayLine);
                paintGrayLine.setStrokeWidth(4f*modY);
                canvas.drawCircle(centerX, centerY, 24f*modY, paintGrayLine);
                paintGrayLine.setStrokeWidth(6f*modY);
                canvas.drawCircle(centerX, centerY, 36f*modY, paintGrayLine);
            } else {

                // All four mark overlays are decoded together whenever any is missing.
                if (mMainBackgroundTime == null
                        || mMainBackgroundSquareTime == null
                        || mMainBackgroundTimeRing == null
                        || mMainBackgroundSquareTimeRing == null) {
                    Bitmap srcBmp = BitmapFactory.decodeResource(getResources(),
                            R.drawable.time_marks_round_white);
                    // Scales to full height keeping aspect: a 400 by 400 source on a 320 canvas
                    // gives height times width first, then division, so 320 times 400 / 400 is
                    // 320.
                    mMainBackgroundTime = Bitmap.createScaledBitmap(srcBmp,
                            height * srcBmp.getWidth() / srcBmp.getHeight(), height, true);
                    Bitmap srcBmp2 = BitmapFactory.decodeResource(getResources(),
                            R.drawable.time_marks_square_white);
                    mMainBackgroundSquareTime = Bitmap.createScaledBitmap(srcBmp2,
                            height * srcBmp2.getWidth() / srcBmp2.getHeight(), height, true);

                    Bitmap srcBmp3 = BitmapFactory.decodeResource(getResources(),
                            R.drawable.time_marks_round_round_white);
                    mMainBackgroundTimeRing = Bitmap.createScaledBitmap(srcBmp3,
                            height * srcBmp3.getWidth() / srcBmp3.getHeight(), height, true);
                    Bitmap srcBmp4 = BitmapFactory.decodeResource(getResources(),
                            R.drawable.time_marks_square_square_white);
                    mMainBackgroundSquareTimeRing = Bitmap.createScaledBitmap(srcBmp4,
                            height * srcBmp4.getWidth() / srcBmp4.getHeight(), height, true);

                }


                // Rebuilt only after a tint key arrives. Tinted mode loads white art, and the
                // filter turns white into the tint colour.
                if (isTintChanged) {
                    if (is_tint_normal) {
                        // LightingColorFilter multiplies each channel by the tint's channel and
                        // adds 1 as a colour int, a single step on blue only.
                        paintTintNormal.setColorFilter(new LightingColorFilter(tint_normal, 1));
                        paintTintNormalSigns.setColorFilter(new LightingColorFilter(tint_normal_signs, 1));

                        Bitmap srcBmp = BitmapFactory.decodeResource(getResources(),
                                R.drawable.watch_bg_normal_white);
                        mMainBackground = Bitmap.createScaledBitmap(srcBmp,
                                height * srcBmp.getWidth() / srcBmp.getHeight(), height, true);

                        Bitmap srcBmp2 = BitmapFactory.decodeResource(getResources(),
                                R.drawable.watch_bg_normal_square_white);
                        mMainBackgroundSquare = Bitmap.createScaledBitmap(srcBmp2,
                                height * srcBmp2.getWidth() / srcBmp2.getHeight(), height, true);
                    } else {
                        // Untinted mode loads the coloured art and leaves the tint paints as they
                        // are.
                        Bitmap srcBmp = BitmapFactory.decodeResource(getResources(),
                                R.drawable.watch_bg_normal);
                        mMainBackground = Bitmap.createScaledBitmap(srcBmp,
                                height * srcBmp.getWidth() / srcBmp.getHeight(), height, true);

                        Bitmap srcBmp2 = BitmapFactory.decodeResource(getResources(),
                                R.drawable.watch_bg_normal_square);
                        mMainBackgroundSquare = Bitmap.createScaledBitmap(srcBmp2,
                                height * srcBmp2.getWidth() / srcBmp2.getHeight(), height, true);
                    }

                    // Cleared so the decode happens once per change, not every frame.
                    isTintChanged = false;
                }

                // Same rebuild for the ambient backgrounds, driven by the ambient tint flag.
                if (isTintDimChanged) {

                    if (is_tint_dim) {
                        paintTintDim.setColorFilter(new LightingColorFilter(tint_dim, 1));
                        paintTintDimSigns.setColorFilter(new LightingColorFilter(tint_dim_signs, 1));

                        Bitmap srcBmp = BitmapFactory.decodeResource(getResources(),
                                R.drawable.watch_bg_normal_white);
                        mAmbientBackground = Bitmap.createScaledBitmap(srcBmp,
                                height * srcBmp.getWidth() / srcBmp.getHeight(), height, true);

                        Bitmap srcBmp2 = BitmapFactory.decodeResource(getResources(),
                                R.drawable.watch_bg_normal_square_white);
                        mAmbientBackgroundSquare = Bitmap.createScaledBitmap(srcBmp2,
                                height * srcBmp2.getWidth() / srcBmp2.getHeight(), height, true);


                    } else {
                        Bitmap srcBmp = BitmapFactory.decodeResource(getResources(),
                                R.drawable.watch_bg_normal);
                        mAmbientBackground = Bitmap.createScaledBitmap(srcBmp,
                                height * srcBmp.getWidth() / srcBmp.getHeight(), height, true);

                        Bitmap srcBmp2 = BitmapFactory.decodeResource(getResources(),
                                R.drawable.watch_bg_normal_square);
                        mAmbientBackgroundSquare = Bitmap.createScaledBitmap(srcBmp2,
                                height * srcBmp2.getWidth() / srcBmp2.getHeight(), height, true);

                    }
                    isTintDimChanged = false;
                }

                // Swaps the seconds image after tail keys change.
                if (isTailChanged) {
                    // The long tail image is used only when a tail is wanted, it isn't the simple
                    // arc variant and pulsing is off; every other case uses the accent image.
                    if (isTailSecs &&
                            !isTailSecsSimple && !isPulsing) {
                        Bitmap b = null;
                        if (mIsRound) {
                            b = BitmapFactory.decodeResource(getResources(), R.drawable.hand_second_tail_normal);
                        } else {
                            b = BitmapFactory.decodeResource(getResources(), R.drawable.hand_second_tail_short_normal);
                        }
                        // Round screens scale the tail to full height; square ones to 0.2085 of
                        // it. On 320, round(66.72) gives 67 pixels high, and width is round(66.72
                        // times source width) divided by source height.
                        Bitmap c = Bitmap.createScaledBitmap(b, Math.round((mIsRound ? 1.0f : 0.2085f) * height * b.getWidth()) / b.getHeight(),
                                Math.round((mIsRound ? 1.0f : 0.2085f) * height), true);
                        mSecondsObject.setMainBitmap(c);
                        // Tail images turn about their side instead of the canvas centre.
                        mSecondsObject.setRotateBySide(true);
                    } else {
                        // Accent image at half height, turning about the centre like the other
                        // hands.
                        Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.hand_second_accent);
                        Bitmap c = Bitmap.createScaledBitmap(b, height / 2 * b.getWidth() / b.getHeight(), height / 2, true);
                        mSecondsObject.setMainBitmap(c);
                        mSecondsObject.setRotateBySide(false);
                    }
                    isTailChanged = false;
                }


                // Black first, so transparent areas of the art show black.
                canvas.drawColor(Color.BLACK);

                if (!isPlainBG) {
                    // First-frame fallback: fills every missing background with untinted art for
                    // both modes, because the tint flags start false and no rebuild has run yet.
                    if (mMainBackground == null
                            || mAmbientBackground == null
                            || mMainBackgroundSquare == null
                            || mAmbientBackgroundSquare == null) {

                        Bitmap srcBmp = BitmapFactory.decodeResource(getResources(),
                                R.drawable.watch_bg_normal);
                        mMainBackground = Bitmap.createScaledBitmap(srcBmp,
                                height * srcBmp.getWidth() / srcBmp.getHeight(), height, true);
                        Bitmap srcBmpDim = BitmapFactory.decodeResource(getResources(),
                                R.drawable.watch_bg_normal);
                        mAmbientBackground = Bitmap.createScaledBitmap(srcBmpDim,
                                height * srcBmpDim.getWidth() / srcBmpDim.getHeight(), height, true);

                        srcBmp = BitmapFactory.decodeResource(getResources(),
                                R.drawable.watch_bg_normal_square);
                        mMainBackgroundSquare = Bitmap.createScaledBitmap(srcBmp,
                                height * srcBmp.getWidth() / srcBmp.getHeight(), height, true);
                        srcBmpDim = BitmapFactory.decodeResource(getResources(),
                                R.drawable.watch_bg_normal_square);
                        mAmbientBackgroundSquare = Bitmap.createScaledBitmap(srcBmpDim,
                                height * srcBmpDim.getWidth() / srcBmpDim.getHeight(), height, true);


                    }

                    // In ambient the ambient art is drawn; when ambient tint is on, the tinted
                    // mark overlay is added right away.
                    if (isInAmbientMode()) {
                        if (mIsRound) {
                            if (is_tint_dim) {
                                canvas.drawBitmap(mAmbientBackground, 0, 0, paintTintDim);
                                canvas.drawBitmap(mMainBackgroundTime, 0, 0, paintTintDimSigns);
                            } else {
                                // Untinted ambient draws only the background; marks come later
                                // with the signs paints.
                                canvas.drawBitmap(mAmbientBackground, 0, 0, bitmapPaint);
                            }

                        } else {
                            if (is_tint_dim) {
                                canvas.drawBitmap(mAmbientBackgroundSquare, 0, 0, paintTintDim);
                                canvas.drawBitmap(mMainBackgroundSquareTime, 0, 0, paintTintDimSigns);
                            } else {
                                canvas.drawBitmap(mAmbientBackgroundSquare, 0, 0, bitmapPaint);
                            }

                        }

                    } else {
                        // Interactive path: tinted art and marks when interactive tint is on,
                        // otherwise the plain interactive background.
                        if (mIsRound) {
                            if (is_tint_normal && !isInAmbientMode()) {
                                canvas.drawBitmap(mMainBackground, 0, 0, paintTintNormal);
                                canvas.drawBitmap(mMainBackgroundTime, 0, 0, paintTintNormalSigns);
                            } else {
                                if (is_tint_dim && isInAmbientMode()) {
                                    canvas.drawBitmap(mAmbientBackground, 0, 0, paintTintDim);
                                    canvas.drawBitmap(mMainBackgroundTime, 0, 0, paintTintDimSigns);
                                } else {
                                    if (isInAmbientMode() && is_tint_dim) {
                                        canvas.drawBitmap(mAmbientBackground, 0, 0, bitmapPaint);
                                    } else {
                                        canvas.drawBitmap(mMainBackground, 0, 0, bitmapPaint);
                                    }

                                }

                            }

                        } else {

                            if (is_tint_normal && !isInAmbientMode()) {
                                canvas.drawBitmap(mMainBackgroundSquare, 0, 0, paintTintNormal);
                                canvas.drawBitmap(mMainBackgroundSquareTime, 0, 0, paintTintNormalSigns);
                            } else {
                                if (is_tint_dim && isInAmbientMode()) {
                                    canvas.drawBitmap(mAmbientBackground, 0, 0, paintTintDim);
                                    canvas.drawBitmap(mMainBackgroundSquareTime, 0, 0, paintTintDimSigns);
                                } else {
                                    if (isInAmbientMode() && is_tint_dim) {
                                        canvas.drawBitmap(mAmbientBackgroundSquare, 0, 0, bitmapPaint);
                                    } else {
                                        canvas.drawBitmap(mMainBackgroundSquare, 0, 0, bitmapPaint);
                                    }

                                }

                            }

                        }

                    }
                } else {
                    // Plain mode replaces all art with a flat fill of the tint colour for the
                    // current mode.
                    canvas.drawColor(isInAmbientMode() ? tint_dim : tint_normal);
                }


                // Numerals show when either mode allows them; each branch then checks its own
                // mode.
                if (isNumbers || isNumbersDim) {
                    // Round screens, and square screens at or above scale 1, use the 320 layout;
                    // smaller square screens use the tighter set. Positions are absolute pixels,
                    // not scaled.
                    if (mIsRound || modX >= 1f) {
                        // Ambient, or interactive with interactive numerals off, draws the dim set
                        // only when ambient numerals are on.
                        if (isInAmbientMode() || !isNumbers) {
                            if (isNumbersDim && isInAmbientMode()) {
                                canvas.drawText("12", 149, 40, paintNumbersDim);
                                canvas.drawText("9", 24, 166, paintNumbersDim);
                                canvas.drawText("3", 279, 166, paintNumbersDim);
                                // The bottom numeral is skipped when a chin would cut it.
                                if (mChinSize == 0) {
                                    canvas.drawText("6", 152, 294, paintNumbersDim);
                                }
                            }
                        } else {
                            canvas.drawText("12", 149, 40, paintNumbersNormal);
                            canvas.drawText("9", 24, 166, paintNumbersNormal);
                            canvas.drawText("3", 279, 166, paintNumbersNormal);
                            if (mChinSize == 0) {
                                canvas.drawText("6", 152, 294, paintNumbersNormal);
                            }
                        }
                    } else {
                        if (isInAmbientMode() || !isNumbers) {
                            if (isNumbersDim && isInAmbientMode()) {
                                canvas.drawText("12", 130, 36, paintNumbersDim);
                                canvas.drawText("9", 21, 146, paintNumbersDim);
                                canvas.drawText("3", 244, 146, paintNumbersDim);
                                if (mChinSize == 0) {
                                    canvas.drawText("6", 132, 258, paintNumbersDim);
                                }
                            }
                        } else {
                            canvas.drawText("12", 130, 36, paintNumbersNormal);
                            canvas.drawText("9", 21, 146, paintNumbersNormal);
                            canvas.drawText("3", 244, 146, paintNumbersNormal);
                            if (mChinSize == 0) {
                                canvas.drawText("6", 132, 258, paintNumbersNormal);
                            }
                        }
                    }
                }

                // An empty glyph string hides the glyph; any other string is drawn.
                if (!"".equals(mZodiacText)) {
                    drawZodiac(canvas, bounds, isColorDark(mColor));
                }


                // Arcs first, then the mark and ring overlays through the signs paints, so the
                // overlays sit above the arcs.
                if (mIsRound) {
                    accArcs.drawBitmap(canvas);
                    if (isInAmbientMode()) {
                        canvas.drawBitmap(mMainBackgroundTime, 0, 0, paintTintDimSigns);
                        canvas.drawBitmap(mMainBackgroundTimeRing, 0, 0, paintTintDimSignsRing);
                    } else {
                        canvas.drawBitmap(mMainBackgroundTime, 0, 0, paintTintNormalSigns);
                        canvas.drawBitmap(mMainBackgroundTimeRing, 0, 0, paintTintNormalSignsRing);
                    }


                } else {
                    accArcsSquare.drawBitmap(canvas);
                    if (isInAmbientMode()) {
                        canvas.drawBitmap(mMainBackgroundSquareTime, 0, 0, paintTintDimSigns);
                        canvas.drawBitmap(mMainBackgroundSquareTimeRing, 0, 0, paintTintDimSignsRing);
                    } else {
                        canvas.drawBitmap(mMainBackgroundSquareTime, 0, 0, paintTintNormalSigns);
                        canvas.drawBitmap(mMainBackgroundSquareTimeRing, 0, 0, paintTintNormalSignsRing);
                    }

                }

                // A ring draws when its type isn't "disabled" and either the face is interactive
                // or that ring's ambient flag is on.
                if (!mGlassTop.equals("disabled") && (!isInAmbientMode() || isInAmbientMode() && isTopDim))
                    glassTop.drawBitmap(canvas);
                if (!mGlassBottom.equals("disabled") && (!isInAmbientMode() || isInAmbientMode() && isBottomDim))
                    glassBottom.drawBitmap(canvas);
                if (!mGlassLeft.equals("disabled") && (!isInAmbientMode() || isInAmbientMode() && isLeftDim))
                    glassLeft.drawBitmap(canvas);
                if (!mGlassRight.equals("disabled") && (!isInAmbientMode() || isInAmbientMode() && isRightDim))
                    glassRight.drawBitmap(canvas);

                // Hands draw in interactive mode when analog-normal is on and in ambient when
                // analog-dim is on.
                if ((!isInAmbientMode() && isAnalogNormal) || (isInAmbientMode() && isAnalogDim)) {
                    // Hour angle counts 30 degrees per hour plus the minute fraction: 15:30 gives
                    // (3 + 0.5) times 30, so 105 degrees.
                    mHourObject.setRotation((mTime.hour % 12 + mTime.minute / 60.0f) * 30.0f);
                    mHourObject.drawBitmap(canvas);
                    // Accent layers are drawn over the main layers only for hand types above 1.
                    if (mHandsType > 1) {
                        mHourObjectAccent.setRotation((mTime.hour % 12 + mTime.minute / 60.0f) * 30.0f);
                        mHourObjectAccent.drawBitmap(canvas);
                    }
                    // Minute angle is 6 degrees per whole minute; minute 30 gives 180 degrees,
                    // with no seconds fraction.
                    mMinuteObject.setRotation((mTime.minute) * 6);
                    mMinuteObject.drawBitmap(canvas);
                    if (mHandsType > 1) {
                        mMinuteObjectAccent.setRotation((mTime.minute) * 6);
                        mMinuteObjectAccent.drawBitmap(canvas);
                    }


                    // No seconds hand in ambient, whatever its settings.
                    if (!isInAmbientMode() && isSecondsHand) {
                        if (isSweepingSecond) {
                            milliseconds = (int) (now % 1000);
                            // Sweeping adds the fraction: 12 s and 500 ms give 12.5 times 6, so 75
                            // degrees.
                            float seconds = ((float) mTime.second) + ((float) milliseconds) / 1000.0f;
                            mSecondsObject.setRotation(6f * seconds);
                            mSecondsObjectBackground.setRotation(6f * seconds);
                        } else {
                            // Ticking uses whole seconds, 6 degrees each.
                            mSecondsObject.setRotation(mTime.second * 6);
                            mSecondsObjectBackground.setRotation(mTime.second * 6);
                        }
                        // Sweeping with pulsing hides the bitmap hand so only the pulse shows;
                        // ticking with pulsing shows both.
                        if (!isPulsing || !isSweepingSecond) {
                            mSecondsObjectBackground.drawBitmap(canvas);
                            mSecondsObject.drawBitmap(canvas);
                        }
                        // Simple tail draws an arc from twelve o'clock instead of the pulse.
                        if (isTailSecs && isTailSecsSimple && !isPulsing) {
                            mainPath.reset();

                            if (isSweepingSecond) {
                                // Arc angles start at three o'clock and run clockwise, so -90 is
                                // twelve; at 15 s the sweep is 90 degrees, ending at three
                                // o'clock.
                                mainPath.addArc(mainRectF, -90f, 6f * (((float) mTime.second) + ((float) milliseconds) / 1000.0f));
                            } else {
                                mainPath.addArc(mainRectF, -90f, (mTime.second) * 6f);
                            }
                            // First pass draws the arc sharp; second pass adds an outer blur
                            // around it for a glow, and the filter stays on the paint until the
                            // next frame clears it.
                            simplePaint.setMaskFilter(null);
                            canvas.drawPath(mainPath, simplePaint);
                            simplePaint.setMaskFilter(new BlurMaskFilter(6.0f*modX, BlurMaskFilter.Blur.OUTER));
                            canvas.drawPath(mainPath, simplePaint);
                        } else {
                            if (isPulsing) {
                                // Seconds to radians: 15 s gives pi over 2, where sine is 1 and
                                // cosine 0, so the outer point lands at three o'clock.
                                secRot = (mTime.second / 30f) * (float) Math.PI;
                                // Outer end sits 10 reference pixels inside the edge.
                                secLength = centerX - 10f*modY;
                                if (mIsRound) {

                                    secX = secLength * (float) Math.sin(secRot);
                                    // Cosine is negated because canvas y grows downward; at 0 s
                                    // the point is straight up.
                                    secY = secLength * -(float) Math.cos(secRot);

                                    // Inner end is 13 reference pixels shorter; with a chin,
                                    // seconds 26 to 34 use 20 so the segment stays clear of the
                                    // flat bottom.
                                    secX0 = (secLength - (mChinSize > 0 && mTime.second > 25 && mTime.second < 35 ? 20 : 13) * modY) * (float) Math.sin(secRot);
                                    secY0 = (secLength - (mChinSize > 0 && mTime.second > 25 && mTime.second < 35 ? 20 : 13) * modY) * -(float) Math.cos(secRot);

                                } else {
                                    // Square screens trace the edge in five runs using absolute
                                    // pixels: top rightward from 140, right side down, bottom
                                    // leftward, left side up, then top rightward to 0 s. At 4 s x
                                    // is 140 + 60 + 2, so 202.
                                    if (mTime.second <= 7) {
                                        secX0 = 140f + mTime.second * 15.0f + (float) Math.sqrt(mTime.second);
                                        secY0 = 15f;
                                    } else if (mTime.second <= 22) {
                                        secX0 = 280f - 15.0f;
                                        secY0 = (mTime.second - 6) * 15.0f + (float) Math.sqrt(mTime.second - 6);
                                    } else if (mTime.second <= 37) {
                                        secX0 = 280f - (mTime.second - 21) * 15.0f - (float) Math.sqrt(mTime.second - 21);
                                        secY0 = 280f - 15.0f;
                                    } else if (mTime.second <= 52) {
                                        secX0 = 15.0f;
                                        secY0 = 280f - (mTime.second - 36) * 15.0f - (float) Math.sqrt(mTime.second - 36);
                                    } else if (mTime.second <= 59) {
                                        secX0 = (mTime.second - 51) * 15.0f + (float) Math.sqrt(mTime.second - 51);
                                        secY0 = 15f;
                                    }
                                }
                                // Alpha ramps up then drops: at 400 ms al is 200 and alpha 200; at
                                // 512 ms al is 256 and alpha falls to 255 - 128, so 127; at 998 ms
                                // alpha is 6.
                                al = milliseconds / 2;
                                pulsingPaint.setAlpha(al <= 255 ? al : 255 - al / 2);
                                pulsingPaint.setStrokeCap(Paint.Cap.ROUND);
                                if (mIsRound) {
                                    // Round screens draw a radial segment from the inner to the
                                    // outer point.
                                    canvas.drawLine(centerX + secX0, centerY + secY0, centerX + secX, centerY + secY, pulsingPaint);
                                } else {
                                    // Square screens draw a dot of radius 8 at the edge position.
                                    canvas.drawCircle(secX0, secY0, 8, pulsingPaint);
                                }


                                // Second pass adds a blurred halo around the same shape.
                                pulsingPaint.setMaskFilter(new BlurMaskFilter(8f , BlurMaskFilter.Blur.OUTER));

                                if (mIsRound) {
                                    // The halo stroke is 3 pixels wider and restored right after,
                                    // so the base width is unchanged for the next frame.
                                    pulsingPaint.setStrokeWidth(pulsingPaint.getStrokeWidth() + 3f);
                                    canvas.drawLine(centerX + secX0, centerY + secY0, centerX + secX, centerY + secY, pulsingPaint);
                                    pulsingPaint.setStrokeWidth(pulsingPaint.getStrokeWidth() - 3f);
                                } else {
                                    canvas.drawCircle(secX0, secY0, 10, pulsingPaint);
                                }
                                // Clearing the blur keeps it from leaking into the next frame's
                                // sharp pass.
                                pulsingPaint.setMaskFilter(null);
                                pulsingPaint.setStrokeCap(Paint.Cap.SQUARE);

                            }
                        }


                    }
                    // Dim mode on in ambient shows a plain light dot; otherwise the three-layer
                    // bitmap cap is drawn.
                    if (mAmbient && isDimEnabled) {
                        canvas.drawCircle(centerX, centerY, 10f*modY, paintWhite);
                    } else {
                        dotBackgound.drawBitmap(canvas);
                        dotColor.drawBitmap(canvas);
                        dotColorOverlay.drawBitmap(canvas);
                    }


                }


            }
            // Update-rate rules applied after each frame. The first frame forces the fast rate,
            // and ambient, total silence or an active torch fall back to one minute. Otherwise
            // sweeping seconds get 66 ms, ticking seconds get 1 s, and no seconds hand gets one minute.
            if (!isVisible() && !isFirstTime) {
                // Hidden frames after the first drop the dim-animation lock and leave the rate
                // unchanged.
                releaseWakelock();
            } else if (isFirstTime) {
                // The first frame keeps the fast rate and clears the flag, so the next visible
                // frame applies the mode rules.
                setInteractiveUpdateRateMs(FAST_UPDATE_RATE_MS);
                if (isFirstTime) {
                    isFirstTime = false;
                }
            } else {
                if (isInAmbientMode() || mMute) {
                    setInteractiveUpdateRateMs(MINUTE_UPDATE_RATE_MS);
                } else if (isTorchValue == 1 && isTorch) {
                    setInteractiveUpdateRateMs(MINUTE_UPDATE_RATE_MS);
                } else {

                    // Analog hands with a sweeping seconds hand get 66 ms, a ticking one 1000 ms,
                    // and no seconds hand or hidden analog hands get a minute.
                    setInteractiveUpdateRateMs(isAnalogNormal && isSecondsHand && isSweepingSecond ? FAST_UPDATE_RATE_MS : isAnalogNormal && isSecondsHand ? SECOND_UPDATE_RATE_MS : MINUTE_UPDATE_RATE_MS);

                }


            }
            if (wl != null && isAnimStopped()) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (isAnimStopped()) {
                            releaseWakelock();
                            invalidate();
                        }

                    }
                };
                Handler handler = new Handler();
                int dealy = 650; //milliseconds
                handler.postDelayed(runnable, dealy);
                mUpdateTimeHandler.sendEmptyMessageAtTime(MSG_UPDATE_TIME, 675);
            }

            // Records this frame's size and time for the next frame's comparisons.
            prevWidth = width;
            prevHeight = height;
            prevMinute = mTime.minute;
            prevHour = mTime.hour;
        }

        /**
         * Cancels any pending tick and starts a fresh chain at once when the timer should run;
         * with the timer stopped nothing new is posted.
         */
        private void updateTimer() {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "updateTimer");
            }
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        /**
         * Returns whether the {@link #mUpdateTimeHandler} timer should be running. The timer
         * should only run when we're visible and either interactive or the dim animation is enabled.
         */
        private boolean shouldTimerBeRunning() {
            return isVisible() && (!isInAmbientMode() || isDimAnimEnabled);
        }


        /**
         * Tries to fetch the config DataItem and, if there is no DataItem, creates it
         * with default values.
         */
        private void updateConfigDataItemAndUiOnStartup() {
            // The fetch answers through the callback; there defaults fill missing keys, the
            // completed map is written back, then applied to the face.
            WatchFaceUtil.fetchConfigDataMap(mGoogleApiClient,
                    new WatchFaceUtil.FetchConfigDataMapCallback() {
                        @Override
                        public void onConfigDataMapFetched(final DataMap startupConfig) {
                            // If the DataItem hasn't been created, create it with default values.
                            setDefaultValuesForMissingConfigKeys(startupConfig);
                            // Writes back the map with defaults added, so later reads find every
                            // key.
                            WatchFaceUtil.putConfigDataItem(mGoogleApiClient, startupConfig);
                            // run executes the update on the callback's thread; no new thread is
                            // started.
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    updateUiForConfigDataMap(startupConfig);
                                }
                            }).run();

                        }
                    }
            );
        }


        /**
         * Fills every key the face reads with its default when absent and leaves present values
         * untouched, so a partial or empty stored map still yields a full configuration both for
         * updateUiForConfigDataMap and for the copy written back.
         */
        private void setDefaultValuesForMissingConfigKeys(DataMap config) {
            // Default lead colour comes from WatchFaceUtil and matches the initial mColor.
            addIntKeyIfMissing(config, "LEAD_COLOR",
                    WatchFaceUtil.COLOR_VALUE_DEFAULT_AND_AMBIENT_DIGITS);
            addIntKeyIfMissing(config, "ZODIAC_COLOR",
                    Color.GRAY);
            // Ring colours 1 to 4 in the order top, right, left, bottom, as setColorRing maps
            // them.
            addIntKeyIfMissing(config, "zodiac_key_color_01",
                    Color.WHITE);
            addIntKeyIfMissing(config, "zodiac_key_color_02",
                    Color.GRAY);
            addIntKeyIfMissing(config, "zodiac_key_color_03",
                    Color.GRAY);
            addIntKeyIfMissing(config, "zodiac_key_color_04",
                    Color.GRAY);
            // Ambient ring colours 19 to 22 apply to top, bottom, right and left respectively.
            addIntKeyIfMissing(config, "zodiac_key_color_19",
                    Color.WHITE);
            addIntKeyIfMissing(config, "zodiac_key_color_20",
                    Color.WHITE);
            addIntKeyIfMissing(config, "zodiac_key_color_21",
                    Color.WHITE);
            addIntKeyIfMissing(config, "zodiac_key_color_22",
                    Color.WHITE);

            // Sign-ring tints for interactive and ambient frames.
            addIntKeyIfMissing(config, "zodiac_key_color_23",
                    Color.GRAY);
            addIntKeyIfMissing(config, "zodiac_key_color_24",
                    Color.DKGRAY);


            addIntKeyIfMissing(config, "zodiac_key_color_05",
                    Color.GRAY);
            addIntKeyIfMissing(config, "zodiac_key_color_14",
                    Color.WHITE);

            // Background and mark tints; tinting itself stays off until zodiac_TINT_BG or
            // zodiac_TINT_BGDIM is true.
            addIntKeyIfMissing(config, "zodiac_TINT_BGVAL",
                    Color.BLACK);
            addIntKeyIfMissing(config, "zodiac_TINT_BGDIMVAL",
                    Color.BLACK);
            addIntKeyIfMissing(config, "zodiac_TINT_BGVAL_SIGNS",
                    Color.GRAY);
            addIntKeyIfMissing(config, "zodiac_TINT_BGDIM_SIGNS",
                    Color.DKGRAY);
            addBooleanKeyIfMissing(config, "KEY_TINT_HANDS",
                    false);
            addBooleanKeyIfMissing(config, "KEY_TINT_HANDS_DIM",
                    false);

            addBooleanKeyIfMissing(config, "KEY_TINT_SECONDS",
                    false);
            addBooleanKeyIfMissing(config, "zodiac_TINT_BG",
                    false);
            addBooleanKeyIfMissing(config, "zodiac_TINT_BGDIM",
                    false);
            addBooleanKeyIfMissing(config, "zodiac_show_seconds",
                    true);
            addBooleanKeyIfMissing(config, "zodiac_s_rbg_d",
                    true);
            addBooleanKeyIfMissing(config, "zodiac_s_rbg_n",
                    true);
            // Hand style 1, the one that draws no accent layers.
            addIntKeyIfMissing(config, "zodiac_hands_type",
                    1);

            // Ring alpha 100 for both modes.
            addIntKeyIfMissing(config, "KEY_VAL_ALPHA_RINGS",
                    100);
            addIntKeyIfMissing(config, "KEY_VAL_ALPHA_RINGS_DIM",
                    100);
            // Hotword indicator at the top by default; setWatchFaceConfig maps the strings to
            // gravities.
            addStringKeyIfMissing(config, "OKG_POS",
                    "top");

            addStringKeyIfMissing(config, "CARD_FORM",
                    "short");
            // Any DIM_MODE value causes updateUiForKey to turn dim handling off.
            addStringKeyIfMissing(config, "DIM_MODE",
                    "color");
            addBooleanKeyIfMissing(config, "SWEEPING_SECS",
                    false);
            addBooleanKeyIfMissing(config, "TRANSLUCENT_CARDS",
                    true);
            addStringKeyIfMissing(config, "zodiac_bat_pos",
                    "DOWN");
            addStringKeyIfMissing(config, "zodiac_bat_sha",
                    "ARC");
            addStringKeyIfMissing(config, "ALPHA_TEXT",
                    "standard");
            addBooleanKeyIfMissing(config, "zodiac_weather_iscels",
                    false);
            addBooleanKeyIfMissing(config, "HIDE_AMPM",
                    false);
            addBooleanKeyIfMissing(config, "zodiac_weather_isicon",
                    false);
            addBooleanKeyIfMissing(config, "zodiac_weather_istemp",
                    false);
            addBooleanKeyIfMissing(config, "zodiac_shadow_glass_key",
                    true);
            addBooleanKeyIfMissing(config, "KEY_TORCH",
                    false);
            // Default glyph string; drawZodiac draws the first character of it.
            addStringKeyIfMissing(config, "zodiac_zodiac_text",
                    "a");
            // Default ring contents: digital time on top, phone battery right, date with day at
            // the bottom, watch battery left.
            addStringKeyIfMissing(config, "zodiac_shadow_glass_top_key",
                    "digital time");
            addStringKeyIfMissing(config, "zodiac_shadow_glass_rig_key",
                    "phone battery");
            addStringKeyIfMissing(config, "zodiac_shadow_glass_bot_key",
                    "date with day");
            addStringKeyIfMissing(config, "zodiac_shadow_glass_lef_key",
                    "watch battery");
            addStringKeyIfMissing(config, "zodiac_soff",
                    "standard");
            addBooleanKeyIfMissing(config, "zodiac_ZOD_GLOW",
                    true);
            addBooleanKeyIfMissing(config, "zodiac_ZOD_GLOW_DIM",
                    false);
            addBooleanKeyIfMissing(config, "zodiac_SHOW_NUMBERS",
                    true);
            addBooleanKeyIfMissing(config, "zodiac_SHOW_NUMBERS_DIM",
                    false);

            // Both tail flags default to true, which selects the simple arc.
            addBooleanKeyIfMissing(config, "zodiac_tail_secs_key",
                    true);
            addBooleanKeyIfMissing(config, "zodiac_tail_secs_simply_key",
                    true);

            addIntKeyIfMissing(config, "zodiac_key_color_25",
                    Color.WHITE);
            addIntKeyIfMissing(config, "zodiac_key_color_26",
                    Color.WHITE);

            // Decorative arcs default to red.
            addIntKeyIfMissing(config, "zodiac_TINT_DECRING",
                    Color.RED);

            addBooleanKeyIfMissing(config, "zodiac_PULSING_SECS",
                    false);
            addBooleanKeyIfMissing(config, "zodiac_SHOW_T_R_DIM",
                    true);
            addBooleanKeyIfMissing(config, "zodiac_SHOW_B_R_DIM",
                    true);

            addBooleanKeyIfMissing(config, "zodiac_SHOW_L_R_DIM",
                    true);

            addBooleanKeyIfMissing(config, "zodiac_SHOW_R_R_DIM",
                    true);


            // Analog hands shown in both modes by default.
            addBooleanKeyIfMissing(config, "zodiac_s_a_d",
                    true);

            addBooleanKeyIfMissing(config, "zodiac_s_a_n",
                    true);
            addBooleanKeyIfMissing(config, "zodiac_is_l_zero",
                    true);
            addBooleanKeyIfMissing(config, "zodiac_TINT_U_R",
                    false);
            addBooleanKeyIfMissing(config, "zodiac_TINT_B_R",
                    false);
            addBooleanKeyIfMissing(config, "zodiac_TINT_L_R",
                    false);

            addBooleanKeyIfMissing(config, "zodiac_TINT_R_R",
                    false);
            addBooleanKeyIfMissing(config, "zodiac_ALPHA_DIGITALT",
                    false);
            addBooleanKeyIfMissing(config, "zodiac_ALPHA_OUTLINES",
                    false);
            addBooleanKeyIfMissing(config, "zodiac_is_plain_bg",
                    false);

            addBooleanKeyIfMissing(config, "z_isdimcard",
                    false);

        }

        /**
         * Adds the value only when the key is absent, whatever type a present value has.
         */
        private void addBooleanKeyIfMissing(DataMap config, String key, boolean b) {
            if (!config.containsKey(key)) {

                config.putBoolean(key, b);
            }
        }

        /**
         * Same rule for ints: a present key is never overwritten.
         */
        private void addIntKeyIfMissing(DataMap config, String key, int value) {
            if (!config.containsKey(key)) {

                config.putInt(key, value);
            }
        }

        /**
         * Same rule for strings.
         */
        private void addStringKeyIfMissing(DataMap config, String key, String arg) {
            if (!config.containsKey(key)) {
                config.putString(key, arg);
            }
        }


        /**
         * Applies config items that changed at the face's config path; deletions and other paths
         * are skipped, and the buffer is closed even when applying throws.
         */
        @Override  // DataApi.DataListener
        public void onDataChanged(DataEventBuffer dataEvents) {
            try {
                for (DataEvent dataEvent : dataEvents) {

                    if (dataEvent.getType() != DataEvent.TYPE_CHANGED) {
                        continue;
                    }

                    DataItem dataItem = dataEvent.getDataItem();
                    // Only the one config path is handled; every other item is skipped.
                    if (!dataItem.getUri().getPath().equals(
                            "/zodiac_face_config/watch_zod")) {
                        continue;
                    }

                    DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                    final DataMap config = dataMapItem.getDataMap();

                    // Preset maps are marked with IS_FROM_PRESET. The marker is stripped, the gaps
                    // are filled with defaults, and a ping asking for fresh weather goes out.
                    boolean isFromPreset = config.getBoolean("IS_FROM_PRESET", false);
                    if (isFromPreset) {
                        config.remove("IS_FROM_PRESET");
                        setDefaultValuesForMissingConfigKeys(config);
                        sendPingToCompanionManual(true);
                    }


                    // run applies the map on this callback's thread; no new thread is started.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            updateUiForConfigDataMap(config);
                        }
                    }).run();
                }
            } finally {
                // The event buffer must be closed; the finally does so even when applying throws.
                dataEvents.close();
            }
        }

        /**
         * Applies every key of a config map to fields and elements, then handles effects that need
         * the whole map: steps detection, ring bitmap rebuild, calendar time and one invalidate.
         * Most branches call elements built in createModel, so they expect the first frame to have
         * run.
         */
        private void updateUiForConfigDataMap(final DataMap config) {
            // A null map does nothing and takes no lock.
            if (config == null) return;

            // Set by any recognised key; a single invalidate at the end covers the whole map.
            boolean uiUpdated = false;


            // Updates with more than two keys hold a partial wake lock while the keys are applied,
            // and the lock is released when this method ends, also when a key throws. A lock that
            // is already held is released and taken again, so this path never holds it more than
            // once.
            if (config.keySet().size() > 2) {
                if (pm == null) {
                    pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

                }
                if (wlsoff != null && wlsoff.isHeld()) wlsoff.release();
                else if (wlsoff == null) {
                    wlsoff = null;
                    wlsoff = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                            "com.veldefen.wten.data_update");
                }
                wlsoff.acquire();
            }
            try {
            int valCount = 0;
            // Collected across the loop and acted on once afterwards, so several related keys
            // cause one rebuild.
            boolean isShadowChanged = false;
            boolean calendarChanged = false;

            // Keys are handled independently, so their order doesn't matter; the calendar parts
            // are combined only after the loop.
            for (String configKey : config.keySet()) {

                Log.d(TAG, "applying " + valCount + " : " + configKey);


                // LEAD_COLOR goes through updateUiForKey, which recolours the cap, accents,
                // seconds hand and both seconds paints.
                if (configKey.equals("LEAD_COLOR")) {
                    int color = config.getInt(configKey);
                    if (updateUiForKey(configKey, color)) {
                        uiUpdated = true;
                    }


                } else {
                    // Recolours both arc layers at once, since onDraw picks one by screen shape.
                    if (configKey.equals("zodiac_TINT_DECRING")) {
                        tint_decring = config.getInt(configKey);

                        accArcsSquare.setColor(tint_decring);
                        accArcs.setColor(tint_decring);

                        uiUpdated = true;
                    } else {
                        // Tint switches only set a flag; the next non-torch frame reloads the
                        // right art and filters.
                        if (configKey.equals("zodiac_TINT_BG")) {
                            is_tint_normal = config.getBoolean(configKey);
                            isTintChanged = true;


                            uiUpdated = true;
                        } else {
                            if (configKey.equals("zodiac_TINT_BGDIM")) {
                                is_tint_dim = config.getBoolean(configKey);
                                isTintDimChanged = true;


                                uiUpdated = true;
                            } else {
                                // A new tint value also needs the rebuild, because the filter is
                                // created there.
                                if (configKey.equals("zodiac_TINT_BGVAL")) {
                                    tint_normal = config.getInt(configKey);
                                    isTintChanged = true;


                                    uiUpdated = true;
                                } else {
                                    // The marks filter is set right away and the rebuild is
                                    // flagged too.
                                    if (configKey.equals("zodiac_TINT_BGVAL_SIGNS")) {
                                        tint_normal_signs = config.getInt(configKey);
                                        paintTintNormalSigns.setColorFilter(new LightingColorFilter(tint_normal_signs, 1));

                                        isTintChanged = true;


                                        uiUpdated = true;
                                    } else {
                                        if (configKey.equals("zodiac_TINT_BGDIMVAL")) {
                                            tint_dim = config.getInt(configKey);
                                            isTintDimChanged = true;


                                            uiUpdated = true;
                                        } else {
                                            if (configKey.equals("zodiac_TINT_BGDIM_SIGNS")) {
                                                tint_dim_signs = config.getInt(configKey);
                                                paintTintDimSigns.setColorFilter(new LightingColorFilter(tint_dim_signs, 1));

                                                isTintChanged = true;


                                                uiUpdated = true;
                                            } else {
                                                // Ring alpha goes to all four glasses at once.
                                                if (configKey.equals("KEY_VAL_ALPHA_RINGS")) {
                                                    ringsAlpha = config.getInt(configKey);
                                                    updateAllAplhaRings(ringsAlpha);
                                                    uiUpdated = true;
                                                } else {
                                                    if (configKey.equals("KEY_VAL_ALPHA_RINGS_DIM")) {
                                                        ringsAlphaDim = config.getInt(configKey);
                                                        updateAllAplhaRingsDim(ringsAlphaDim);
                                                        uiUpdated = true;
                                                    } else {
                                                        // Ring colours and the hands and seconds colours
                                                        // share updateUiForKey.
                                                        if (configKey.equals("zodiac_key_color_01") ||
                                                                configKey.equals("zodiac_key_color_02") ||
                                                                configKey.equals("zodiac_key_color_03") ||
                                                                configKey.equals("zodiac_key_color_04") ||
                                                                configKey.equals("zodiac_key_color_05") ||
                                                                configKey.equals("zodiac_key_color_06")) {
                                                            int color = config.getInt(configKey);
                                                            if (updateUiForKey(configKey, color)) {
                                                                uiUpdated = true;
                                                            }


                                                        } else {
                                                            if (configKey.equals("ZODIAC_COLOR")) {
                                                                int color = config.getInt(configKey);
                                                                if (updateUiForKey(configKey, color)) {
                                                                    uiUpdated = true;
                                                                }


                                                            } else {
                                                                // A new hand style reloads all four hand bitmaps at
                                                                // the current canvas height.
                                                                if (configKey.equals("zodiac_hands_type")) {
                                                                    mHandsType = config.getInt(configKey);
                                                                    refreshHands();
                                                                    uiUpdated = true;
                                                                } else {
                                                                    // Hotword position and card form both rebuild the
                                                                    // watch style through setWatchFaceConfig.
                                                                    if (configKey.equals("OKG_POS")) {
                                                                        String pos = config.getString(configKey);
                                                                        if (updateUiForKey(configKey, pos)) {
                                                                            uiUpdated = true;
                                                                        }


                                                                    } else {
                                                                        if (configKey.equals("CARD_FORM")) {
                                                                            if (updateUiForKey(configKey, config.getString(configKey))) {
                                                                                uiUpdated = true;
                                                                            }


                                                                        } else {
                                                                            // Each ring's content type is stored for onDraw's
                                                                            // "disabled" check and the steps test, and passed to
                                                                            // that glass.
                                                                            if (configKey.equals("zodiac_shadow_glass_top_key")) {
                                                                                mGlassTop = config.getString(configKey);
                                                                                glassTop.setTypeOfGlass(mGlassTop);
                                                                                uiUpdated = true;
                                                                            } else {
                                                                                if (configKey.equals("zodiac_shadow_glass_bot_key")) {
                                                                                    mGlassBottom = config.getString(configKey);
                                                                                    glassBottom.setTypeOfGlass(mGlassBottom);
                                                                                    uiUpdated = true;
                                                                                } else {
                                                                                    if (configKey.equals("zodiac_shadow_glass_lef_key")) {
                                                                                        mGlassLeft = config.getString(configKey);
                                                                                        glassLeft.setTypeOfGlass(mGlassLeft);
                                                                                        uiUpdated = true;
                                                                                    } else {
                                                                                        // A new short description also restarts the weather
                                                                                        // staleness count from the current hour.
                                                                                        if (configKey.equals("zodiac_weather_short_desc")) {
                                                                                            wShort = config.getString(configKey);
                                                                                            setWeatherToGlass(wShort);
                                                                                            uiUpdated = true;
                                                                                            weatherCheckHour = mTime.hour;
                                                                                        } else {
                                                                                            if (configKey.equals("zodiac_weather_loc")) {
                                                                                                config.getString(configKey);
                                                                                                uiUpdated = true;
                                                                                                weatherCheckHour = mTime.hour;
                                                                                            } else {
                                                                                                // Sunset and sunrise are kept here and in the shared
                                                                                                // container read by the rings.
                                                                                                if (configKey.equals("zodiac_weather_sunset")) {
                                                                                                    long sunset = config.getLong(configKey, 0l);
                                                                                                    mSunset = sunset;
                                                                                                    setSunsetToGlass(sunset);
                                                                                                    uiUpdated = true;
                                                                                                } else {
                                                                                                    if (configKey.equals("zodiac_weather_sunrise")) {
                                                                                                        long sunrise = config.getLong(configKey, 0l);
                                                                                                        mSunrise = sunrise;
                                                                                                        setSunriseToGlass(sunrise);
                                                                                                        uiUpdated = true;
                                                                                                    } else {
                                                                                                        // Unit choice goes to the shared container.
                                                                                                        if (configKey.equals("zodiac_weather_iscels")) {
                                                                                                            isCelsius = config.getBoolean(configKey);
                                                                                                            setIsCelsToGlass(isCelsius);
                                                                                                            uiUpdated = true;
                                                                                                        } else {
                                                                                                            // Phone battery reaches every ring, and its time is
                                                                                                            // stored both in preferences and in memory, which
                                                                                                            // resets the one-hour staleness test.
                                                                                                            if (configKey.equals("zodiac_key_level")) {
                                                                                                                phoneBattery = config.getInt(configKey);

                                                                                                                setGlassesPhoneBattery();
                                                                                                                //save time on phone level
                                                                                                                saveLastBatTime();

                                                                                                                mBatteryLastTime = Calendar.getInstance().getTimeInMillis();
                                                                                                                uiUpdated = true;
                                                                                                            } else {
                                                                                                                if (configKey.equals("zodiac_soff")) {
                                                                                                                    config.getString(configKey);
                                                                                                                    uiUpdated = true;
                                                                                                                } else {
                                                                                                                    if (configKey.equals("zodiac_shadow_glass_rig_key")) {
                                                                                                                        mGlassRight = config.getString(configKey);
                                                                                                                        glassRight.setTypeOfGlass(mGlassRight);
                                                                                                                        uiUpdated = true;
                                                                                                                    } else {
                                                                                                                        // Glyph string for drawZodiac; an empty string hides
                                                                                                                        // the glyph.
                                                                                                                        if (configKey.equals("zodiac_zodiac_text")) {
                                                                                                                            mZodiacText = config.getString(configKey);
                                                                                                                            uiUpdated = true;
                                                                                                                        } else {
                                                                                                                            if (configKey.equals("DIM_MODE")) {
                                                                                                                                if (updateUiForKey(configKey, config.getString(configKey))) {
                                                                                                                                    uiUpdated = true;
                                                                                                                                }


                                                                                                                            } else {
                                                                                                                                // Sweeping changes both the hand motion and the next
                                                                                                                                // frame's update rate.
                                                                                                                                if (configKey.equals("SWEEPING_SECS")) {
                                                                                                                                    isSweepingSecond = config.getBoolean(configKey);
                                                                                                                                    uiUpdated = true;
                                                                                                                                } else {
                                                                                                                                    // Hand tinting switches the colour filter on the
                                                                                                                                    // main hour and minute layers only.
                                                                                                                                    if (configKey.equals("KEY_TINT_HANDS")) {
                                                                                                                                        isTintHands = config.getBoolean(configKey);
                                                                                                                                        if (isTintHands) {
                                                                                                                                            mHourObject.setIsColorFilter(true);
                                                                                                                                            mMinuteObject.setIsColorFilter(true);

                                                                                                                                        } else {
                                                                                                                                            mHourObject.setIsColorFilter(false);
                                                                                                                                            mMinuteObject.setIsColorFilter(false);

                                                                                                                                        }
                                                                                                                                        uiUpdated = true;
                                                                                                                                    } else {
                                                                                                                                        // Seconds tinting applies to the background seconds
                                                                                                                                        // layer only.
                                                                                                                                        if (configKey.equals("KEY_TINT_SECONDS")) {
                                                                                                                                            isTintSeconds = config.getBoolean(configKey);
                                                                                                                                            if (isTintSeconds) {
                                                                                                                                                mSecondsObjectBackground.setIsColorFilter(true);

                                                                                                                                            } else {
                                                                                                                                                mSecondsObjectBackground.setIsColorFilter(false);

                                                                                                                                            }
                                                                                                                                            uiUpdated = true;
                                                                                                                                        } else {
                                                                                                                                            // Translucency and ambient card hiding both rebuild
                                                                                                                                            // the watch style.
                                                                                                                                            if (configKey.equals("TRANSLUCENT_CARDS")) {
                                                                                                                                                isTranslucent = config.getBoolean(configKey);
                                                                                                                                                setWatchFaceConfig();
                                                                                                                                                uiUpdated = true;
                                                                                                                                            } else {
                                                                                                                                                if (configKey.equals("zodiac_weather_isicon")) {
                                                                                                                                                    isWeatherIcon = config.getBoolean(configKey);

                                                                                                                                                    uiUpdated = true;
                                                                                                                                                } else {
                                                                                                                                                    if (configKey.equals("zodiac_weather_istemp")) {
                                                                                                                                                        isIconTemp = config.getBoolean(configKey);

                                                                                                                                                        uiUpdated = true;
                                                                                                                                                    } else {
                                                                                                                                                        if (configKey.equals("zodiac_weather_desc")) {
                                                                                                                                                            wDesc = config.getString(configKey);

                                                                                                                                                            uiUpdated = true;
                                                                                                                                                        } else {
                                                                                                                                                            // A temperature also saves the battery and weather
                                                                                                                                                            // timestamps and resets weatherCheckHour, which
                                                                                                                                                            // holds off pings for a while.
                                                                                                                                                            if (configKey.equals("zodiac_weather_temp")) {
                                                                                                                                                                wTemp = config.getFloat(configKey);
                                                                                                                                                                setTempToGlass(wTemp);
                                                                                                                                                                //on any weather reset timer
                                                                                                                                                                saveLastBatTime();
                                                                                                                                                                saveLastWeaTime();
                                                                                                                                                                uiUpdated = true;
                                                                                                                                                                weatherCheckHour = mTime.hour;
                                                                                                                                                            } else {
                                                                                                                                                                // Tail flags only mark the seconds image for a swap
                                                                                                                                                                // on the next frame.
                                                                                                                                                                if (configKey.equals("zodiac_tail_secs_key")) {
                                                                                                                                                                    isTailSecs = config.getBoolean(configKey);
                                                                                                                                                                    isTailChanged = true;

                                                                                                                                                                    uiUpdated = true;
                                                                                                                                                                } else {
                                                                                                                                                                    if (configKey.equals("zodiac_tail_secs_simply_key")) {
                                                                                                                                                                        isTailSecsSimple = config.getBoolean(configKey);
                                                                                                                                                                        isTailChanged = true;

                                                                                                                                                                        uiUpdated = true;
                                                                                                                                                                    } else {
                                                                                                                                                                        // The shadow choice rebuilds the ring bitmaps once
                                                                                                                                                                        // after the loop.
                                                                                                                                                                        if (configKey.equals("zodiac_shadow_glass_key")) {
                                                                                                                                                                            isShadowGlass = config.getBoolean(configKey);
                                                                                                                                                                            isShadowChanged = true;
                                                                                                                                                                            uiUpdated = true;
                                                                                                                                                                        } else {
                                                                                                                                                                            // Turning the torch on while visible adds the touch
                                                                                                                                                                            // overlay once. Turning it off removes the overlay
                                                                                                                                                                            // and releases a held torch lock.
                                                                                                                                                                            if (configKey.equals("KEY_TORCH")) {
                                                                                                                                                                                try {
                                                                                                                                                                                    isTorch = config.getBoolean(configKey);
                                                                                                                                                                                    if (isTorch && isVisible()) {

                                                                                                                                                                                        if (!isTouchActionCenterAdded) {
                                                                                                                                                                                            wm.addView(myView, params);
                                                                                                                                                                                            isTouchActionCenterAdded = true;
                                                                                                                                                                                        }


                                                                                                                                                                                    } else {
                                                                                                                                                                                        if (isTouchActionCenterAdded) {
                                                                                                                                                                                            wm.removeView(myView);
                                                                                                                                                                                            isTouchActionCenterAdded = false;

                                                                                                                                                                                            if (pm == null) {
                                                                                                                                                                                                pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

                                                                                                                                                                                            }
                                                                                                                                                                                            if (wlTorch != null && wlTorch.isHeld()) {
                                                                                                                                                                                                wlTorch.release();
                                                                                                                                                                                            }
                                                                                                                                                                                        }

                                                                                                                                                                                    }
                                                                                                                                                                                } catch (Exception e) {
                                                                                                                                                                                    // Any failure while adding or removing the overlay
                                                                                                                                                                                    // still lets go of a held torch lock.
                                                                                                                                                                                    if (pm == null) {
                                                                                                                                                                                        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

                                                                                                                                                                                    }
                                                                                                                                                                                    if (wlTorch != null && wlTorch.isHeld()) {
                                                                                                                                                                                        wlTorch.release();
                                                                                                                                                                                    }

                                                                                                                                                                                }
                                                                                                                                                                                uiUpdated = true;
                                                                                                                                                                            } else {
                                                                                                                                                                                // Calendar parts are collected here and combined
                                                                                                                                                                                // after the loop into one time for the rings.
                                                                                                                                                                                if (configKey.equals("zodiac_year")) {
                                                                                                                                                                                    mCYear = config.getInt(configKey);
                                                                                                                                                                                    uiUpdated = true;
                                                                                                                                                                                    calendarChanged = true;
                                                                                                                                                                                } else {
                                                                                                                                                                                    if (configKey.equals("zodiac_month")) {
                                                                                                                                                                                        mCMonth = config.getInt(configKey);
                                                                                                                                                                                        uiUpdated = true;
                                                                                                                                                                                        calendarChanged = true;
                                                                                                                                                                                    } else {
                                                                                                                                                                                        if (configKey.equals("zodiac_day")) {
                                                                                                                                                                                            mCDay = config.getInt(configKey);
                                                                                                                                                                                            uiUpdated = true;
                                                                                                                                                                                            calendarChanged = true;
                                                                                                                                                                                        } else {
                                                                                                                                                                                            if (configKey.equals("zodiac_hour")) {
                                                                                                                                                                                                mCHour = config.getInt(configKey);
                                                                                                                                                                                                uiUpdated = true;
                                                                                                                                                                                                calendarChanged = true;
                                                                                                                                                                                            } else {
                                                                                                                                                                                                if (configKey.equals("zodiac_minute")) {
                                                                                                                                                                                                    mCMinute = config.getInt(configKey);
                                                                                                                                                                                                    uiUpdated = true;
                                                                                                                                                                                                    calendarChanged = true;
                                                                                                                                                                                                } else {
                                                                                                                                                                                                    // Ambient ring colours: 19 top, 20 bottom, 21 right,
                                                                                                                                                                                                    // 22 left.
                                                                                                                                                                                                    if (configKey.equals("zodiac_key_color_19")) {
                                                                                                                                                                                                        mColor19 = config.getInt(configKey);
                                                                                                                                                                                                        glassTop.setAmbientColor(mColor19);
                                                                                                                                                                                                        uiUpdated = true;
                                                                                                                                                                                                    } else {
                                                                                                                                                                                                        if (configKey.equals("zodiac_key_color_20")) {
                                                                                                                                                                                                            mColor20 = config.getInt(configKey);
                                                                                                                                                                                                            glassBottom.setAmbientColor(mColor20);
                                                                                                                                                                                                            uiUpdated = true;
                                                                                                                                                                                                        } else {
                                                                                                                                                                                                            if (configKey.equals("zodiac_key_color_21")) {
                                                                                                                                                                                                                mColor21 = config.getInt(configKey);
                                                                                                                                                                                                                glassRight.setAmbientColor(mColor21);
                                                                                                                                                                                                                uiUpdated = true;
                                                                                                                                                                                                            } else {
                                                                                                                                                                                                                if (configKey.equals("zodiac_key_color_22")) {
                                                                                                                                                                                                                    mColor22 = config.getInt(configKey);
                                                                                                                                                                                                                    glassLeft.setAmbientColor(mColor22);
                                                                                                                                                                                                                    uiUpdated = true;
                                                                                                                                                                                                                } else {
                                                                                                                                                                                                                    // Stored only; drawZodiac reads it as the ambient
                                                                                                                                                                                                                    // glyph colour.
                                                                                                                                                                                                                    if (configKey.equals("zodiac_key_color_18")) {
                                                                                                                                                                                                                        mColor18 = config.getInt(configKey);

                                                                                                                                                                                                                        uiUpdated = true;
                                                                                                                                                                                                                    } else {
                                                                                                                                                                                                                        // Ambient colour for both arc layers.
                                                                                                                                                                                                                        if (configKey.equals("zodiac_key_color_17")) {
                                                                                                                                                                                                                            mColor17 = config.getInt(configKey);
                                                                                                                                                                                                                            accArcsSquare.setAmbientColor(mColor17);
                                                                                                                                                                                                                            accArcs.setAmbientColor(mColor17);
                                                                                                                                                                                                                            uiUpdated = true;
                                                                                                                                                                                                                        } else {
                                                                                                                                                                                                                            // Ambient colour for the main hour and minute
                                                                                                                                                                                                                            // layers.
                                                                                                                                                                                                                            if (configKey.equals("zodiac_key_color_14")) {
                                                                                                                                                                                                                                int c = config.getInt(configKey);
                                                                                                                                                                                                                                mHourObject.setAmbientColor(c);
                                                                                                                                                                                                                                mMinuteObject.setAmbientColor(c);
                                                                                                                                                                                                                                uiUpdated = true;
                                                                                                                                                                                                                            } else {
                                                                                                                                                                                                                                // Toggles ambient colouring of the main hands and
                                                                                                                                                                                                                                // reapplies the current dim state so the change
                                                                                                                                                                                                                                // shows at once.
                                                                                                                                                                                                                                if (configKey.equals("KEY_TINT_HANDS_DIM")) {
                                                                                                                                                                                                                                    isTintHandsDim = config.getBoolean(configKey);
                                                                                                                                                                                                                                    if (isTintHandsDim) {
                                                                                                                                                                                                                                        mHourObject.setAmbientColorEnabled(true);
                                                                                                                                                                                                                                        mMinuteObject.setAmbientColorEnabled(true);

                                                                                                                                                                                                                                    } else {
                                                                                                                                                                                                                                        mHourObject.setAmbientColorEnabled(false);
                                                                                                                                                                                                                                        mMinuteObject.setAmbientColorEnabled(false);

                                                                                                                                                                                                                                    }
                                                                                                                                                                                                                                    mHourObject.setDim(mAmbient);
                                                                                                                                                                                                                                    mMinuteObject.setDim(mAmbient);
                                                                                                                                                                                                                                    uiUpdated = true;
                                                                                                                                                                                                                                } else {
                                                                                                                                                                                                                                    // One ambient accent colour feeds both accent hands
                                                                                                                                                                                                                                    // and the seconds hand, and a darkened copy feeds
                                                                                                                                                                                                                                    // the cap's colour disc.
                                                                                                                                                                                                                                    if (configKey.equals("zodiac_key_color_16")) {
                                                                                                                                                                                                                                        int c = config.getInt(configKey);
                                                                                                                                                                                                                                        mHourObjectAccent.setAmbientColor(c);
                                                                                                                                                                                                                                        mMinuteObjectAccent.setAmbientColor(c);
                                                                                                                                                                                                                                        mSecondsObject.setAmbientColor(c);
                                                                                                                                                                                                                                        dotColor.setAmbientColor(WatchFaceUtil.darken(c));

                                                                                                                                                                                                                                        uiUpdated = true;
                                                                                                                                                                                                                                    } else {
                                                                                                                                                                                                                                        // Sign-ring filters are set on the paints directly;
                                                                                                                                                                                                                                        // onDraw uses them on every frame.
                                                                                                                                                                                                                                        if (configKey.equals("zodiac_key_color_23")) {
                                                                                                                                                                                                                                            int c = config.getInt(configKey);

                                                                                                                                                                                                                                            paintTintNormalSignsRing.setColorFilter(new LightingColorFilter(c, 1));
                                                                                                                                                                                                                                            isTintChanged = true;

                                                                                                                                                                                                                                            uiUpdated = true;

                                                                                                                                                                                                                                        } else {
                                                                                                                                                                                                                                            if (configKey.equals("zodiac_key_color_24")) {
                                                                                                                                                                                                                                                int c = config.getInt(configKey);

                                                                                                                                                                                                                                                paintTintDimSignsRing.setColorFilter(new LightingColorFilter(c, 1));
                                                                                                                                                                                                                                                isTintChanged = true;

                                                                                                                                                                                                                                                uiUpdated = true;

                                                                                                                                                                                                                                            } else {
                                                                                                                                                                                                                                                // Outline and glow flags are read by drawZodiac on
                                                                                                                                                                                                                                                // every frame.
                                                                                                                                                                                                                                                if (configKey.equals("zodiac_ZOD_OUTLN")) {
                                                                                                                                                                                                                                                    isZodOut = config.getBoolean(configKey);

                                                                                                                                                                                                                                                    uiUpdated = true;

                                                                                                                                                                                                                                                } else {
                                                                                                                                                                                                                                                    if (configKey.equals("zodiac_ZOD_OUTLN_DIM")) {
                                                                                                                                                                                                                                                        isZodOutDim = config.getBoolean(configKey);

                                                                                                                                                                                                                                                        uiUpdated = true;

                                                                                                                                                                                                                                                    } else {
                                                                                                                                                                                                                                                        if (configKey.equals("zodiac_ZOD_GLOW")) {
                                                                                                                                                                                                                                                            isStrongOutGlow = config.getBoolean(configKey);

                                                                                                                                                                                                                                                            uiUpdated = true;

                                                                                                                                                                                                                                                        } else {
                                                                                                                                                                                                                                                            if (configKey.equals("zodiac_ZOD_GLOW_DIM")) {
                                                                                                                                                                                                                                                                isStrongOutGlowDim = config.getBoolean(configKey);

                                                                                                                                                                                                                                                                uiUpdated = true;

                                                                                                                                                                                                                                                            } else {
                                                                                                                                                                                                                                                                // Numeral visibility for each mode; onDraw checks
                                                                                                                                                                                                                                                                // both.
                                                                                                                                                                                                                                                                if (configKey.equals("zodiac_SHOW_NUMBERS")) {
                                                                                                                                                                                                                                                                    isNumbers = config.getBoolean(configKey);

                                                                                                                                                                                                                                                                    uiUpdated = true;

                                                                                                                                                                                                                                                                } else {
                                                                                                                                                                                                                                                                    if (configKey.equals("zodiac_SHOW_NUMBERS_DIM")) {
                                                                                                                                                                                                                                                                        isNumbersDim = config.getBoolean(configKey);

                                                                                                                                                                                                                                                                        uiUpdated = true;

                                                                                                                                                                                                                                                                    } else {
                                                                                                                                                                                                                                                                        // Numeral colours come from LightingColorFilters on
                                                                                                                                                                                                                                                                        // the numeral paints.
                                                                                                                                                                                                                                                                        if (configKey.equals("zodiac_key_color_25")) {
                                                                                                                                                                                                                                                                            int c = config.getInt(configKey);

                                                                                                                                                                                                                                                                            paintNumbersNormal.setColorFilter(new LightingColorFilter(c, 1));

                                                                                                                                                                                                                                                                            uiUpdated = true;

                                                                                                                                                                                                                                                                        } else {
                                                                                                                                                                                                                                                                            if (configKey.equals("zodiac_key_color_26")) {
                                                                                                                                                                                                                                                                                int c = config.getInt(configKey);

                                                                                                                                                                                                                                                                                paintNumbersDim.setColorFilter(new LightingColorFilter(c, 1));

                                                                                                                                                                                                                                                                                uiUpdated = true;

                                                                                                                                                                                                                                                                            } else {
                                                                                                                                                                                                                                                                                // Per-ring ambient visibility used by onDraw's ring
                                                                                                                                                                                                                                                                                // checks.
                                                                                                                                                                                                                                                                                if (configKey.equals("zodiac_SHOW_T_R_DIM")) {
                                                                                                                                                                                                                                                                                    isTopDim = config.getBoolean(configKey);

                                                                                                                                                                                                                                                                                    uiUpdated = true;

                                                                                                                                                                                                                                                                                } else {
                                                                                                                                                                                                                                                                                    if (configKey.equals("zodiac_SHOW_B_R_DIM")) {
                                                                                                                                                                                                                                                                                        isBottomDim = config.getBoolean(configKey);

                                                                                                                                                                                                                                                                                        uiUpdated = true;

                                                                                                                                                                                                                                                                                    } else {
                                                                                                                                                                                                                                                                                        if (configKey.equals("zodiac_SHOW_L_R_DIM")) {
                                                                                                                                                                                                                                                                                            isLeftDim = config.getBoolean(configKey);

                                                                                                                                                                                                                                                                                            uiUpdated = true;

                                                                                                                                                                                                                                                                                        } else {
                                                                                                                                                                                                                                                                                            if (configKey.equals("zodiac_SHOW_R_R_DIM")) {
                                                                                                                                                                                                                                                                                                isRightDim = config.getBoolean(configKey);

                                                                                                                                                                                                                                                                                                uiUpdated = true;

                                                                                                                                                                                                                                                                                            } else {
                                                                                                                                                                                                                                                                                                // Pulsing changes both the seconds image choice and
                                                                                                                                                                                                                                                                                                // what onDraw draws.
                                                                                                                                                                                                                                                                                                if (configKey.equals("zodiac_PULSING_SECS")) {
                                                                                                                                                                                                                                                                                                    isPulsing = config.getBoolean(configKey);

                                                                                                                                                                                                                                                                                                    uiUpdated = true;

                                                                                                                                                                                                                                                                                                } else {
                                                                                                                                                                                                                                                                                                    // Outline tint per ring, passed to the matching
                                                                                                                                                                                                                                                                                                    // glass.
                                                                                                                                                                                                                                                                                                    if (configKey.equals("zodiac_TINT_U_R")) {
                                                                                                                                                                                                                                                                                                        isTintOutlineUpper = config.getBoolean(configKey);
                                                                                                                                                                                                                                                                                                        glassTop.setTintOutline(isTintOutlineUpper);
                                                                                                                                                                                                                                                                                                        uiUpdated = true;

                                                                                                                                                                                                                                                                                                    } else {
                                                                                                                                                                                                                                                                                                        if (configKey.equals("zodiac_TINT_B_R")) {
                                                                                                                                                                                                                                                                                                            isTintOutlineBottom = config.getBoolean(configKey);
                                                                                                                                                                                                                                                                                                            glassBottom.setTintOutline(isTintOutlineBottom);
                                                                                                                                                                                                                                                                                                            uiUpdated = true;

                                                                                                                                                                                                                                                                                                        } else {
                                                                                                                                                                                                                                                                                                            if (configKey.equals("zodiac_TINT_L_R")) {
                                                                                                                                                                                                                                                                                                                isTintOutlineLeft = config.getBoolean(configKey);
                                                                                                                                                                                                                                                                                                                glassLeft.setTintOutline(isTintOutlineLeft);
                                                                                                                                                                                                                                                                                                                uiUpdated = true;

                                                                                                                                                                                                                                                                                                            } else {
                                                                                                                                                                                                                                                                                                                if (configKey.equals("zodiac_TINT_R_R")) {
                                                                                                                                                                                                                                                                                                                    isTintOutlineRight = config.getBoolean(configKey);
                                                                                                                                                                                                                                                                                                                    glassRight.setTintOutline(isTintOutlineRight);
                                                                                                                                                                                                                                                                                                                    uiUpdated = true;

                                                                                                                                                                                                                                                                                                                } else {
                                                                                                                                                                                                                                                                                                                    // Analog visibility per mode; the interactive flag
                                                                                                                                                                                                                                                                                                                    // also feeds the rate rules.
                                                                                                                                                                                                                                                                                                                    if (configKey.equals("zodiac_s_a_d")) {
                                                                                                                                                                                                                                                                                                                        isAnalogDim = config.getBoolean(configKey);

                                                                                                                                                                                                                                                                                                                        uiUpdated = true;
                                                                                                                                                                                                                                                                                                                    } else {
                                                                                                                                                                                                                                                                                                                        if (configKey.equals("zodiac_s_a_n")) {
                                                                                                                                                                                                                                                                                                                            isAnalogNormal = config.getBoolean(configKey);
                                                                                                                                                                                                                                                                                                                            uiUpdated = true;
                                                                                                                                                                                                                                                                                                                        } else {
                                                                                                                                                                                                                                                                                                                            // Ring backgrounds and the leading-zero option apply
                                                                                                                                                                                                                                                                                                                            // to all four glasses alike.
                                                                                                                                                                                                                                                                                                                            if (configKey.equals("zodiac_s_rbg_n")) {
                                                                                                                                                                                                                                                                                                                                boolean b = config.getBoolean(configKey);
                                                                                                                                                                                                                                                                                                                                glassBottom.setShowBGNormal(b);
                                                                                                                                                                                                                                                                                                                                glassTop.setShowBGNormal(b);
                                                                                                                                                                                                                                                                                                                                glassRight.setShowBGNormal(b);
                                                                                                                                                                                                                                                                                                                                glassLeft.setShowBGNormal(b);
                                                                                                                                                                                                                                                                                                                                uiUpdated = true;

                                                                                                                                                                                                                                                                                                                            } else {
                                                                                                                                                                                                                                                                                                                                if (configKey.equals("zodiac_s_rbg_d")) {
                                                                                                                                                                                                                                                                                                                                    boolean b = config.getBoolean(configKey);
                                                                                                                                                                                                                                                                                                                                    glassBottom.setShowBGDim(b);
                                                                                                                                                                                                                                                                                                                                    glassTop.setShowBGDim(b);
                                                                                                                                                                                                                                                                                                                                    glassRight.setShowBGDim(b);
                                                                                                                                                                                                                                                                                                                                    glassLeft.setShowBGDim(b);
                                                                                                                                                                                                                                                                                                                                    uiUpdated = true;

                                                                                                                                                                                                                                                                                                                                } else {
                                                                                                                                                                                                                                                                                                                                    if (configKey.equals("zodiac_is_l_zero")) {
                                                                                                                                                                                                                                                                                                                                        boolean b = config.getBoolean(configKey);
                                                                                                                                                                                                                                                                                                                                        glassBottom.setLeadingZero(b);
                                                                                                                                                                                                                                                                                                                                        glassTop.setLeadingZero(b);
                                                                                                                                                                                                                                                                                                                                        glassRight.setLeadingZero(b);
                                                                                                                                                                                                                                                                                                                                        glassLeft.setLeadingZero(b);
                                                                                                                                                                                                                                                                                                                                        uiUpdated = true;

                                                                                                                                                                                                                                                                                                                                    } else {
                                                                                                                                                                                                                                                                                                                                        // Seconds hand on or off; also feeds the rate rules.
                                                                                                                                                                                                                                                                                                                                        if (configKey.equals("zodiac_show_seconds")) {
                                                                                                                                                                                                                                                                                                                                            isSecondsHand = config.getBoolean(configKey);
                                                                                                                                                                                                                                                                                                                                            uiUpdated = true;
                                                                                                                                                                                                                                                                                                                                        } else {
                                                                                                                                                                                                                                                                                                                                            // Alpha options for digits and outlines apply to all
                                                                                                                                                                                                                                                                                                                                            // four glasses.
                                                                                                                                                                                                                                                                                                                                            if (configKey.equals("zodiac_ALPHA_DIGITALT")) {
                                                                                                                                                                                                                                                                                                                                                isAlphaDigital = config.getBoolean(configKey);

                                                                                                                                                                                                                                                                                                                                                glassLeft.setAlphaDigital(isAlphaDigital);
                                                                                                                                                                                                                                                                                                                                                glassRight.setAlphaDigital(isAlphaDigital);
                                                                                                                                                                                                                                                                                                                                                glassTop.setAlphaDigital(isAlphaDigital);
                                                                                                                                                                                                                                                                                                                                                glassBottom.setAlphaDigital(isAlphaDigital);
                                                                                                                                                                                                                                                                                                                                                uiUpdated = true;

                                                                                                                                                                                                                                                                                                                                            } else {
                                                                                                                                                                                                                                                                                                                                                if (configKey.equals("zodiac_ALPHA_OUTLINES")) {
                                                                                                                                                                                                                                                                                                                                                    isAlphaOutlines = config.getBoolean(configKey);

                                                                                                                                                                                                                                                                                                                                                    glassLeft.setAlphaOutline(isAlphaOutlines);
                                                                                                                                                                                                                                                                                                                                                    glassRight.setAlphaOutline(isAlphaOutlines);
                                                                                                                                                                                                                                                                                                                                                    glassTop.setAlphaOutline(isAlphaOutlines);
                                                                                                                                                                                                                                                                                                                                                    glassBottom.setAlphaOutline(isAlphaOutlines);
                                                                                                                                                                                                                                                                                                                                                    uiUpdated = true;

                                                                                                                                                                                                                                                                                                                                                } else {
                                                                                                                                                                                                                                                                                                                                                    // Plain mode replaces the background art with a flat
                                                                                                                                                                                                                                                                                                                                                    // colour on the next frame.
                                                                                                                                                                                                                                                                                                                                                    if (configKey.equals("zodiac_is_plain_bg")) {
                                                                                                                                                                                                                                                                                                                                                        isPlainBG = config.getBoolean(configKey);

                                                                                                                                                                                                                                                                                                                                                        uiUpdated = true;

                                                                                                                                                                                                                                                                                                                                                    } else {
                                                                                                                                                                                                                                                                                                                                                        // Per-ring text strings, with an empty default when
                                                                                                                                                                                                                                                                                                                                                        // the value is missing.
                                                                                                                                                                                                                                                                                                                                                        if (configKey.equals("zodiac_in_u")) {
                                                                                                                                                                                                                                                                                                                                                            glassTop.setInUp(config.getString(configKey, ""));

                                                                                                                                                                                                                                                                                                                                                            uiUpdated = true;

                                                                                                                                                                                                                                                                                                                                                        } else {
                                                                                                                                                                                                                                                                                                                                                            if (configKey.equals("zodiac_in_b")) {
                                                                                                                                                                                                                                                                                                                                                                glassBottom.setInBo(config.getString(configKey, ""));

                                                                                                                                                                                                                                                                                                                                                                uiUpdated = true;

                                                                                                                                                                                                                                                                                                                                                            } else {
                                                                                                                                                                                                                                                                                                                                                                if (configKey.equals("zodiac_in_l")) {
                                                                                                                                                                                                                                                                                                                                                                    glassLeft.setInLe(config.getString(configKey, ""));

                                                                                                                                                                                                                                                                                                                                                                    uiUpdated = true;

                                                                                                                                                                                                                                                                                                                                                                } else {
                                                                                                                                                                                                                                                                                                                                                                    if (configKey.equals("zodiac_in_r")) {
                                                                                                                                                                                                                                                                                                                                                                        glassRight.setInRi(config.getString(configKey, ""));

                                                                                                                                                                                                                                                                                                                                                                        uiUpdated = true;

                                                                                                                                                                                                                                                                                                                                                                    } else {
                                                                                                                                                                                                                                                                                                                                                                        // Step count reaches every ring, with zero when the
                                                                                                                                                                                                                                                                                                                                                                        // key is missing.
                                                                                                                                                                                                                                                                                                                                                                        if (configKey.equals("zodiac_steps_count")) {
                                                                                                                                                                                                                                                                                                                                                                            long steps = config.getLong(configKey, 0);
                                                                                                                                                                                                                                                                                                                                                                            glassTop.setmSteps(steps);
                                                                                                                                                                                                                                                                                                                                                                            glassBottom.setmSteps(steps);
                                                                                                                                                                                                                                                                                                                                                                            glassRight.setmSteps(steps);
                                                                                                                                                                                                                                                                                                                                                                            glassLeft.setmSteps(steps);
                                                                                                                                                                                                                                                                                                                                                                            uiUpdated = true;

                                                                                                                                                                                                                                                                                                                                                                        } else {
                                                                                                                                                                                                                                                                                                                                                                            if (configKey.equals("zodiac_steps_round")) {
                                                                                                                                                                                                                                                                                                                                                                                boolean b = config.getBoolean(configKey, false);

                                                                                                                                                                                                                                                                                                                                                                                glassTop.setIsRoundSteps(b);
                                                                                                                                                                                                                                                                                                                                                                                glassBottom.setIsRoundSteps(b);
                                                                                                                                                                                                                                                                                                                                                                                glassRight.setIsRoundSteps(b);
                                                                                                                                                                                                                                                                                                                                                                                glassLeft.setIsRoundSteps(b);
                                                                                                                                                                                                                                                                                                                                                                                uiUpdated = true;

                                                                                                                                                                                                                                                                                                                                                                            } else {
                                                                                                                                                                                                                                                                                                                                                                                // Ambient card hiding rebuilds the watch style.
                                                                                                                                                                                                                                                                                                                                                                                if (configKey.equals("z_isdimcard")) {
                                                                                                                                                                                                                                                                                                                                                                                    isDimCardsHide = config.getBoolean(configKey);
                                                                                                                                                                                                                                                                                                                                                                                    setWatchFaceConfig();
                                                                                                                                                                                                                                                                                                                                                                                    uiUpdated = true;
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

                            }


                        }

                    }
                }

            }
            // isSteps is true when any of the four rings shows "steps".
            if (!"steps".equals(mGlassTop) && !"steps".equals(mGlassBottom) && !"steps".equals(mGlassRight) && !"steps".equals(mGlassLeft))
                isSteps = false;
            else
                isSteps = true;
            // Rebuilds ring bitmaps at the current canvas size after the shadow setting changes.
            if (isShadowChanged) {

                final Rect lBounds = new Rect();
                lBounds.set(0, 0, width, height);

                repaintGlasses(lBounds);
            }


            // Builds one time from the collected parts, with seconds zeroed. Calendar months are
            // zero-based, so 0 means January.
            if (calendarChanged) {
                Calendar c = Calendar.getInstance();
                c.set(Calendar.YEAR, mCYear);
                c.set(Calendar.MONTH, mCMonth);
                c.set(Calendar.DAY_OF_MONTH, mCDay);
                c.set(Calendar.HOUR_OF_DAY, mCHour);
                c.set(Calendar.MINUTE, mCMinute);
                c.set(Calendar.SECOND, 0);
                glassTop.setmTime(c);
                glassRight.setmTime(c);
                glassBottom.setmTime(c);
                glassLeft.setmTime(c);
            }
            // One redraw covers every key applied in this map.
            if (uiUpdated) {
                invalidate();
            }
            } finally {
            // Runs even when a key throws, so the update lock is never left held.
            if (wlsoff != null && wlsoff.isHeld())
                wlsoff.release();
            }
        }

        /**
         * Routes colour keys to their targets and returns true; unknown keys are logged and return
         * false, leaving uiUpdated unchanged.
         */
        private boolean updateUiForKey(String configKey, int color) {
            if (configKey.equals("LEAD_COLOR")) {
                setMColor(color);
            } else if (configKey.equals("ZODIAC_COLOR")) {
                setMColorZodiac(color);
            } else if (configKey.equals("zodiac_key_color_01")) {
                setColorRing(1, color);
            } else if (configKey.equals("zodiac_key_color_02")) {
                setColorRing(2, color);
            } else if (configKey.equals("zodiac_key_color_03")) {
                setColorRing(3, color);
            } else if (configKey.equals("zodiac_key_color_04")) {
                setColorRing(4, color);
            } else if (configKey.equals("zodiac_key_color_05")) {
                // The hands colour is kept and applied to the main hour and minute layers.
                mColorHands = color;
                setHandsColor(mColorHands);
            } else if (configKey.equals("zodiac_key_color_06")) {
                // The seconds colour goes to the background seconds layer only.
                mColorSeconds = color;
                mSecondsObjectBackground.setColor(mColorSeconds);
            } else {
                Log.w(TAG, "Ignoring unknown config key: " + configKey);
                return false;
            }
            return true;
        }

        /**
         * Routes string keys: the first two rebuild the watch style, DIM_MODE switches dim
         * handling; unknown keys are logged and return false.
         */
        private boolean updateUiForKey(String configKey, String arg) {
            if (configKey.equals("OKG_POS")) {
                mOkGoogle = arg;
                setWatchFaceConfig();
            } else if (configKey.equals("CARD_FORM")) {
                mCards = arg;
                setWatchFaceConfig();
            } else if (configKey.equals("DIM_MODE")) {
                // Any DIM_MODE value turns dim handling off on these ten elements; with
                // isDimEnabled false, onDraw draws the bitmap cap instead of the plain dot in
                // ambient.
                isDimEnabled = false;
                mHourObject.setIsDimEnabled(isDimEnabled);
                dotBackgound.setIsDimEnabled(isDimEnabled);
                mHourObjectAccent.setIsDimEnabled(isDimEnabled);
                mMinuteObject.setIsDimEnabled(isDimEnabled);
                mMinuteObjectAccent.setIsDimEnabled(isDimEnabled);
                glassTop.setIsDimEnabled(isDimEnabled);
                glassRight.setIsDimEnabled(isDimEnabled);
                glassBottom.setIsDimEnabled(isDimEnabled);
                glassLeft.setIsDimEnabled(isDimEnabled);
                dotColor.setIsDimEnabled(isDimEnabled);

            } else {
                Log.w(TAG, "Ignoring unknown config key: " + configKey);
                return false;
            }
            return true;
        }

        /**
         * Builds the watch style from the current option fields and applies it; called on creation
         * and whenever a card, hotword, translucency or ambient-card option arrives.
         */
        private void setWatchFaceConfig() {
            wb = new WatchFaceStyle.Builder(WatchFaceService.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setHotwordIndicatorGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                    .setStatusBarGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                    .setShowSystemUiTime(false);
            // Translucency is only set when enabled; otherwise the builder's default opacity
            // stays.
            if (isTranslucent) wb.setPeekOpacityMode(WatchFaceStyle.PEEK_OPACITY_MODE_TRANSLUCENT);
            // "top" or any unknown value puts the hotword at top centre, "middle" at the centre
            // and "center" at bottom centre.
            if ("top".equals(mOkGoogle)) {
                wb.setHotwordIndicatorGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            } else if ("middle".equals(mOkGoogle)) {
                wb.setHotwordIndicatorGravity(Gravity.CENTER);
            } else if ("center".equals(mOkGoogle)) {
                wb.setHotwordIndicatorGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            } else {
                wb.setHotwordIndicatorGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            }

            // "standard" gives variable card height; any other value gives short cards.
            if ("short".equals(mCards)) {
                wb.setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT);
            } else if ("standard".equals(mCards)) {
                wb.setCardPeekMode(WatchFaceStyle.PEEK_MODE_VARIABLE);
            } else {
                wb.setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT);
            }

            // Hides peeking cards in ambient when requested.
            if (isDimCardsHide) {
                wb.setAmbientPeekMode(WatchFaceStyle.AMBIENT_PEEK_MODE_HIDDEN);
            } else {
                wb.setAmbientPeekMode(WatchFaceStyle.AMBIENT_PEEK_MODE_VISIBLE);
            }

            setWatchFaceStyle(wb.build());
        }


        private boolean is12h() {
            return !DateFormat.is24HourFormat(getApplicationContext());
        }

        private int toDisplayHour(int hour) {
            if (is12h()) {
                if (hour == 12 || hour == 0) {
                    return 12;
                } else {
                    return hour % 12;
                }
            } else {
                return hour;
            }

        }


        /**
         * The lead colour goes darkened to the cap and plain to the accents, the seconds hand and
         * both seconds paints.
         */
        private void setMColor(int color) {

            mColor = color;

            dotColor.setColor(WatchFaceUtil.darken(mColor));
            mHourObjectAccent.setColor(mColor);
            mMinuteObjectAccent.setColor(mColor);
            mSecondsObject.setColor(mColor);
            simplePaint.setColor(mColor);
            pulsingPaint.setColor(mColor);
        }

        /**
         * Stores the interactive glyph colour; drawZodiac reads it each frame.
         */
        private void setMColorZodiac(int color) {

            mColorZodiac = color;
        }


        /**
         * Ring numbers map to top, right, left and bottom; other numbers change nothing.
         */
        private void setColorRing(int number, int color) {
            switch (number) {
                case 1:
                    mColor01 = color;

                    glassTop.setColor(color);
                    break;
                case 2:
                    mColor02 = color;

                    glassRight.setColor(color);
                    break;
                case 3:
                    mColor03 = color;

                    glassLeft.setColor(color);
                    break;
                case 4:
                    mColor04 = color;

                    glassBottom.setColor(color);
                    break;
            }

        }

        /**
         * Colours the main hour and minute layers only; the accents follow the lead colour.
         */
        private void setHandsColor(int color) {
            mHourObject.setColor(color);
            mMinuteObject.setColor(color);
        }

        private boolean isAnimStopped() {

            return false;
        }

        /**
         * Creates pm and wl only when missing, so an existing lock is reused.
         */
        private void checkWakelockObjects() {
            if (pm == null) {
                pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

            }
            if (wl == null) {

                wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.veldefen.wten.dimanim");
            }
        }

        /**
         * Releases and nulls the torch lock only when held; failures are logged, not thrown.
         */
        private void releaseTorchWakelock() {
            try {

                if (wlTorch != null && wlTorch.isHeld()) {

                    wlTorch.release();
                    wlTorch = null;
                }
            } catch (Exception e) {
                Log.v(TAG, e.getMessage());

            }
        }

        //release wakelocks
        private void releaseWakelock() {
            // wl is nulled after release, so checkWakelockObjects makes a new lock next time; an
            // unheld lock is left as it is.
            try {

                if (wl != null && wl.isHeld()) {

                    wl.release();
                    wl = null;
                }
            } catch (Exception e) {
                Log.v(TAG, e.getMessage());

            }

        }

        //acquire the existing one if it is not held
        private void acquireWakelock() {
            // Does nothing when wl is null, so checkWakelockObjects has to run first.
            try {
                if (wl != null && !wl.isHeld()) {
                    wl.acquire();
                }
            } catch (Exception e) {
                Log.v("STM", e.getMessage());
            }
        }

        /**
         * Builds every drawable element once, sized from the first frame's height, and sets each
         * one's size, bounds and colour flags. Later size changes don't rebuild these elements,
         * though refreshHands and repaintGlasses rescale some bitmaps to the current height.
         */
        private void createModel(Rect bounds) {
            // The seconds hand uses the same half-height image for its main and ambient bitmaps.
            Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.hand_second_accent);
            mSecondsObject = new RotatingElement(getApplicationContext(),
                    Bitmap.createScaledBitmap(b, height / 2 * b.getWidth() / b.getHeight(), height / 2, true),
                    Bitmap.createScaledBitmap(b, height / 2 * b.getWidth() / b.getHeight(), height / 2, true));
            mSecondsObject.setIsColorFilter(true);
            mSecondsObject.setAmbientColorEnabled(true);
            mSecondsObject.setWidth(width);
            mSecondsObject.setHeigth(height);
            mSecondsObject.setBounds(bounds.width(), bounds.height());
            // Full alpha for the seconds accent; the background layer keeps its own default.
            mSecondsObject.setMainAlpha(NORMAL_ALPHA);
            mSecondsObject.setHand(true);
            mSecondsObject.setRotateBySide(false);
            b = BitmapFactory.decodeResource(getResources(), R.drawable.hand_second_normal);
            mSecondsObjectBackground = new RotatingElement(getApplicationContext(),
                    Bitmap.createScaledBitmap(b, height / 2 * b.getWidth() / b.getHeight(), height / 2, true),
                    Bitmap.createScaledBitmap(b, height / 2 * b.getWidth() / b.getHeight(), height / 2, true));
            mSecondsObjectBackground.setWidth(width);
            mSecondsObjectBackground.setHeigth(height);
            mSecondsObjectBackground.setBounds(bounds.width(), bounds.height());
            mSecondsObjectBackground.setHand(true);


            // Cap layers: background 14.5 percent of height, 46 pixels on 320, and colour and
            // overlay 6.6 percent, 21 pixels.
            b = BitmapFactory.decodeResource(getResources(), R.drawable.dot_bg);
            dotBackgound = new RotatingElement(getApplicationContext(),
                    Bitmap.createScaledBitmap(b, (int) (height * 0.145f) * b.getWidth() / b.getHeight(), (int) (height * 0.145f), true),
                    Bitmap.createScaledBitmap(b, (int) (height * 0.145f) * b.getWidth() / b.getHeight(), (int) (height * 0.145f), true));
            dotBackgound.setWidth(width);
            dotBackgound.setHeigth(height);
            dotBackgound.setBounds(bounds.width(), bounds.height());

            b = BitmapFactory.decodeResource(getResources(), R.drawable.dot_color);
            dotColor = new RotatingElement(getApplicationContext(),
                    Bitmap.createScaledBitmap(b, (int) (height * 0.066f) * b.getWidth() / b.getHeight(), (int) (height * 0.066f), true),
                    Bitmap.createScaledBitmap(b, (int) (height * 0.066f) * b.getWidth() / b.getHeight(), (int) (height * 0.066f), true));
            dotColor.setWidth(width);
            dotColor.setHeigth(height);
            dotColor.setBounds(bounds.width(), bounds.height());
            dotColor.setIsColorFilter(true);
            dotColor.setAmbientColorEnabled(true);

            b = BitmapFactory.decodeResource(getResources(), R.drawable.dot_overlay);
            dotColorOverlay = new RotatingElement(getApplicationContext(),
                    Bitmap.createScaledBitmap(b, (int) (height * 0.066f) * b.getWidth() / b.getHeight(), (int) (height * 0.066f), true),
                    Bitmap.createScaledBitmap(b, (int) (height * 0.066f) * b.getWidth() / b.getHeight(), (int) (height * 0.066f), true));
            dotColorOverlay.setWidth(width);
            dotColorOverlay.setHeigth(height);
            dotColorOverlay.setBounds(bounds.width(), bounds.height());
            dotColorOverlay.setIsColorFilter(false);


            // Arc layers span 81.5 percent of height, 260 pixels on a 320 canvas.
            b = BitmapFactory.decodeResource(getResources(), R.drawable.bg_arcs);
            accArcs = new RotatingElement(getApplicationContext(),
                    Bitmap.createScaledBitmap(b, (int) (height * 0.815f) * b.getWidth() / b.getHeight(), (int) (height * 0.815f), true),
                    Bitmap.createScaledBitmap(b, (int) (height * 0.815f) * b.getWidth() / b.getHeight(), (int) (height * 0.815f), true));
            accArcs.setWidth(width);
            accArcs.setHeigth(height);
            accArcs.setBounds(bounds.width(), bounds.height());
            accArcs.setIsColorFilter(true);
            accArcs.setAmbientColorEnabled(true);
            // Dark gray until zodiac_TINT_DECRING arrives.
            accArcs.setColor(Color.DKGRAY);

            b = BitmapFactory.decodeResource(getResources(), R.drawable.br_squares);
            accArcsSquare = new RotatingElement(getApplicationContext(),
                    Bitmap.createScaledBitmap(b, (int) (height * 0.815f) * b.getWidth() / b.getHeight(), (int) (height * 0.815f), true),
                    Bitmap.createScaledBitmap(b, (int) (height * 0.815f) * b.getWidth() / b.getHeight(), (int) (height * 0.815f), true));
            accArcsSquare.setWidth(width);
            accArcsSquare.setHeigth(height);
            accArcsSquare.setBounds(bounds.width(), bounds.height());
            accArcsSquare.setIsColorFilter(true);
            accArcsSquare.setAmbientColorEnabled(true);
            accArcsSquare.setColor(Color.DKGRAY);




            // All four rings start from the no-shadow image for both modes; repaintGlasses swaps
            // in the chosen images once the shadow key arrives.
            b = BitmapFactory.decodeResource(getResources(), R.drawable.glass_nos);
            glassBottom = new GlassElement(getApplicationContext(),
                    Bitmap.createScaledBitmap(b, (int) (height * glassSize) * b.getWidth() / b.getHeight(), (int) (height * glassSize), true),
                    Bitmap.createScaledBitmap(b, (int) (height * glassSize) * b.getWidth() / b.getHeight(), (int) (height * glassSize), true));
            glassBottom.setWidth(width);
            glassBottom.setHeigth(height);
            glassBottom.setBounds(bounds.width(), bounds.height());
            glassBottom.setIsColorFilter(false);
            glassBottom.setAmbientColorEnabled(true);
            // Each ring is moved from centre by glassOffset times modY: bottom down, left left,
            // right right, top up.
            glassBottom.setyOffset((int) (glassOffset*modY));
            // Rings share one data container, so weather and related values set on it reach all of
            // them.
            glassBottom.setLocalAddData(myAllData);
            glassBottom.setPosition("bottom");
            glassLeft = new GlassElement(getApplicationContext(),
                    Bitmap.createScaledBitmap(b, (int) (height * glassSize) * b.getWidth() / b.getHeight(), (int) (height * glassSize), true),
                    Bitmap.createScaledBitmap(b, (int) (height * glassSize) * b.getWidth() / b.getHeight(), (int) (height * glassSize), true));
            glassLeft.setWidth(width);
            glassLeft.setHeigth(height);
            glassLeft.setBounds(bounds.width(), bounds.height());
            glassLeft.setIsColorFilter(false);
            glassLeft.setAmbientColorEnabled(true);
            glassLeft.setxOffset(-(int) (glassOffset*modY));
            glassLeft.setLocalAddData(myAllData);
            glassLeft.setPosition("left");
            glassRight = new GlassElement(getApplicationContext(),
                    Bitmap.createScaledBitmap(b, (int) (height * glassSize) * b.getWidth() / b.getHeight(), (int) (height * glassSize), true),
                    Bitmap.createScaledBitmap(b, (int) (height * glassSize) * b.getWidth() / b.getHeight(), (int) (height * glassSize), true));
            glassRight.setWidth(width);
            glassRight.setHeigth(height);
            glassRight.setBounds(bounds.width(), bounds.height());
            glassRight.setIsColorFilter(false);
            glassRight.setAmbientColorEnabled(true);
            glassRight.setxOffset((int) (glassOffset*modY));
            glassRight.setLocalAddData(myAllData);
            glassRight.setPosition("right");
            glassTop = new GlassElement(getApplicationContext(),
                    Bitmap.createScaledBitmap(b, (int) (height * glassSize) * b.getWidth() / b.getHeight(), (int) (height * glassSize), true),
                    Bitmap.createScaledBitmap(b, (int) (height * glassSize) * b.getWidth() / b.getHeight(), (int) (height * glassSize), true));
            glassTop.setWidth(width);
            glassTop.setHeigth(height);
            glassTop.setBounds(bounds.width(), bounds.height());
            glassTop.setIsColorFilter(false);
            glassTop.setAmbientColorEnabled(true);
            glassTop.setyOffset(-(int) (glassOffset*modY));
            glassTop.setLocalAddData(myAllData);
            glassTop.setPosition("top");


            // Minute and hour hands have normal and dimmed images, both at half height; accents
            // start as copies of the main layers.
            b = BitmapFactory.decodeResource(getResources(), R.drawable.hand_minute_normal);
            Bitmap b2 = BitmapFactory.decodeResource(getResources(), R.drawable.hand_minute_dimmed);
            mMinuteObject = new RotatingElement(getApplicationContext(),
                    Bitmap.createScaledBitmap(b, height / 2 * b.getWidth() / b.getHeight(), height / 2, true),
                    Bitmap.createScaledBitmap(b2, height / 2 * b2.getWidth() / b2.getHeight(), height / 2, true));
            mMinuteObject.setWidth(width);
            mMinuteObject.setHeigth(height);
            mMinuteObject.setBounds(bounds.width(), bounds.height());
            mMinuteObject.setIsColorFilter(false);
            mMinuteObject.setHand(true);
            mMinuteObjectAccent = new RotatingElement(getApplicationContext(),
                    Bitmap.createScaledBitmap(b, height / 2 * b.getWidth() / b.getHeight(), height / 2, true),
                    Bitmap.createScaledBitmap(b2, height / 2 * b2.getWidth() / b2.getHeight(), height / 2, true));
            mMinuteObjectAccent.setWidth(width);
            mMinuteObjectAccent.setHeigth(height);
            mMinuteObjectAccent.setBounds(bounds.width(), bounds.height());
            mMinuteObjectAccent.setIsColorFilter(true);
            mMinuteObjectAccent.setAmbientColorEnabled(true);
            mMinuteObjectAccent.setHand(true);


            b = BitmapFactory.decodeResource(getResources(), R.drawable.hand_hour_normal);
            b2 = BitmapFactory.decodeResource(getResources(), R.drawable.hand_hour_dimmed);
            mHourObject = new RotatingElement(getApplicationContext(),
                    Bitmap.createScaledBitmap(b, height / 2 * b.getWidth() / b.getHeight(), height / 2, true),
                    Bitmap.createScaledBitmap(b2, height / 2 * b2.getWidth() / b2.getHeight(), height / 2, true));
            mHourObject.setWidth(width);
            mHourObject.setHeigth(height);
            mHourObject.setBounds(bounds.width(), bounds.height());
            mHourObject.setIsColorFilter(false);
            mHourObject.setHand(true);

            mHourObjectAccent = new RotatingElement(getApplicationContext(),
                    Bitmap.createScaledBitmap(b, height / 2 * b.getWidth() / b.getHeight(), height / 2, true),
                    Bitmap.createScaledBitmap(b2, height / 2 * b2.getWidth() / b2.getHeight(), height / 2, true));
            mHourObjectAccent.setWidth(width);
            mHourObjectAccent.setHeigth(height);
            mHourObjectAccent.setBounds(bounds.width(), bounds.height());
            mHourObjectAccent.setIsColorFilter(true);
            mHourObjectAccent.setAmbientColorEnabled(true);
            mHourObjectAccent.setHand(true);

            // Ensures the shared alpha table exists before elements may read it.
            initAlphaMapIfMissing();


        }


        /**
         * Builds the alpha table only when missing.
         */
        private void initAlphaMapIfMissing() {
            if (WatchFaceUtil.mAlphaMain == null) WatchFaceUtil.initAlphaMap();
        }


        private void drawArcs(Canvas c) {
            float valLeft = ((float) phoneBattery) / 100f;
            if (leftArc.equalsIgnoreCase("watch battery")) valLeft = ((float) watchBattery) / 100f;
            float valRight = ((float) watchBattery) / 100f;
            if (rightArc.equalsIgnoreCase("phone battery")) valRight = ((float) phoneBattery) / 100f;

            Paint paint = new Paint();
            paint.setColor(mColor);
            paint.setAlpha(isInAmbientMode() ? 200 : NORMAL_ALPHA);
            paint.setStrokeWidth(4f*modY);
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);

            Path path = new Path();
            Path pathBot = new Path();
            RectF oval = new RectF();
            RectF ovalBot = new RectF();
            oval.set(12f*modX, 12f*modY, 308f*modX, 308f*modY);
            path.addArc(oval, -4f, -20 * valRight);
            c.drawPath(path, paint);
            ovalBot.set(12f*modX, 12f*modY, 308f*modX, 308f*modY);
            pathBot.addArc(ovalBot, +4f, +20 * valRight);
            c.drawPath(pathBot, paint);


            Path pathL = new Path();
            Path pathLbot = new Path();
            RectF ovalL = new RectF();
            RectF ovalLbot = new RectF();
            ovalL.set(12f*modX, 12f*modY, 308f*modX, 308f*modY);
            pathL.addArc(ovalL, 184f, +20 * valLeft);
            c.drawPath(pathL, paint);
            ovalLbot.set(12f*modX, 12f*modY, 308f*modX, 308f*modY);
            pathLbot.addArc(ovalLbot, 176f, -20 * valLeft);
            c.drawPath(pathLbot, paint);


        }


        /**
         * True when the weather looks older than seven hours, the phone battery older than one
         * hour, or isFTCHour is still false. Each in-memory test is confirmed against the
         * timestamp in preferences before it counts.
         */
        private boolean checkIfNeedToSend() {
            // Hour gaps above 7 either way count: weatherCheckHour 22 and current hour 3 give -19,
            // so the stored timestamp is checked.
            boolean isTooOldCheck = (mTime.hour - weatherCheckHour > 7 || mTime.hour - weatherCheckHour < -7);
            if (isTooOldCheck) {
                long lw = getLastWeaTime();
                // 1000 times 60 times 60 times 7 is 25,200,000 ms; both directions count, so a
                // clock set backward also makes data stale.
                isTooOldCheck = (Calendar.getInstance().getTimeInMillis() - lw > 1000 * 60 * 60 * 7 || Calendar.getInstance().getTimeInMillis() - lw < -1000 * 60 * 60 * 7);
            }
            long now = Calendar.getInstance().getTimeInMillis();
            // One hour is 3,600,000 ms; a never-saved preference reads 0, so it is always stale
            // then.
            boolean isOldBat = (now - mBatteryLastTime > 1000 * 60 * 60);
            if (isOldBat) {
                isOldBat = (now - getLastBatTime() > 1000 * 60 * 60);
            }
            return isTooOldCheck || isOldBat || !isFTCHour;
        }

        /**
         * When a ping is needed, lists connected nodes and sends each one a map with the ping
         * flag, battery and steps needs, and the weather request, repeating the staleness tests in
         * the callback.
         */
        private void sendPingToCompanion() {
            if (checkIfNeedToSend()) {
                Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).setResultCallback(
                        new ResultCallback<NodeApi.GetConnectedNodesResult>() {

                            @Override
                            public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult) {

                                final List<Node> nodes = getConnectedNodesResult.getNodes();
                                DataMap config = new DataMap();
                                config.putBoolean(KEY_PING, true);
                                // Ring type strings are joined so WatchFaceUtil can look for
                                // battery or steps content in any ring.
                                boolean isBat = WatchFaceUtil.checkBat(mGlassTop + mGlassBottom + mGlassLeft + mGlassRight);
                                boolean isSteps = WatchFaceUtil.checkSteps(mGlassTop + mGlassBottom + mGlassLeft + mGlassRight);
                                config.putBoolean("z_u_pbat", isBat);
                                config.putBoolean("z_u_steps", isSteps);
                                boolean isTooOldCheck = (mTime.hour - weatherCheckHour > 7 || mTime.hour - weatherCheckHour < -7);
                                if (isTooOldCheck) {
                                    long lw = getLastWeaTime();
                                    isTooOldCheck = (Calendar.getInstance().getTimeInMillis() - lw > 1000 * 60 * 60 * 7 || Calendar.getInstance().getTimeInMillis() - lw < -1000 * 60 * 60 * 7);
                                }
                                long now = Calendar.getInstance().getTimeInMillis();
                                boolean isOldBat = (now - mBatteryLastTime > 1000 * 60 * 60);
                                if (isOldBat) {
                                    isOldBat = (now - getLastBatTime() > 1000 * 60 * 60);
                                }

                                // Weather is requested on the first ping after a fresh start or
                                // when the weather is stale.
                                config.putBoolean(KEY_WEATHER, firstTimeConnectedWeather || isTooOldCheck);
                                // Sends only if still needed when the callback runs; sending also
                                // clears the first-weather flag.
                                if (isTooOldCheck || isOldBat || !isFTCHour) {
                                    firstTimeConnectedWeather = false;
                                    final byte[] rawData = config.toByteArray();
                                    for (Node node : nodes) {
                                        // The same bytes go to every connected node on the face's
                                        // config path.
                                        Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(), "/zodiac_face_config/watch_zod", rawData);

                                    }
                                }
                            }

                        }
                );
            }


        }


        /**
         * Sends a weather request to every node unconditionally; the flag is true when asked or
         * when the hour gap exceeds 7.
         */
        private void sendPingToCompanionManual(final boolean valueToSend) {
            Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).setResultCallback(
                    new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                        @Override
                        public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
                            boolean oldWeather;
                            final List<Node> nodes = getConnectedNodesResult.getNodes();
                            DataMap config = new DataMap();
                            oldWeather = (mTime.hour - weatherCheckHour > 7 || mTime.hour - weatherCheckHour < -7);
                            config.putBoolean(KEY_WEATHER, valueToSend || oldWeather);
                            final byte[] rawData = config.toByteArray();
                            for (Node node : nodes) {
                                Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(), "/zodiac_face_config/watch_zod", rawData);
                            }
                        }
                    }
            );
        }
        /**
         * Hands the unregister message to a separate service, which keeps working after this
         * engine is destroyed.
         */
        private void sendPingUnregisterToCompanion() {

            Intent i = new Intent(getApplicationContext(), SendUnregisterService.class);
            getApplicationContext().startService(i);

        }

        /**
         * Centres the first character of mZodiacText with per-glyph nudges. It draws optional glow
         * passes first, then the main pass on top, and the style follows the outline flag for the
         * current mode.
         */
        private void drawZodiac(Canvas canvas, Rect bounds, boolean isDark) {

            // Default nudge of 6 left and 10 down; each listed glyph gets its own correction.
            int xo = 6;
            int yo = -10;

            if (mZodiacText.equals("f")) {
                xo = 14;
            } else if (mZodiacText.equals("g")) {
                xo = 4;
                yo = -6;
            } else if (mZodiacText.equals("h")) {
                xo = -10;
                yo = -6;
            } else if (mZodiacText.equals("i")) {
                xo = 8;
                yo = -10;
            } else if (mZodiacText.equals("j")) {
                yo = -3;
            } else if (mZodiacText.equals("k")) {
                yo = -2;
            } else if (mZodiacText.equals("l")) {
                yo = -4;
            }
            // A canvas exactly 280 wide uses its own smaller nudges, replacing the ones chosen
            // above.
            if (bounds.width() == 280) {
                xo = 6;
                yo = -8;
                if (mZodiacText.equals("f")) {
                    xo = 12;
                } else if (mZodiacText.equals("g")) {
                    xo = 3;
                    yo = -4;
                } else if (mZodiacText.equals("h")) {
                    xo = -9;
                    yo = -4;
                } else if (mZodiacText.equals("i")) {
                    xo = 8;
                    yo = -8;
                } else if (mZodiacText.equals("j")) {
                    yo = -2;
                } else if (mZodiacText.equals("k")) {
                    yo = -1;
                } else if (mZodiacText.equals("l")) {
                    yo = -2;
                }

            }


            // Typeface and paint are made once; the text size picked on that first call then
            // stays: 157 on a 280 canvas, 180 otherwise.
            if (zodiacTf == null)
                zodiacTf = Typeface.createFromAsset(getApplicationContext()
                        .getAssets(), "fonts/zodiac_s3.ttf");

            if (zodiacPaint == null) {
                zodiacPaint = new Paint();
                zodiacPaint.setAntiAlias(true);
                zodiacPaint.setTypeface(zodiacTf);
                zodiacPaint.setStrokeWidth(modX < 1.0f ? 4f : 3f);
                if (bounds.width() == 280)
                    zodiacPaint.setTextSize(157f);
                else zodiacPaint.setTextSize(180f);
            }
            // The colour is chosen per mode, then alpha is forced to 160, replacing the colour's
            // own alpha.
            zodiacPaint.setColor(isInAmbientMode() ? mColor18 : mColorZodiac);
            zodiacPaint.setAlpha(160);
            Rect bRect = new Rect();
            // Bounds of the first character only, used for centring.
            zodiacPaint.getTextBounds(mZodiacText, 0, 1, bRect);
            // With a 320 canvas, bounds 100 by 120, xo 6 and yo -10: x is 110 - 6, so 104; y is
            // 100 + 120 + 10, so 230.
            int xOffset = (bounds.width() - bRect.width()) / 2 - xo;
            int yOffset = (bounds.height() - bRect.height()) / 2 + bRect.height() - yo;

            // Outline mode per ambient state uses stroke; otherwise fill.
            if (isInAmbientMode() && isZodOutDim)
                zodiacPaint.setStyle(Paint.Style.STROKE);
            else if (!isInAmbientMode() && isZodOut)
                zodiacPaint.setStyle(Paint.Style.STROKE);
            else zodiacPaint.setStyle(Paint.Style.FILL);

            // Glow passes run only when glow is enabled for the current mode.
            if ((isStrongOutGlow && !isInAmbientMode()) || (isStrongOutGlowDim && isInAmbientMode())) {
                if (!(isInAmbientMode() && isZodOutDim)
                        || (isInAmbientMode() || !isZodOut)) {
                    // Alpha 255 when interactive glow is enabled, else 160, so an ambient-only
                    // glow stays softer.
                    zodiacPaint.setAlpha(isStrongOutGlow ? 255 : 160);

                    if (isInAmbientMode() && isZodOutDim &&
                            !isInAmbientMode() && isZodOut) {
                        zodiacPaint.setMaskFilter(new BlurMaskFilter(14f*modX, BlurMaskFilter.Blur.OUTER));
                    } else {
                        // The wide halo is a lightened colour with a 15-pixel outer blur.
                        zodiacPaint.setColor(WatchFaceUtil.lighten(zodiacPaint.getColor()));
                        zodiacPaint.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.OUTER));
                    }
                    canvas.drawText(mZodiacText, xOffset, yOffset, zodiacPaint);
                    zodiacPaint.setMaskFilter(null);
                }
                // A second, darker halo with alpha 200 and a tighter blur; the colour is saved
                // first and restored after.
                int lColor = zodiacPaint.getColor();
                zodiacPaint.setColor(WatchFaceUtil.darken(zodiacPaint.getColor()));
                zodiacPaint.setAlpha(200);
                if (isInAmbientMode() && isZodOutDim &&
                        !isInAmbientMode() && isZodOut) {
                    zodiacPaint.setMaskFilter(new BlurMaskFilter(7f*modX, BlurMaskFilter.Blur.OUTER));
                } else {
                    zodiacPaint.setMaskFilter(new BlurMaskFilter(4f*modX, BlurMaskFilter.Blur.OUTER));
                }
                canvas.drawText(mZodiacText, xOffset, yOffset, zodiacPaint);
                // Blur cleared so the main pass below draws sharp.
                zodiacPaint.setMaskFilter(null);
                zodiacPaint.setColor(lColor);
            }
            // Stroke width and style are reset, then full alpha, so the main pass looks the same
            // whether glow ran or not.
            zodiacPaint.setStrokeWidth(modX < 1.0f ? 4f : 3f);
            if (isInAmbientMode() && isZodOutDim)
                zodiacPaint.setStyle(Paint.Style.STROKE);
            else if (!isInAmbientMode() && isZodOut)
                zodiacPaint.setStyle(Paint.Style.STROKE);
            else zodiacPaint.setStyle(Paint.Style.FILL);
            zodiacPaint.setAlpha(255);
            canvas.drawText(mZodiacText, xOffset, yOffset, zodiacPaint);


        }


        /**
         * Perceived darkness from weighted channels; 0.5 or more counts as dark.
         */
        private boolean isColorDark(int color) {
            // Color.GRAY, 136 on each channel, gives 1 - 136/255, about 0.47, so light;
            // Color.DKGRAY at 68 gives about 0.73, so dark.
            double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
            if (darkness < 0.5) {
                return false; // It's a light color
            } else {
                return true; // It's a dark color
            }
        }


        /**
         * Rebuilds both ring images at the current height and gives the same pair to all four
         * glasses.
         */
        private void repaintGlasses(Rect lBounds) {
            Bitmap newGlassDim;

            // Shadow on uses the shadowed image; off uses the no-shadow one. The ambient image is
            // always the dim no-shadow one.
            Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.glass);
            if (!isShadowGlass)
                b = BitmapFactory.decodeResource(getResources(), R.drawable.glass_nos);
            Bitmap b2 = BitmapFactory.decodeResource(getResources(), R.drawable.glass_nos_dim);
            Bitmap newGlass = Bitmap.createScaledBitmap(b, (int) (height * glassSize) * b.getWidth() / b.getHeight(), (int) (height * glassSize), true);
            newGlassDim = Bitmap.createScaledBitmap(b2, (int) (height * glassSize) * b2.getWidth() / b2.getHeight(), (int) (height * glassSize), true);
            glassBottom.setMainBitmap(newGlass);
            glassBottom.setAmbientBitmap(newGlassDim);
            glassLeft.setMainBitmap(newGlass);
            glassLeft.setAmbientBitmap(newGlassDim);
            glassRight.setMainBitmap(newGlass);
            glassRight.setAmbientBitmap(newGlassDim);
            glassTop.setMainBitmap(newGlass);
            glassTop.setAmbientBitmap(newGlassDim);

        }


        /**
         * Interactive alpha goes to all four rings.
         */
        private void updateAllAplhaRings(final int ringsAlpha) {
            glassRight.setAlphaMod(ringsAlpha);
            glassBottom.setAlphaMod(ringsAlpha);
            glassTop.setAlphaMod(ringsAlpha);
            glassLeft.setAlphaMod(ringsAlpha);


        }

        /**
         * Ambient alpha goes to all four rings.
         */
        private void updateAllAplhaRingsDim(final int ringsAlphaDim) {
            glassRight.setAlphaModDim(ringsAlphaDim);
            glassBottom.setAlphaModDim(ringsAlphaDim);
            glassTop.setAlphaModDim(ringsAlphaDim);
            glassLeft.setAlphaModDim(ringsAlphaDim);
        }


        /**
         * Loads hand images for styles 1 to 6 at half the current height; any other value keeps
         * the current images. Style 1 gives accents the main images, and other styles give accents
         * their own image for both modes.
         */
        private void refreshHands() {
            Bitmap b;
            Bitmap b2;
            switch (mHandsType) {
                case 1:
                    b = BitmapFactory.decodeResource(getResources(), R.drawable.hand_hour_normal);
                    b2 = BitmapFactory.decodeResource(getResources(), R.drawable.hand_hour_dimmed);
                    mHourObject.setMainBitmap(Bitmap.createScaledBitmap(b, height / 2 * b.getWidth() / b.getHeight(), height / 2, true));
                    mHourObject.setAmbientBitmap(Bitmap.createScaledBitmap(b2, height / 2 * b2.getWidth() / b2.getHeight(), height / 2, true));
                    b = BitmapFactory.decodeResource(getResources(), R.drawable.hand_hour_normal);
                    b2 = BitmapFactory.decodeResource(getResources(), R.drawable.hand_hour_dimmed);
                    mHourObjectAccent.setMainBitmap(Bitmap.createScaledBitmap(b, height / 2 * b.getWidth() / b.getHeight(), height / 2, true));
                    mHourObjectAccent.setAmbientBitmap(Bitmap.createScaledBitmap(b2, height / 2 * b2.getWidth() / b2.getHeight(), height / 2, true));
                    b = BitmapFactory.decodeResource(getResources(), R.drawable.hand_minute_normal);
                    b2 = BitmapFactory.decodeResource(getResources(), R.drawable.hand_minute_dimmed);
                    mMinuteObject.setMainBitmap(Bitmap.createScaledBitmap(b, height / 2 * b.getWidth() / b.getHeight(), height / 2, true));
                    mMinuteObject.setAmbientBitmap(Bitmap.createScaledBitmap(b2, height / 2 * b2.getWidth() / b2.getHeight(), height / 2, true));
                    b = BitmapFactory.decodeResource(getResources(), R.drawable.hand_minute_normal);
                    b2 = BitmapFactory.decodeResource(getResources(), R.drawable.hand_minute_dimmed);
                    mMinuteObjectAccent.setMainBitmap(Bitmap.createScaledBitmap(b, height / 2 * b.getWidth() / b.getHeight(), height / 2, true));
                    mMinuteObjectAccent.setAmbientBitmap(Bitmap.createScaledBitmap(b2, height / 2 * b2.getWidth() / b2.getHeight(), height / 2, true));
                    break;
                case 2:
                    b = BitmapFactory.decodeResource(getResources(), R.drawable.hand_2_hour);
                    b2 = BitmapFactory.decodeResource(getResources(), R.drawable.hand_2_hour_dimmed);
                    mHourObject.setMainBitmap(Bitmap.createScaledBitmap(b, height / 2 * b.getWidth() / b.getHeight(), height / 2, true));
                    mHourObject.setAmbientBitmap(Bitmap.createScaledBitmap(b2, height / 2 * b2.getWidth() / b2.getHeight(), height / 2, true));
                    b = BitmapFactory.decodeResource(getResources(), R.drawable.hand_2_hour_acc);
                    b2 = BitmapFactory.decodeResource(getResources(), R.drawable.hand_2_hour_acc);
                    mHourObjectAccent.setMainBitmap(Bitmap.createScaledBitmap(b, height / 2 * b.getWidth() / b.getHeight(), height / 2, true));
                    mHourObjectAccent.setAmbientBitmap(Bitmap.createScaledBitmap(b2, height / 2 * b2.getWidth() / b2.getHeight(), height / 2, true));
                    b = BitmapFactory.decodeResource(getResources(), R.drawable.hand_2_min);
                    b2 = BitmapFactory.decodeResource(getResources(), R.drawable.hand_2_min_dimmed);
                    mMinuteObject.setMainBitmap(Bitmap.createScaledBitmap(b, height / 2 * b.getWidth() / b.getHeight(), height / 2, true));
                    mMinuteObject.setAmbientBitmap(Bitmap.createScaledBitmap(b2, height / 2 * b2.getWidth() / b2.getHeight(), height / 2, true));
                    b = BitmapFactory.decodeResource(getResources(), R.drawable.hand_2_min_acc);
                    b2 = BitmapFactory.decodeResource(getResources(), R.drawable.hand_2_min_acc);
                    mMinuteObjectAccent.setMainBitmap(Bitmap.createScaledBitmap(b, height / 2 * b.getWidth() / b.getHeight(), height / 2, true));
                    mMinuteObjectAccent.setAmbientBitmap(Bitmap.createScaledBitmap(b2, height / 2 * b2.getWidth() / b2.getHeight(), height / 2, true));
                    break;
                case 3:
                    b = BitmapFactory.decodeResource(getResources(), R.drawable.hand_3_hour);
                    b2 = BitmapFactory.decodeResource(getResources(), R.drawable.hand_3_hour_dimmed);
                    mHourObject.setMainBitmap(Bitmap.createScaledBitmap(b, height / 2 * b.getWidth() / b.getHeight(), height / 2, true));
                    mHourObject.setAmbientBitmap(Bitmap.createScaledBitmap(b2, height / 2 * b2.getWidth() / b2.getHeight(), height / 2, true));
                    b = BitmapFactory.decodeResource(getResources(), R.drawable.hand_3_hour_acc);
                    b2 = BitmapFactory.decodeResource(getResources(), R.drawable.hand_3_hour_acc);
                    mHourObjectAccent.setMainBitmap(Bitmap.createScaledBitmap(b, height / 2 * b.getWidth() / b.getHeight(), height / 2, true));
                    mHourObjectAccent.setAmbientBitmap(Bitmap.createScaledBitmap(b2, height / 2 * b2.getWidth() / b2.getHeight(), height / 2, true));
                    b = BitmapFactory.decodeResource(getResources(), R.drawable.hand_3_min);
                    b2 = BitmapFactory.decodeResource(getResources(), R.drawable.hand_3_min_dimmed);
                    mMinuteObject.setMainBitmap(Bitmap.createScaledBitmap(b, height / 2 * b.getWidth() / b.getHeight(), height / 2, true));
                    mMinuteObject.setAmbientBitmap(Bitmap.createScaledBitmap(b2, height / 2 * b2.getWidth() / b2.getHeight(), height / 2, true));
                    b = BitmapFactory.decodeResource(getResources(), R.drawable.hand_3_min_acc);
                    b2 = BitmapFactory.decodeResource(getResources(), R.drawable.hand_3_min_acc);
                    mMinuteObjectAccent.setMainBitmap(Bitmap.createScaledBitmap(b, height / 2 * b.getWidth() / b.getHeight(), height / 2, true));
                    mMinuteObjectAccent.setAmbientBitmap(Bitmap.createScaledBitmap(b2, height / 2 * b2.getWidth() / b2.getHeight(), height / 2, true));
                    break;
                case 4:
                    b = BitmapFactory.decodeResource(getResources(), R.drawable.hand_4_hour);
                    b2 = BitmapFactory.decodeResource(getResources(), R.drawable.hand_4_hour_dimmed);
                    mHourObject.setMainBitmap(Bitmap.createScaledBitmap(b, height / 2 * b.getWidth() / b.getHeight(), height / 2, true));
                    mHourObject.setAmbientBitmap(Bitmap.createScaledBitmap(b2, height / 2 * b2.getWidth() / b2.getHeight(), height / 2, true));
                    b = BitmapFactory.decodeResource(getResources(), R.drawable.hand_4_hour_acc);
                    b2 = BitmapFactory.decodeResource(getResources(), R.drawable.hand_4_hour_acc);
                    mHourObjectAccent.setMainBitmap(Bitmap.createScaledBitmap(b, height / 2 * b.getWidth() / b.getHeight(), height / 2, true));
                    mHourObjectAccent.setAmbientBitmap(Bitmap.createScaledBitmap(b2, height / 2 * b2.getWidth() / b2.getHeight(), height / 2, true));
                    b = BitmapFactory.decodeResource(getResources(), R.drawable.hand_4_min);
                    b2 = BitmapFactory.decodeResource(getResources(), R.drawable.hand_4_min_dimmed);
                    mMinuteObject.setMainBitmap(Bitmap.createScaledBitmap(b, height / 2 * b.getWidth() / b.getHeight(), height / 2, true));
                    mMinuteObject.setAmbientBitmap(Bitmap.createScaledBitmap(b2, height / 2 * b2.getWidth() / b2.getHeight(), height / 2, true));
                    b = BitmapFactory.decodeResource(getResources(), R.drawable.hand_4_min_acc);
                    b2 = BitmapFactory.decodeResource(getResources(), R.drawable.hand_4_min_acc);
                    mMinuteObjectAccent.setMainBitmap(Bitmap.createScaledBitmap(b, height / 2 * b.getWidth() / b.getHeight(), height / 2, true));
                    mMinuteObjectAccent.setAmbientBitmap(Bitmap.createScaledBitmap(b2, height / 2 * b2.getWidth() / b2.getHeight(), height / 2, true));
                    break;
                case 5:
                    b = BitmapFactory.decodeResource(getResources(), R.drawable.hand_5_hour);
                    b2 = BitmapFactory.decodeResource(getResources(), R.drawable.hand_5_hour_dimmed);
                    mHourObject.setMainBitmap(Bitmap.createScaledBitmap(b, height / 2 * b.getWidth() / b.getHeight(), height / 2, true));
                    mHourObject.setAmbientBitmap(Bitmap.createScaledBitmap(b2, height / 2 * b2.getWidth() / b2.getHeight(), height / 2, true));
                    b = BitmapFactory.decodeResource(getResources(), R.drawable.hand_5_hour_acc);
                    b2 = BitmapFactory.decodeResource(getResources(), R.drawable.hand_5_hour_acc);
                    mHourObjectAccent.setMainBitmap(Bitmap.createScaledBitmap(b, height / 2 * b.getWidth() / b.getHeight(), height / 2, true));
                    mHourObjectAccent.setAmbientBitmap(Bitmap.createScaledBitmap(b2, height / 2 * b2.getWidth() / b2.getHeight(), height / 2, true));
                    b = BitmapFactory.decodeResource(getResources(), R.drawable.hand_5_min);
                    b2 = BitmapFactory.decodeResource(getResources(), R.drawable.hand_5_min_dimmed);
                    mMinuteObject.setMainBitmap(Bitmap.createScaledBitmap(b, height / 2 * b.getWidth() / b.getHeight(), height / 2, true));
                    mMinuteObject.setAmbientBitmap(Bitmap.createScaledBitmap(b2, height / 2 * b2.getWidth() / b2.getHeight(), height / 2, true));
                    b = BitmapFactory.decodeResource(getResources(), R.drawable.hand_5_min_acc);
                    b2 = BitmapFactory.decodeResource(getResources(), R.drawable.hand_5_min_acc);
                    mMinuteObjectAccent.setMainBitmap(Bitmap.createScaledBitmap(b, height / 2 * b.getWidth() / b.getHeight(), height / 2, true));
                    mMinuteObjectAccent.setAmbientBitmap(Bitmap.createScaledBitmap(b2, height / 2 * b2.getWidth() / b2.getHeight(), height / 2, true));
                    break;
                case 6:
                    b = BitmapFactory.decodeResource(getResources(), R.drawable.hand_6_hour);
                    b2 = BitmapFactory.decodeResource(getResources(), R.drawable.hand_6_hour_dimmed);
                    mHourObject.setMainBitmap(Bitmap.createScaledBitmap(b, height / 2 * b.getWidth() / b.getHeight(), height / 2, true));
                    mHourObject.setAmbientBitmap(Bitmap.createScaledBitmap(b2, height / 2 * b2.getWidth() / b2.getHeight(), height / 2, true));
                    b = BitmapFactory.decodeResource(getResources(), R.drawable.hand_6_hour_acc);
                    b2 = BitmapFactory.decodeResource(getResources(), R.drawable.hand_6_hour_acc);
                    mHourObjectAccent.setMainBitmap(Bitmap.createScaledBitmap(b, height / 2 * b.getWidth() / b.getHeight(), height / 2, true));
                    mHourObjectAccent.setAmbientBitmap(Bitmap.createScaledBitmap(b2, height / 2 * b2.getWidth() / b2.getHeight(), height / 2, true));
                    b = BitmapFactory.decodeResource(getResources(), R.drawable.hand_6_min);
                    b2 = BitmapFactory.decodeResource(getResources(), R.drawable.hand_6_min_dimmed);
                    mMinuteObject.setMainBitmap(Bitmap.createScaledBitmap(b, height / 2 * b.getWidth() / b.getHeight(), height / 2, true));
                    mMinuteObject.setAmbientBitmap(Bitmap.createScaledBitmap(b2, height / 2 * b2.getWidth() / b2.getHeight(), height / 2, true));
                    b = BitmapFactory.decodeResource(getResources(), R.drawable.hand_6_min_acc);
                    b2 = BitmapFactory.decodeResource(getResources(), R.drawable.hand_6_min_acc);
                    mMinuteObjectAccent.setMainBitmap(Bitmap.createScaledBitmap(b, height / 2 * b.getWidth() / b.getHeight(), height / 2, true));
                    mMinuteObjectAccent.setAmbientBitmap(Bitmap.createScaledBitmap(b2, height / 2 * b2.getWidth() / b2.getHeight(), height / 2, true));
                    break;
            }
        }


        private void setGlassesTypes() {
            glassLeft.setTypeOfGlass(mGlassLeft);
            glassBottom.setTypeOfGlass(mGlassBottom);
            glassRight.setTypeOfGlass(mGlassRight);
            glassTop.setTypeOfGlass(mGlassTop);
        }

        /**
         * Pushes the watch battery level to all four rings.
         */
        private void setGlassesWatchBattery() {
            glassTop.setmWatchBattery(watchBattery);
            glassRight.setmWatchBattery(watchBattery);
            glassLeft.setmWatchBattery(watchBattery);
            glassBottom.setmWatchBattery(watchBattery);
        }

        /**
         * Pushes the phone battery level to all four rings.
         */
        private void setGlassesPhoneBattery() {
            glassTop.setmPhoneBattery(phoneBattery);
            glassLeft.setmPhoneBattery(phoneBattery);
            glassBottom.setmPhoneBattery(phoneBattery);
            glassRight.setmPhoneBattery(phoneBattery);
        }

        /**
         * Weather values go into the shared container, where every ring reads them.
         */
        private void setSunsetToGlass(long sunset) {
            myAllData.setWeatherSunset(sunset);
        }

        private void setSunriseToGlass(long sunrise) {
            myAllData.setWeatherSunrise(sunrise);
        }

        private void setTempToGlass(float temp) {
            myAllData.setWeatherTemp(temp);
        }

        /**
         * Stores the new description and clears each ring's cached icon so a new one is picked.
         */
        private void setWeatherToGlass(String desc) {
            myAllData.setWeatherShort(desc);
            glassTop.setWeatherIcon(null);
            glassBottom.setWeatherIcon(null);
            glassRight.setWeatherIcon(null);
            glassLeft.setWeatherIcon(null);


        }

        private void setIsCelsToGlass(boolean celsius) {
            myAllData.setCelsius(celsius);
        }

        /**
         * Passes the low-bit flag to hands, cap and rings.
         */
        private void setLowBitToAllElements(boolean b){
            // Before the first frame builds the elements, the model applies the flag when built.
            if (!isModelCreated) return;
            mHourObject.setSuperSaver(b);
            mHourObjectAccent.setSuperSaver(b);
            mMinuteObject.setSuperSaver(b);
            mMinuteObjectAccent.setSuperSaver(b);
            mSecondsObject.setSuperSaver(b);
            mSecondsObjectBackground.setSuperSaver(b);
            glassBottom.setSuperSaver(b);
            glassRight.setSuperSaver(b);
            glassTop.setSuperSaver(b);
            glassLeft.setSuperSaver(b);
            dotBackgound.setSuperSaver(b);
            dotColor.setSuperSaver(b);
            dotColorOverlay.setSuperSaver(b);

        }


        /**
         * Applies the dim state to hands, rings, arcs and the cap's colour disc; skipped until the
         * model exists, since onDraw applies it right after building.
         */
        private void setDimToAllObjects(boolean b) {
            if (!isModelCreated) return;
            mHourObject.setDim(b);
            mHourObjectAccent.setDim(b);
            mMinuteObject.setDim(b);
            mMinuteObjectAccent.setDim(b);
            mSecondsObjectBackground.setDim(b);
            mSecondsObject.setDim(b);
            glassTop.setDim(b);
            glassRight.setDim(b);
            glassBottom.setDim(b);
            glassLeft.setDim(b);
            accArcs.setDim(b);
            accArcsSquare.setDim(b);
            dotColor.setDim(b);

        }

        /**
         * Stores the current time as the last battery time; commit writes synchronously.
         */
        private void saveLastBatTime() {
            SharedPreferences p = getSharedPreferences("zodiac_settings", MODE_PRIVATE);
            SharedPreferences.Editor e = p.edit();
            e.putLong("mBatteryLastTime", Calendar.getInstance().getTimeInMillis());
            e.commit();
        }
        /**
         * Returns 0 when no time has been saved, which every staleness test treats as very old.
         */
        private long getLastBatTime() {
            SharedPreferences p = getSharedPreferences("zodiac_settings", MODE_PRIVATE);
            return p.getLong("mBatteryLastTime",0);
        }

        /**
         * Stores the current time as the last weather time.
         */
        private void saveLastWeaTime() {
            SharedPreferences p = getSharedPreferences("zodiac_settings", MODE_PRIVATE);
            SharedPreferences.Editor e = p.edit();
            e.putLong("mWeatherLastTime", Calendar.getInstance().getTimeInMillis());
            e.commit();
        }
        /**
         * Returns 0 when nothing is saved.
         */
        private long getLastWeaTime() {
            SharedPreferences p = getSharedPreferences("zodiac_settings", MODE_PRIVATE);
            return p.getLong("mWeatherLastTime",0);
        }

    }


    /**
     * Custom action broadcast each time the face is hidden.
     */
    private final Intent bcIntent = new Intent("dynalogix.bubblecloud.WATCHFACE_HIDDEN");

    /**
     * Map keys for the ping and the weather request in messages to connected nodes.
     */
    private static final String KEY_PING = "ping_to_companion";
    private static final String KEY_WEATHER = "ping_to_companion_weather";
    final private static String KEY_UNREGISTER = "ping_to_companion_unregister";

    /**
     * Re-armed by onDraw on an hour change and cleared after onConnected pings, limiting pings to
     * one per connection and hour.
     */
    boolean firstTimeConnected = true;
    /**
     * True until the first ping that is actually sent, which then always asks for weather.
     */
    boolean firstTimeConnectedWeather = true;
    /**
     * Starts false and is only set false by DIM_MODE, so the plain ambient dot never shows unless
     * set elsewhere.
     */
    boolean isDimEnabled;
    boolean isDimCardsHide;
    /**
     * Tracks whether the torch overlay is attached, so add and remove are never repeated.
     */
    boolean isTouchActionCenterAdded = false;
    /**
     * Set once an hour change is seen after the first frame; while false, every staleness check
     * reports a need to send.
     */
    boolean isFTCHour = false;
    WatchFaceStyle.Builder wb;

    /**
     * Ring types before config arrives; the config defaults differ and replace them once applied.
     */
    String mGlassTop = "disabled";
    String mGlassBottom = "watch battery";
    String mGlassLeft = "phone battery";
    String mGlassRight = "date";

    /**
     * Battery levels in percent as stored; the watch value comes from the battery receiver, the
     * phone value from config.
     */
    int watchBattery;
    int phoneBattery;
    boolean isSteps = false;
    /**
     * Translucent peek cards by default.
     */
    boolean isTranslucent = true;

    boolean isTintHandsDim = false;
    boolean isTintHands = false;
    boolean isTintSecondsDim = false;
    boolean isTintSeconds = false;

    /**
     * Parts of the time sent in config, combined after a map is applied.
     */
    int mCYear;
    int mCMonth;
    int mCDay;
    int mCHour;
    int mCMinute;

    int mColorHands = Color.GRAY;
    WindowManager wm;
    LayoutInflater inflater;
    View.OnTouchListener gestureListener;
    /**
     * Becomes true after createModel; the dim and low-bit setters do nothing until then.
     */
    boolean isModelCreated;
    View myView;
    WindowManager.LayoutParams params;
    /**
     * Torch state, 0 off or 1 lit; toggled by taps on the overlay.
     */
    int isTorchValue;

    int mMinutes;
    int mHour;

    /**
     * Hotword and card options read by setWatchFaceConfig, starting at "top" and "short".
     */
    String mOkGoogle = "top";
    String mCards = "short";
    /**
     * Glyph string drawn in the centre; empty hides the glyph.
     */
    String mZodiacText = "a";
    int mPrevMinutes;
    boolean isCelsius = false;
    long mSunrise,mSunset;
    boolean isShadowGlass = true;
    /**
     * Sweep and seconds-hand flags drive both drawing and the update rate.
     */
    boolean isSweepingSecond;
    boolean isSecondsHand = true;

    /**
     * Tint switches and colours for the interactive and ambient backgrounds and marks.
     */
    boolean is_tint_normal;
    boolean is_tint_dim;
    int tint_normal;
    int tint_dim;
    int tint_normal_signs;
    int tint_dim_signs;

    /**
     * Torch feature switch from config; taps only have an effect when it is on, since the overlay
     * exists only then.
     */
    private boolean isTorch;
    boolean isIconTemp = true;

    /**
     * Dirty flags set by tint keys and cleared by onDraw after rebuilding the art.
     */
    boolean isTintChanged;
    boolean isTintDimChanged;

    boolean isAlphaDigital = false;
    /**
     * True until the first frame's rate rule runs.
     */
    boolean isFirstTime = true;
    boolean isTimeShow = true;
    /**
     * Tail options; isTailChanged marks the seconds image for a swap.
     */
    boolean isTailSecs = false;
    boolean isTailSecsSimple = false;

    boolean isTailChanged = false;

    boolean isAlphaOutlines = false;

    /**
     * Pulsing seconds switch; changes the seconds image choice and the extra drawing.
     */
    boolean isPulsing = false;

    /**
     * Plain mode fills the background with a single colour.
     */
    boolean isPlainBG = false;

    /**
     * Decorative arc colour, red until config arrives.
     */
    int tint_decring = Color.RED;

    /**
     * Ambient ring colours for top, bottom, right and left.
     */
    private int mColor19 = Color.WHITE;
    private int mColor20 = Color.WHITE;
    private int mColor21 = Color.WHITE;
    private int mColor22 = Color.WHITE;
    /**
     * Ambient arc colour, zero until zodiac_key_color_17 arrives.
     */
    private int mColor17;

    /**
     * Ambient glyph colour, zero until zodiac_key_color_18 arrives; zero is fully transparent, but
     * drawZodiac forces alpha afterwards.
     */
    private int mColor18;

    private int mColor14;
    private int mColor15;
    private int mColor16;

    /**
     * Seconds background colour.
     */
    int mColorSeconds = Color.GRAY;


    String leftArc = "phone battery";
    String rightArc = "watch battery";
    String alphaLevel = "standard";
    int dimAlphaText = 160;
    int dimAlphaClock = 120;

    /**
     * Glyph outline and glow flags per mode, read by drawZodiac.
     */
    boolean isZodOut = false;
    boolean isZodOutDim = false;
    boolean isStrongOutGlow = true;
    boolean isStrongOutGlowDim = false;
    /**
     * Numerals hidden in both modes until config arrives.
     */
    boolean isNumbers = false;
    boolean isNumbersDim = false;
    /**
     * Rings stay visible in ambient by default.
     */
    boolean isTopDim = true;
    boolean isBottomDim = true;
    boolean isLeftDim = true;
    boolean isRightDim = true;

    /**
     * Outline tint per ring, off by default.
     */
    boolean isTintOutlineUpper = false;
    boolean isTintOutlineBottom = false;
    boolean isTintOutlineLeft = false;
    boolean isTintOutlineRight = false;

    /**
     * Analog hands shown in both modes by default.
     */
    boolean isAnalogDim = true;
    boolean isAnalogNormal = true;
}
