/*
 * Takes messages on the watch face config path, decodes their bytes into a DataMap and hands those
 * keys, with a Wearable API client, to WatchFaceUtil.overwriteKeysInConfigDataMap. The client is
 * built on the first such message, kept for later ones, connected with a blocking call when
 * needed, and disconnected when the service is destroyed. The connection callbacks only log.
 */
package com.veldefen.zodiac;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.concurrent.TimeUnit;

public class WatchFaceConfigListenerService extends WearableListenerService
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "WatchFaceEngine";
    private GoogleApiClient mGoogleApiClient;

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // Same path SendUnregisterService sends on. Messages on any other path are ignored.
        if (messageEvent.getPath().equals("/zodiac_face_config/watch_zod")) {
            byte[] rawData = messageEvent.getData();
            DataMap configKeysToOverwrite = DataMap.fromByteArray(rawData);
            if (mGoogleApiClient == null) {
                mGoogleApiClient = new GoogleApiClient.Builder(this)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(Wearable.API)
                        .build();
            }

            if (!mGoogleApiClient.isConnected()) {
                // Blocks for up to 50 seconds. WearableListenerService delivers messages off the
                // main thread, so this wait does not stall the UI.
                ConnectionResult connectionResult = mGoogleApiClient.blockingConnect(50, TimeUnit.SECONDS);
                if (!connectionResult.isSuccess()) {
                    Log.e(TAG, "Failed to connect to GoogleApiClient.");
                    // The received keys are dropped. A later message retries the connection with
                    // the same client.
                    return;
                }
            }
            Log.d(TAG, "applying, listener received: " + configKeysToOverwrite.keySet().size());
            WatchFaceUtil.overwriteKeysInConfigDataMap(mGoogleApiClient, configKeysToOverwrite, getApplicationContext());
        }
    }

    @Override
    public void onDestroy() {
        // The client made for the messages goes with the service.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onConnected: " + connectionHint);
        }

    }

    @Override
    public void onConnectionSuspended(int cause) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onConnectionSuspended: " + cause);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onConnectionFailed: " + result);
        }
    }
}
