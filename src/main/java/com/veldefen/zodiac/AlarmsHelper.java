/*
 * Schedules and cancels AlarmManager alarms that start services: a one-shot AfterBootCheckStop,
 * repeating WeatherServiceStart and StepsServiceStart runs at intervals read from preferences, and
 * four one-shot RequestAnswer starts. Each method lazily fills the static Intent, PendingIntent
 * and AlarmManager fields it needs. A start call and its stop call therefore build the same
 * PendingIntent with the same request code. Every start cancels its PendingIntent before setting
 * it, so calling a start again replaces the pending alarm instead of adding a second one.
 */
package com.veldefen.zodiac;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

public class AlarmsHelper
{
	private	static		final		String	TAG								= "WatchFaceEngine";

	/**
	 * Application context cached by the first call that sets it; later calls ignore their argument
	 * here. The four RequestAnswer methods never set it and use their own argument instead.
	 */
	private static Context		aContext;

	//*******************************
	// ALARMS STUFF HERE

	private	static PendingIntent	piStartWeather;
	/**
	 * Each PendingIntent has its own request code from Tools, so alarms for different targets
	 * never replace one another.
	 */
	private	static Intent			aiStartWeather;
	private	static PendingIntent	piStartSteps;
	private	static Intent			aiStartSteps;
	// alarms for starting 4 delayed requests
	private static PendingIntent piStartRequest1;
	private static PendingIntent piStartRequest2;
	private static PendingIntent piStartRequest3;
	private static PendingIntent piStartRequest4;
	/**
	 * All four request intents target RequestAnswer and are equal. Only the request codes W1 to W4
	 * keep the four PendingIntents, and so the four alarms, apart.
	 */
	private static Intent aiStartRequest1;
	private static Intent aiStartRequest2;
	private static Intent aiStartRequest3;
	private static Intent aiStartRequest4;
	// alarm for stopping the after boot check
	private static PendingIntent	piAfterCheckStop;
	private static Intent			aiAfterCheckStop;
	/**
	 * Shared by every method. Most methods create it from aContext; the request methods create it
	 * from their argument c.
	 */
	private static AlarmManager		alarm;

	/**
	 * The quick and long variants share piAfterCheckStop. Whichever runs last decides when
	 * AfterBootCheckStop fires, 3 minutes or 12 hours from now.
	 */
	public static void startAfterBootCheckStopQuick( Context c)
	{
		if( aContext==null ) { aContext = c.getApplicationContext(); }
		if( aiAfterCheckStop == null )
		{
			aiAfterCheckStop = new Intent( aContext, AfterBootCheckStop.class );
		}
		if( alarm==null )
			alarm = (AlarmManager) aContext.getSystemService( Context.ALARM_SERVICE );
		// The PendingIntent is built only once per process and reused by every quick, long and
		// stop call. FLAG_CANCEL_CURRENT matters only when a new one is built, for example after a
		// process restart.
		if( piAfterCheckStop==null ) { piAfterCheckStop = PendingIntent.getService( aContext,Tools.ID_FOR_START_ALARM_WA, aiAfterCheckStop,PendingIntent.FLAG_CANCEL_CURRENT );	}


		alarm.cancel( piAfterCheckStop );
		// 1000*60*3 = 180,000 ms, 3 minutes on the elapsed-realtime clock. WAKEUP wakes the device
		// to deliver it.
		alarm.set( AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000*60*3, piAfterCheckStop );
	}

	public static void startAfterBootCheckStopLong( Context c )
	{
		if( aContext==null ) { aContext = c.getApplicationContext(); }
		if( aiAfterCheckStop == null )
		{
			aiAfterCheckStop = new Intent( aContext, AfterBootCheckStop.class );
		}
		if( alarm==null )
			alarm = (AlarmManager) aContext.getSystemService( Context.ALARM_SERVICE );
		if( piAfterCheckStop==null ) { piAfterCheckStop = PendingIntent.getService( aContext,Tools.ID_FOR_START_ALARM_WA, aiAfterCheckStop,PendingIntent.FLAG_CANCEL_CURRENT );	}


		alarm.cancel( piAfterCheckStop );
		// 1000*60*60*12 = 43,200,000 ms, 12 hours. This still fits in an int before it is added to
		// the long clock value.
		alarm.set( AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000*60*60*12, piAfterCheckStop );
	}

