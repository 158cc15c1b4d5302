/*
 * Paints one configurable watch-face element onto a Canvas: a background bitmap (main or ambient,
 * optionally rotated and tinted) followed by an overlay picked by the typeOfGlass string, such as
 * battery rings, date, weather, countdowns, step count, digital time or initials. Callers set
 * bitmaps, bounds, dimensions, colors, alpha offsets, dim flags and data through setters, then
 * call drawBitmap once per frame; it picks the background path and hands off to one private draw
 * method. All sizes scale by modX and modY, which are the bounds divided by a 320-pixel reference,
 * and the tint filters lcf, alcf and lf are rebuilt whenever their colors change. Scaled icons are
 * cached in fields and loaded lazily, so setBounds should run before setTypeOfGlass or before any
 * draw that first loads them.
 */
package com.veldefen.zodiac.graphics;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;

import com.veldefen.zodiac.R;
import com.veldefen.zodiac.Tools;
import com.veldefen.zodiac.WatchFaceUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Several DrawableObject setter pairs write the same field (setIsDimEnabled and setDimEnabled,
 * setIsSaverEnabled and setSuperSaver, setRotation and setmRotation, setAmbientAlpha and
 * setmAmbientAplha, setMainAlpha and setmMainAlpha), so either name of a pair has the same effect;
 * the super-save checks in drawing read isSuperSaveMode, which only setSuperSaveMode changes.
 */
public class GlassElement implements DrawableObject {

    /**
     * Base alpha for dim drawing; paints add alphaModDim to it, so with alphaModDim 40 the ambient
     * background draws at 195 and icon passes, which subtract 55 more, draw at 140.
     */
    private static final int AMBIENT_ALPHA = 155;
    /**
     * Base alpha for normal drawing; with alphaMod 0 the background draws at 155, text overlays
     * that subtract 20 draw at 135 and icons that subtract 55 draw at 100.
     */
    private static final int MAIN_ALPHA = 155;
    /**
     * Working alpha values; the constructor seeds them from the constants, and the setter pairs
     * overwrite them later.
     */
    private int mMainAlpha = MAIN_ALPHA;
    private int mAmbientAplha = AMBIENT_ALPHA;
    /**
     * Besides being the normal background, this bitmap's size positions everything: drawBitmap
     * centres on it, and every overlay centres on x plus half its width and y plus half its
     * height, so it has to be set before drawBitmap runs.
     */
    private Bitmap mainBitmap;
    /**
     * Drawn instead of the main bitmap when dimmed with dim or super-save enabled, and drawn over
     * it through lcf or alcf as the tinted outline layer; it takes the main bitmap's placement,
     * not one derived from its own size.
     */
    private Bitmap ambientBitmap;
    /**
     * Pixel shifts added after centring the background; overlays inherit them through the x and y
     * handed to each draw method.
     */
    private int xOffset;
    private int yOffset;
    private int yCoord;
    /**
     * Current dim state from setDim; almost every paint in the draw methods switches its alpha and
     * color on it.
     */
    private boolean isDim;
    private boolean isDimEnabled;
    private boolean isSuperSaver;
    private boolean isForceRedraw;

    /**
     * Paint for the background bitmaps only; when color filtering is on it carries lf, and
     * drawBitmap temporarily swaps in lcf or alcf for the outline layer, then puts the previous
     * filter back.
     */
    private Paint mPaint;

    /**
     * Degrees applied around the centre of the width by heigth area; only the background is
     * rotated, because the canvas is restored before the overlays are drawn.
     */
    private float mRotation;

    /**
     * Canvas size used for scaling; the defaults of 320 give modX and modY of exactly 1.
     */
    private int xBounds = 320;
    private int yBounds = 320;
    /**
     * Scale factors equal to bounds divided by 320, e.g. bounds of 360 give 1.125 and bounds of
     * 280 give 0.875; many hand-tuned offsets below take a different value when modX is below 1.
     */
    private float modX = 1.0F;
    private float modY = 1.0F;
    private int timeFontsize;
    private int xCoord;
    /**
     * Size of the area the background is centred in: x = (width - bitmap width) / 2 + xOffset, so
     * width 320, a 120-pixel-wide bitmap and xOffset 0 give x = 100.
     */
    private int width = 320;
    private int orgHeigth = 320;
    private int heigth = 320;
    /**
     * Compared against "top", "bottom", "left" and "right"; it picks the initials string and, for
     * "bottom", lowers the time-and-date overlay.
     */
    private String position = "";
    private Context mContext;
    /**
     * Main accent color for text, level arcs and the lcf and lf tint filters.
     */
    private int color = Color.parseColor("#d70c0c");

    /**
     * When true, setColor, setPaintColor and setIsColorFilter rebuild lf from color and install it
     * on mPaint.
     */
    private boolean isColorFilter = false;
    /**
     * Built as LightingColorFilter(color, 1), which multiplies each source channel by the matching
     * channel of color, so white areas of a bitmap take on the color and black stays black.
     */
    private LightingColorFilter lf;

    /**
     * Selects the overlay by exact, case- and space-sensitive string comparison; a value that
     * matches no branch in drawBitmap draws only the background.
     */
    private String typeOfGlass = "";

    /**
     * Target time of both countdowns; while it is null they show an empty string.
     */
    private Calendar mTime;
    private long mSteps;
    /**
     * When true the hour goes through Tools.normalize like the minutes; when false it is printed
     * as a plain int such as 9.
     */
    private boolean isLeadingZero = true;
    /**
     * Unscaled icon bitmaps taken from drawables; only the scaled copies below are drawn.
     */
    Bitmap bat_icon_watch;
    Bitmap bat_icon_phone;
    Bitmap bat_icon_steps;

    /**
     * Icons scaled to 16 by 24 times modX and modY, truncated to int, e.g. 18 by 27 at a scale of
     * 1.125; once non-null they are reused, and setTypeOfGlass replaces them only for the types it
     * handles.
     */
    Bitmap bat_icon_watch_sc;
    Bitmap bat_icon_phone_sc;
    Bitmap bat_icon_steps_sc;

    /**
     * Battery levels read as percentages: a full ring sweeps 360 * level / 100 degrees, so 75
     * gives 270, and each half ring sweeps 150 * level / 100.
     */
    private int mWatchBattery;
    private int mPhoneBattery;

    /**
     * Icon drawn by both weather overlays; when null, the first weather draw decodes it from the
     * resource chosen in that frame, and it is not decoded again while it stays non-null.
     */
    private Bitmap weatherIcon;

    /**
     * Initials text for each position; drawBitmap passes the one that matches position and falls
     * back to inUp.
     */
    private String inUp = "";
    private String inBo = "";
    private String inLe = "";
    private String inRi = "";

    /**
     * Whether the main background is drawn in the normal state and in the dim state, on both the
     * plain and the outline paths.
     */
    private boolean isShowBGNormal;
    private boolean isShowBGDim;

    /**
     * Offsets added to mMainAlpha and mAmbientAplha in the alpha expressions that use them,
     * including those that subtract a further 20 or 55.
     */
    private int alphaMod = 0;
    private int alphaModDim = 0;
    /**
     * drawWeather prints the temperature only when this is true and the temperature is above 0.
     */
    private boolean isTemp = true;
    /**
     * When true, and the dim state has not already chosen the ambient path, the ambient bitmap is
     * drawn over the background through a color filter, outlining it in the main or ambient color.
     */
    private boolean isTintOutline;
    private int ambientColor;
    /**
     * Only when this is true do the digital time passes set an alpha; otherwise their paint keeps
     * the opaque default alpha of a new Paint.
     */
    private boolean isAlphaDigital;
    /**
     * Only when this is true does the outline path set mPaint's alpha before each bitmap;
     * otherwise mPaint keeps the last alpha set on it, possibly from an earlier frame.
     */
    private boolean isAlphaOutline;
    /**
     * Lets the dim state use the ambient background even when dim is disabled, and turns off
     * bitmap filtering and anti-aliasing on the weather icon paints.
     */
    private boolean isSuperSaveMode;
    /**
     * Decides whether dim overlays use ambientColor; when it is false, dim text and arcs turn
     * white and colored icons lose their filter.
     */
    private boolean isAmbientColorEnabled;

    /**
     * Sets the bitmaps and the background paint before loading the fonts; Typeface.createFromAsset
     * fails when an asset file is missing, so both font files must be present in assets.
     */
    public GlassElement(Context c, Bitmap mainBitmap, Bitmap ambientBitmap) {
        mContext = c;

        setMainBitmap(mainBitmap);
        setAmbientBitmap(ambientBitmap);
        mPaint = new Paint();
        setAmbientAlpha(AMBIENT_ALPHA);
        setMainAlpha(MAIN_ALPHA);
        // alphaMod is still 0 at this point, so the paint starts at an alpha of 155.
        mPaint.setAlpha(mMainAlpha + alphaMod);
        mPaint.setFilterBitmap(true);
        // mTypeface sets the labels of most overlays; tf is used only by the digital time and the
        // time-and-date overlays.
        mTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/Lato-Regular.ttf");
        tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/good_times_rg.ttf");
    }

    /**
     * The four initials setters are read only when typeOfGlass is "initials"; position decides
     * which one is shown.
     */
    public void setInUp(String s) {
        this.inUp = s;
    }

    public void setInBo(String s) {
        this.inBo = s;
    }

    public void setInLe(String s) {
        this.inLe = s;
    }

    public void setInRi(String s) {
        this.inRi = s;
    }

    /**
     * Replaces the cached weather icon; passing null makes the next weather draw decode the icon
     * for the condition current at that time.
     */
    public void setWeatherIcon(Bitmap weatherIcon) {
        this.weatherIcon = weatherIcon;
    }

    private int mUnrCount;
    private boolean isRoundSteps;

    public void setUnrCount(int unrCount) {
        this.mUnrCount = unrCount;
    }

    public void setIsRoundSteps(boolean isRoundSteps) {
        this.isRoundSteps = isRoundSteps;
    }

    /**
     * Step count shown by the steps overlays as its decimal string; its digit count decides the
     * font size.
     */
    public void setmSteps(long mSteps) {
        this.mSteps = mSteps;
    }

    public void setAlphaOutline(boolean alphaOutline) {
        isAlphaOutline = alphaOutline;
    }

    public void setAlphaDigital(boolean alphaDigital) {
        isAlphaDigital = alphaDigital;
    }

    public void setLeadingZero(boolean leadingZero) {
        isLeadingZero = leadingZero;
    }

    public void setShowBGNormal(boolean isShowBGNormal) {
        this.isShowBGNormal = isShowBGNormal;
    }

