package com.veldefen.zodiac;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceService;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the Wear host's part and no more: creates the watch face and its engine, hands it a
 * SurfaceHolder that draws into a Bitmap, insets, properties and visibility, lets it connect and
 * draw, and writes the frame to target/watchface.png, then an ambient frame to
 * target/watchface-ambient.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchFaceStart {

    /** A SurfaceHolder whose canvas draws into a bitmap, as the host's surface would. */
    public static class BitmapHolder implements SurfaceHolder {
        public final Bitmap bitmap;
        public boolean keepScreenOn;
        /** How many frames were drawn: each lockCanvas is one. */
        public int frames;

        public BitmapHolder(int size) {
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }

        @Override public void addCallback(Callback callback) { }
        @Override public void removeCallback(Callback callback) { }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { keepScreenOn = screenOn; }
        @Override public Canvas lockCanvas() { frames++; return new Canvas(bitmap); }
        @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        @Override public void unlockCanvasAndPost(Canvas canvas) { }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
        @Override public Surface getSurface() { return null; }
    }

    public static BitmapHolder holder;

    /** The host's part: the engine created, given a surface, insets, properties, a frame and visibility. */
    public static CanvasWatchFaceService.Engine startFace(int size) {
        // The Android clock under Robolectric starts at its own epoch: set it to the wall clock.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        WatchFaceService service = Robolectric.setupService(com.veldefen.zodiac.WatchFaceService.class);
        CanvasWatchFaceService.Engine engine = (CanvasWatchFaceService.Engine) service.onCreateEngine();
        holder = new BitmapHolder(size);
        engine.onCreate(holder);
        engine.onApplyWindowInsets(new WindowInsets.Builder()
                .setStableInsets(Insets.NONE).setRound(true).build());
        Bundle properties = new Bundle();
        properties.putBoolean(WatchFaceService.PROPERTY_LOW_BIT_AMBIENT, false);
        properties.putBoolean(WatchFaceService.PROPERTY_BURN_IN_PROTECTION, false);
        engine.onPropertiesChanged(properties);
        engine.invalidate();
        engine.onVisibilityChanged(true);
        settle();
        engine.invalidate();
        return engine;
    }

    /** Lets what the data layer and the engine posted run, a second of time included. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void writePng(String path) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            holder.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void start() throws IOException {
        CanvasWatchFaceService.Engine engine = startFace(320);
        writePng("target/watchface.png");
        engine.onAmbientModeChanged(true);
        settle();
        engine.invalidate();
        writePng("target/watchface-ambient.png");
    }
}
