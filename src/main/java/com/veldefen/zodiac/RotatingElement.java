package com.veldefen.zodiac;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.veldefen.zodiac.graphics.DataContainer;
import com.veldefen.zodiac.graphics.DrawableObject;

/**
 * Class for rotating elements of drawing (main hands)
 */
public class RotatingElement implements DrawableObject {

    /**
     * Alpha out of 255, used only when dim is enabled and the element is dimmed.
     */
    private static final int AMBIENT_ALPHA = 180;
    private static final int MAIN_ALPHA = 255;

    private int mMainAlpha;
    private int mAmbientAplha;
    private boolean isForceRedraw;
    private boolean isSuperSaver;
    private float mRotation = 0;
    private boolean isHand = false;
    private boolean isRotateBySide = false;


    /**
     * Defaults match the 320 px reference size that modX and modY are scaled against.
     */
    private int yBounds = 320;
    private int xBounds = 320;
    private float modX = 1;
    private float modY = 1;
    private int xOffset;
    private int yOffset;

    private int xCoord = 0;
    private int yCoord;

    private int width = 320;
    private int orgHeigth = 320;
    private int heigth = 320;

    private boolean isDim;
    private boolean isDimEnabled;

    private int color = Color.parseColor("#d70c0c");
    private boolean isAmbientColorEnabled = false;
    private int ambientColor = Color.WHITE;

    private String mFonts;
    private Typeface mTypeface;
    private Bitmap mainBitmap;
    private Bitmap ambientBitmap;
    private Context mContext;
    private Paint mPaint;
    private LightingColorFilter lf;
    private boolean isColorFilter = false;
    private DataContainer localAddData;

    public void setLocalAddData(DataContainer localAddData) {
        this.localAddData = localAddData;
    }

    public Paint getmPaint() {
        return mPaint;
    }

    /**
     * /* C'Tor, single CanvasElement type - bitmap on canvas
     *
     * @param context       - context
     * @param bitmap        - main bitmap (mandatory)
     * @param ambientBitmap - ambient mode bitmap (optional (null))
     */
    public RotatingElement(Context context, Bitmap bitmap, Bitmap ambientBitmap) {
        // Alphas are stored before the paint is set to the main alpha, so a new element draws
        // opaque until dimmed.
        super();
        this.mContext = context;
        setMainBitmap(bitmap);
        setAmbientBitmap(ambientBitmap);

        mPaint = new Paint();
        setAmbientAlpha(AMBIENT_ALPHA);
        setMainAlpha(MAIN_ALPHA);
        mPaint.setAlpha(mMainAlpha);
        // Bitmap filtering smooths the bitmap when it is drawn rotated.
        mPaint.setFilterBitmap(true);
    }

    /**
     * /* Sets rotation axis with frame rotation instead of bitmap rotation
     *
     * @param isRotateBySide - if true, frame is rotated instead of bitmap
     */
    public void setRotateBySide(boolean isRotateBySide) {
        this.isRotateBySide = isRotateBySide;
    }

    /**
     * /* Set hand-like behavior for rotation
     *
     * @param isHand - is hand rotation behavior
     */
    public void setHand(boolean isHand) {
        this.isHand = isHand;
    }

    /**
     * This element never exposes a bitmap; callers get null for every index.
     */
    @Override
    public Bitmap getBitmap(int i, boolean isOffset) {
        return null;
    }

    /**
     * Draw work method
     *
     * @param canvas - canvas, as indirect parent
     */
    @Override
    public void drawBitmap(Canvas canvas) {
        // Both branches pick the color the same way: ambientColor only while dimmed with ambient
        // color enabled. Only the alpha depends on isDimEnabled.
        if (isDimEnabled && isDim) {
            setPaintColor(isDim && isAmbientColorEnabled ? ambientColor : color);
            mPaint.setAlpha(mAmbientAplha);
        } else {
            setPaintColor(isDim && isAmbientColorEnabled ? ambientColor : color);
            mPaint.setAlpha(mMainAlpha);
        }

        // Centres the bitmap in the element box, e.g. width 320, bitmap 40 px wide, xOffset 0
        // gives x = 140. Hands are not centred vertically: their top edge sits at yOffset.
        int x = (width - mainBitmap.getWidth()) / 2 + xOffset;
        int y = (isHand) ? (yOffset) : (heigth - mainBitmap.getHeight()) / 2 + yOffset;

        // save/restore keeps this rotation from carrying over to elements drawn later on the same
        // canvas.
        canvas.save();
        // This overrides any filter set by setPaintColor above. It is cleared when dimmed without
        // ambient color, and cleared when filtering is off unless dimmed with ambient color.
        // Otherwise lf is applied, which may be null.
        if (!isAmbientColorEnabled && isDim) {
            mPaint.setColorFilter(null);
        } else if ((!isColorFilter && (!isDim || !isAmbientColorEnabled))) {
            mPaint.setColorFilter(null);
        } else {
            mPaint.setColorFilter(lf);
        }
        // Rotates the whole frame around the screen centre and draws at the origin, so x, y and
        // the offsets are ignored.
        if (isRotateBySide) {
            canvas.rotate(mRotation, xBounds / 2, yBounds / 2);
            canvas.drawBitmap(mainBitmap, 0, 0, mPaint);
        } else {
            // Hands pivot on the screen centre; other elements pivot on the centre of their own
            // box.
            canvas.rotate(mRotation, (isHand) ? xBounds / 2 : width / 2, (isHand) ? yBounds / 2 : heigth / 2);
            canvas.drawBitmap(mainBitmap, x, y, mPaint);
        }
        canvas.restore();
    }

