/*
 * Builds a Wearable API client on each start command. Once it is connected, it looks up the
 * connected nodes and sends each one the same one-entry DataMap, then disconnects and stops
 * itself. A failed connection just stops the service.
 */
package com.veldefen.zodiac;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

/**
 * Asks the watch to answer: sends REQUEST_ANSWER to the connected nodes, then stops. The watch
 * answers with a ping while the face is selected.
 */
public class RequestAnswer extends Service implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "ZodiacWatchFaceService";
    private GoogleApiClient mGoogleApiClient;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The field holds the client from the latest start. The node lookup and every send go
        // through it.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Wearable.API)
                .build();
        mGoogleApiClient.connect();
        // If the process is killed before the message goes out, the system does not restart the
        // service to retry.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).setResultCallback(
                new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                    @Override
                    public void onResult(NodeApi.GetConnectedNodesResult nodes) {
                        DataMap config = new DataMap();
                        // The payload is a DataMap with the single boolean REQUEST_ANSWER set to
                        // true. It is serialised once and sent to every node on PATH_WITH_FEATURE.
                        config.putBoolean(Tools.REQUEST_ANSWER, true);
                        byte[] rawData = config.toByteArray();
                        for (Node node : nodes.getNodes()) {
                            Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(), Tools.PATH_WITH_FEATURE, rawData);
                        }
                        // Disconnecting and stopping follow right after the sends are issued;
                        // their results are not awaited. With no connected nodes nothing is sent
                        // and the service still stops.
                        mGoogleApiClient.disconnect();
                        stopSelf();
                    }
                });
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Only logged; the service is not stopped here.
        Log.d(TAG, "RequestAnswer onConnectionSuspended: " + cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.d(TAG, "RequestAnswer onConnectionFailed: " + result);
        stopSelf();
    }
}
