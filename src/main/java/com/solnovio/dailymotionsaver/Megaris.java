/*
 * Takes text shared into the activity, rewrites a Dailymotion link in it to the embed page
 * address, fetches that page, pulls a stream URL from a quality map inside one of its scripts, and
 * downloads the stream into a folder under the public Downloads directory. onCreate saves right
 * away when write storage permission is held and otherwise asks for it, with onGranted resuming
 * the same path from the stored first URL. saveVideo parses on one worker thread, waits on a
 * second through a latch, then hands the result to downloader on the main thread. Once the
 * download starts the task is closed, and the progress notification set up by createNoti is
 * updated from the download callbacks and finally replaced by updateNotification.
 */
package com.solnovio.dailymotionsaver;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.PRDownloaderConfig;
import com.downloader.Progress;
import com.github.ybq.android.spinkit.SpinKitView;
import com.pedro.library.AutoPermissions;
import com.pedro.library.AutoPermissionsListener;
import com.roger.catloadinglibrary.CatLoadingView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Megaris extends AppCompatActivity implements AutoPermissionsListener {

    /**
     * Channel id used by both the progress and the finished notification; createNoti and
     * updateNotification each create a channel under it, and on Android O and later the settings
     * of whichever call creates the channel first stay in force.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "dailymotionsaver_1002";
    /**
     * Passed to downloader as its nicknames argument, which only logs it; it stays "".
     */
    String nicky = "";
    /**
     * Kept as a field so onGranted, which runs after the permission prompt, can reach the URLs
     * found in onCreate.
     */
    ArrayList<String> trueLink = new ArrayList<>();
    String sharedText = "";
    CatLoadingView catView;
    SpinKitView spin_kit;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;
    /**
     * Set by createNoti; the progress listener, the error cancel and the finished update all use
     * it, so they all address the same notification.
     */
    public int notificationId;
    public static final String NOTIFICATION_CHANNEL_NAME = "dailymotionsaver";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.megaris);

        Intent intent = getIntent();
        // The intent must carry EXTRA_TEXT, because the calls below dereference the result
        // directly.
        sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        // Turn the shared link into its embed form
        if (!sharedText.contains("/embed/")) {
            sharedText = sharedText.replace("/video/", "/embed/video/");
        }
        sharedText = sharedText.replace("dai.ly" , "dailymotion.com/embed/video");
        // The shared text may hold more than a link. Only the first URL found is used, here and in
        // onGranted; a text without one goes on as "", which finds nothing to save.
        trueLink = getURLS(sharedText);

        // Asks for WRITE_EXTERNAL_STORAGE because the file is written to public Downloads. If it
        // is not held, AutoPermissions requests it with code 1, and the answer comes back through
        // onRequestPermissionsResult.
        if (checkPermission()) {
            saveVideo(trueLink.isEmpty() ? "" : trueLink.get(0));

        } else {
            AutoPermissions.Companion.loadActivityPermissions(Megaris.this, 1);
        }


    }

    /**
     * Fetches and parses the page on a separate thread, because network calls are not allowed on
     * the main thread, and waits for it on another, so the main thread never blocks. Back on the
     * main thread it downloads the stream if one is found and otherwise closes the task.
     */
    public void saveVideo(final String url) {

        Log.d("entrv", "muse==" + url);

        // Single-element arrays let the anonymous Runnables write results that the waiting thread
        // reads after the latch opens. playURL starts as "", so any path that finds nothing ends
        // in the closing branch.
        final String[] playURL = {""};
        final String[] nameURL = new String[1];
        // Counted down once on either path: by the worker after its parse attempt, or straight
        // away when the URL is not a Dailymotion one.
        final CountDownLatch latch = new CountDownLatch(1);
        // Other text, including the "" passed when no URL was found, skips the network fetch.
        if (url.contains("dailymotion.com/") || url.contains("dai.ly/")) {

            new Thread(new Runnable() {
                @Override
                public void run() {

                    Document doc = null;
                    try {
                        // Requests the HTML page with browser-like headers and a desktop Chrome
                        // user agent.
                        doc = Jsoup.connect(url)
                                .header("content-type", "application/json;charset=UTF-8")
                                .header("accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
                                .header("accept-encoding", "gzip, deflate, br")
                                .header("accept-language", "ko-KR,ko;q=0.9,en-US;q=0.8,en;q=0.7")
                                .userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3325.181 Safari/537.36")
                                .get();
                    } catch (IOException e1) {
                        // On failure doc stays null, so doc.title() below throws into the outer
                        // catch and playURL keeps "".
                        e1.printStackTrace();
                    }

                    try {
                        String title = doc.title();
                        Elements links1 = doc.select("script");

                        for (Element link1 : links1) {
                            String link1text = link1.data();
                            if (link1text.contains("qualities")) {
                                // The lazy group ends at the first `},"`, and the loop keeps the
                                // last match. Example:
                                // `qualities":{"720":[{"url":"u1"},{"url":"u2"}]},"` becomes
                                // `qualities":{"720":[...]}}` after the replace, and
                                // `{"qualities":{"720":[...]}}` after the prefix. With no match
                                // the text is just `{"`, and new JSONObject throws into the outer
                                // catch, which also ends the scan of the remaining scripts.
                                Pattern pattern = Pattern.compile("qualities\":\\{(.+?)\\},\"");
                                Matcher matcher = pattern.matcher(link1text);

                                String qualitiesJson = "";
                                while (matcher.find()) {
                                    qualitiesJson = matcher.group();
                                }

                                // Close the matched fragment so it parses as a JSON object
                                qualitiesJson = qualitiesJson.replace("}]},\"", "}]}}");
                                qualitiesJson = "{\""+qualitiesJson;
                                JSONObject obj;
                                String downloadURL = "";

                                obj = new JSONObject(qualitiesJson);



                                // Tried from highest to lowest. Each step reads the url of the
                                // second entry in that quality's array, and a missing key or an
                                // array with fewer than two entries throws and moves on. Example:
                                // with no "1080" key and two entries under "720", the second 720
                                // url is used.
                                final String[] resolutions = new String[]{"1080", "720", "480", "380", "240", "144"};

                                for (String resolution : resolutions) {
                                    try {
                                        downloadURL = obj.getJSONObject("qualities").getJSONArray(resolution).getJSONObject(1).getString("url");
                                        if (!downloadURL.equals("")) {
                                            break;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }


                                // Written for every script that contains "qualities", so the last
                                // such script decides. The value is "" when no resolution gave a
                                // non-empty url.
                                playURL[0] = downloadURL;
                                nameURL[0] = title;

                            }
                        }



                    } catch (Exception e1) {
                        e1.printStackTrace();
                        Log.d("entrv", "error" + e1.getMessage());
                    }
                    // Sits outside both try blocks, so the waiting thread is released after an
                    // Exception as well as after success.
                    latch.countDown();

                }
            }).start();
        } else {
            latch.countDown();
        }

        // Wait for the page parsing thread on a thread of its own, then go on on the main thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If the wait is interrupted, it goes on with whatever playURL holds at that
                    // moment.
                    latch.await();
                } catch (Exception e) {
                    Log.d("entrv", "latch error == " + e.getMessage());

                }

                // Finishing the task, showing toasts and starting the download are all done on the
                // main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Empty when the text had no Dailymotion URL, the fetch or parse failed,
                        // or no quality gave a url.
                        if (playURL[0].equals("")) {
                            finishAndRemoveTask();
                            Log.d("entrv", "finishAndRemoveTask: ");
                            Toast.makeText(getApplicationContext(), "123" + getString(R.string.cave_not_videoid), Toast.LENGTH_SHORT).show();

                        } else {
                            // nameURL holds the page title, but downloader only logs it.
                            downloader(playURL[0], nameURL[0], nicky);
                        }
                    }
                });
            }
        }).start();


    }


    /**
     * Saves to Downloads/mydailymotionsaver under a name built from the current milliseconds: at
     * 12345 the file is "mydailymotion_12345.mp4". VideoName and nicknames are only logged.
     */
    public void downloader(String downloadURL, String VideoName, String nicknames) {

        Log.d("entrv", "downloadURL error == " + downloadURL);
        Log.d("entrv", "VideoName error == " + VideoName);
        Log.d("entrv", "nicknames error == " + nicknames);

        Toast.makeText(getApplicationContext(), "" + getString(R.string.cave_label), Toast.LENGTH_SHORT).show();

        long timeStamp = System.currentTimeMillis();
        final String filename1 = "mydailymotion" + "_" + timeStamp;
        final String myRealName = filename1 + ".mp4";

        // PRDownloader is initialized again on each call, with 30-second connect and read
        // timeouts.
        PRDownloaderConfig config = PRDownloaderConfig.newBuilder()
                .setReadTimeout(30_000)
                .setConnectTimeout(30_000)
                .build();
        PRDownloader.initialize(getApplicationContext(), config);

        int id = PRDownloader.download(downloadURL, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + "mydailymotionsaver", myRealName)
                .build()
                .setOnStartOrResumeListener(new OnStartOrResumeListener() {
                    @Override
                    public void onStartOrResume() {

                        // createNoti must run here, before any progress callback, because
                        // onProgress reads the mBuilder, mNotificationManager and notificationId
                        // it sets. A resume runs it again and gets a new id, which posts a second
                        // notification.
                        finishAndRemoveTask();
                        createNoti();

                    }
                })
                .setOnPauseListener(new OnPauseListener() {
                    @Override
                    public void onPause() {

                    }
                })
                .setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel() {

                    }
                })
                .setOnProgressListener(new OnProgressListener() {
                    @Override
                    public void onProgress(Progress progress) {
                        // Integer percentage: 2,500,000 of 10,000,000 bytes gives 25. The same
                        // notification id is reissued with the new bar value.
                        long progressPercent = progress.currentBytes * 100 / progress.totalBytes;
                        mBuilder.setProgress(100, (int) progressPercent, false);
                        mNotificationManager.notify(notificationId, mBuilder.build());
                        Log.d("entrv", "onProgress: " + progressPercent);
                        // At 100 the builder's bar is cleared and its text switched to the
                        // finished label. These changes show on the next notify made from this
                        // builder.
                        if (progressPercent == 100) {
                            mBuilder.setProgress(0, 0, false);
                            mBuilder.setContentText(getString(R.string.cave_label_end));

                            Log.d("entrv", "onProgress 100: " + progressPercent);

                        }

                    }
                })
                .start(new OnDownloadListener() {
                    @Override
                    public void onDownloadComplete() {

                        // After 500 ms, the same id is reissued as a dismissable finished
                        // notification that opens MainActivity when tapped.
                        Handler h1 = new Handler();
                        h1.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                Intent notiIntent = new Intent(Megaris.this, MainActivity.class);
                                updateNotification(getString(R.string.cave_label_end), getString(R.string.cave_label_end), notiIntent, notificationId);

                                Log.d("entrv", "onDownloadComplete 100: ");
                                Toast.makeText(getApplicationContext(), "" + getString(R.string.cave_label_end), Toast.LENGTH_SHORT).show();
                            }
                        }, 500);

                    }

                    @Override
                    public void onError(com.downloader.Error error) {
                        // The transfer has ended, so the ongoing progress notification goes.
                        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(notificationId);
                        Toast.makeText(getApplicationContext(), "error:" + error.toString(), Toast.LENGTH_SHORT).show();

                    }
                });
    }

    /**
     * The id is the current millisecond time cast to int, keeping its low 32 bits, so it can be
     * negative and differs on each call. The builder is ongoing, high priority and silent: no
     * sound, and a vibration pattern of a single 0 ms entry. It is posted at 0 of 100. The channel
     * created here also turns off sound, lights and vibration.
     */
    public void createNoti() {
        notificationId = (int) System.currentTimeMillis();
        Intent emptyIntent = new Intent();
        PendingIntent contentIntent = PendingIntent.getActivity(Megaris.this, 0,
                emptyIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        mBuilder = new NotificationCompat.Builder(Megaris.this, NOTIFICATION_CHANNEL_ID);
        mBuilder.setSmallIcon(R.drawable.ic_download);
        mBuilder.setColor(ContextCompat.getColor(Megaris.this, R.color.colorPrimary));
        mBuilder.setContentTitle(getString(R.string.downloading))
                .setOngoing(true)
                .setContentText(getString(R.string.in_progress))
                .setContentIntent(contentIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        mBuilder.setSound(null);
        mBuilder.setVibrate(new long[]{0L});

        mBuilder.build().flags |= Notification.FLAG_ONGOING_EVENT;
        mBuilder.setWhen(System.currentTimeMillis());

        mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = NOTIFICATION_CHANNEL_NAME;
            int importance = NotificationManager.IMPORTANCE_HIGH;


            NotificationChannel notificationChannel = new
                    NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);
            notificationChannel.setDescription("no sound");
            notificationChannel.setSound(null, null);

            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
            mNotificationManager.createNotificationChannel(notificationChannel);

        }

// Issue the notification.

        mBuilder.setProgress(100, 0, false);
        mNotificationManager.notify(notificationId, mBuilder.build());
    }

    /**
     * Replaces mBuilder with a new auto-cancelling builder that uses DEFAULT_ALL and public
     * visibility. Posting it under id noti replaces the progress notification that was posted
     * under the same id. Request code 0 with FLAG_UPDATE_CURRENT reuses and updates a matching
     * PendingIntent.
     */
    public void updateNotification(final String labelText, String contentText, Intent notiIntent, int noti) {
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notiIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        mBuilder.setSmallIcon(R.drawable.ic_download);
        mBuilder.setColor(ContextCompat.getColor(Megaris.this, R.color.design_default_color_primary));
        mBuilder.setContentTitle(labelText)
                .setContentText(contentText)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_HIGH);

        mBuilder.setVibrate(new long[]{0L});
        mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);


        mNotificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = NOTIFICATION_CHANNEL_NAME;
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel notificationChannel = new
                    NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);

            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
            mNotificationManager.createNotificationChannel(notificationChannel);

        }

        // Issue the notification.
        mNotificationManager.notify(noti, mBuilder.build());
    }


    public ArrayList<String> getURLS(String text) {
        ArrayList<String> links = new ArrayList<String>();
        String regex = "\\(?\\b(https?://|www[.]|ftp://)[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]*[-A-Za-z0-9+&@#/%=~_()|]";
        Matcher m = Pattern.compile(regex).matcher(text);
        while (m.find()) {
            String urlStr = m.group();
            if (urlStr.startsWith("(") && urlStr.endsWith(")")) {
                urlStr = urlStr.substring(1, urlStr.length() - 1);
            }
            links.add(urlStr);
        }
        return links;
    }


    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes this as the listener, so the result of the request arrives in onGranted or
        // onDenied.
        AutoPermissions.Companion.parsePermissions(Megaris.this, requestCode, permissions, this);
    }

    /**
     * A denial starts no download and leaves the activity open.
     */
    @Override
    public void onDenied(int i, String[] permissions) {

    }

    @Override
    public void onGranted(int i, String[] permissions) {
        // Uses the URLs found in onCreate before the prompt, so the result matches an immediate
        // save.
        saveVideo(trueLink.isEmpty() ? "" : trueLink.get(0));
    }
}
