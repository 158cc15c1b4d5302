// Stand-in for the Wear support library's WatchFaceStyle: how the host shows cards and system UI
// over the face, as the face asks for it.
package android.support.wearable.watchface;

import android.content.Context;

/**
 * Keeps card peek, peek opacity, ambient peek and hotword gravity. Unlike the library's builder,
 * which passes these settings on to the host, setBackgroundVisibility, setStatusBarGravity and
 * setShowSystemUiTime here drop their argument.
 */
public class WatchFaceStyle {
    public static final int PEEK_MODE_VARIABLE = 0;
    public static final int PEEK_MODE_SHORT = 1;
    public static final int BACKGROUND_VISIBILITY_INTERRUPTIVE = 0;
    public static final int BACKGROUND_VISIBILITY_PERSISTENT = 1;
    public static final int PEEK_OPACITY_MODE_OPAQUE = 0;
    public static final int PEEK_OPACITY_MODE_TRANSLUCENT = 1;
    public static final int AMBIENT_PEEK_MODE_VISIBLE = 0;
    public static final int AMBIENT_PEEK_MODE_HIDDEN = 1;

    private final int mCardPeekMode;
    private final int mPeekOpacityMode;
    private final int mAmbientPeekMode;
    private final int mHotwordIndicatorGravity;

    private WatchFaceStyle(Builder builder) {
        mCardPeekMode = builder.mCardPeekMode;
        mPeekOpacityMode = builder.mPeekOpacityMode;
        mAmbientPeekMode = builder.mAmbientPeekMode;
        mHotwordIndicatorGravity = builder.mHotwordIndicatorGravity;
    }

    public int getCardPeekMode() {
        return mCardPeekMode;
    }

    public int getPeekOpacityMode() {
        return mPeekOpacityMode;
    }

    public int getAmbientPeekMode() {
        return mAmbientPeekMode;
    }

    public int getHotwordIndicatorGravity() {
        return mHotwordIndicatorGravity;
    }

    public static class Builder {
        private int mCardPeekMode = PEEK_MODE_VARIABLE;
        private int mPeekOpacityMode = PEEK_OPACITY_MODE_OPAQUE;
        private int mAmbientPeekMode = AMBIENT_PEEK_MODE_VISIBLE;
        private int mHotwordIndicatorGravity;

        public Builder(Context context) {
        }

        public Builder setCardPeekMode(int mode) {
            mCardPeekMode = mode;
            return this;
        }

        public Builder setBackgroundVisibility(int visibility) {
            return this;
        }

        public Builder setPeekOpacityMode(int mode) {
            mPeekOpacityMode = mode;
            return this;
        }

        public Builder setAmbientPeekMode(int mode) {
            mAmbientPeekMode = mode;
            return this;
        }

        public Builder setHotwordIndicatorGravity(int gravity) {
            mHotwordIndicatorGravity = gravity;
            return this;
        }

        public Builder setStatusBarGravity(int gravity) {
            return this;
        }

        public Builder setShowSystemUiTime(boolean show) {
            return this;
        }

        public WatchFaceStyle build() {
            return new WatchFaceStyle(this);
        }
    }
}