    public void setShowBGDim(boolean isShowBGDim) {
        this.isShowBGDim = isShowBGDim;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setTintOutline(boolean tintOutline) {
        isTintOutline = tintOutline;
    }

    private Typeface mTypeface;
    private Typeface tf;
    private String mFonts;

    /**
     * Target time for the day and hour countdowns; both compare it with the current clock at draw
     * time.
     */
    public void setmTime(Calendar mTime) {
        this.mTime = mTime;
    }

    /**
     * Offset for normal alpha, e.g. -30 takes the background from 155 to 125 and the icons from
     * 100 to 70.
     */
    public void setAlphaMod(int am) {
        this.alphaMod = am;
    }

    /**
     * Offset for dim alpha, added to mAmbientAplha wherever the dim state picks the ambient value.
     */
    public void setAlphaModDim(int am) {
        this.alphaModDim = am;
    }

    /**
     * Super-save flag read by the drawing code; it is a separate field from isSuperSaver, which
     * the DrawableObject setters change.
     */
    public void setSuperSaveMode(boolean superSaveMode) {
        isSuperSaveMode = superSaveMode;
    }

    /**
     * Toggles the temperature text under the weather icon in drawWeather.
     */
    public void setTemp(boolean bo) {
        isTemp = bo;
    }

    public void setmIsAmbient(boolean am) {
    }

    public void setmWatchBattery(int mWatchBattery) {
        this.mWatchBattery = mWatchBattery;
    }

    public void setmPhoneBattery(int mPhoneBattery) {
        this.mPhoneBattery = mPhoneBattery;
    }

    /**
     * Always clears the unscaled watch and phone icons, then loads and scales icons for the
     * battery and steps types using the current modX and modY, so it belongs after setBounds. The
     * scaled copies are not cleared, so an icon scaled earlier stays in use. Other types load
     * nothing here, and their draw methods load icons lazily when the scaled copy is missing.
     * Context.getDrawable needs API level 21, and the cast assumes bitmap drawables.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setTypeOfGlass(String typeOfGlassNew) {
        this.typeOfGlass = typeOfGlassNew;
        bat_icon_phone = null;
        bat_icon_watch = null;
        if (typeOfGlass.equals("weather")) {
        } else if (typeOfGlass.equals("watch battery")) {
            bat_icon_watch = ((BitmapDrawable) mContext.getDrawable(R.drawable.icon_watch)).getBitmap();
            // 16 * modX and 24 * modY are truncated, e.g. a scale of 0.9 on both axes gives a 14
            // by 21 icon.
            bat_icon_watch_sc = Bitmap.createScaledBitmap(bat_icon_watch, (int) (16 * modX), (int) (24 * modY), true);
        } else if (typeOfGlass.equals("phone battery")) {
            bat_icon_phone = ((BitmapDrawable) mContext.getDrawable(R.drawable.icon_phone)).getBitmap();
            bat_icon_phone_sc = Bitmap.createScaledBitmap(bat_icon_phone, (int) (16 * modX), (int) (24 * modY), true);
        } else if (typeOfGlass.equals("both batteries")) {
            bat_icon_watch = ((BitmapDrawable) mContext.getDrawable(R.drawable.icon_watch)).getBitmap();
            bat_icon_watch_sc = Bitmap.createScaledBitmap(bat_icon_watch, (int) (16 * modX), (int) (24 * modY), true);

            bat_icon_phone = ((BitmapDrawable) mContext.getDrawable(R.drawable.icon_phone)).getBitmap();
            bat_icon_phone_sc = Bitmap.createScaledBitmap(bat_icon_phone, (int) (16 * modX), (int) (24 * modY), true);

        } else if (typeOfGlass.equals("steps")) {
            bat_icon_steps = ((BitmapDrawable) mContext.getDrawable(R.drawable.icon_steps)).getBitmap();
            bat_icon_steps_sc = Bitmap.createScaledBitmap(bat_icon_steps, (int) (16 * modX), (int) (24 * modY), true);
        } else if (typeOfGlass.equals("countdownDays")) {
        } else if (typeOfGlass.equals("countdownHours")) {
        } else if (typeOfGlass.equals("weatherIcon")) {
        } else if (typeOfGlass.equals("weatherTemp")) {
        } else if (typeOfGlass.equals("sunset")) {
        } else if (typeOfGlass.equals("sunrise")) {
        }
    }


    /**
     * Returns null for every frame; this element paints straight onto the canvas in drawBitmap
     * instead of supplying a bitmap.
     */
    @Override
    public Bitmap getBitmap(int currentFrame, boolean isStatic) {
        return null;
    }

    /**
     * Chooses the paint color, centres and optionally rotates the background, draws it according
     * to state, restores the canvas, then draws one overlay selected by typeOfGlass at the same x
     * and y.
     */
    @Override
    public void drawBitmap(Canvas canvas) {

        // When dimmed with dim enabled and no outline, the paint color changes only if ambient
        // color is enabled and otherwise keeps whatever it had; in every other state it is set to
        // color. setPaintColor also refreshes lf when filtering is on.
        if (isDimEnabled && isDim && !isTintOutline) {
            if (isAmbientColorEnabled) {
                setPaintColor(ambientColor);
            }
        } else {
            setPaintColor(color);
        }

        // Both bitmaps are placed by the main bitmap's size; e.g. heigth 320, a bitmap height of
        // 80 and yOffset -20 give y = 100.
        int x = (width - mainBitmap.getWidth()) / 2 + xOffset;
        int y = (heigth - mainBitmap.getHeight()) / 2 + yOffset;

        // Saving first lets canvas.restore undo the rotation, so the overlays are drawn unrotated.
        canvas.save();
        canvas.rotate(mRotation, width / 2, heigth / 2);

        // The digital time types draw no background; their text is the whole element.
        if (typeOfGlass.equals("digital time") || typeOfGlass.equals("digital time and date")) {
        } else if ((isDimEnabled || isSuperSaveMode) && isDim) {
            mPaint.setAlpha(isDim ? mAmbientAplha + alphaModDim : mMainAlpha + alphaMod);
            canvas.drawBitmap(ambientBitmap, x, y, mPaint);
        } else if (isTintOutline) {
            if ((!isDim && isShowBGNormal) || (isDim && isShowBGDim)) {
                if (isAlphaOutline) {
                    mPaint.setAlpha(isDim ? mAmbientAplha + alphaModDim : mMainAlpha + alphaMod);
                }
                canvas.drawBitmap(mainBitmap, x, y, mPaint);
            }
            // The current filter, normally lf or null, is saved and restored after the outline
            // draw so the next background draw keeps its own tint.
            ColorFilter c = mPaint.getColorFilter();
            if (isDim) {
                mPaint.setColorFilter(alcf);
            } else {
                mPaint.setColorFilter(lcf);
            }
            if (isAlphaOutline) {
                mPaint.setAlpha(isDim ? mAmbientAplha + alphaModDim : mMainAlpha + alphaMod);
            }
            canvas.drawBitmap(ambientBitmap, x, y, mPaint);
            mPaint.setColorFilter(c);
        } else {
            if ((!isDim && isShowBGNormal) || (isDim && isShowBGDim)) {
                mPaint.setAlpha(isDim ? mAmbientAplha + alphaModDim : mMainAlpha + alphaMod);
                canvas.drawBitmap(mainBitmap, x, y, mPaint);
            }
        }
        canvas.restore();
        // Overlays are drawn after restore and receive the background's unrotated top-left corner
        // as x and y.
        if (typeOfGlass.equals("weather")) {
            drawWeather(canvas, x, y);
        } else if (typeOfGlass.equals("watch battery")) {
            drawWatchBattery(canvas, x, y, false);
        } else if (typeOfGlass.equals("phone battery")) {
            drawPhoneBattery(canvas, x, y, false);
        } else if (typeOfGlass.equals("both batteries")) {
            drawBothBatteries(canvas, x, y, false);
        } else if (typeOfGlass.equals("watch battery colored icon")) {
            drawWatchBattery(canvas, x, y, true);
        } else if (typeOfGlass.equals("phone battery colored icon")) {
            drawPhoneBattery(canvas, x, y, true);
        } else if (typeOfGlass.equals("both batteries colored icon")) {
            drawBothBatteries(canvas, x, y, true);
        } else if (typeOfGlass.equals("date")) {
            drawDate(canvas, x, y);
        } else if (typeOfGlass.equals("date with day")) {
            drawDateDay(canvas, x, y);
        } else if (typeOfGlass.equals("countdown days")) {
            drawCounterDays(canvas, x, y);
        } else if (typeOfGlass.equals("countdown hours")) {
            drawCounterHours(canvas, x, y);
        } else if (typeOfGlass.equals("weather icon")) {
            drawWeatherIcon(canvas, x, y);
        } else if (typeOfGlass.equals("weather temp")) {
            drawWeatherTemp(canvas, x, y);
        } else if (typeOfGlass.equals("sunset")) {
        } else if (typeOfGlass.equals("sunrise")) {
        } else if (typeOfGlass.equals("digital time")) {
            drawTime(canvas, x, y);
        } else if (typeOfGlass.equals("digital time and date")) {
            drawTimeDate(canvas, x, y);
        } else if (typeOfGlass.equals("initials")) {
            // Defaults to the top initials when position is none of the four names.
            String ini = inUp;
            if ("top".equals(position)) {
                ini = inUp;
            } else if ("bottom".equals(position)) {
                ini = inBo;
            } else if ("left".equals(position)) {
                ini = inLe;
            } else if ("right".equals(position)) {
                ini = inRi;
            }
            drawInitials(canvas, x, y, ini);
        } else if (typeOfGlass.equals("watch battery percent")) {
            // Both percent types pass isColored as true, so their icons take the color filter.
            drawBatteryPerc(canvas, x, y, true, "watch");
        } else if (typeOfGlass.equals("phone battery percent")) {
            drawBatteryPerc(canvas, x, y, true, "phone");
        } else if (typeOfGlass.equals("steps colored icon")) {
            drawSteps(canvas, x, y, true, true);
        } else if (typeOfGlass.equals("steps")) {
            drawSteps(canvas, x, y, false, true);
        } else if (typeOfGlass.equals("steps no icon")) {
            drawSteps(canvas, x, y, false, false);
        }
    }

    @Override
    public void changeFonts(String s) {
        mFonts = s;
    }

    @Override
    public void setBounds(int x, int y) {
        setxBounds(x);
        setyBounds(y);
    }

    public void setxBounds(int xBounds) {
        this.xBounds = xBounds;
        // e.g. 454 pixels give 454 / 320 = 1.41875.
        modX = xBounds / 320.0F;
    }

    public void setyBounds(int yBounds) {
        this.yBounds = yBounds;
        modY = yBounds / 320.0F;

        // A derived placement value that setyCoord can replace later; it uses heigth and yOffset
        // as they are at this moment, so the order of the setter calls changes the result.
        yCoord = yBounds / 2 - heigth + yOffset;
        // e.g. yBounds 400 gives modY 1.25 and a font size of 25.
        timeFontsize = (int) (20 * modY);
    }

    @Override
    public void setyOffset(int yOffset) {
        this.yOffset = yOffset;
    }

    @Override
    public void setxOffset(int xOffset) {
        this.xOffset = xOffset;
    }

    @Override
    public void setxCoord(int xCoord) {
        this.xCoord = xCoord;
    }

    @Override
    public void setyCoord(int yCoord) {
        this.yCoord = yCoord;
    }

    @Override
    public void setDimensions(int x, int y) {
        setWidth(x);
        setHeigth(y);
    }

    @Override
    public void setWidth(int i) {
        width = i;
    }

    @Override
    public void setHeigth(int i) {
        heigth = i;
    }

    @Override
    public void setRotation(float f) {
        mRotation = f;
    }

    @Override
    public void setColor(int c) {
        color = c;
        mPaint.setColor(c);
        if (isColorFilter) {
            setColorForFilter();
        }
        lcf = new LightingColorFilter(c, 1);
    }

    /**
     * Changes only the paint; lf is rebuilt from the stored color field, not from c, so in dim
     * with ambient color the background tint still follows color.
     */
    public void setPaintColor(int c) {
        mPaint.setColor(c);
        if (isColorFilter) {
            setColorForFilter();
        }
    }

    @Override
    public void doTint() {
        mPaint.setColorFilter(lf);
    }

    @Override
    public void setIsColorFilter(boolean b) {
        isColorFilter = b;
        if (isColorFilter) {
            setColorForFilter();
        }
        lcf = new LightingColorFilter(color, 1);
    }

    @Override
    public void createColorFilter() {
        lf = new LightingColorFilter(color, 1);
    }

    @Override
    public void setColorForFilter() {
        createColorFilter();
        doTint();
    }

    @Override
    public void setAmbientAlpha(int i) {
        mAmbientAplha = i;
    }

    @Override
    public void setMainAlpha(int i) {
        mMainAlpha = i;
    }

    @Override
    public void setForceRedraw(boolean b) {
        isForceRedraw = b;
    }

    @Override
    public void setMainBitmap(Bitmap b) {
        mainBitmap = b;
    }

    @Override
    public void setAmbientBitmap(Bitmap b) {
        ambientBitmap = b;
    }

    @Override
    public void setIsDimEnabled(boolean b) {
        isDimEnabled = b;
    }

    @Override
    public void setIsSaverEnabled(boolean b) {
        isSuperSaver = b;
    }

    @Override
    public void setmRotation(float mRotation) {
        this.mRotation = mRotation;
    }

    @Override
    public void setmAmbientAplha(int mAmbientAplha) {
        this.mAmbientAplha = mAmbientAplha;
    }

    @Override
    public void setmMainAlpha(int mMainAlpha) {
        this.mMainAlpha = mMainAlpha;
    }

    @Override
    public void setSuperSaver(boolean superSaver) {
        isSuperSaver = superSaver;
    }

    @Override
    public void setDimEnabled(boolean dimEnabled) {
        isDimEnabled = dimEnabled;
    }

    @Override
    public void setDim(boolean dimMode) {
        isDim = dimMode;
    }

    /**
     * Tint for the outline layer and for colored icons in the normal state, built from color; it
     * is null until setColor or setIsColorFilter has run, and a null filter draws untinted.
     */
    private LightingColorFilter lcf;
    /**
     * Dim counterpart built from ambientColor by setAmbientColor; it stays null until that is
     * called.
     */
    private LightingColorFilter alcf;

    @Override
    public void setAmbientColor(int i) {
        ambientColor = i;
        alcf = new LightingColorFilter(ambientColor, 1);
    }

    @Override
    public void setAmbientColorEnabled(boolean b) {
        isAmbientColorEnabled = b;
    }

    /**
     * Draws the watch or phone icon 28 * modX left of the centre and the level text to its right;
     * both icons are loaded when missing, whichever type is drawn.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void drawBatteryPerc(Canvas canvas, int x, int y, boolean isColored, String type) {
        Paint curPaint = new Paint();
        curPaint.setStrokeWidth(6 * modY);
        curPaint.setStrokeMiter(6);
        curPaint.setStyle(Paint.Style.STROKE);
        curPaint.setAntiAlias(true);

        // Any type other than "watch" shows the phone level.
        String temp = com.veldefen.zodiac.Tools.normalize(mWatchBattery) + "%";
        if (!"watch".equals(type)) {
            temp = com.veldefen.zodiac.Tools.normalize(mPhoneBattery) + "%";
        }

        if (bat_icon_watch_sc == null) {
            bat_icon_watch = ((BitmapDrawable) mContext.getDrawable(R.drawable.icon_watch)).getBitmap();
            bat_icon_watch_sc = Bitmap.createScaledBitmap(bat_icon_watch, (int) (16 * modX), (int) (24 * modY), true);
        }
        if (bat_icon_phone_sc == null) {
            bat_icon_phone = ((BitmapDrawable) mContext.getDrawable(R.drawable.icon_phone)).getBitmap();
            bat_icon_phone_sc = Bitmap.createScaledBitmap(bat_icon_phone, (int) (16 * modX), (int) (24 * modY), true);
        }

        if (isColored) {
            // Dim without ambient color leaves the icon unfiltered, dim with ambient color uses
            // alcf, and any other state uses lcf.
            curPaint.setColorFilter(isDim && ((isDim && !isAmbientColorEnabled)) ? null : isDim && isAmbientColorEnabled ? alcf : lcf);
        }
        // 55 below the background alpha, e.g. 155 - 55 = 100 at the defaults.
        curPaint.setAlpha(isDim ? mAmbientAplha + alphaModDim - 55 : mMainAlpha + alphaMod - 55);

        if ("watch".equals(type)) {
            canvas.drawBitmap(bat_icon_watch_sc, mainBitmap.getWidth() / 2 + x - bat_icon_watch_sc.getWidth() / 2 - 28 * modX, mainBitmap.getHeight() / 2 + y - bat_icon_watch_sc.getHeight() / 2, curPaint);
        } else {
            canvas.drawBitmap(bat_icon_phone_sc, mainBitmap.getWidth() / 2 + x - bat_icon_phone_sc.getWidth() / 2 - 28 * modX, mainBitmap.getHeight() / 2 + y - bat_icon_phone_sc.getHeight() / 2, curPaint);
        }

        curPaint = new Paint();

        curPaint.setAntiAlias(true);
        // Text color is white when dimmed without ambient color, ambientColor when dimmed with it,
        // and color otherwise.
        curPaint.setColor(isDim && ((isDim && !isAmbientColorEnabled)) ? Color.WHITE : isDim && isAmbientColorEnabled ? ambientColor : color);
        curPaint.setTypeface(mTypeface);
        curPaint.setTextSize((int) (28 * modY));

        // Labels of four or more characters, such as a full level, drop the font from 28 to 20
        // times modY.
        if (temp.length() > 3) {
            curPaint.setTextSize((int) (20 * modY));
        }

        int offsetY = (int) (20 * modY);
        int sx = x + mainBitmap.getWidth() / 2;
        int sy = (int) (y + offsetY - 5 * modY);

        // The text is measured with six bars on each side, so txOffset is half the padded width,
        // which is more than half the text; modOffx then moves the text back to the right by a
        // fixed amount.
        String toCenter = "||||||" + temp + "||||||";

        float modOffx;
        // modOffx is 50 on small screens and 54 otherwise, 2 more for "01%" or "10%", and 44 *
        // modX for labels of four or more characters.
        if (modX < 1) {
            modOffx = 50;
        } else {
            modOffx = 54;
        }
        if (temp.equals("01%") || temp.equals("10%")) {
            if (modX < 1) {
                modOffx = 52;
            } else {
                modOffx = 56;
            }
        }

        Rect dBounds = new Rect();

        curPaint.getTextBounds(toCenter, 0, toCenter.length(), dBounds);

        int txOffset = (int) (dBounds.width() * 0.5f);
        // Negative, so it raises the baseline by 15 percent of the measured height; four-character
        // labels rise a further 3 or 7 pixels.
        int tyOffset = (int) (dBounds.height() * -0.15f);

        if (modX < 1) {
            txOffset = txOffset + 2;
        }

        if (temp.length() > 3) {
            modOffx = 44 * modX;

            if (modX < 1) {
                tyOffset = tyOffset - 3;
            } else {
                tyOffset = tyOffset - 7;
            }
        }

        curPaint.setAlpha(isDim ? mAmbientAplha + alphaModDim - 20 : mMainAlpha + alphaMod - 20);
        // The baseline sits at y + 15 * modY plus half the bitmap height plus tyOffset, e.g. y
        // 100, modY 1, an 80-pixel-high bitmap and tyOffset -3 give 152.
        canvas.drawText(temp, sx - txOffset + modOffx, mainBitmap.getHeight() / 2 + sy + tyOffset, curPaint);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void drawWatchBattery(Canvas canvas, int x, int y, boolean isColored) {
        Paint curPaint = new Paint();
        curPaint.setStrokeWidth(6 * modY);
        curPaint.setStrokeMiter(6);
        curPaint.setStyle(Paint.Style.STROKE);
        curPaint.setAntiAlias(true);

        Path arcPath = new Path();
        RectF arcOval = new RectF();

        // At modX 1 the oval is 60 pixels across.
        float lenx = 30 * modX;
        float leny = 30 * modY;

        arcOval.set(mainBitmap.getWidth() / 2 + x - lenx, mainBitmap.getHeight() / 2 + y - leny, mainBitmap.getWidth() / 2 + x + lenx, mainBitmap.getHeight() / 2 + y + leny);

        // The full 360-degree track is drawn in dark gray at the background alpha.
        arcPath.addArc(arcOval, 0, 360);

        curPaint.setColor(Color.DKGRAY);
        curPaint.setAlpha(isDim ? mAmbientAplha + alphaModDim : mMainAlpha + alphaMod);
        canvas.drawPath(arcPath, curPaint);

        // The same path object is reused for the level arc after reset.
        arcPath.reset();

        // 270 degrees is the top of the oval and a negative sweep runs counter-clockwise, so 50
        // percent sweeps -180 and ends at the bottom; 0 draws nothing and 100 closes the circle.
        arcPath.addArc(arcOval, 270, -360f * (mWatchBattery / 100f));

        curPaint.setColor(isDim && ((isDim && !isAmbientColorEnabled)) ? Color.WHITE : isDim && isAmbientColorEnabled ? ambientColor : color);
        curPaint.setAlpha(isDim ? mAmbientAplha + alphaModDim : mMainAlpha + alphaMod);
        canvas.drawPath(arcPath, curPaint);


        Path dashPath = new Path();
        RectF dashOval = new RectF();

        dashOval.set(mainBitmap.getWidth() / 2 + x - lenx, mainBitmap.getHeight() / 2 + y - leny, mainBitmap.getWidth() / 2 + x + lenx, mainBitmap.getHeight() / 2 + y + leny);

        curPaint.setColor(Color.BLACK);
        // Each interval is the arc length for a number of degrees, 2 * 3.14 * r * deg / 360: a
        // 4-degree dash and a 68-degree gap repeat every 72 degrees, five marks per turn, about
        // 2.09 and 35.59 pixels at r = 30.
        curPaint.setPathEffect(new DashPathEffect(new float[]{6.28f * lenx * 4 / 360, 6.28f * lenx * 68 / 360}, 0));
        curPaint.setAlpha(isDim ? mAmbientAplha + alphaModDim : mMainAlpha + alphaMod);
        // The marks start at the top and run 354 degrees clockwise.
        dashPath.addArc(dashOval, 270, 354);
        canvas.drawPath(dashPath, curPaint);


        // Loaded here at the current scale when setTypeOfGlass did not already scale it.
        if (bat_icon_watch_sc == null) {
            bat_icon_watch = ((BitmapDrawable) mContext.getDrawable(R.drawable.icon_watch)).getBitmap();
            bat_icon_watch_sc = Bitmap.createScaledBitmap(bat_icon_watch, (int) (16 * modX), (int) (24 * modY), true);
        }

        if (isColored) {
            curPaint.setColorFilter(isDim && ((isDim && !isAmbientColorEnabled)) ? null : isDim && isAmbientColorEnabled ? alcf : lcf);
        }

        curPaint.setAlpha(isDim ? mAmbientAplha + alphaModDim - 55 : mMainAlpha + alphaMod - 55);

        // The icon is centred on the ring.
        canvas.drawBitmap(bat_icon_watch_sc, mainBitmap.getWidth() / 2 + x - bat_icon_watch_sc.getWidth() / 2, mainBitmap.getHeight() / 2 + y - bat_icon_watch_sc.getHeight() / 2, curPaint);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void drawPhoneBattery(Canvas canvas, int x, int y, boolean isColored) {
        Paint curPaint = new Paint();
        curPaint.setStrokeWidth(6 * modY);
        curPaint.setStyle(Paint.Style.STROKE);
        curPaint.setAntiAlias(true);

        Path arcPath = new Path();
        RectF arcOval = new RectF();

        float lenx = 30 * modX;
        float leny = 30 * modY;

        arcOval.set(mainBitmap.getWidth() / 2 + x - lenx, mainBitmap.getHeight() / 2 + y - leny, mainBitmap.getWidth() / 2 + x + lenx, mainBitmap.getHeight() / 2 + y + leny);

        arcPath.addArc(arcOval, 0, 360);

        curPaint.setColor(Color.DKGRAY);
        curPaint.setAlpha(isDim ? mAmbientAplha + alphaModDim : mMainAlpha + alphaMod);
        canvas.drawPath(arcPath, curPaint);

        arcPath.reset();

        // e.g. 25 percent sweeps -90 degrees, from the top to the left side.
        arcPath.addArc(arcOval, 270, -360f * (mPhoneBattery / 100f));

        curPaint.setColor(isDim && ((isDim && !isAmbientColorEnabled)) ? Color.WHITE : isDim && isAmbientColorEnabled ? ambientColor : color);
        curPaint.setAlpha(isDim ? mAmbientAplha + alphaModDim : mMainAlpha + alphaMod);
        canvas.drawPath(arcPath, curPaint);


        Path dashPath = new Path();
        RectF dashOval = new RectF();

        dashOval.set(mainBitmap.getWidth() / 2 + x - lenx * 1, mainBitmap.getHeight() / 2 + y - leny * 1, mainBitmap.getWidth() / 2 + x + lenx * 1, mainBitmap.getHeight() / 2 + y + leny * 1);

        curPaint.setColor(Color.BLACK);
        curPaint.setPathEffect(new DashPathEffect(new float[]{6.28f * lenx * 4 / 360, 6.28f * lenx * 68 / 360}, 0));

        curPaint.setAlpha(isDim ? mAmbientAplha + alphaModDim - 55 : mMainAlpha + alphaMod - 55);
        dashPath.addArc(dashOval, 270, 354);
        canvas.drawPath(dashPath, curPaint);


        if (bat_icon_phone_sc == null) {
            bat_icon_phone = ((BitmapDrawable) mContext.getDrawable(R.drawable.icon_phone)).getBitmap();
            bat_icon_phone_sc = Bitmap.createScaledBitmap(bat_icon_phone, (int) (16 * modX), (int) (24 * modY), true);
        }

        if (isColored) {
            // Same filter rule as the other icons: none when dimmed without ambient color, alcf
            // when dimmed with it, otherwise lcf.
            curPaint.setColorFilter(isDim && ((isDim && !isAmbientColorEnabled)) ? null : isDim && isAmbientColorEnabled ? alcf : lcf);
        }

        curPaint.setAlpha(isDim ? mAmbientAplha + alphaModDim - 55 : mMainAlpha + alphaMod - 55);

        canvas.drawBitmap(bat_icon_phone_sc, mainBitmap.getWidth() / 2 + x - bat_icon_phone_sc.getWidth() / 2, mainBitmap.getHeight() / 2 + y - bat_icon_phone_sc.getHeight() / 2, curPaint);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void drawBothBatteries(Canvas canvas, int x, int y, boolean isColored) {
        Paint curPaint = new Paint();
        curPaint.setStrokeWidth(6 * modY);
        curPaint.setStyle(Paint.Style.STROKE);
        curPaint.setAntiAlias(true);

        Path arcPath = new Path();
        RectF arcOval = new RectF();

        float lenx = 30 * modX;
        float leny = 30 * modY;

        arcOval.set(mainBitmap.getWidth() / 2 + x - lenx, mainBitmap.getHeight() / 2 + y - leny, mainBitmap.getWidth() / 2 + x + lenx, mainBitmap.getHeight() / 2 + y + leny);

        // Angles grow clockwise from the 3 o'clock position, so starting at 105 and sweeping 150
        // covers the left side, from just past the bottom to 255, just short of the top.
        arcPath.addArc(arcOval, 105, 150);

        curPaint.setColor(Color.DKGRAY);
        curPaint.setAlpha(isDim ? mAmbientAplha + alphaModDim - 55 : mMainAlpha + alphaMod - 55);
        canvas.drawPath(arcPath, curPaint);

        arcPath.reset();

        // Fills from the bottom upward, e.g. 60 percent sweeps 90 degrees and ends at 195.
        arcPath.addArc(arcOval, 105, 150f * (mWatchBattery / 100f));

        curPaint.setColor(isDim && ((isDim && !isAmbientColorEnabled)) ? Color.WHITE : isDim && isAmbientColorEnabled ? ambientColor : color);
        curPaint.setAlpha(isDim ? mAmbientAplha + alphaModDim : mMainAlpha + alphaMod);
        canvas.drawPath(arcPath, curPaint);


        Path dashPath = new Path();
        RectF dashOval = new RectF();

        dashOval.set(mainBitmap.getWidth() / 2 + x - lenx, mainBitmap.getHeight() / 2 + y - leny, mainBitmap.getWidth() / 2 + x + lenx, mainBitmap.getHeight() / 2 + y + leny);

        curPaint.setColor(Color.BLACK);
        // A 4-degree dash and a 26-degree gap repeat every 30 degrees, five marks across each
        // 150-degree half.
        curPaint.setPathEffect(new DashPathEffect(new float[]{6.28f * lenx * 4 / 360, 6.28f * lenx * 26 / 360}, 0));

        curPaint.setAlpha(isDim ? mAmbientAplha + alphaModDim - 55 : mMainAlpha + alphaMod - 55);
        dashPath.addArc(dashOval, 105, 150);
        canvas.drawPath(dashPath, curPaint);


        if (bat_icon_watch_sc == null) {
            bat_icon_watch = ((BitmapDrawable) mContext.getDrawable(R.drawable.icon_watch)).getBitmap();
            bat_icon_watch_sc = Bitmap.createScaledBitmap(bat_icon_watch, (int) (16 * modX), (int) (24 * modY), true);
        }

        if (isColored) {
            // Unlike the single rings, dim uses alcf here whether or not ambient color is enabled.
            curPaint.setColorFilter(isDim ? alcf : lcf);
        }

        curPaint.setAlpha(isDim ? mAmbientAplha + alphaModDim - 55 : mMainAlpha + alphaMod - 55);

        // The watch icon sits left of centre, its right edge 0.2 of its width short of the centre
        // line.
        canvas.drawBitmap(bat_icon_watch_sc, mainBitmap.getWidth() / 2 + x - 1.2f * bat_icon_watch_sc.getWidth(), mainBitmap.getHeight() / 2 + y - bat_icon_watch_sc.getHeight() / 2, curPaint);


        // Clears the dash effect and the icon filter so the phone track and level arc draw solid
        // and untinted.
        curPaint.setColorFilter(null);
        curPaint.setPathEffect(null);

        Path arcPath1 = new Path();
        RectF arcOval1 = new RectF();

        arcOval1.set(mainBitmap.getWidth() / 2 + x - lenx, mainBitmap.getHeight() / 2 + y - leny, mainBitmap.getWidth() / 2 + x + lenx, mainBitmap.getHeight() / 2 + y + leny);

        // Starts at 75, just past the bottom on the right, and sweeps 150 degrees
        // counter-clockwise through 0 to 285.
        arcPath1.addArc(arcOval1, 75, -150);

        curPaint.setColor(Color.DKGRAY);
        curPaint.setAlpha(isDim ? mAmbientAplha + alphaModDim - 55 : mMainAlpha + alphaMod - 55);
        canvas.drawPath(arcPath1, curPaint);

        arcPath1.reset();

        // e.g. 40 percent sweeps -60 degrees, ending at 15.
        arcPath1.addArc(arcOval1, 75, -150f * (mPhoneBattery / 100f));

        curPaint.setColor(isDim && ((isDim && !isAmbientColorEnabled)) ? Color.WHITE : isDim && isAmbientColorEnabled ? ambientColor : color);
        curPaint.setAlpha(isDim ? mAmbientAplha + alphaModDim : mMainAlpha + alphaMod);
        canvas.drawPath(arcPath1, curPaint);


        Path dashPath1 = new Path();
        RectF dashOval1 = new RectF();

        dashOval1.set(mainBitmap.getWidth() / 2 + x - lenx, mainBitmap.getHeight() / 2 + y - leny, mainBitmap.getWidth() / 2 + x + lenx, mainBitmap.getHeight() / 2 + y + leny);

        curPaint.setColor(Color.BLACK);
        curPaint.setPathEffect(new DashPathEffect(new float[]{6.28f * lenx * 4 / 360, 6.28f * lenx * 26 / 360}, 0));

        curPaint.setAlpha(isDim ? mAmbientAplha + alphaModDim - 55 : mMainAlpha + alphaMod - 55);
        dashPath1.addArc(dashOval, 75, -150);
        canvas.drawPath(dashPath1, curPaint);


        if (bat_icon_phone_sc == null) {
            bat_icon_phone = ((BitmapDrawable) mContext.getDrawable(R.drawable.icon_phone)).getBitmap();
            bat_icon_phone_sc = Bitmap.createScaledBitmap(bat_icon_phone, (int) (16 * modX), (int) (24 * modY), true);
        }

        if (isColored) {
            curPaint.setColorFilter(isDim ? alcf : lcf);
        }

        curPaint.setAlpha(isDim ? mAmbientAplha + alphaModDim - 55 : mMainAlpha + alphaMod - 55);

        // The phone icon starts a quarter of its width right of centre.
        canvas.drawBitmap(bat_icon_phone_sc, mainBitmap.getWidth() / 2 + x + bat_icon_phone_sc.getWidth() / 4, mainBitmap.getHeight() / 2 + y - bat_icon_phone_sc.getHeight() / 2, curPaint);
    }

    /**
     * Decides day or night from sunrise and sunset, picks the matching icon, optionally prints the
     * temperature below it and draws the icon tinted with the text color; localAddData must be set
     * first, as it is read without a null check.
     */
    private void drawWeather(Canvas cnv, int x, int y) {
        Paint tPaint = new Paint();
        tPaint.setAntiAlias(true);
        tPaint.setColor(isDim && ((isDim && !isAmbientColorEnabled)) ? Color.WHITE : isDim && isAmbientColorEnabled ? ambientColor : color);
        tPaint.setTypeface(mTypeface);
        tPaint.setTextSize((int) (20 * modY));
        tPaint.setFilterBitmap(!isSuperSaveMode);
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Offset of the default zone from UTC in milliseconds, e.g. 7,200,000 for UTC+2.
        long longDiff = getTimeZoneOffset(cal.getTimeInMillis(), TimeZone.getTimeZone("UTC"), TimeZone.getDefault());

        int hh = cal.get(Calendar.HOUR);
        int mm = cal.get(Calendar.MINUTE);
        // Splits the offset into whole hours and leftover minutes; Java's remainder keeps the
        // sign, so -5:30 gives -5 and -30.
        int diffHour = (int) (longDiff / (1000 * 60 * 60));
        int diffMin = (int) (longDiff / (1000 * 60)) % 60;
        // Calendar.getInstance returns a lenient calendar by default, so an hour or minute outside
        // its range rolls over into the neighbouring fields instead of failing.
        cal.set(Calendar.HOUR, hh - diffHour);
        cal.set(Calendar.MINUTE, mm - diffMin);

        Calendar riseCal = Calendar.getInstance();
        // Sunrise, treated as epoch milliseconds, is shifted back by the same amount as the
        // current time, so the day test compares both on one shifted scale.
        riseCal.setTimeInMillis(localAddData.getWeatherSunrise() - (diffHour * 60 * 60 * 1000 + diffMin * 60 * 1000));
        riseCal.setTimeZone(TimeZone.getTimeZone("UTC"));

        Calendar setCal = Calendar.getInstance();
        // daytime is extended by half an hour after sunset
        float extendDay = 30f / 60;
        // The 0.5-hour extension becomes 1,800,000 ms and is added after the same shift used for
        // sunrise.
        setCal.setTimeInMillis(localAddData.getWeatherSunset() - (diffHour * 60 * 60 * 1000 + diffMin * 60 * 1000) + (long) (extendDay * 60 * 60 * 1000));
        setCal.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Both ends are included, so a time exactly at sunrise counts as day.
        boolean isDay = cal.compareTo(riseCal) >= 0 && cal.compareTo(setCal) <= 0 ? true : false;

        int resId = R.drawable.w00;

        // Builds the shared icon maps when either one is missing or empty.
        if (WatchFaceUtil.mNightIcons == null || WatchFaceUtil.mDayIcons == null || WatchFaceUtil.mNightIcons.size() == 0 || WatchFaceUtil.mDayIcons.size() == 0) {
            WatchFaceUtil.initIcons();
        }

        if (localAddData.getWeatherShort() != null) {
            // The short condition, lower-cased with an English locale, is the key; a condition
            // with no entry yields null, whose unboxing throws, so the catch logs it and resId
            // stays at the w00 drawable.
            try {
                if (isDay) {
                    resId = (int) WatchFaceUtil.mDayIcons.get(localAddData.getWeatherShort().toLowerCase(Locale.ENGLISH));
                } else {
                    resId = (int) WatchFaceUtil.mNightIcons.get(localAddData.getWeatherShort().toLowerCase(Locale.ENGLISH));
                }
            } catch (Exception e) {
                Log.e("WEAIcon", "getIcons: " + e.getMessage() + "WatchFaceUtil.mDayIcons=" + WatchFaceUtil.mDayIcons.size());
            }
        }

        if (!isSuperSaveMode) {
            tPaint.setAntiAlias(true);
        } else {
            tPaint.setAntiAlias(false);
        }

        tPaint.setColorFilter(null);
        // Built from the final text color, so the icon is tinted like the text, e.g. white when
        // dimmed without ambient color.
        ColorFilter cf = new LightingColorFilter(tPaint.getColor(), 1);
        tPaint.setAlpha(isDim ? mAmbientAplha + alphaModDim : mMainAlpha + alphaMod);

        // Only the first decode uses resId; after that the cached icon is drawn whatever the
        // condition.
        if (weatherIcon == null) {
            weatherIcon = BitmapFactory.decodeResource(mContext.getResources(), resId);
        }

        Rect rectIconWSrc = new Rect();
        rectIconWSrc.set(0, 0, weatherIcon.getWidth(), weatherIcon.getHeight());
        RectF rectIconWDst = new RectF();

        // Icon width before the destination rect applies modX again, e.g. 70 at modY 1.
        int wIW = (int) (70 * modY);
        if (modX < 1) {
        }

        int offsetY = (int) (20 * modY);
        int sx = mainBitmap.getWidth() / 2 + x - (int) (2 * modX);
        int sy = (int) (y + offsetY - 5 * modY);

        // A temperature of 0 or below prints nothing.
        if (isTemp && localAddData.getWeatherTemp() > 0) {
            String temp = "";
            if (localAddData.isCelsius()) {
                temp = getCelsiusFromTemp(localAddData.getWeatherTemp()) + "°C";
            } else {
                temp = getFahrFromTemp(localAddData.getWeatherTemp()) + "°F";
            }

            Rect dBounds = new Rect();
            tPaint.getTextBounds(temp, 0, temp.length(), dBounds);

            int txOffset = (int) (dBounds.width() * 0.5f);

            int i = width / 2 - txOffset + wIW / 2 - 10;
            if (modX < 1) {
                sy += 8;
            }

            // The baseline falls below the icon: the scaled icon height plus 5, times modY, so a
            // square icon at wIW 70 puts it 75 pixels under sy at modY 1.
            cnv.drawText(temp, sx - txOffset, sy + (weatherIcon.getHeight() * wIW / weatherIcon.getWidth() + 5) * modY, tPaint);
        }

        // Small screens move the icon down 10 pixels after the text has already been placed.
        if (modX < 1) {
            sy += 10;
        }
        // With modX and modY of 1, sx 160, sy 100 and a square icon, the destination is 125, 100,
        // 195, 170; the top and bottom multiply the whole sy by modY.
        rectIconWDst.set(
                sx - (wIW / 2) * modX,
                (sy) * modY,
                sx + (wIW / 2) * modX,
                (weatherIcon.getHeight() * wIW / weatherIcon.getWidth() + sy) * modY);

        tPaint.setColorFilter(cf);
        tPaint.setAlpha(isDim ? mAmbientAplha + alphaModDim : mMainAlpha + alphaMod);
        cnv.drawBitmap(weatherIcon, rectIconWSrc, rectIconWDst, tPaint);
    }

    /**
     * Returns tz2's offset minus tz1's at the given instant; each branch folds the signs back to
     * that difference, e.g. off1 0 and off2 -18,000,000 give -18,000,000, and off1 3,600,000 with
     * off2 0 give -3,600,000.
     */
    private static long getTimeZoneOffset(long time, TimeZone tz1, TimeZone tz2) {
        int off1 = tz1.getOffset(time);
        int off2 = tz2.getOffset(time);
        long diff = 0;
        if (off1 >= 0) {
            if (off2 > 0) {
                off2 = off2 * -1;
            } else {
                off2 = Math.abs(off2);
            }
            diff = (off1 + off2) * -1;
        } else {
            if (off2 > 0) {
            } else {
                off2 = Math.abs(off2) * -1;
            }
            diff = Math.abs(off1) + off2;
        }
        return diff;
    }

    /**
     * Treats the input as kelvin and rounds to whole Celsius, e.g. 293.4 gives 20.25 and then
     * "20"; an input of 0 or below gives "".
     */
    private String getCelsiusFromTemp(float temp) {
        String result = "";
        if (temp > 0) {
            int celsius = Math.round(temp - 273.15f);
            result = celsius + "";
        }
        return result;
    }

    /**
     * Rounds to Celsius first and then converts, e.g. 293.4 gives 20, then 20 * 9 / 5 + 32 = 68
     * and "68"; an input of 0 or below gives "".
     */
    private String getFahrFromTemp(float temp) {
        String result = "";
        int celsius = Math.round(temp - 273.15f);
        if (temp > 0) {
            int fahr = Math.round(celsius * 9 / 5f + 32);
            result = fahr + "";
        }
        return result;
    }

    /**
     * Weather source read by the weather overlays for condition, sunrise, sunset, temperature and
     * unit.
     */
    private DataContainer localAddData;

    public void setLocalAddData(DataContainer localAddData) {
        this.localAddData = localAddData;
    }

    /**
     * Draws the day of the month in 36 * modY type, with the upper-cased short weekday in 16 *
     * modY type below it, both centred on the bitmap with hand-tuned offsets.
     */
    private void drawDateDay(Canvas cnv, int x, int y) {
        Paint tPaint = new Paint();
        tPaint.setAntiAlias(true);
        tPaint.setColor(isDim && ((isDim && !isAmbientColorEnabled)) ? Color.WHITE : isDim && isAmbientColorEnabled ? ambientColor : color);
        tPaint.setTypeface(mTypeface);
        tPaint.setAlpha(isDim ? mAmbientAplha + alphaModDim : mMainAlpha + alphaMod);

        Calendar cal = Calendar.getInstance();

        // Both formats use the default locale, and 'EEE' is the short weekday. The results are
        // upper-cased in the default locale.
        SimpleDateFormat day_date = new SimpleDateFormat("d");
        SimpleDateFormat day_week = new SimpleDateFormat("EEE");

        String day_string = day_date.format(cal.getTime());
        String wd_string = day_week.format(cal.getTime()).toUpperCase(Locale.getDefault());

        String day_string_org = day_string;

        // Bars on both sides are included in the measurement, so the width used for centring
        // exceeds the day's own width by a fixed amount that modOffx takes back.
        day_string = "||||||" + day_string + "||||||";

        float modOffx = 39 * modX;

        // "1" uses 41, other single digits 42, "11" 37 and anything else 39, all times modX; small
        // screens then add 2.
        if (day_string_org.equals("1")) {
            modOffx = 41 * modX;
        } else if (day_string_org.length() < 2) {
            modOffx = 42 * modX;
        } else if (day_string_org.equals("11")) {
            modOffx = 37 * modX;
        }

        if (modX < 1) {
            modOffx += 2;
        }

        Rect dBounds = new Rect();

        // Measured at the new paint's default text size, before 36 * modY is set, so txOffset
        // comes from that measurement and not from the size actually drawn.
        tPaint.getTextBounds(day_string, 0, day_string.length(), dBounds);

        // The day is drawn starting at the bitmap centre minus the padded width plus modOffx.
        float txOffset = dBounds.width() - modOffx;
        // Negative and subtracted at the draw, so the day's baseline drops 20 percent of the
        // measured height below centre.
        float tyOffset = (int) (dBounds.height() * -0.2f);

        if (modX < 1) {
            txOffset = txOffset - 6;
        }

        tPaint.setTextSize((int) (36 * modY));
        cnv.drawText(day_string_org, x - txOffset + mainBitmap.getWidth() / 2, y - tyOffset + mainBitmap.getHeight() / 2, tPaint);


        tPaint.setTextSize((int) (16 * modY));
        tPaint.getTextBounds(wd_string, 0, wd_string.length(), dBounds);

        // The weekday is centred on the bitmap, one pixel further left, and one more on small
        // screens.
        txOffset = (int) (dBounds.width() * 0.5f + 1);
        if (modX < 1) {
            txOffset = txOffset + 1;
        }
        // The baseline sits 2.3 weekday heights below centre, e.g. a 12-pixel-high label lands 27
        // pixels below, after the int cast truncates 27.6.
        tyOffset = (int) (dBounds.height() * 2.3f);
        cnv.drawText(wd_string, x - txOffset + mainBitmap.getWidth() / 2, y + tyOffset + mainBitmap.getHeight() / 2, tPaint);
    }

    /**
     * Same layout as drawDateDay with the upper-cased short month name under the day, a base
     * offset of 38 instead of 39, and no small-screen addition to modOffx.
     */
    private void drawDate(Canvas cnv, int x, int y) {
        Paint tPaint = new Paint();
        tPaint.setAntiAlias(true);
        tPaint.setColor(isDim && ((isDim && !isAmbientColorEnabled)) ? Color.WHITE : isDim && isAmbientColorEnabled ? ambientColor : color);
        tPaint.setTypeface(mTypeface);
        tPaint.setAlpha(isDim ? mAmbientAplha + alphaModDim : mMainAlpha + alphaMod);

        Calendar cal = Calendar.getInstance();

        SimpleDateFormat day_date = new SimpleDateFormat("d");
        SimpleDateFormat month_format = new SimpleDateFormat("MMM");

        String day_string = day_date.format(cal.getTime());
        String month_string = month_format.format(cal.getTime()).toUpperCase(Locale.getDefault());

        String day_string_org = day_string;

        day_string = "||||||" + day_string + "||||||";

        float modOffx = 38 * modX;

        if (day_string_org.equals("1")) {
            modOffx = 41 * modX;
        } else if (day_string_org.length() < 2) {
            modOffx = 42 * modX;
        } else if (day_string_org.equals("11")) {
            modOffx = 37 * modX;
        }

        Rect dBounds = new Rect();

        tPaint.getTextBounds(day_string, 0, day_string.length(), dBounds);

        float txOffset = dBounds.width() - modOffx;
        float tyOffset = (int) (dBounds.height() * -0.2f);

        if (modX < 1) {
            txOffset = txOffset - 6;
        }

        tPaint.setTextSize((int) (36 * modY));
        cnv.drawText(day_string_org, x - txOffset + mainBitmap.getWidth() / 2, y - tyOffset + mainBitmap.getHeight() / 2, tPaint);


        tPaint.setTextSize((int) (16 * modY));
        tPaint.getTextBounds(month_string, 0, month_string.length(), dBounds);

        // The month is centred by half its width, two pixels further left on small screens.
        txOffset = (int) (dBounds.width() * 0.5f);
        if (modX < 1) {
            txOffset = txOffset + 2;
        }
        tyOffset = (int) (dBounds.height() * 2.3f);
        cnv.drawText(month_string, x - txOffset + mainBitmap.getWidth() / 2, y + tyOffset + mainBitmap.getHeight() / 2, tPaint);
    }

    /**
     * Uses the same day or night selection and icon caching as drawWeather, but draws only the
     * icon, larger at 90 * modY.
     */
    public void drawWeatherIcon(Canvas cnv, int x, int y) {
        Paint tPaint = new Paint();
        tPaint.setAntiAlias(true);
        tPaint.setColor(isDim && ((isDim && !isAmbientColorEnabled)) ? Color.WHITE : isDim && isAmbientColorEnabled ? ambientColor : color);
        tPaint.setTypeface(mTypeface);
        tPaint.setTextSize((int) (20 * modY));
        tPaint.setFilterBitmap(!isSuperSaveMode);
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));

