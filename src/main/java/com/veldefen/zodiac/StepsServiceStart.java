/*
 * Connects one client to both the Fitness history API, with the activity-read scope, and the
 * Wearable API. Once connected, it reads today's step-delta total and sums the step field of its
 * data points. It then sends the sum to every connected node, records the time and stops. The
 * order is fixed: the node lookup starts only from inside the history callback, because it needs
 * the sum. Stopping disconnects the one client both steps use. A failed connection or an
 * unsuccessful history status ends the service without sending anything.
 */
package com.veldefen.zodiac;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.result.DailyTotalResult;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

/**
 * Reads today's step total from Google Fit's history, sends it to the connected nodes as
 * STEPS_COUNT, stores the time under STEPS_TIME and stops.
 */
public class StepsServiceStart extends Service implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "ZodiacWatchFaceService";
    private GoogleApiClient mGoogleApiClient;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both APIs share this one client. The scope asks for read access to activity data, which
        // the step history read uses.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Fitness.HISTORY_API)
                .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.read"))
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        mGoogleApiClient.connect();
        // As with any START_NOT_STICKY service, a kill before the send means no retry until
        // something starts the service again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Fitness.HistoryApi.readDailyTotal(mGoogleApiClient, DataType.TYPE_STEP_COUNT_DELTA).setResultCallback(
                new ResultCallback<DailyTotalResult>() {
                    @Override
                    public void onResult(DailyTotalResult result) {
                        // On failure the status is logged and the service stops without sending,
                        // so STEPS_TIME keeps its earlier value.
                        if (result.getStatus().isSuccess()) {
                            long steps = 0;
                            for (DataPoint dp : result.getTotal().getDataPoints()) {
                                // The daily total can hold several points, and each point's step
                                // field is added. Example: points of 1200 and 345 steps give 1545.
                                // Each value is read as an int but summed into a long.
                                steps += dp.getValue(Field.FIELD_STEPS).asInt();
                            }
                            sendStepsToWatch(steps);
                        } else {
                            Log.e(TAG, "Steps: " + result.getStatus());
                            stopMyService();
                        }
                    }
                });
    }

    private void sendStepsToWatch(final long steps) {
        Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).setResultCallback(
                new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                    @Override
                    public void onResult(NodeApi.GetConnectedNodesResult nodes) {
                        DataMap config = new DataMap();
                        config.putLong(Tools.STEPS_COUNT, steps);
                        byte[] rawData = config.toByteArray();
                        for (Node node : nodes.getNodes()) {
                            Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(), Tools.PATH_WITH_FEATURE, rawData);
                        }
                        // The time is written once the sends are issued, not once they are
                        // delivered. It is written even when no node was connected. commit()
                        // writes synchronously, before the service stops.
                        getSharedPreferences(Tools.SETTINGS_KEY, Context.MODE_PRIVATE).edit()
                                .putLong(Tools.STEPS_TIME, System.currentTimeMillis()).commit();
                        Log.v(TAG, "Steps sent: " + steps);
                        stopMyService();
                    }
                });
    }

    /**
     * Every stop after a successful connection goes through here, so the shared client is
     * disconnected before stopSelf.
     */
    private void stopMyService() {
        mGoogleApiClient.disconnect();
        stopSelf();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d(TAG, "Steps onConnectionSuspended: " + cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.d(TAG, "Steps onConnectionFailed: " + result);
        // The client never connected, so only the service is stopped.
        stopSelf();
    }
}
