/*
 * Declares what a drawable element must accept: size, bounds, offset and coordinate setters,
 * colour, alpha and colour-filter setters, dim and saver flags, and drawBitmap, which renders onto
 * a Canvas. In RotatingElement these setters only store state, and drawBitmap reads all of it on
 * each call, so values set between draws take effect at the next draw.
 */
package com.veldefen.zodiac.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Contract for drawable elements. RotatingElement backs several pairs with one
 * field, so either name works: setRotation/setmRotation, setMainAlpha/setmMainAlpha,
 * setIsDimEnabled/setDimEnabled.
 */
public interface DrawableObject {

    void setBounds(int xb, int yb);

    void setDimensions(int width, int heigth);

    void setWidth(int width);

    void setHeigth(int heigth);

    void setColor(int color);

    void doTint();

    void setColorForFilter();

    void createColorFilter();

    void setAmbientAlpha(int alpha);

    void setMainAlpha(int alpha);

    void setForceRedraw(boolean forceRedraw);

    void setMainBitmap(Bitmap bitmap);

    void setAmbientBitmap(Bitmap bitmap);

    void setIsDimEnabled(boolean isEnabled);

    void setIsSaverEnabled(boolean isEnabled);

    void changeFonts(String name);

    void setRotation(float rot);

    Bitmap getBitmap(int bitmap, boolean isTimeRing);

    void drawBitmap(Canvas canvas);

    void setmRotation(float rot);

    void setxOffset(int newXOffset);

    void setyOffset(int newYOffset);

    void setIsColorFilter(boolean isColorFilter);

    void setDimEnabled(boolean isDim);

    /**
     * Marks the element as currently dimmed, separate from setDimEnabled, which decides whether
     * dimming switches to the ambient alpha; in RotatingElement setDim also rebuilds the colour
     * filter.
     */
    void setDim(boolean isDim);

    void setSuperSaver(boolean isSuperSaver);

    void setmAmbientAplha(int alpha);

    void setmMainAlpha(int alpha);

    void setxCoord(int xCoord);

    void setyCoord(int yCoord);

    void setAmbientColor(int amb);

    /**
     * In RotatingElement the ambient colour replaces the main colour only while the element is
     * dimmed.
     */
    void setAmbientColorEnabled(boolean amb);


}
