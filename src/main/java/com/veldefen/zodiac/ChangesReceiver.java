/*
 * For any broadcast it receives, it forces the next battery send by setting "zodiac_isab", marks
 * no ping as received, schedules the four RequestAnswer alarms and starts AfterBootCheck. An
 * airplane-mode change schedules the stop in 3 minutes; any other action schedules it in 12 hours.
 * Unlike BootReceiver, it leaves "Bat_Lev_Min" unchanged.
 */
package com.veldefen.zodiac;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class ChangesReceiver extends BroadcastReceiver
{

		@Override
		public void onReceive( Context context, Intent intent )
		{
       SharedPreferences p = context.getApplicationContext().getSharedPreferences("zodiac_settings", Context.MODE_PRIVATE);
  	  SharedPreferences.Editor e = p.edit();
  	  e.putBoolean("zodiac_isab", true);
  	  e.commit();
  	  
    	  // A false ping flag makes AfterBootCheck start another RequestAnswer when it is
    	  // destroyed, unless a ping is saved before then.
    	  Tools.savePingReceived( context.getApplicationContext(), false );
	    
	    // Interned strings are equal by reference only when their contents are equal, so this ==
	    // test compares the action text. A null action would throw here.
	    if( intent.getAction().intern() == Intent.ACTION_AIRPLANE_MODE_CHANGED.intern() ) {
			Log.v( "ZodiacWatchFaceService","1) ChangesReceiver Received: " + intent.getAction() );
			AlarmsHelper.startRequestFromWatchAlarms( context.getApplicationContext() );
			Intent i = new Intent( context.getApplicationContext(), AfterBootCheck.class );
			context.getApplicationContext().startService(i);
			AlarmsHelper.startAfterBootCheckStopQuick( context.getApplicationContext() );
	}
	    else {
			Log.v( "ZodiacWatchFaceService","2) ChangesReceiver Received: " + intent.getAction() );
			AlarmsHelper.startRequestFromWatchAlarms( context.getApplicationContext() );
			Intent i = new Intent( context.getApplicationContext(), AfterBootCheck.class );
			context.getApplicationContext().startService(i);
			// This replaces any 3-minute stop set earlier, because both variants share one
			// PendingIntent.
			AlarmsHelper.startAfterBootCheckStopLong( context.getApplicationContext() );
	}
	}
		

}
