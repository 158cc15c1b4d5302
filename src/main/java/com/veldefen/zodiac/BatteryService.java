/*
 * Registers a BatteryInfo receiver for ACTION_BATTERY_CHANGED when started and unregisters it when
 * destroyed. START_STICKY asks the system to restart it after a kill. The static flag prevents a
 * second registration on repeated starts. This receiver is separate from the one AfterBootCheck
 * holds, so while both services run, each instance handles battery broadcasts on its own.
 */
package com.veldefen.zodiac;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

public class BatteryService extends Service
{
	// BatteryInfo receiver only
	private static BroadcastReceiver receiver;
	// BatteryInfo receiver only
	private static boolean isRegistered=false;

	public static final long DEF_INTERVAL_FOR_ALARMS = AlarmManager.INTERVAL_HOUR;
	public static final int ID_FOR_START_ALARM = 668;
	public static final int FLAG_FOR_APINTENT = PendingIntent.FLAG_CANCEL_CURRENT;

	private static PendingIntent piStartIntent;
	private static AlarmManager alarm;
	private static Intent aiStartIntent;

	public BatteryService()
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
		Log.v( "STM","MSG R BatteryService - isRegistered = " + isRegistered);
		if( !isRegistered )
		{
			IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			if( receiver == null )
			{
				receiver = new BatteryInfo();
			}
			// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
			// battery state at once.
			registerReceiver( receiver, intentFilter );
			Log.v( "STM","MSG R - Found sent REGISTERED" );
			isRegistered = true;
  		}
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// BatteryInfo receiver only
		if( isRegistered )
		{
			// The flag is reset so that a later start registers the receiver again.
			unregisterReceiver( receiver );
			isRegistered = false;
		}
	}
	
}
