// Stand-in for the Wear support library's CanvasWatchFaceService. Its Engine keeps what the host
// tells it (visible, ambient, its SurfaceHolder, the style); invalidate() draws a frame at once:
// it locks the holder's canvas, calls onDraw(canvas, bounds) and posts the canvas.
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

/**
 * Engine keeps what the host reports and draws when asked; unlike the library, where invalidate()
 * only schedules a later onDraw, invalidate() here locks the canvas and runs onDraw before it
 * returns.
 */
public abstract class CanvasWatchFaceService extends WatchFaceService {

    public class Engine extends WatchFaceService.Engine {
        private SurfaceHolder mHolder;
        private boolean mVisible;
        private boolean mAmbient;
        private WatchFaceStyle mStyle;

        public void onCreate(SurfaceHolder holder) {
            mHolder = holder;
        }

        public void onDestroy() {
        }

        public void onVisibilityChanged(boolean visible) {
            mVisible = visible;
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
            mAmbient = inAmbientMode;
        }

        public void onApplyWindowInsets(WindowInsets insets) {
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onTimeTick() {
        }

        public void onInterruptionFilterChanged(int interruptionFilter) {
        }

        public void onUnreadCountChanged(int count) {
        }

        public void onPeekCardPositionUpdate(Rect rect) {
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }

        public void invalidate() {
            if (mHolder == null) {
                return;
            }
            Canvas canvas = mHolder.lockCanvas();
            if (canvas == null) {
                return;
            }
            try {
                onDraw(canvas, mHolder.getSurfaceFrame());
            } finally {
                mHolder.unlockCanvasAndPost(canvas);
            }
        }

        public boolean isVisible() {
            return mVisible;
        }

        public boolean isInAmbientMode() {
            return mAmbient;
        }

        public void setWatchFaceStyle(WatchFaceStyle style) {
            mStyle = style;
        }

        public WatchFaceStyle getWatchFaceStyle() {
            return mStyle;
        }
    }
}
