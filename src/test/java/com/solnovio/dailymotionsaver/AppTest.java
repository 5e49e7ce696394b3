/*
 * Runs the app under Robolectric against VideoSite on loopback, one test per numbered job. Most
 * tests share a text into Megaris through share(), then pump the main looper with runUntil while
 * the download thread posts its reports back, and finally check toasts, notifications and the
 * files in Downloads/mydailymotionsaver. Before each test the site starts on a free port and
 * serves the <id>-<resolution>.mp4 files written into videos; after the test it stops. Links are
 * built as address + "dailymotion.com/video/x1", so the path holds the site part of the link while
 * the request itself goes to the local server.
 */
package com.solnovio.dailymotionsaver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.solnovio.dailymotionsaver.Toolbox.TokService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import site.VideoSite;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * A new folder is made for each test, and VideoSite lists it again on every page request, so
     * files written in one test never reach another.
     */
    @Rule
    public TemporaryFolder videos = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer site;
    private String address;

    @Before
    public void startSite() throws Exception {
        // Port 0 lets the system pick a free port; address is built from the port actually bound.
        site = VideoSite.start(0, videos.getRoot());
        address = "http://127.0.0.1:" + site.getAddress().getPort() + "/";
    }

    @After
    public void stopSite() {
        site.stop(0);
    }

    // Job 1: the highest resolution is saved, from /video/ and dai.ly/ links alike.
    @Test
    public void savesTheHighestResolution() throws Exception {
        // 300000 bytes with a single nonzero byte, so assertArrayEquals can only pass if the 720
        // file was saved and not the 1000-byte 480 one.
        byte[] hd = new byte[300_000];
        hd[5] = 7;
        Files.write(new File(videos.getRoot(), "x1-720.mp4").toPath(), hd);
        Files.write(new File(videos.getRoot(), "x1-480.mp4").toPath(), new byte[1000]);
        // Granted before sharing, so Megaris does not stop to ask for storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (String link : new String[]{"dailymotion.com/video/x1", "dai.ly/x1"}) {
            ShadowToast.reset();
            // A second URL on another host follows the video link, and exactly one file must still
            // come out.
            share("Look: " + address + link + " and http://other.example/");
            runUntil(() -> ShadowToast.showedToast(app.getString(R.string.cave_label_end)));
            File[] saved = saved();
            assertEquals(1, saved.length);
            assertTrue(saved[0].getName().matches("mydailymotion_\\d+\\.mp4"));
            assertArrayEquals(hd, Files.readAllBytes(saved[0].toPath()));
            // Deleted so that saved() again expects one file for the next link.
            assertTrue(saved[0].delete());
        }
        Notification done = null;
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // The last notification titled cave_label_end is kept; its content intent must open
            // MainActivity.
            if (app.getString(R.string.cave_label_end).equals(n.extras.getString(Notification.EXTRA_TITLE))) done = n;
        }
        assertEquals(MainActivity.class.getName(),
                shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    // Job 2: a link to another site, a text without a URL, a page with no stream, a page that can't
    // be fetched, and one that answers only late.
    @Test
    public void closesWhenThereIsNothingToSave() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Starting and stopping at once gives a port number on which nothing listens, so the fetch
        // is refused.
        HttpServer gone = VideoSite.start(0, videos.getRoot());
        gone.stop(0);
        // Backlog 1 and no accept(): the connection is queued but no answer ever comes, until
        // close() below ends it.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String late = "http://127.0.0.1:" + silent.getLocalPort() + "/dailymotion.com/video/x2";
        // Five cases in order: another host, no scheme so no URL, a page with no qualities (x2 has
        // no files), a refused port, and the silent server.
        for (String link : new String[]{"https://vimeo.example/video/x1", "see dai.ly/x1", address + "dailymotion.com/video/x2",
                "http://127.0.0.1:" + gone.getAddress().getPort() + "/dailymotion.com/video/x2", late}) {
            ShadowToast.reset();
            Activity megaris = share(link);
            if (link.equals(late)) {
                // The screen is up while the page is still being fetched; then the site hangs up.
                assertFalse(megaris.isFinishing());
                silent.close();
            }
            runUntil(megaris::isFinishing);
            assertTrue(megaris.isFinishing());
            // Every case ends with the same toast, "123" followed by cave_not_videoid.
            assertEquals("123" + app.getString(R.string.cave_not_videoid), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(0, saved().length);
    }

    // Job 3: the video file answers 404 (here a folder stands where the file should be).
    @Test
    public void failedTransferShowsTheError() throws Exception {
        // A directory named like the file is still listed by folder.list(), so the page offers it,
        // but isFile() is false and /files/ answers 404.
        assertTrue(new File(videos.getRoot(), "x3-720.mp4").mkdir());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        share(address + "dailymotion.com/video/x3");
        // The first toast is cave_label when the download starts; a second one means the transfer
        // has ended.
        runUntil(() -> ShadowToast.shownToastCount() > 1);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("error:"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("404"));
        // The progress notification goes with the failed transfer.
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    // Job 4: storage is asked for; denied saves nothing, granted saves from the same first link.
    @Test
    public void savesOnceStorageIsGranted() throws Exception {
        Files.write(new File(videos.getRoot(), "x4-480.mp4").toPath(), new byte[2048]);
        // Two links; x5 has no files, so a saved file of 2048 bytes proves the first link was
        // used.
        Activity megaris = share(address + "dailymotion.com/video/x4 " + address + "dailymotion.com/video/x5");
        ShadowActivity.PermissionsRequest request = shadowOf(megaris).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // Same length as the request, as onRequestPermissionsResult pairs each permission with one
        // result.
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        megaris.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        // Runs whatever the denial posted to the main thread before counting toasts and files.
        shadowOf(Looper.getMainLooper()).idle();
        // Megaris toasts cave_label as soon as it starts a download.
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(0, saved().length);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A new int array is all zeros, and 0 is PERMISSION_GRANTED, so this answers Allow for
        // every permission.
        megaris.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[denied.length]);
        // Waiting for the full 2048 bytes, not just the file, waits until the transfer has
        // finished writing.
        runUntil(() -> saved().length == 1 && saved()[0].length() == 2048);
        assertEquals(2048, saved()[0].length());

        // A text without a URL, allowed: nothing to save.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity noLink = share("see dai.ly/x1");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        noLink.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[denied.length]);
        runUntil(noLink::isFinishing);
        assertEquals("123" + app.getString(R.string.cave_not_videoid), ShadowToast.getTextOfLatestToast());
    }

    // Jobs 5 and 6: the running service, started twice, answers PING with PONG and opens
    // MainActivity for new copied links only, and for none once it is stopped.
    @Test
    public void serviceAnswersPingAndWatchesTheClipboard() throws Exception {
        // Started twice: if the second start added a second clipboard watcher, each copy would
        // open two activities and the per-copy checks below would fail.
        ServiceController<TokService> service = Robolectric.buildService(TokService.class).create()
                .startCommand(0, 1).startCommand(0, 2);
        // An array, so the anonymous receiver can set it.
        final boolean[] pong = {false};
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                pong[0] = true;
            }
        }, new IntentFilter(TokService.class.getName() + ".PONG"));
        broadcasts.sendBroadcast(new Intent(TokService.class.getName() + ".PING"));
        runUntil(() -> pong[0]);
        assertTrue(pong[0]);

        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        String[] copied = {"see https://dai.ly/x1", "see https://dai.ly/x1", "hello", "https://www.dailymotion.com/video/x2"};
        // The first link opens; the same text again does not; a text without a link does not; a
        // new link opens.
        boolean[] opens = {true, false, false, true};
        for (int i = 0; i < copied.length; i++) {
            clipboard.setPrimaryClip(ClipData.newPlainText("copied", copied[i]));
            shadowOf(Looper.getMainLooper()).idle();
            Intent opened = shadowOf(app).getNextStartedActivity();
            // Compares the handed-on text, or null when no activity was started for this copy.
            assertEquals(opens[i] ? copied[i] : null, opened == null ? null : opened.getStringExtra(Intent.EXTRA_TEXT));
            if (opens[i]) assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        }
        // After destroy, copying a fresh link must open nothing.
        service.destroy();
        clipboard.setPrimaryClip(ClipData.newPlainText("copied", "https://dai.ly/x3"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // Job 7: at boot OnBoot starts TokService, which runs in the foreground with its notification.
    @Test
    public void bootStartsTheService() {
        // Robolectric delivers this to the receivers registered in the manifest.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records the start instead of running it, so the recorded intent is used to
        // build the service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TokService.class.getName(), started.getComponent().getClassName());
        ServiceController<TokService> service = Robolectric.buildService(TokService.class, started).create().startCommand(0, 1);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        // The foreground notification has sub_headings as its title and heading as its text.
        assertEquals(app.getString(R.string.sub_headings), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.heading), shown.extras.getString(Notification.EXTRA_TEXT));
        service.destroy();
    }

    // Job 8: MainActivity starts TokService only when it does not answer, and hands its text on.
    @Test
    public void mainScreenStartsServiceAndHandsTheTextOn() {
        // With no service running, the PING finds no receiver, so the foreground start is
        // recorded.
        Robolectric.buildActivity(MainActivity.class, new Intent().putExtra(Intent.EXTRA_TEXT, "a link")).setup();
        assertEquals(TokService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent save = shadowOf(app).getNextStartedActivity();
        assertEquals(Megaris.class.getName(), save.getComponent().getClassName());
        assertEquals("a link", save.getStringExtra(Intent.EXTRA_TEXT));

        // Now the running service answers the PING, and the intent has no text, so neither a
        // service nor Megaris is started.
        ServiceController<TokService> service = Robolectric.buildService(TokService.class).create().startCommand(0, 1);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
        service.destroy();
    }

    /**
     * Plays a share from another app: ACTION_SEND with plain text, and setup() takes Megaris
     * through create, start and resume.
     */
    private Activity share(String text) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        return Robolectric.buildActivity(Megaris.class, send).setup().get();
    }

    private static File[] saved() {
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "mydailymotionsaver").listFiles();
        // listFiles gives null while the folder does not exist yet.
        return files == null ? new File[0] : files;
    }

    /** Lets the main looper run, as the download reports back to it, until done or 10 seconds. */
    private static void runUntil(Callable<Boolean> done) throws Exception {
        // 200 rounds of 50 ms sleep is about 10 s of real time for the download thread; each round
        // also moves the looper clock 100 ms so posted and delayed work runs.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