	public static void stopAfterBootCheckStopQuick( Context c )
	{
		if( aContext==null ) { aContext = c.getApplicationContext(); }
		if( aiAfterCheckStop == null )
		{
			aiAfterCheckStop = new Intent( aContext, AfterBootCheckStop.class );
		}
		if( alarm==null )
			alarm = (AlarmManager) aContext.getSystemService( Context.ALARM_SERVICE );
		if( piAfterCheckStop==null ) { piAfterCheckStop = PendingIntent.getService( aContext,Tools.ID_FOR_START_ALARM_WA, aiAfterCheckStop,PendingIntent.FLAG_CANCEL_CURRENT );	}


		// AlarmManager.cancel matches alarms by intent equality, so even a freshly built
		// PendingIntent cancels an alarm set earlier with the same request code and target.
		try {
			alarm.cancel( piAfterCheckStop );
		} catch( Exception e ) { Log.e( "ZodiacWatchFaceService","alarm Q not existing" ); }
	}

	public static void stopAfterBootCheckStopLong( Context c )
	{
		if( aContext==null ) { aContext = c.getApplicationContext(); }
		if( aiAfterCheckStop == null )
		{
			aiAfterCheckStop = new Intent( aContext, AfterBootCheckStop.class );
		}
		if( alarm==null )
			alarm = (AlarmManager) aContext.getSystemService( Context.ALARM_SERVICE );
		if( piAfterCheckStop==null ) { piAfterCheckStop = PendingIntent.getService( aContext,Tools.ID_FOR_START_ALARM_WA, aiAfterCheckStop,PendingIntent.FLAG_CANCEL_CURRENT );	}


		try {
			alarm.cancel( piAfterCheckStop );
		} catch( Exception e ) { Log.e( "ZodiacWatchFaceService","alarm L not existing" ); }
	}

	public	static void stopWeatherDownloading( Context c )
	{
		if( aContext==null ) { aContext = c.getApplicationContext(); }
		if( aiStartWeather == null )
		{
			aiStartWeather = new Intent( aContext, WeatherServiceStart.class );
		}
		if( alarm==null )
			alarm = (AlarmManager) aContext.getSystemService( Context.ALARM_SERVICE );
		// Weather uses request code ID_FOR_START_ALARM. Steps uses ID_FOR_START_ALARM_ST, so
		// stopping one leaves the other running.
		if( piStartWeather==null ) { piStartWeather = PendingIntent.getService( aContext,Tools.ID_FOR_START_ALARM, aiStartWeather,PendingIntent.FLAG_CANCEL_CURRENT );	}
		// cancel the weather downloading command
		alarm.cancel( piStartWeather );
	}

	public	static void startWeatherDownloading( Context c )
	{
		if( aContext==null ) { aContext = c.getApplicationContext(); }
		if( aiStartWeather == null )
		{
			aiStartWeather = new Intent( aContext, WeatherServiceStart.class );
		}
		if( alarm==null )
			alarm = (AlarmManager) aContext.getSystemService( Context.ALARM_SERVICE );
		if( piStartWeather==null ) { piStartWeather = PendingIntent.getService( aContext,Tools.ID_FOR_START_ALARM, aiStartWeather,PendingIntent.FLAG_CANCEL_CURRENT );	}
		// set the weather downloading command, interval in hours
		long breaks = aContext.getSharedPreferences( "zodiac_settings", Context.MODE_PRIVATE ).getInt( "zodiac_interval_wea_key", Tools.DEF_INTERVAL_INT ) * 3600000L;
		// Cancelling first means a changed interval preference takes effect when this is called
		// again.
		alarm.cancel( piStartWeather );
		// Both the first trigger and the period are breaks on the elapsed-realtime clock. For a
		// stored 3 hours, that is 3 * 3600000 = 10,800,000 ms.
		alarm.setRepeating( AlarmManager.ELAPSED_REALTIME_WAKEUP, breaks, breaks, piStartWeather );
		Log.v( TAG,"Watch weather download started each "+ breaks+"ms" );
	}

	public	static void stopStepsDownloading( Context c )
	{
		if( aContext==null ) { aContext = c.getApplicationContext(); }
		if( aiStartSteps == null )
		{
			aiStartSteps = new Intent( aContext, StepsServiceStart.class );
		}
		if( alarm==null )
			alarm = (AlarmManager) aContext.getSystemService( Context.ALARM_SERVICE );
		if( piStartSteps==null ) { piStartSteps = PendingIntent.getService( aContext,Tools.ID_FOR_START_ALARM_ST, aiStartSteps,PendingIntent.FLAG_CANCEL_CURRENT );	}
		// cancel the steps downloading command
		alarm.cancel( piStartSteps );
	}

