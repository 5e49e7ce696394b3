/*
 * Runs as a foreground service that watches the primary clipboard and, when newly copied text
 * contains a Dailymotion host, opens MainActivity with that text as EXTRA_TEXT. onCreate and every
 * onStartCommand call startInForeground. onStartCommand also registers a local receiver that
 * answers a PING broadcast with a PONG, and installs a new clipboard listener in place of any
 * earlier one. onDestroy removes that listener and unregisters the receiver. mPreviousText keeps
 * repeated change events for the same text from starting the activity again.
 */
package com.solnovio.dailymotionsaver.Toolbox;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.solnovio.dailymotionsaver.MainActivity;
import com.solnovio.dailymotionsaver.R;

import java.util.ArrayList;

public class TokService extends Service {

    BroadcastReceiver mReceiver = null;
    ClipboardManager board;
    ArrayList<String> clipBox  = new ArrayList<>();


    /**
     * Both are prefixed with the class name. While the receiver is registered, a local PING is
     * answered with a local PONG.
     */
    String ACTION_PING = TokService.class.getName() + ".PING";
    String ACTION_PONG = TokService.class.getName() + ".PONG";

    Notification.Builder builder;
    /**
     * The last clipboard text handled. It starts as "", so an empty or unreadable clip is ignored
     * until some other text has been seen.
     */
    String mPreviousText ="";

    ClipboardManager.OnPrimaryClipChangedListener
            mPrimaryClipChangedListener;


    public TokService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        mReceiver = new MReceiver();

       // Calls startForeground during creation, which a service started with
       // startForegroundService has to do.
       startInForeground();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Paired with the unregisterReceiver call in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter(ACTION_PING));

        startInForeground();
        // Kept as a field because both the listener and onDestroy use it.
        board = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // A later start replaces the listener of an earlier one, so onDestroy removes the only one.
        if (mPrimaryClipChangedListener != null) board.removePrimaryClipChangedListener(mPrimaryClipChangedListener);
        mPrimaryClipChangedListener = new ClipboardManager.OnPrimaryClipChangedListener() {

            public void onPrimaryClipChanged() {
                String sr = "";
                try {
                    // A missing clip, or an item without text, throws; the exception is caught and
                    // sr is set to "".
                    sr = board.getPrimaryClip().getItemAt(0).getText().toString().trim();
                } catch (Exception e) {
                    e.printStackTrace();
                    sr = "";
                }

                //process clipboard here
                if(mPreviousText.equals(sr))
                    return;
                mPreviousText = sr;

                // Accepts the same host strings that saveVideo accepts. MainActivity gets the
                // whole text, which may contain other words besides the link.
                if (sr.trim().contains("dailymotion.com/") || sr.trim().contains("dai.ly/")){

                    // Text found in clipBox is not passed on.
                    if (!clipBox.contains(sr)){
                        Intent mainIntent = new Intent(getApplication(), MainActivity.class);
                        mainIntent.putExtra(Intent.EXTRA_TEXT,sr);
                        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service
                        // context. NO_HISTORY keeps the activity off the back stack once the user
                        // leaves it.
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(mainIntent);
                        Log.d("entrv", "onPrimaryClipChanged: "+ sr);
                    }

                }

            }
        };
        board.addPrimaryClipChangedListener(mPrimaryClipChangedListener);



        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        Log.d("entrv", "service destroy");
        // Removes the listener installed by the latest onStartCommand.
        board.removePrimaryClipChangedListener(mPrimaryClipChangedListener);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onDestroy();
    }




    /**
     * Registered only with the PING filter. A PING is answered through the application context's
     * LocalBroadcastManager.
     */
    class MReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("entrv", "MReceiver");
            if (intent.getAction().equals(ACTION_PING)) {
                LocalBroadcastManager.getInstance(getApplicationContext()).
                        sendBroadcast(new Intent(ACTION_PONG));
            }
        }
    }

    /**
     * On Android O and later it first creates a low-importance channel with its own id. The title
     * comes from sub_headings and the text from heading. The foreground id is 299 on O and later
     * and 1 before, and it is the same on every call, so repeated calls update a single
     * notification.
     */
    public void startInForeground(){

        String headline = getResources().getString(R.string.heading);
        String subheadline = getString(R.string.sub_headings);

// Channel ID for the notification.
        String NOTIFICATION_CHANNEL_ID = "com.solnovio.dailymotionsaver";


// Build the notification

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence channelName = "DailyMotionSaver";
            NotificationChannel notificationChannel = new
                    NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);


            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }


        builder.setContentTitle(subheadline)
                .setContentText(headline)
                .setSmallIcon(R.drawable.ic_smallie)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setAutoCancel(true);


        Notification notification = builder.build();
// Starts the service in the foreground
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(299, notification);
        } else {
            startForeground(1, notification);
        }
    }

}
