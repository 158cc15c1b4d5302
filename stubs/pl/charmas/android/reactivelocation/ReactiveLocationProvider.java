// Stand-in for the ReactiveLocationProvider library (not served): the fused location it wraps is
// Play Services', so this answers from Android's LocationManager instead. An update emits the
// freshest known fix at once, as the fused provider does, then the updates that follow, up to the
// request's number of updates.
package pl.charmas.android.reactivelocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

public class ReactiveLocationProvider {
    private final Context mContext;

    public ReactiveLocationProvider(Context context) {
        mContext = context;
    }

    public Observable<Location> getUpdatedLocation(final LocationRequest request) {
        return Observable.create(new Observable.OnSubscribe<Location>() {
            @Override
            public void call(final Subscriber<? super Location> subscriber) {
                final LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                final int[] left = {request.getNumUpdates()};
                Location freshest = null;
                for (String provider : manager.getProviders(true)) {
                    Location known = manager.getLastKnownLocation(provider);
                    if (known != null && (freshest == null || known.getTime() > freshest.getTime())) {
                        freshest = known;
                    }
                }
                if (freshest != null) {
                    subscriber.onNext(freshest);
                    if (--left[0] <= 0) {
                        subscriber.onCompleted();
                        return;
                    }
                }
                final LocationListener listener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        if (left[0] <= 0) {
                            return;
                        }
                        subscriber.onNext(location);
                        if (--left[0] <= 0) {
                            manager.removeUpdates(this);
                            subscriber.onCompleted();
                        }
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                };
                // Only high accuracy picks GPS; every other priority, no-power included, asks the
                // network provider, where the fused provider answers no-power only from fixes
                // others request.
                String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                        ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
                if (!manager.isProviderEnabled(provider)) {
                    provider = LocationManager.PASSIVE_PROVIDER;
                }
                // The request's smallest displacement, fastest interval and expiration are
                // ignored: updates come at the plain interval with no distance limit.
                manager.requestLocationUpdates(provider, request.getInterval(), 0f, listener, Looper.getMainLooper());
                subscriber.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        manager.removeUpdates(listener);
                    }
                }));
            }
        });
    }
}
