/*
 * Builds shared drawing resources for a preview: the constructor loads two typefaces from the
 * app's assets, creates a fresh Time and DataContainer, and configures the paints used for
 * bitmaps, outlines, arcs and numerals. The bitmap, RotatingElement and GlassElement fields are
 * left null by the constructor, and the tint paints get only bitmap filtering, with no colour or
 * filter. myAllData is public, so code holding this object can fill in weather data directly.
 */
package com.veldefen.zodiac.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.format.Time;

public class PreviewImage {


Paint pulsingPaint;
Paint simplePaint;

Bitmap mMainBackgroundTime;
Bitmap mMainBackgroundTimeRing;
Bitmap mMainBackgroundSquare;
Bitmap mMainBackgroundSquareTime;
Bitmap mMainBackgroundSquareTimeRing;
Bitmap mMainBackground;
private Context cx;
String leftArc = "phone battery";
String rightArc = "watch battery";
String alphaLevel = "standard";
private Paint paintGrayLine;
private Paint paintWhite;
private Paint zodiacPaint;
private Typeface zodiacTf;
Paint paintTintDim;
Paint paintTintNormal;
Paint paintTintDimSigns;
Paint paintTintDimSignsRing;
Paint paintTintNormalSigns;
Paint paintTintNormalSignsRing;
Paint paintNumbersNormal;
Paint paintNumbersDim;
Paint bitmapPaint;

RectF mainRectF;
Path mainPath;

Bitmap mAmbientBackground;
Bitmap mAmbientBackgroundSquare;
/**
 * Field initializers run before the constructor body, so these scale factors are already 1 when
 * the stroke widths are set: 4 * modY gives 4 and 6 * modY gives 6.
 */
float modX = 1;
float modY = 1;

Typeface type;
Typeface typeNumbers;
    Time mTime;
    RotatingElement mSecondsObjectBackground;
    RotatingElement mSecondsObject;
    RotatingElement mHourObject;
    RotatingElement mHourObjectAccent;
    RotatingElement mMinuteObject;
    RotatingElement mMinuteObjectAccent;
    RotatingElement accArcs;
    RotatingElement accArcsSquare;
    RotatingElement accArcsOuter;
    RotatingElement accArcsOuterSquare;
    RotatingElement dotColor;
    RotatingElement dotColorOverlay;
    RotatingElement dotBackgound;
    GlassElement glassTop;
    GlassElement glassLeft;
    GlassElement glassRight;
    GlassElement glassBottom;
    public DataContainer myAllData;

    public PreviewImage(Context context) {
        cx = context;
        mTime = new Time();
        myAllData = new DataContainer();
        // createFromAsset reads from the packaged assets, and a missing font file fails at
        // construction, so both files must ship under assets/fonts.
        type = Typeface.createFromAsset(cx.getAssets(), "fonts/DIN-Alternate-Bold.ttf");
        typeNumbers = Typeface.createFromAsset(cx.getAssets(), "fonts/good_times_rg.ttf");

        bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(true);

        paintWhite = new Paint();
        paintWhite.setColor(Color.parseColor("#b5b6b5"));
        paintWhite.setAntiAlias(true);

        paintGrayLine = new Paint();
        paintGrayLine.setColor(Color.parseColor("#c0c0c0"));
        paintGrayLine.setAntiAlias(true);
        // Stroke style draws outlines; no stroke width is set, so it stays at the Paint default of
        // 0, which Android draws as a one-pixel hairline.
        paintGrayLine.setStyle(Paint.Style.STROKE);
        paintGrayLine.setAntiAlias(true);

        simplePaint = new Paint();
        simplePaint.setAntiAlias(true);
        simplePaint.setStyle(Paint.Style.STROKE);

        simplePaint.setStrokeWidth(4 * modY);

        pulsingPaint = new Paint();
        pulsingPaint.setAntiAlias(true);
        pulsingPaint.setStyle(Paint.Style.STROKE);
        pulsingPaint.setStrokeWidth(6 * modY);
        // Round caps give arcs drawn with this paint rounded ends instead of square ones.
        pulsingPaint.setStrokeCap(Paint.Cap.ROUND);

        // Filtering smooths bitmaps that are scaled or rotated when drawn with these paints.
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

        // Normal and dim numeral paints are configured the same; the text size 18 is fixed and not
        // multiplied by modX or modY.
        paintNumbersNormal = new Paint();
        paintNumbersNormal.setAntiAlias(true);
        paintNumbersNormal.setTypeface(typeNumbers);
        paintNumbersNormal.setTextSize( 18f);
        paintNumbersNormal.setColor(Color.WHITE);

        paintNumbersDim = new Paint();
        paintNumbersDim.setAntiAlias(true);
        paintNumbersDim.setTypeface(typeNumbers);
        paintNumbersDim.setTextSize( 18f);
        paintNumbersDim.setColor(Color.WHITE);

    }

    /**
     * Returns null whatever isDim is, so callers must handle a null bitmap.
     */
    public Bitmap getPreview(boolean isDim) {
        return null;
    }
}
