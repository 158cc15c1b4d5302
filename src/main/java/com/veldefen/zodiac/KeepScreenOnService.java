package com.veldefen.zodiac;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.SurfaceHolder;

/**
 * Simple service for keeping screen on for 10 seconds
 */
public class KeepScreenOnService extends Service {

    /**
     * Static so that the delayed runnable and onDestroy clear the keep-screen-on flag on the same
     * holder that onStartCommand set.
     */
    public static SurfaceHolder myHolder;

    /* (non-Javadoc)
       * @see android.app.Service#onBind(android.content.Intent)
       */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        myHolder = WatchFaceUtil.globalScreenHolder;
        myHolder.setKeepScreenOn(true);

        final PowerManager pm = (PowerManager) getSystemService(getApplicationContext().POWER_SERVICE);
        // A screen-bright wake lock held alongside the holder flag; the delayed runnable releases
        // it.
        final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "WatchFaceWakelockTag");
        wl.acquire();

        final Runnable runnable = new Runnable() {

            @Override
            public void run() {
                // release() on a lock that is no longer held throws, so it is checked first.
                if (wl.isHeld()) {
                    wl.release();
                }
                // Only the latest start's timer clears the flag and stops the service.
                if (KeepScreenOnService.this.stopSelfResult(startId)) {
                    myHolder.setKeepScreenOn(false);
                }
            }
        };

        Handler handler = new Handler();
        // 10 * 1000 ms = 10 s. Each start posts its own runnable on the starting thread's looper,
        // with its own wake lock, so overlapping starts each release their lock on their own timer.
        handler.postDelayed(runnable, 10 * 1000);

        return START_NOT_STICKY;
    }

    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        myHolder.setKeepScreenOn(false);
    }

}
