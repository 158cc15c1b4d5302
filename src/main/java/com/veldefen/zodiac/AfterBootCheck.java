package com.veldefen.zodiac;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

// service keeping a battery receiver registered after boot or connectivity changes
public class AfterBootCheck extends Service
{
	// BatteryInfo receiver only
	private static BroadcastReceiver receiver;
	// BatteryInfo receiver only
	private static boolean isRegistered=false;
	
	public AfterBootCheck()
	{
		super();
	}
	
	@Override
	public IBinder onBind( Intent intent )
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// register the battery receiver once, so the current level is sent without waiting for a change
		if( !isRegistered )
		{
			IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			// The receiver is static and created once, so onDestroy unregisters the same object
			// that was registered.
			if( receiver == null )
			{
				receiver = new BatteryInfo();
			}
			// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
			// battery intent to BatteryInfo right away.
			registerReceiver( receiver, intentFilter );
			Log.v( "ZodiacWatchFaceService","AfterBootCheck - ONE TIME BAT - REGISTERED" );
			isRegistered = true;
		}
		// START_STICKY asks the system to recreate the service after it is killed, which registers
		// the receiver again.
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.v( "ZodiacWatchFaceService","AfterBootCheck - ONE TIME BAT - UNREGISTERED" );
		// This runs on every stop of the service, whether the stop came from BatteryInfo or from
		// AfterBootCheckStop.
		if( !Tools.isPingReceived( getApplicationContext() ) )
		{
			// no ping received yet - start another request
			Intent i = new Intent (getApplicationContext(), RequestAnswer.class);
			getApplicationContext().startService(i);
		}
		// BatteryInfo receiver only
		if( isRegistered )
		{
			unregisterReceiver( receiver );
			isRegistered = false;
		}
	}
}
