/*
 * A manual driver, run from Maven with the text to copy in the link property. run() boots the app,
 * copies the link, then loops: each round startWhatWasAskedFor() builds the services and
 * activities the app asked for, answers any permission request with Allow, and lets time pass,
 * until ended() sees a final toast or about 30 seconds of real time go by. It shares state with
 * the app only through the ShadowApplication queues of started services, started activities and
 * shown toasts. At the end it prints the notifications, toasts and saved files.
 */
package com.solnovio.dailymotionsaver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: does Android's part for the app under Robolectric, as a phone and its user would.
 * mvn -q test -Dtest=Launch -Dlink="TEXT TO COPY"
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow holds the queues of started services and activities and the list of shown toasts
     * that the methods below drain and read.
     */
    private final ShadowApplication android = shadowOf(app);

    @Test
    public void run() throws Exception {
        // The phone boots: Android delivers BOOT_COMPLETED to the receiver that the manifest names.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Starts TokService, which OnBoot asked for, before the copy, so its clipboard watch is in
        // place when the clip is set.
        startWhatWasAskedFor();
        // The user copies the link.
        app.getSystemService(ClipboardManager.class)
                .setPrimaryClip(ClipData.newPlainText("copied", System.getProperty("link")));
        // 600 rounds of 50 ms sleep is about 30 s of real time; each round also moves the looper
        // clock 100 ms.
        for (int i = 0; i < 600 && !ended(); i++) {
            startWhatWasAskedFor();
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("notification: " + n.extras.get(Notification.EXTRA_TITLE) + " | "
                    + n.extras.get(Notification.EXTRA_TEXT));
        }
        for (String toast : toasts()) {
            System.out.println("toast: " + toast);
        }
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "mydailymotionsaver").listFiles();
        for (File file : saved == null ? new File[0] : saved) {
            System.out.println("saved: " + file + " (" + file.length() + " bytes)");
        }
    }

    /** Creates each service and activity that the app asked Android for, and answers Allow. */
    private void startWhatWasAskedFor() throws Exception {
        // Delivers pending broadcasts and posted work first, so the starts they cause are in the
        // queues below.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = android.getNextStartedService()) != null; ) {
            System.out.println("service started: " + intent.getComponent().getClassName());
            // Robolectric only records a start, so the named class is built and started here with
            // the same intent, start id 1.
            Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class),
                    intent).create().startCommand(0, 1);
        }
        // The queue is read until empty, so an activity started during another one's setup
        // (MainActivity starting Megaris) is run in the same call.
        for (Intent intent; (intent = android.getNextStartedActivity()) != null; ) {
            if (intent.getComponent() == null) continue; // Android's own permission screen, answered below
            System.out.println("activity started: " + intent.getComponent().getClassName() + " with "
                    + intent.getStringExtra(Intent.EXTRA_TEXT));
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            // The last request made during setup, or null if the activity asked for nothing.
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null) {
                System.out.println("user allows: " + String.join(", ", request.requestedPermissions));
                // Granted before answering, since the app may check the permission again rather
                // than read the results.
                android.grantPermissions(request.requestedPermissions);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[request.requestedPermissions.length]);
            }
        }
    }

    private boolean ended() {
        for (String toast : toasts()) {
            // The three toasts that end a run: "123" when there is nothing to save, "error:" on a
            // failed transfer, and cave_label_end on success.
            if (toast.startsWith("123") || toast.startsWith("error:")
                    || toast.equals(app.getString(R.string.cave_label_end))) return true;
        }
        return false;
    }

    private List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : android.getShownToasts()) {
            // The toast's text is read from the shadow's "text" field by reflection.
            texts.add(ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        return texts;
    }
}
