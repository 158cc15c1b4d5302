/*
 * Checks that KeepScreenOnService, once started, sets the face holder's keepScreenOn flag and
 * holds a wake lock for 10 seconds. After that it clears the flag, releases the lock and stops
 * itself.
 */
package com.veldefen.zodiac;

import android.app.Service;
import android.os.Looper;

import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

import static com.veldefen.zodiac.WatchFaceStart.holder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeepScreenOnServiceTest {

    @Test
    public void keepsTheFacesScreenOnForTenSecondsThenStops() {
        Wearable.reset();
        // The face must be running so the holder whose flag the service sets exists.
        WatchFaceStart.startFace(320);
        KeepScreenOnService service = Robolectric.buildService(KeepScreenOnService.class).create().get();
        // Not to be restarted with no intent once killed.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
        assertTrue(holder.keepScreenOn);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // At 9,900 ms the screen is still kept on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9_900));
        assertTrue(holder.keepScreenOn);
        // The next 100 ms reach the 10,000 ms mark, at which the flag, the wake lock and the
        // service all end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(holder.keepScreenOn);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
