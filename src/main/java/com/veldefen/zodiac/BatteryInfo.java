/*
 * Turns battery-changed broadcasts into a percent level and, when a send is due, sends status and
 * level to connected wearables over a GoogleApiClient message on PATH_WITH_FEATURE. A send is due
 * when the level changed since the last broadcast, when the "zodiac_isab" flag set by BootReceiver
 * or ChangesReceiver is true, or when no level is stored yet. Connection is asynchronous:
 * onConnected triggers sendDataToWatch, and its node callback stores the sent level under
 * "Bat_Lev_Min" and stops AfterBootCheck. The client is disconnected 650 ms after each send. The
 * services keep one static instance, so the fields persist between broadcasts.
 */
package com.veldefen.zodiac;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.List;

public class BatteryInfo extends BroadcastReceiver
		implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener
{
	private static final String TAG = "WatchFaceEngine";

	private SharedPreferences p;
	private SharedPreferences.Editor e;

	@Override
	public void onReceive(Context context, Intent intent) {

		// Kept for the asynchronous node callback, which outlives this call.
		mContext = context;

		try {

			// A null action throws here and is swallowed by the catch below, like any other
			// exception in this method.
			if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED))
			{
				checkBattery( context, intent );
			}
			else
			{
				// Other actions check the battery only when no level is stored. In that case the
				// intent's missing extras give level 0 and scale 100.
				p = context.getSharedPreferences("zodiac_settings", Context.MODE_PRIVATE);
				mPreviousLevelPrefs = p.getInt("Bat_Lev_Min", 0);
				if( mPreviousLevelPrefs==0 )
					checkBattery( context, intent );
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void checkBattery( Context context, Intent intent )
	{
		try {
			// Missing extras fall back to the defaults given here: level 0, status unknown, scale
			// 100.
			level = intent.getIntExtra("level", 0);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		try {
			status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		try {
			// default 100 if scale is not present
			scale = intent.getIntExtra("scale", 100);
		} catch (Throwable t) {
			scale=100;
			t.printStackTrace();
		}

		mStatus = status;

		if (scale == 100) // level already in percent
			mLevel = level;
		else {
			// Rounds to the nearest percent. For example, level 45 with scale 50 gives 45 * 100 /
			// 50 + 0.5 = 90.5, which truncates to 90.
			mLevel = (int) (level * 100.0f / scale + 0.5f);
		}

		p = context.getSharedPreferences("zodiac_settings", Context.MODE_PRIVATE);
		// set after boot or connectivity changes to force sending
		boolean isAfterBoot = p.getBoolean("zodiac_isab", false);

		// if change or after boot or no previous prefs
		if (mLevel != mPreviousLevel || isAfterBoot || mPreviousLevelPrefs == 0)
		{
			// Reread because on the battery-changed path this field still holds whatever an
			// earlier call left in it.
			mPreviousLevelPrefs = p.getInt("Bat_Lev_Min", 0);
			Log.v(TAG, "BatteryInfo onReceive prev = " + mPreviousLevel + " curr = " + mLevel + " prevPrefs = " + mPreviousLevelPrefs);

			// Both flags are cleared before any send, so a forced send is tried once.
			// BootReceiver's stored -2 still differs from any percent level, so a send stays due
			// until a level is stored.
			e = p.edit();
			e.putBoolean("zodiac_isab", false);
			e.putBoolean("zodiac_change", false);
			e.commit();

			// send if the level differs from the last sent one, or after boot
			if (mLevel != mPreviousLevelPrefs || isAfterBoot || mPreviousLevelPrefs == 0)
			{
				// A null peer makes sendDataToWatch take the connected-nodes branch.
				mPeerId = null;
				// A new client is built for each send. The send itself happens only after
				// onConnected.
				connectToWear( context );
			}
		}
		mPreviousLevel = level;
	}

	// watch battery info
	private 	int 						scale;
	private 	int 						level;
	private 	int 						status;
	private 	int 						mStatus;
	private 	int 						mLevel;
	private 	int 						mPreviousLevel;
	private 	int 						mPreviousLevelPrefs;

	private String mPeerId;

	private static final String PATH_WITH_FEATURE = "/zodiac_face_config/watch_zod";
	private static final String STATUS = "zodiac_key_status";
	private static final String LEVEL = "zodiac_key_level";

	/**
	 * Replaced on every connectToWear. disconnectFromWear captures the current value, so a later
	 * send is not cut off by an earlier disconnect.
	 */
	private GoogleApiClient mGoogleApiClient;

	private Context mContext;

	private void sendDataToWatch() {

		if (mGoogleApiClient != null) {
			final DataMap config = new DataMap();
			config.putInt(STATUS, mStatus);
			config.putInt(LEVEL, mLevel);
			byte[] rawData = config.toByteArray();

			// Send to specific node if known or to any connected wearable
			if (mPeerId != null) {
				Wearable.MessageApi.sendMessage(mGoogleApiClient, mPeerId, PATH_WITH_FEATURE, rawData);
				disconnectFromWear();
			} else {
				// The callback runs asynchronously, and schedules the disconnect once it has sent.
				Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).setResultCallback(
						new ResultCallback<NodeApi.GetConnectedNodesResult>() {

							@Override
							public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult) {

								List<Node> nodes = getConnectedNodesResult.getNodes();

								boolean isSent = false;

								// now for each node separately:
								final DataMap config = new DataMap();
								config.putInt(STATUS, mStatus);
								config.putInt(LEVEL, mLevel);
								byte[] rawData = config.toByteArray();

								try {
									if (nodes != null) {
										for (Node node : nodes) {
											Wearable.MessageApi.sendMessage(
													mGoogleApiClient,
													node.getId(),
													PATH_WITH_FEATURE,
													rawData
											);
											Log.v(TAG, "Sent battery to the node = " + node.getDisplayName());
											// isSent means at least one sendMessage call returned
											// without throwing. The returned results are not
											// awaited.
											isSent = true;
										}
									}
								} catch (Exception ex) {
									Log.e(TAG, "sending error: " + ex.getMessage());
								}

								// "Bat_Lev_Min" changes only after a send, so an unsent level
								// still counts as different on the next broadcast.
								if (isSent) {
									e = p.edit();
									e.putInt("Bat_Lev_Min", mLevel);
									e.commit();
								}

								// Stopping AfterBootCheck unregisters its receiver. Its onDestroy
								// also starts RequestAnswer when no ping has been received.
								if( isSent && Tools.isMyServiceRunning( AfterBootCheck.class, true, mContext.getApplicationContext() ) )
								{
									try
									{
						                Intent i = new Intent (mContext.getApplicationContext(), AfterBootCheck.class);
						                mContext.getApplicationContext().stopService(i);
										Log.e(TAG, "DISABLED AfterBootCheck");
									} catch( Exception ev ) { }
								}
								disconnectFromWear();
							}
						}
				);
			}
		}
	}

	private void connectToWear( Context c )
	{
		mGoogleApiClient = new GoogleApiClient.Builder( c )
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(Wearable.API)
				.build();

		mGoogleApiClient.connect();
	}

	private void disconnectFromWear()
	{
		// This send's client is disconnected 650 ms later, on the thread that creates this
		// Handler; prefs, editor and client field are cleared unless a later send has taken them.
		final GoogleApiClient client = mGoogleApiClient;
		Runnable   runnable   =  new  Runnable() { public   void   run()
		{
			if( client != null && client.isConnected() )
			{
				client.disconnect();

			}
			if( mGoogleApiClient == client )
			{
				mGoogleApiClient = null;
				e = null;
				p = null;
			}
		} }; new Handler().postDelayed( runnable,650 );
	}

	/**
	 * The only path to sending: nothing goes out until the client reports a connection.
	 */
	@Override
	public void onConnected(Bundle bundle) {
		Log.d(TAG, "onConnected: " + bundle);

		sendDataToWatch();
	}

	@Override
	public void onConnectionSuspended (int cause)
	{
		if( Log.isLoggable(TAG, Log.DEBUG) )
			Log.d(TAG, "onConnectionSuspended: " + cause);
	}

	/**
	 * Nothing is sent on failure, and no retry is made here. "Bat_Lev_Min" keeps its old value
	 * while "zodiac_isab" stays cleared.
	 */
	@Override
	public void onConnectionFailed (ConnectionResult result)
	{
		if( Log.isLoggable(TAG, Log.DEBUG) )
			Log.d(TAG, "onConnectionFailed: " + result);
	}
}