        long longDiff = getTimeZoneOffset(cal.getTimeInMillis(), TimeZone.getTimeZone("UTC"), TimeZone.getDefault());

        int hh = cal.get(Calendar.HOUR);
        int mm = cal.get(Calendar.MINUTE);
        int diffHour = (int) (longDiff / (1000 * 60 * 60));
        int diffMin = (int) (longDiff / (1000 * 60)) % 60;
        cal.set(Calendar.HOUR, hh - diffHour);
        cal.set(Calendar.MINUTE, mm - diffMin);


        Calendar riseCal = Calendar.getInstance();
        riseCal.setTimeInMillis(localAddData.getWeatherSunrise() - (diffHour * 60 * 60 * 1000 + diffMin * 60 * 1000));
        riseCal.setTimeZone(TimeZone.getTimeZone("UTC"));

        Calendar setCal = Calendar.getInstance();
        // daytime is extended by half an hour after sunset
        float extendDay = 30f / 60;
        setCal.setTimeInMillis(localAddData.getWeatherSunset() - (diffHour * 60 * 60 * 1000 + diffMin * 60 * 1000) + (long) (extendDay * 60 * 60 * 1000));
        setCal.setTimeZone(TimeZone.getTimeZone("UTC"));

        boolean isDay = cal.compareTo(riseCal) >= 0 && cal.compareTo(setCal) <= 0 ? true : false;