    /**
     * /* Changes fonts in case of typography-based DrawableObject
     *
     * @param fonts - fonts to set
     */
    @Override
    public void changeFonts(String fonts) {
        mFonts = fonts;
    }

    /**
     * Sets screen bounds accordingly screen size and density
     *
     * @param xBounds - proper width
     * @param yBounds - proper height
     */
    @Override
    public void setBounds(int xBounds, int yBounds) {
        setxBounds(xBounds);
        setyBounds(yBounds);
    }

    /**
     * /* x-axis bounds setter
     *
     * @param xBounds - screen width for implementing resolution-independency
     */
    public void setxBounds(int xBounds) {
        this.xBounds = xBounds;
        // Scale against the 320 px reference, e.g. 480 px gives modX = 1.5.
        this.modX = (float) xBounds / 320;
    }


    /**
     * /* y-axis bounds setter
     *
     * @param yBounds - screen height for implementing resolution-independency
     */
    public void setyBounds(int yBounds) {
        this.yBounds = yBounds;
        this.modY = (float) yBounds / 320;
        // Uses the current heigth and yOffset, so set those before the bounds. Example: 320 / 2 -
        // 320 + 0 = -160.
        this.yCoord = yBounds / 2 - heigth + yOffset;
    }

    /**
     * /* Y-offset setter
     *
     * @param yOffset - y-axis offset
     */
    @Override
    public void setyOffset(int yOffset) {
        this.yOffset = yOffset;
    }


    /**
     * /* X-offset setter
     *
     * @param xOffset - x-axis offset
     */
    @Override
    public void setxOffset(int xOffset) {
        this.xOffset = xOffset;
    }


    /**
     * /* x-position setter
     *
     * @param xCoord - x-axis coordinate
     */
    @Override
    public void setxCoord(int xCoord) {
        this.xCoord = xCoord;
    }

    /**
     * /* y-position setter
     *
     * @param yCoord - y-axis coordinate
     */
    @Override
    public void setyCoord(int yCoord) {
        this.yCoord = yCoord;
    }

    /**
     * /* Dimensions setter
     *
     * @param width  - object width
     * @param height - object height
     */
    @Override
    public void setDimensions(int width, int height) {
        setWidth(width);
        setHeigth(height);
    }

    /**
     * /* Width setter
     *
     * @param width - object width
     */
    @Override
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * /* Height setter
     *
     * @param heigth - object height
     */
    @Override
    public void setHeigth(int heigth) {
        this.heigth = heigth;
    }

    /**
     * /* Rotation setter
     *
     * @param rotation - rotation angle
     */
    @Override
    public void setRotation(float rotation) {
        this.mRotation = rotation;
    }

    /**
     * /* Color setter
     *
     * @param color - color int value
     */
    @Override
    public void setColor(int color) {
        // Stores the color for later draws; setPaintColor changes only the paint.
        this.color = color;
        mPaint.setColor(color);
        if (isColorFilter) {
            setColorForFilter();
        }
    }

    /**
     * Paint color setter and colorFilter setter at once
     *
     * @param color - next paint color
     */
    public void setPaintColor(int color) {
        mPaint.setColor(color);
        if (isColorFilter) {
            setColorForFilter();
        }
    }

    @Override
    public void doTint() {
        // lf may be null, in which case this removes the filter.
        mPaint.setColorFilter(lf);
    }

    /**
     * /* Setter for parent method for setting colorFilter flag
     *
     * @param isColorFilter - should object be colorFiltered or not
     */
    @Override
    public void setIsColorFilter(boolean isColorFilter) {
        this.isColorFilter = isColorFilter;
        // Turning filtering off drops lf only when ambient color is disabled; turning it on
        // rebuilds lf from the current color.
        if (!this.isColorFilter && !isAmbientColorEnabled) {
            createColorFilterNull();
        }
        if (this.isColorFilter) setColorForFilter();
    }

