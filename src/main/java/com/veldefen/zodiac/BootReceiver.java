/*
 * Marks the state after a boot, then starts the monitoring chain. It sets "zodiac_isab", stores -2
 * as the last sent level so the next battery reading is sent, schedules the four RequestAnswer
 * alarms, starts AfterBootCheck and schedules its stop in 3 minutes. The intent's action is not
 * checked.
 */
package com.veldefen.zodiac;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.v( "ZodiacWatchFaceService","OnBoot Received: ACTION_BOOT_COMPLETED" );

		SharedPreferences p = context.getApplicationContext().getSharedPreferences("zodiac_settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = p.edit();
		e.putBoolean("zodiac_isab", true);
		// set to -2 on boot to send even the same level to the watch
		e.putInt("Bat_Lev_Min", -2);
		e.commit();

		// Uses the application context, because these request alarms build their PendingIntents
		// from the context passed in.
		AlarmsHelper.startRequestFromWatchAlarms( context.getApplicationContext() );

    	Intent i = new Intent( context.getApplicationContext(), AfterBootCheck.class );
    	context.getApplicationContext().startService(i);

		AlarmsHelper.startAfterBootCheckStopQuick( context.getApplicationContext() );
	}

}
