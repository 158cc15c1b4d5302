/*
 * Builds a Wearable API client on each start and, once it connects, sends a message whose DataMap
 * carries the unregister key set to true, then disconnects and stops itself after a short delay.
 * Control runs from onStartCommand to connectToWear, through the onConnected callback into
 * sendDataToWatch, and on to disconnectFromWear. A failed connection stops the service without
 * sending anything. START_NOT_STICKY means the system does not restart it after killing it.
 */
package com.veldefen.zodiac;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.List;

/**
 * Sends unregister message to connected nodes
 */
public class SendUnregisterService extends Service implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Boolean key, always put as true in every DataMap this service sends.
     */
    private static final String KEY_UNREGISTER = "ping_to_companion_unregister";
    private static final String TAG = "ZodiacWatchFace";
    private GoogleApiClient mGoogleApiClient;
    private String mPeerId;

    @Override
    public void onCreate() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cleared on every start, and no other code in this class sets it, so sendDataToWatch
        // takes the connected-nodes branch.
        mPeerId = null;
        // connect() returns before the link is up, so the message is sent later, from onConnected,
        // not here.
        connectToWear();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called only from onConnected, so the client is connected by the time messages go out. The
     * DataMap is turned into bytes because MessageApi carries a raw byte payload.
     */
    private void sendDataToWatch() {
        if (mGoogleApiClient != null) {
            DataMap config = new DataMap();
            config.putBoolean(KEY_UNREGISTER, true);
            byte[] rawData = config.toByteArray();

            if (mPeerId != null) {
                Wearable.MessageApi.sendMessage(mGoogleApiClient, mPeerId, "/zodiac_face_config/watch_zod", rawData);
                disconnectFromWear();
            } else {
                // The node lookup is asynchronous. The callback sends to each node and then
                // disconnects, while this method returns at once.
                Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).setResultCallback(
                        new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                            @Override
                            public void onResult(NodeApi.GetConnectedNodesResult nodes) {
                                List<Node> connectedNodes = nodes.getNodes();
                                DataMap config = new DataMap();
                                config.putBoolean(KEY_UNREGISTER, true);
                                byte[] rawData = config.toByteArray();
                                if (connectedNodes != null) {
                                    // A single try wraps the whole loop, so an exception skips the
                                    // remaining nodes but still reaches disconnectFromWear.
                                    try {
                                        for (Node node : connectedNodes) {
                                            Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(), "/zodiac_face_config/watch_zod", rawData);
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, "sending error: " + e.getMessage());
                                    }
                                }
                                disconnectFromWear();
                            }
                        }
                );
            }
            // Each branch disconnects once its sends are made.
            Log.v(TAG, "sendDataToWatch - done");
        }
    }


    /**
     * Replaces any earlier client in the field. The service registers itself as both the
     * connection listener and the failure listener.
     */
    private void connectToWear() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Wearable.API)
                .build();
        mGoogleApiClient.connect();
    }

    private void disconnectFromWear() {
        // This start's client, which a later start may have replaced in the field.
        final GoogleApiClient client = mGoogleApiClient;
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (client != null && client.isConnected()) {
                    client.disconnect();
                }
                SendUnregisterService.this.stopSelf();
            }
        };
        Handler handler = new Handler();
        // The 650 ms pause comes before the disconnect and stopSelf, so the sendMessage calls,
        // which only return pending results, can proceed before the client closes.
        handler.postDelayed(runnable, 650);
    }

    @Override
    public void onConnected(Bundle bundle) {
        sendDataToWatch();
    }

    @Override
    public void onConnectionSuspended(int i) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onConnectionSuspended: " + i);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onConnectionFailed: " + connectionResult);
        }
        // On failure nothing is sent and the service stops at once.
        stopSelf();
    }

}