    /**
     * /* Removes color filter from paint
     */
    public void createColorFilterNull() {
        lf = null;
        doTint();
    }

    @Override
    public void createColorFilter() {
        // Multiplies pixel channels by the chosen color. ambientColor is used only while dimmed
        // with ambient color enabled.
        lf = new LightingColorFilter(isDim && isAmbientColorEnabled ? ambientColor : color, 1);
    }


    /**
     * /* Creates new color filter with actual color and applies it to paint
     */
    @Override
    public void setColorForFilter() {
        createColorFilter();
        doTint();
    }

    /* (non-Javadoc)
     * @see com.veldefen.zodiac.graphics.DrawableObject#setAmbientAlpha(int)
     */
    @Override
    public void setAmbientAlpha(int ambientAlpha) {
        this.mAmbientAplha = ambientAlpha;
    }

    /**
     * /* Main-mode alpha for poaint setter
     *
     * @param mainAlpha - alpha int value
     */
    @Override
    public void setMainAlpha(int mainAlpha) {
        this.mMainAlpha = mainAlpha;
    }

    /**
     * /* Force redraw setter
     *
     * @param forceRedraw - redraw flag
     */
    @Override
    public void setForceRedraw(boolean forceRedraw) {
        this.isForceRedraw = forceRedraw;
    }

    /**
     * /* Main mode bitmap setter for a single CanvasElement object
     *
     * @param bitmap - main drawable bitmap
     */
    @Override
    public void setMainBitmap(Bitmap bitmap) {
        this.mainBitmap = bitmap;
    }

    /**
     * /* Ambient-mode bitmap setter for a single CanvasElement object
     *
     * @param bitmap - ambient-mode (supplemental) bitmap
     */
    @Override
    public void setAmbientBitmap(Bitmap bitmap) {
        this.ambientBitmap = bitmap;
    }

    /**
     * Dimmable mode setter
     *
     * @param isDimEnabled - flag represents if bitmap is dimmed in ambient mode
     */
    @Override
    public void setIsDimEnabled(boolean isDimEnabled) {
        this.isDimEnabled = isDimEnabled;
    }

    /**
     * Super-saver setter, sets extra-power-saving mode for ambient flag and therefore for ambient drawables
     *
     * @param isSaverEnabled - should drawable be drawn in extra-power-saving mode
     */
    @Override
    public void setIsSaverEnabled(boolean isSaverEnabled) {
        this.isSuperSaver = isSaverEnabled;
    }

    /* (non-Javadoc)
     * @see com.veldefen.zodiac.graphics.DrawableObject#setmRotation(float)
     */
    @Override
    public void setmRotation(float mRotation) {
        this.mRotation = mRotation;
    }

    /**
     * /* Ambient-mode alpha setter for paint
     *
     * @param mAmbientAplha - ambient alpha number
     */
    @Override
    public void setmAmbientAplha(int mAmbientAplha) {
        this.mAmbientAplha = mAmbientAplha;
    }

    /**
     * /* Main-mode alpha setter for paint
     *
     * @param mMainAlpha - main alpha number
     */
    @Override
    public void setmMainAlpha(int mMainAlpha) {
        this.mMainAlpha = mMainAlpha;
    }

    /**
     * /* Extra-power-saving (power-saving in time of ambient mode) mode setter
     *
     * @param isSuperSaver - extra-power-saving mode flag
     */
    @Override
    public void setSuperSaver(boolean isSuperSaver) {
        this.isSuperSaver = isSuperSaver;
    }

    /**
     * Dim enabled mode setter. When enabled, drawing uses the ambient alpha while in ambient mode
     *
     * @param isDimEnabled - flag which determines if ambient alpha is used in ambient mode
     */
    @Override
    public void setDimEnabled(boolean isDimEnabled) {
        this.isDimEnabled = isDimEnabled;
    }

    /**
     * Sets main/ambient mode for drawing.
     *
     * @param dimMode - ambient/non ambient
     */
    @Override
    public void setDim(boolean dimMode) {
        this.isDim = dimMode;
        // Only rebuilds lf; the paint picks it up in the next drawBitmap.
        createColorFilter();
    }

    /**
     * Sets ambient color for drawable
     *
     * @param ambientColor - ambient drawable color value
     */
    @Override
    public void setAmbientColor(int ambientColor) {
        this.ambientColor = ambientColor;
    }


    /**
     * Colorfiltered ambient/non ambient mode
     *
     * @param ambientColorEnabled - if true, then ambient mode will be color filtered with the ambient color
     */
    @Override
    public void setAmbientColorEnabled(boolean ambientColorEnabled) {
        this.isAmbientColorEnabled = ambientColorEnabled;
    }
}