        int resId = R.drawable.w00;

        if (WatchFaceUtil.mNightIcons == null || WatchFaceUtil.mDayIcons == null || WatchFaceUtil.mNightIcons.size() == 0 || WatchFaceUtil.mDayIcons.size() == 0) {
            WatchFaceUtil.initIcons();
        }

        if (localAddData.getWeatherShort() != null) {
            try {
                if (isDay) {
                    resId = (int) WatchFaceUtil.mDayIcons.get(localAddData.getWeatherShort().toLowerCase(Locale.ENGLISH));
                } else {
                    resId = (int) WatchFaceUtil.mNightIcons.get(localAddData.getWeatherShort().toLowerCase(Locale.ENGLISH));
                }
            } catch (Exception e) {
                Log.e("WEAIcon", "getIcons: " + e.getMessage() + "WatchFaceUtil.mDayIcons=" + WatchFaceUtil.mDayIcons.size());
            }
        }

        if (!isSuperSaveMode) {
            tPaint.setAntiAlias(true);
        } else {
            tPaint.setAntiAlias(false);
        }

        tPaint.setColorFilter(null);
        ColorFilter cf = new LightingColorFilter(tPaint.getColor(), 1);
        tPaint.setAlpha(isDim ? mAmbientAplha + alphaModDim : mMainAlpha + alphaMod);

