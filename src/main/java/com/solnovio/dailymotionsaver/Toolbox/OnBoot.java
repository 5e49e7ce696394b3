/*
 * Starts TokService whenever this receiver gets a broadcast: as a foreground service on Android O
 * and later, where startForegroundService is used, and as a plain service on earlier versions.
 */
package com.solnovio.dailymotionsaver.Toolbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class OnBoot extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, TokService.class);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            ContextCompat.startForegroundService(context,serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }
}
