/*
 * Stops the AfterBootCheck service when Tools reports it running, then stops itself. AlarmsHelper
 * schedules this service 3 minutes or 12 hours ahead as the end of that battery monitoring.
 */
package com.veldefen.zodiac;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

// service for stopping the AfterBootCheck monitoring service, then stopping itself
public class AfterBootCheckStop extends Service
{
	public AfterBootCheckStop()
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
		if( Tools.isMyServiceRunning( AfterBootCheck.class, true, getApplicationContext() ) )
		{
			Intent i = new Intent (getApplicationContext(), AfterBootCheck.class);
			getApplicationContext().stopService(i);
			Log.v( "ZodiacWatchFaceService","Stopping AfterBootCheck service" );
		}
		// stopSelf runs 1250 ms later on the thread that created the Handler, so this service
		// stays alive briefly after the stopService request.
		Runnable   runnable   =  new  Runnable() { public   void   run()
		{ AfterBootCheckStop.this.stopSelf(); } }; new Handler().postDelayed( runnable,1250 );
		// START_NOT_STICKY keeps the system from restarting this one-shot service if it is killed
		// before stopping itself.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.v( "ZodiacWatchFaceService","AfterBootCheckStop - destroyed"); 
	}
}
