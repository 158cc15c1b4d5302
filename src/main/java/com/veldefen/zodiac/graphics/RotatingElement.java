/*
 * Draws one bitmap onto a Canvas, rotated by an angle about a chosen pivot, with paint colour,
 * alpha and a LightingColorFilter picked from the dim and ambient-colour flags. Setters store
 * geometry and state in fields, and drawBitmap reads them on every call. Colour lives in two
 * places: the color and ambientColor fields, and the lf filter, which createColorFilter rebuilds
 * from them. Sizes and bounds default to a 320-pixel square, and setxBounds and setyBounds derive
 * scale factors against that base.
 */
package com.veldefen.zodiac.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;

public class RotatingElement implements DrawableObject {
    private int orgHeigth = 320;
    private int color = Color.parseColor("#d70c0c");
    private boolean isAmbientColorEnabled = false;
    private int ambientColor = Color.WHITE;
    private boolean isColorFilter = false;
    /**
     * Null until createColorFilter runs; drawBitmap may set it on the paint as it is, and a null
     * filter means no tint.
     */
    private LightingColorFilter lf;
    private Context mContext;
    private float mRotation = 0;
    private Paint mPaint;
    private int xCoord = 0;
    private int yCoord;
    private int width = 320;
    private int heigth = 320;
    private String mFonts;
    private Typeface mTypeface;
    private int yBounds = 320;
    private int xBounds = 320;
    private boolean isDimEnabled;
    private boolean isDim;
    private boolean isForceRedraw;
    private boolean isHand = false;
    private float modX = 1;
    private float modY = 1;
    /**
     * Alpha values in the Paint range 0 to 255; the constructor sets them to MAIN_ALPHA and
     * AMBIENT_ALPHA.
     */
    private int mMainAlpha;
    private int mAmbientAplha;
    private boolean isRotateBySide = false;
    private boolean isSuperSaver;
    private static final int MAIN_ALPHA = 255;
    private static final int AMBIENT_ALPHA = 180;
    private Bitmap mainBitmap;
    private Bitmap ambientBitmap;
    private int yOffset;
    private int xOffset;
    private DataContainer localAddData;

    public void setLocalAddData(DataContainer allData) {
        localAddData = allData;
    }

    public Paint getmPaint() {
        return mPaint;
    }

    public RotatingElement(Context context, Bitmap mainbitmap, Bitmap ambientBitmap) {
        mContext = context;
        // mainBitmap must be non-null before drawBitmap, which reads its width and height.
        setMainBitmap(mainbitmap);
        setAmbientBitmap(ambientBitmap);
        mPaint = new Paint();
        setAmbientAlpha(AMBIENT_ALPHA);
        setMainAlpha(MAIN_ALPHA);
        mPaint.setAlpha(mMainAlpha);
        mPaint.setFilterBitmap(true);

    }

    public void setRotateBySide(boolean rotateBySide) {
        isRotateBySide = rotateBySide;
    }

    public void setHand(boolean hand) {
        isHand = hand;
    }

    public Bitmap getBitmap(int bitmap, boolean isTimeRing) {
        return null;
    }

    public void drawBitmap(Canvas canvas) {

        // Ambient alpha is used only when dimming is enabled and the element is dimmed; dimmed
        // with dimming disabled keeps the main alpha, but both branches choose the colour the same
        // way, so it can still take the ambient colour.
        if ((isDimEnabled) && (isDim)) {
            // setPaintColor also rebuilds and applies lf when isColorFilter is set, so the filter
            // follows the colour chosen here.
            setPaintColor(isDim && (isAmbientColorEnabled) ? (ambientColor) : (color));
            mPaint.setAlpha(mAmbientAplha);

        }
        else {
            setPaintColor(isDim && (isAmbientColorEnabled) ? (ambientColor) : (color));
            mPaint.setAlpha(mMainAlpha);
        }

        // Centres the bitmap horizontally: width 320, bitmap 40 wide and xOffset 0 give x = 140;
        // an odd difference is truncated by integer division.
        int x = (width - mainBitmap.getWidth()) / 2 + xOffset;
        int y;
        if (isHand) {
            // Hands are placed at yOffset without vertical centring; their rotation pivot is the
            // bounds centre below.
            y = (yOffset);
                } else {
            y = (heigth - mainBitmap.getHeight()) / 2 + yOffset;
        }

        // save and restore keep this rotation from affecting anything drawn on the canvas
        // afterwards.
        canvas.save();

        // Tint only when a filter is set or the ambient colour applies in dim mode
        if (((!isAmbientColorEnabled && isDim))) {
            // Dimmed without ambient colour draws untinted even when isColorFilter is set.
            mPaint.setColorFilter(null);
        } else {
                if (isColorFilter || (isDim && isAmbientColorEnabled)) {
                    mPaint.setColorFilter(lf);
                } else {

                    mPaint.setColorFilter(null);
                }
            }

        if (isRotateBySide) {
            // Rotates about the bounds centre and draws at the origin, so x, y and both offsets
            // are ignored.
            canvas.rotate(mRotation, xBounds/2, yBounds/2);
            canvas.drawBitmap(mainBitmap, 0, 0, mPaint);
        }

        else {
            // Hands pivot on the bounds centre, other elements on the centre of their own width
            // and height; bounds 400 by 400 give a hand the pivot (200, 200).
            canvas.rotate(mRotation, isHand ? xBounds/2 : width / 2, isHand ? yBounds/2 : heigth / 2);
            canvas.drawBitmap(mainBitmap, x, y, mPaint);
        }
        canvas.restore();
    }