	public	static void startStepsDownloading( Context c )
	{
		if( aContext==null ) { aContext = c.getApplicationContext(); }
		if( aiStartSteps == null )
		{
			aiStartSteps = new Intent( aContext, StepsServiceStart.class );
		}
		if( alarm==null )
			alarm = (AlarmManager) aContext.getSystemService( Context.ALARM_SERVICE );
		if( piStartSteps==null ) { piStartSteps = PendingIntent.getService( aContext,Tools.ID_FOR_START_ALARM_ST, aiStartSteps,PendingIntent.FLAG_CANCEL_CURRENT );	}
		// set the steps downloading command, interval in minutes
		long breaks = aContext.getSharedPreferences( "zodiac_settings", Context.MODE_PRIVATE ).getInt( "zodiac_interval_steps_key", Tools.DEF_INTERVAL_INT_STEPS ) * 60000L;
		alarm.cancel( piStartSteps );
		alarm.setRepeating( AlarmManager.ELAPSED_REALTIME_WAKEUP, breaks, breaks, piStartSteps );
		Log.v( TAG,"Watch steps download started each "+ breaks+"ms" );
	}

	// start 4 delayed requests
	public static	void startRequestFromWatchAlarms(Context c)
	{
		Log.v("ZodiacWatchFaceService","startRequestFromWatchAlarms");

		if (alarm == null) {
			alarm = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		}
		if (aiStartRequest1 == null) {
			aiStartRequest1 = new Intent(c, RequestAnswer.class);
		}
		if (piStartRequest1 == null) {
			piStartRequest1 = PendingIntent.getService(c, Tools.ID_FOR_START_ALARM_W1, aiStartRequest1, PendingIntent.FLAG_CANCEL_CURRENT);
		}
		alarm.cancel(piStartRequest1);
		alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 30000, piStartRequest1);

		if (aiStartRequest2 == null) {
			aiStartRequest2 = new Intent(c, RequestAnswer.class);
		}
		if (piStartRequest2 == null) {
			piStartRequest2 = PendingIntent.getService(c, Tools.ID_FOR_START_ALARM_W2, aiStartRequest2, PendingIntent.FLAG_CANCEL_CURRENT);
		}
		alarm.cancel(piStartRequest2);
		alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 90000, piStartRequest2);

		if (aiStartRequest3 == null) {
			aiStartRequest3 = new Intent(c, RequestAnswer.class);
		}
		if (piStartRequest3 == null) {
			piStartRequest3 = PendingIntent.getService(c, Tools.ID_FOR_START_ALARM_W3, aiStartRequest3, PendingIntent.FLAG_CANCEL_CURRENT);
		}
		alarm.cancel(piStartRequest3);
		alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 240000, piStartRequest3);

		if (aiStartRequest4 == null) {
			aiStartRequest4 = new Intent(c, RequestAnswer.class);
		}
		if (piStartRequest4 == null) {
			piStartRequest4 = PendingIntent.getService(c, Tools.ID_FOR_START_ALARM_W4, aiStartRequest4, PendingIntent.FLAG_CANCEL_CURRENT);
		}
		alarm.cancel(piStartRequest4);
		alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1200000, piStartRequest4);
	}

	/**
	 * Mirrors the start method: it builds any missing PendingIntent so that all four request
	 * alarms can be cancelled even in a fresh process.
	 */
	public	static void stopRequestFromWatchAlarms( Context c )
	{
		if (alarm == null) {
			alarm = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		}
		if (aiStartRequest1 == null) {
			aiStartRequest1 = new Intent(c, RequestAnswer.class);
		}
		if (piStartRequest1 == null) {
			piStartRequest1 = PendingIntent.getService(c, Tools.ID_FOR_START_ALARM_W1, aiStartRequest1, PendingIntent.FLAG_CANCEL_CURRENT);
		}
		// cancel the request command
		alarm.cancel(piStartRequest1);


		if (aiStartRequest2 == null) {
			aiStartRequest2 = new Intent(c, RequestAnswer.class);
		}
		if (piStartRequest2 == null) {
			piStartRequest2 = PendingIntent.getService(c, Tools.ID_FOR_START_ALARM_W2, aiStartRequest2, PendingIntent.FLAG_CANCEL_CURRENT);
		}
		// cancel the request command
		alarm.cancel(piStartRequest2);


		if (aiStartRequest3 == null) {
			aiStartRequest3 = new Intent(c, RequestAnswer.class);
		}
		if (piStartRequest3 == null) {
			piStartRequest3 = PendingIntent.getService(c, Tools.ID_FOR_START_ALARM_W3, aiStartRequest3, PendingIntent.FLAG_CANCEL_CURRENT);
		}
		// cancel the request command
		alarm.cancel(piStartRequest3);


		if (aiStartRequest4 == null) {
			aiStartRequest4 = new Intent(c, RequestAnswer.class);
		}
		if (piStartRequest4 == null) {
			piStartRequest4 = PendingIntent.getService(c, Tools.ID_FOR_START_ALARM_W4, aiStartRequest4, PendingIntent.FLAG_CANCEL_CURRENT);
		}
		// cancel the request command
		alarm.cancel(piStartRequest4);
	}
}