        if (weatherIcon == null) {
            weatherIcon = BitmapFactory.decodeResource(mContext.getResources(), resId);
        }

        Rect rectIconWSrc = new Rect();
        rectIconWSrc.set(0, 0, weatherIcon.getWidth(), weatherIcon.getHeight());
        RectF rectIconWDst = new RectF();

        int wIW = (int) (90 * modY);

        int offsetY = (int) (18 * modY);
        // Small screens lower the icon by 30 pixels and move it one pixel left.
        if (modX < 1) {
            offsetY = offsetY + 30;
        }
        int sx = mainBitmap.getWidth() / 2 + x - (int) (1 * modX);
        if (modX < 1) {
            sx = sx - 1;
        }
        int sy = y + offsetY;


        // For modX and modY of 1, x 100, a bitmap width of 120, y 50 and a square icon: sx is 159,
        // sy is 68, and the destination is 114, 68, 204, 158.
        rectIconWDst.set(
                sx - (wIW / 2) * modX,
                (sy) * modY,
                sx + (wIW / 2) * modX,
                (weatherIcon.getHeight() * wIW / weatherIcon.getWidth() + sy) * modY);

        tPaint.setColorFilter(cf);
        tPaint.setAlpha(isDim ? mAmbientAplha + alphaModDim : mMainAlpha + alphaMod);
        cnv.drawBitmap(weatherIcon, rectIconWSrc, rectIconWDst, tPaint);
    }

    /**
     * Prints the temperature with a degree sign and no unit letter in 42 * modY type, centred with
     * the padded-measure method; localAddData.isCelsius picks the unit.
     */
    private void drawWeatherTemp(Canvas cnv, int x, int y) {
        Paint tPaint = new Paint();

        tPaint.setAntiAlias(true);
        tPaint.setColor(isDim && ((isDim && !isAmbientColorEnabled)) ? Color.WHITE : isDim && isAmbientColorEnabled ? ambientColor : color);
        tPaint.setTypeface(mTypeface);
        tPaint.setTextSize((int) (42 * modY));

        int offsetY = (int) (20 * modY);
        int sx = x + mainBitmap.getWidth() / 2;
        int sy = (int) (y + offsetY - 5 * modY);

        String temp = "";
        if (localAddData.isCelsius()) {
            temp = getCelsiusFromTemp(localAddData.getWeatherTemp()) + "°";
        } else {
            temp = getFahrFromTemp(localAddData.getWeatherTemp()) + "°";
        }

        String toCenter = "||||||" + temp + "||||||";

        // The checks run in order: "1°" gives 78, any two-character label 76, "11°" 74, any other
        // label containing 1 gives 75, longer than three characters 73, else 75; so "-12°" stops
        // at the contains check with 75, and an empty conversion gives "°" and 76.
        float modOffx = 75 * modX;
        if (temp.equals("1°")) {
            modOffx = 78 * modX;
        } else if (temp.length() < 3) {
            modOffx = 76 * modX;
        } else if (temp.equals("11°")) {
            modOffx = 74 * modX;
        } else if (temp.contains("1")) {
            modOffx = 75 * modX;
        } else if (temp.length() > 3) {
            modOffx = 73 * modX;
        }

        Rect dBounds = new Rect();
        tPaint.getTextBounds(toCenter, 0, toCenter.length(), dBounds);

        int txOffset = (int) (dBounds.width() * 0.5f);
        // A small positive fraction nudges the baseline down by about 3 percent of the measured
        // height.
        int tyOffset = (int) (dBounds.height() * 0.03f);
        if (modX < 1) {
            txOffset = txOffset + 2;
        }

        tPaint.setAlpha(isDim ? mAmbientAplha + alphaModDim : mMainAlpha + alphaMod);
        cnv.drawText(temp, sx - txOffset + modOffx, mainBitmap.getHeight() / 2 + sy + tyOffset, tPaint);
    }

    /**
     * Prints the initials in 36 * modY type, or 22 * modY when there are more than two characters
     * and no dot, and lifts that smaller text with a negative offset; the string must be non-null.
     */
    private void drawInitials(Canvas cnv, int x, int y, String initials) {
        Paint tPaint = new Paint();

        tPaint.setAntiAlias(true);
        tPaint.setColor(isDim && ((isDim && !isAmbientColorEnabled)) ? Color.WHITE : isDim && isAmbientColorEnabled ? ambientColor : color);
        tPaint.setTypeface(mTypeface);
        tPaint.setTextSize((int) (36 * modY));

        String temp = initials;

        if (temp.length() > 2 && !temp.contains(".")) {
            tPaint.setTextSize((int) (22 * modY));
        }

        int offsetY = (int) (18 * modY);
        int sx = x + mainBitmap.getWidth() / 2;
        int sy = (int) (y + offsetY - 5 * modY);

        String toCenter = "||||||" + temp + "||||||";

        float modOffx = 62 * modX;

        // On small screens an "I" anywhere shifts the text 3 * modX to the left.
        if (temp.contains("I") && modX < 1) {
            modOffx = modOffx - 3 * modX;
        }

        // Longer initials without a dot override the offset to 40 * modX, discarding the "I"
        // adjustment.
        if (temp.length() > 2 && !temp.contains(".")) {
            modOffx = 40 * modX;

            if (temp.contains("I")) {
            }
        }

        Rect dBounds = new Rect();

        tPaint.getTextBounds(toCenter, 0, toCenter.length(), dBounds);

        int txOffset = (int) (dBounds.width() * 0.5f);
        int tyOffset = (int) (dBounds.height() * 0.03f);

        if (temp.length() > 2 && !temp.contains(".")) {
            tyOffset = (int) (dBounds.height() * -0.2f);
        }

        if (modX < 1) {
            txOffset = txOffset + 2;
        }

        // Text draws 20 below the base alpha, e.g. 135 at the defaults.
        tPaint.setAlpha(isDim ? mAmbientAplha + alphaModDim - 20 : mMainAlpha + alphaMod - 20);

        cnv.drawText(temp, sx - txOffset + modOffx, mainBitmap.getHeight() / 2 + sy + tyOffset, tPaint);
    }

    /**
     * Optionally draws the steps icon below the centre, then the count above it, shrinking the
     * font as the number of digits grows.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void drawSteps(Canvas cnv, int x, int y, boolean isColored, boolean isIcon) {
        Paint tPaint = new Paint();

        tPaint.setAntiAlias(true);
        tPaint.setColor(isDim && ((isDim && !isAmbientColorEnabled)) ? Color.WHITE : isDim && isAmbientColorEnabled ? ambientColor : color);
        tPaint.setTypeface(mTypeface);
        tPaint.setTextSize((int) (42 * modY));

        int yob = 0;
        // yob moves the icon down and the text up for short counts: below 1000 it is 3 * modY,
        // below 10000 it is 1, otherwise 0; both uses multiply it by modY again, so at modY 1 the
        // value 3 moves each by 3 pixels.
        if (isIcon) {
            if (mSteps < 1000) {
                yob = (int) (3 * modY);
            } else if (mSteps < 10000) {
                yob = 1;
            }
        }

        String temp = "" + mSteps;

        if (isIcon) {
            if (bat_icon_steps_sc == null) {
                bat_icon_steps = ((BitmapDrawable) mContext.getDrawable(R.drawable.icon_steps)).getBitmap();
                bat_icon_steps_sc = Bitmap.createScaledBitmap(bat_icon_steps, (int) (16 * modX), (int) (24 * modY), true);
            }

            if (isColored) {
                tPaint.setColorFilter(isDim && ((isDim && !isAmbientColorEnabled)) ? null : isDim && isAmbientColorEnabled ? alcf : lcf);
            }
            tPaint.setAlpha(isDim ? mAmbientAplha + alphaModDim - 55 : mMainAlpha + alphaMod - 55);

            // The icon is centred horizontally and placed 25 * modY plus yob * modY below centre.
            cnv.drawBitmap(bat_icon_steps_sc, mainBitmap.getWidth() / 2 + x - bat_icon_steps_sc.getWidth() / 2 - 0 * modX, mainBitmap.getHeight() / 2 + y - bat_icon_steps_sc.getHeight() / 2 + 25 * modY + (yob * modY), tPaint);
        }

        // Cleared so the digits draw in the plain text color even after a colored icon.
        tPaint.setColorFilter(null);

        tPaint.setAlpha(isDim ? mAmbientAplha + alphaModDim - 55 : mMainAlpha + alphaMod - 55);

        // Six or more digits use 20, five use 26, four use 32, and fewer keep 42, all times modY.
        if (temp.length() > 5) {
            tPaint.setTextSize((int) (20 * modY));
        } else if (temp.length() > 4) {
            tPaint.setTextSize((int) (26 * modY));
        } else if (temp.length() > 3) {
            tPaint.setTextSize((int) (32 * modY));
        }

        int offsetY = (int) (20 * modY);
        int sx = x + mainBitmap.getWidth() / 2;
        int sy = (int) (y + offsetY - 5 * modY);

        String toCenter = "||||||" + temp + "||||||";

        // Chosen first from the ones in the string, then overridden by length for four or more
        // digits; e.g. 12345 contains a single 1 and gets 72, then its five digits set 46 * modX,
        // or 48 * modX on small screens.
        float modOffx = 72 * modX;
        if (temp.equals("1")) {
            modOffx = 70 * modX;
        } else if (temp.equals("11")) {
            modOffx = 70 * modX;
        } else if (temp.equals("111")) {
            modOffx = 71 * modX;
        } else if (temp.matches(".*1.*1.*")) {
            modOffx = 71 * modX;
        } else if (temp.contains("1")) {
            modOffx = 72 * modX;
        }


        Rect dBounds = new Rect();
        tPaint.getTextBounds(toCenter, 0, toCenter.length(), dBounds);

        int txOffset = (int) (dBounds.width() * 0.5f);

        int tyOffset = (int) (dBounds.height() * 0.03f);

        if (modX < 1) {
            txOffset = txOffset + 2;
        }

        if (temp.length() > 5) {
            modOffx = 34 * modX;
            if (modX < 1) {
                tyOffset = tyOffset - 6;
            } else {
                tyOffset = tyOffset - 9;
            }
        } else if (temp.length() > 4) {
            modOffx = 46 * modX;
            if (modX < 1) {
                modOffx = 48 * modX;
                tyOffset = tyOffset - 5;
            } else {
                tyOffset = tyOffset - 7;
            }
        } else if (temp.length() > 3) {
            modOffx = 56 * modX;
            if (modX < 1) {
                modOffx = 54 * modX;
                tyOffset = tyOffset - 3;
            } else {
                tyOffset = tyOffset - 5;
            }
        }

        // Replaces the -55 alpha set above, so the digits draw 20 below the base alpha.
        tPaint.setAlpha(isDim ? mAmbientAplha + alphaModDim - 20 : mMainAlpha + alphaMod - 20);

        cnv.drawText(temp, sx - txOffset + modOffx, mainBitmap.getHeight() / 2 + sy + tyOffset - (yob * modY), tPaint);
    }

    /**
     * Prints the whole days left until mTime, with the same ones-based offsets as drawSteps; more
     * than three digits switch to 20 * modY type and a 34 * modX offset.
     */
    private void drawCounterDays(Canvas cnv, int x, int y) {
        Calendar currentTime = Calendar.getInstance();

        Paint tPaint = new Paint();

        tPaint.setAntiAlias(true);
        tPaint.setColor(isDim && ((isDim && !isAmbientColorEnabled)) ? Color.WHITE : isDim && isAmbientColorEnabled ? ambientColor : color);
        tPaint.setTypeface(mTypeface);
        tPaint.setTextSize((int) (42 * modY));

        String temp = countDifferenceDays(currentTime, mTime);

        if (temp.length() > 3) {
            tPaint.setTextSize((int) (20 * modY));
        }

        int offsetY = (int) (20 * modY);
        int sx = x + mainBitmap.getWidth() / 2;
        int sy = (int) (y + offsetY - 5 * modY);

        String toCenter = "||||||" + temp + "||||||";

        float modOffx = 72 * modX;
        if (temp.equals("1")) {
            modOffx = 70 * modX;
        } else if (temp.equals("11")) {
            modOffx = 70 * modX;
        } else if (temp.equals("111")) {
            modOffx = 71 * modX;
        } else if (temp.matches(".*1.*1.*")) {
            modOffx = 71 * modX;
        } else if (temp.contains("1")) {
            modOffx = 72 * modX;
        }


        Rect dBounds = new Rect();
        tPaint.getTextBounds(toCenter, 0, toCenter.length(), dBounds);

        int txOffset = (int) (dBounds.width() * 0.5f);
        int tyOffset = (int) (dBounds.height() * 0.03f);
        if (modX < 1) {
            txOffset = txOffset + 2;
        }

        if (temp.length() > 3) {
            modOffx = 34 * modX;
            if (modX < 1) {
                tyOffset = tyOffset - 6;
            } else {
                tyOffset = tyOffset - 9;
            }
        }

        tPaint.setAlpha(isDim ? mAmbientAplha + alphaModDim - 20 : mMainAlpha + alphaMod - 20);
        cnv.drawText(temp, sx - txOffset + modOffx, mainBitmap.getHeight() / 2 + sy + tyOffset, tPaint);
    }

    /**
     * Same layout as drawCounterDays, showing whole hours left until mTime instead of days.
     */
    private void drawCounterHours(Canvas cnv, int x, int y) {
        Calendar currentTime = Calendar.getInstance();

        Paint tPaint = new Paint();

        tPaint.setAntiAlias(true);
        tPaint.setColor(isDim && ((isDim && !isAmbientColorEnabled)) ? Color.WHITE : isDim && isAmbientColorEnabled ? ambientColor : color);
        tPaint.setTypeface(mTypeface);
        tPaint.setTextSize((int) (42 * modY));

        String temp = countDifferenceHours(currentTime, mTime);

        if (temp.length() > 3) {
            tPaint.setTextSize((int) (20 * modY));
        }

        int offsetY = (int) (20 * modY);
        int sx = x + mainBitmap.getWidth() / 2;
        int sy = (int) (y + offsetY - 5 * modY);

        String toCenter = "||||||" + temp + "||||||";

        float modOffx = 72 * modX;
        if (temp.equals("1")) {
            modOffx = 70 * modX;
        } else if (temp.equals("11")) {
            modOffx = 70 * modX;
        } else if (temp.equals("111")) {
            modOffx = 71 * modX;
        } else if (temp.matches(".*1.*1.*")) {
            modOffx = 71 * modX;
        } else if (temp.contains("1")) {
            modOffx = 72 * modX;
        }


        Rect dBounds = new Rect();
        tPaint.getTextBounds(toCenter, 0, toCenter.length(), dBounds);

        int txOffset = (int) (dBounds.width() * 0.5f);
        int tyOffset = (int) (dBounds.height() * 0.03f);

        if (modX < 1) {
            txOffset = txOffset + 2;
        }

        if (temp.length() > 3) {
            modOffx = 34 * modX;
            if (modX < 1) {
                tyOffset = tyOffset - 6;
            } else {
                tyOffset = tyOffset - 9;
            }
        }

        tPaint.setAlpha(isDim ? mAmbientAplha + alphaModDim - 20 : mMainAlpha + alphaMod - 20);
        cnv.drawText(temp, sx - txOffset + modOffx, mainBitmap.getHeight() / 2 + sy + tyOffset, tPaint);
    }

    /**
     * Integer division truncates toward zero, so 36 hours ahead gives "1" and 23 hours 59 minutes
     * gives "0"; past times clamp to "0", and a null argument gives "".
     */
    private static String countDifferenceDays(Calendar currentTime, Calendar plannedTime) {
        String result = "";
        if (currentTime != null && plannedTime != null) {
            long difference = plannedTime.getTimeInMillis() - currentTime.getTimeInMillis();
            long days = difference / (1000 * 60 * 60 * 24);

            if (days < 0) {
                days = 0;
            }
            result = days + "";
        }
        return result;
    }

    /**
     * Truncates like the day count, so 90 minutes ahead gives "1" and past times give "0".
     */
    private static String countDifferenceHours(Calendar currentTime, Calendar plannedTime) {
        String result = "";
        if (currentTime != null && plannedTime != null) {
            long difference = plannedTime.getTimeInMillis() - currentTime.getTimeInMillis();
            long hours = (difference / (1000 * 60 * 60));

            if (hours < 0) {
                hours = 0;
            }
            result = hours + "";
        }
        return result;
    }

    private static String countDifference(Calendar currentTime, Calendar plannedTime) {
        String result = "";
        if (currentTime != null && plannedTime != null) {
            long difference = plannedTime.getTimeInMillis() - currentTime.getTimeInMillis();
            long days = difference / (1000 * 60 * 60 * 24);
            long minutes = (difference - (days)) / (1000 * 60) % 60;
            long hours = ((difference - (days) - minutes) / (1000 * 60 * 60)) % 24;

            if (days < 0) {
                days = 0;
            }
            if (hours < 0) {
                hours = 0;
            }
            if (minutes < 0) {
                minutes = 0;
            }
            result = days + "    " + hours + "    " + minutes + " ";
        }
        return result;
    }

    /**
     * Draws the current local time centred on the bitmap in three passes: an outer glow in the
     * main or ambient color, a thinner black outer blur, then the solid digits.
     */
    private void drawTime(Canvas cnv, int x, int y) {
        Paint tPaint = new Paint();
        tPaint.setFilterBitmap(true);
        tPaint.setAntiAlias(true);
        tPaint.setTypeface(tf);

        tPaint.setAntiAlias(true);
        // The glow uses ambientColor only when dimmed with ambient color enabled; dimming alone
        // keeps the main color here, while the final pass turns white.
        tPaint.setColor(isDim && isAmbientColorEnabled ? ambientColor : color);
        if (isAlphaDigital) {
            tPaint.setAlpha(isDim ? mAmbientAplha + alphaModDim : mMainAlpha + alphaMod);
        }
        tPaint.setTextSize(40 * modY);

        // 12-hour mode follows the system time format setting for this context.
        boolean is12h = !DateFormat.is24HourFormat(mContext);
        int mHour;
        int mMin;

        Calendar myTime = Calendar.getInstance();

        if (myTime == null) {
            myTime = Calendar.getInstance();
        }

        mHour = myTime.get(Calendar.HOUR_OF_DAY);
        mMin = myTime.get(Calendar.MINUTE);

        // 0 becomes 12 and 13 to 23 become 1 to 11, while 12 stays 12; e.g. 15:07 becomes 3:07.
        if (is12h) {
            if (mHour == 0) {
                mHour = 12;
            }
            if (mHour > 12) {

                mHour = mHour % 12;
            }
        }

        String time = (isLeadingZero ? Tools.normalize(mHour) : mHour) + ":" + Tools.normalize(mMin);

        Rect bounds = new Rect();
        tPaint.getTextBounds(time, 0, time.length(), bounds);

        // Horizontal centring uses half the measured width of the time string.
        int x_offset = bounds.width() / 2;
        int y_offset = (bounds.height() / 2);

        // Subtracted at draw time, so the baseline sits 10 * modY below the bitmap centre, e.g. 10
        // pixels at modY 1.
        int offsetY = (int) (-10 * modY);

        int sx = x + mainBitmap.getWidth() / 2;
        int sy = y + mainBitmap.getHeight() / 2;

        // glow and dark outline behind the digits
        tPaint.setMaskFilter(new BlurMaskFilter(4 * modX, BlurMaskFilter.Blur.OUTER));
        cnv.drawText(time, sx - x_offset, sy - offsetY, tPaint);

        tPaint.setColor(Color.BLACK);
        if (isAlphaDigital) {
            tPaint.setAlpha(isDim ? mAmbientAplha + alphaModDim : mMainAlpha + alphaMod);
        }
        // The black pass uses a 2 * modX blur, half the glow's radius, and the mask filter is
        // cleared afterwards so the solid passes stay sharp.
        tPaint.setMaskFilter(new BlurMaskFilter(2 * modX, BlurMaskFilter.Blur.OUTER));
        cnv.drawText(time, sx - x_offset, sy - offsetY, tPaint);
        tPaint.setMaskFilter(null);

        tPaint.setColor(isDim && ((isDim && !isAmbientColorEnabled)) ? Color.WHITE : isDim && isAmbientColorEnabled ? ambientColor : color);
        if (isAlphaDigital) {
            tPaint.setAlpha(isDim ? mAmbientAplha + alphaModDim : mMainAlpha + alphaMod);
        }

        // Drawing the digits twice at one spot layers their translucent edge pixels, and any
        // reduced alpha, a second time, which makes them denser.
        cnv.drawText(time, sx - x_offset, sy - offsetY, tPaint);
        cnv.drawText(time, sx - x_offset, sy - offsetY, tPaint);
    }

    /**
     * Draws the time as drawTime does but placed closer to the centre, then a short date line
     * below it; both texts are drawn twice.
     */
    private void drawTimeDate(Canvas cnv, int x, int y) {
        Paint tPaint = new Paint();
        tPaint.setFilterBitmap(true);
        tPaint.setAntiAlias(true);
        tPaint.setTypeface(tf);

        tPaint.setAntiAlias(true);
        tPaint.setColor(isDim && isAmbientColorEnabled ? ambientColor : color);
        if (isAlphaDigital) {
            tPaint.setAlpha(isDim ? mAmbientAplha + alphaModDim : mMainAlpha + alphaMod);
        }
        tPaint.setTextSize(40 * modY);

        boolean is12h = !DateFormat.is24HourFormat(mContext);

        int mHour;
        int mMin;

        Calendar myTime = Calendar.getInstance();

        if (myTime == null) {
            myTime = Calendar.getInstance();
        }

        mHour = myTime.get(Calendar.HOUR_OF_DAY);
        mMin = myTime.get(Calendar.MINUTE);

        if (is12h) {
            if (mHour == 0) {
                mHour = 12;
            }
            if (mHour > 12) {
                mHour = mHour % 12;
            }
        }

        String time = (isLeadingZero ? Tools.normalize(mHour) : mHour) + ":" + Tools.normalize(mMin);

        Rect bounds = new Rect();
        tPaint.getTextBounds(time, 0, time.length(), bounds);

        int x_offset = bounds.width() / 2;
        int y_offset = (bounds.height() / 2);

        int offsetY = (int) (-10 * modY);

        int sx = x + mainBitmap.getWidth() / 2;
        int sy = y + mainBitmap.getHeight() / 2;

        // offsetY ends at -10 * modY + 8, e.g. -2 at modY 1, putting the baseline 2 pixels below
        // centre; "bottom" subtracts 14 more, giving 16 below.
        offsetY = offsetY + 8;
        if (position.equals("bottom")) {
            offsetY = offsetY - 14;
        }

        // glow and dark outline behind the digits
        tPaint.setMaskFilter(new BlurMaskFilter(4 * modX, BlurMaskFilter.Blur.OUTER));
        cnv.drawText(time, sx - x_offset, sy - offsetY, tPaint);

        tPaint.setColor(Color.BLACK);
        if (isAlphaDigital) {
            tPaint.setAlpha(isDim ? mAmbientAplha + alphaModDim : mMainAlpha + alphaMod);
        }
        tPaint.setMaskFilter(new BlurMaskFilter(2 * modX, BlurMaskFilter.Blur.OUTER));
        cnv.drawText(time, sx - x_offset, sy - offsetY, tPaint);
        tPaint.setMaskFilter(null);

        tPaint.setColor(isDim && ((isDim && !isAmbientColorEnabled)) ? Color.WHITE : isDim && isAmbientColorEnabled ? ambientColor : color);
        if (isAlphaDigital) {
            tPaint.setAlpha(isDim ? mAmbientAplha + alphaModDim : mMainAlpha + alphaMod);
        }

        cnv.drawText(time, sx - x_offset, sy - offsetY, tPaint);
        cnv.drawText(time, sx - x_offset, sy - offsetY, tPaint);

        Calendar cal = Calendar.getInstance();

        // Month, day and weekday in the default locale; German puts the weekday first.
        SimpleDateFormat day_date = new SimpleDateFormat("MMM dd EEE");

        if (Locale.getDefault().getLanguage().equals("de")) {
            day_date = new SimpleDateFormat("EEE dd MMM");
        }

        String day_string = day_date.format(cal.getTime());
        String day_string_org = day_string;
        day_string = "||||||" + day_string + "||||||";

        float modOffx = 29 * modX;

        // The date uses 16 * modY type and keeps the paint's color and alpha from the time's last
        // pass.
        tPaint.setTextSize((int) (16 * modY));

        Rect dBounds = new Rect();
        tPaint.getTextBounds(day_string, 0, day_string.length(), dBounds);

        // Centred on the canvas's horizontal middle, xBounds / 2, rather than on the element's x,
        // using half the padded width less 29 * modX.
        float txOffset = dBounds.width() / 2 - modOffx;
        // Puts the date baseline 20 * modY below sy, or 34 pixels below for "bottom" at modY 1.
        float tyOffset = -20 * modY;


        if (position.equals("bottom")) {
            tyOffset = tyOffset - 14;
        }

        cnv.drawText(day_string_org, xBounds / 2 - txOffset, sy - tyOffset, tPaint);
        cnv.drawText(day_string_org, xBounds / 2 - txOffset, sy - tyOffset, tPaint);
    }
}