    public void changeFonts(String font) {
        mFonts = font;
    }

    public void setBounds(int xb, int yb) {
        setxBounds(xb);
        setyBounds(yb);
    }

    public void setxBounds(int xBounds) {
        this.xBounds = xBounds;
        // Scale against the 320 base: bounds 400 give modX = 1.25.
        modX = (float)xBounds/320;
    }


    public void setyBounds(int yBounds) {
        this.yBounds = yBounds;
        modY = (float)yBounds/320;
        // Uses the current heigth and yOffset, so later setHeigth or setyOffset calls do not
        // update yCoord; yBounds 320, heigth 100 and yOffset 0 give 160 - 100 + 0 = 60.
        yCoord = yBounds/2 - heigth + yOffset;
    }

    public void setyOffset(int yOffset) {
        this.yOffset = yOffset;
    }

    public void setxOffset(int xOffset) {
        this.xOffset = xOffset;
    }

    public void setxCoord(int xCoord) {
        this.xCoord = xCoord;
    }

    public void setyCoord(int yCoord) {
        this.yCoord = yCoord;
    }

    public void setDimensions(int w, int h) {
        setWidth(w);
        setHeigth(h);
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeigth(int heigth) {
        this.heigth = heigth;
    }

    public void setRotation(float rot) {
        mRotation = rot;
    }

    public void setColor(int color) {
        // Stores the base colour and puts it on the paint; with filtering on, lf is rebuilt (from
        // ambientColor instead when dimmed with ambient colour enabled) and applied.
        this.color = color;
        mPaint.setColor(color);
        if (isColorFilter) setColorForFilter();
    }

    public void setPaintColor(int color) {
        // Unlike setColor, leaves the color field untouched, so drawBitmap can switch between the
        // main and ambient colour without losing the base one.
        mPaint.setColor(color);
        if (isColorFilter) setColorForFilter();
    }

    public void doTint() {
        // Sets lf on the paint even when it is null, which removes any tint.
        mPaint.setColorFilter(lf);
    }

    public void setIsColorFilter(boolean isColorFilter) {
        this.isColorFilter = isColorFilter;
        // The filter is cleared only when neither flag is on; with ambient colour enabled lf is
        // kept so dimmed draws can still be tinted.
        if (((!isColorFilter) && (!isAmbientColorEnabled))) createColorFilterNull();
        if (isColorFilter) setColorForFilter();
	}

    public void createColorFilterNull() {
        lf = null;
        doTint();
    }
    public void createColorFilter() {
        // LightingColorFilter multiplies each pixel's RGB by the chosen colour, so white parts of
        // the bitmap take that colour.
        lf = new LightingColorFilter(isDim && (isAmbientColorEnabled) ? (ambientColor) : (color), 1);
    }

    public void setColorForFilter() {
        createColorFilter();
        doTint();
    }


    public void setAmbientAlpha(int alpha) {
        mAmbientAplha = alpha;
    }

    public void setMainAlpha(int alpha) {
        mMainAlpha = alpha;
    }

    public void setForceRedraw(boolean isForceRedraw) {
        this.isForceRedraw = isForceRedraw;
    }

    public void setMainBitmap(Bitmap bitmap) {
        mainBitmap = bitmap;
    }

    public void setAmbientBitmap(Bitmap bitmap) {
        ambientBitmap = bitmap;
    }

    public void setIsDimEnabled(boolean isEnabled) {
        isDimEnabled = isEnabled;
    }

    public void setIsSaverEnabled(boolean isEnabled) {
        isSuperSaver = isEnabled;
    }

    public void setmRotation(float rot) {
        mRotation = rot;
    }

    public void setmAmbientAplha(int alpha) {
        mAmbientAplha = alpha;
    }

    public void setmMainAlpha(int alpha) {
        mMainAlpha = alpha;
    }

    public void setSuperSaver(boolean isSuperSaver) {
        this.isSuperSaver = isSuperSaver;
    }

    public void setDimEnabled(boolean isDim) {
        this.isDimEnabled = isDim;
    }

    public void setDim(boolean isDim) {
        this.isDim = isDim;
        // Rebuilds lf for the new dim state but does not put it on the paint; drawBitmap does that
        // at the next draw when tinting applies.
        createColorFilter();
    }

    public void setAmbientColor(int amb) {
        // Like setAmbientColorEnabled, this does not rebuild lf, which keeps its old colour until
        // createColorFilter runs again, for example through setDim, or setColor with filtering on.
        ambientColor = amb;
    }

    public void setAmbientColorEnabled(boolean amb) {
        isAmbientColorEnabled = amb;
    }


}
