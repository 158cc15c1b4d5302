// Stand-in for the Wear support library's WatchFaceService: the Wear host can't run here, so this
// is a plain Service whose engine the host (or a test) creates with onCreateEngine and drives.
package android.support.wearable.watchface;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WatchFaceService extends Service {
    public static final String PROPERTY_BURN_IN_PROTECTION = "burn_in_protection";
    public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";

    public static final int INTERRUPTION_FILTER_ALL = 1;
    public static final int INTERRUPTION_FILTER_PRIORITY = 2;
    public static final int INTERRUPTION_FILTER_NONE = 3;

    public abstract Engine onCreateEngine();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public abstract static class Engine {
    }
}
