/*
 * Tests the app's self-update path under Robolectric against a local server that the base class
 * starts, which reports a version and serves the apk file. The main screen's version check raises
 * an offer dialog, and its positive button starts DownloadApkService with the apk URL. The test
 * then runs that service itself, and the download ends in an installer intent for a content uri
 * and a completion notification. Every test shares the seeded `served` bytes and the temp `apk`
 * file, which exists only once a test writes it, so the failure case runs before the write.
 */
package com.selreren.ws;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.selreren.ws.utils.update.CheckVersionInfoTask;
import com.selreren.ws.utils.update.DownloadApkService;
import com.selreren.ws.utils.update.down.DownloadManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateTest extends AppTestBase {

    private File apk;
    private final byte[] served = new byte[200_000];

    @Before
    public void serveVersion11() throws IOException {
        // Seed 7 gives the same 200,000 bytes on every run, and the whole array is later compared
        // byte for byte with what the installer uri reads.
        new Random(7).nextBytes(served);
        // The name must match the last segment of downloadUrl and of the content uri checked in
        // waitForInstaller.
        apk = new File(Files.createTempDirectory("served").toFile(), "app-1.1.apk");
        startServer("1.1", apk);
        // a new process has no download manager yet
        ReflectionHelpers.setStaticField(DownloadManager.class, "mManager", null);
    }

    /**
     * Its hashCode is also the id of the download notification, so the request extra and the
     * notification lookup must both come from this one string.
     */
    private String downloadUrl() {
        return server.url() + "/renren-admin/download/app-1.1.apk";
    }

    private String notificationText(String key) {
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(downloadUrl().hashCode());
        // String.valueOf turns a null CharSequence into the text "null", so only a missing
        // notification yields null here.
        return shown == null ? null : String.valueOf(shown.extras.getCharSequence(key));
    }

    private void download(Intent request) {
        // Robolectric only records startService calls, so the test creates the service and
        // delivers the request to onStartCommand with start id 1 itself.
        Robolectric.buildService(DownloadApkService.class, request).create().startCommand(0, 1);
    }

    private Intent waitForInstaller() throws IOException {
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.selreren.ws.fileProvider/downloadFile/app-1.1.apk", install.getData().toString());
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            // Reading back through the content resolver proves the downloaded file holds exactly
            // the served bytes.
            assertArrayEquals(served, in.readAllBytes());
        }
        assertEquals("下载完成", notificationText(Notification.EXTRA_TEXT));
        return install;
    }

    @Test
    public void aNewVersionOffersTheUpdateWhichDownloadsAndOpensTheInstaller() throws IOException {
        // The file is written before the screen is built, so the download triggered later finds
        // it.
        Files.write(apk.toPath(), served);
        Robolectric.buildActivity(MainActivity.class).setup();
        // This drops anything setup started, so waitForInstaller's peek sees only the installer
        // intent.
        shadowOf(app).clearNextStartedActivities();
        // The offer appears only after the version check's answer comes back, hence the wait.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("有新版本了", shadowOf(offer).getMessage().toString());

        tap(offer.getButton(DialogInterface.BUTTON_POSITIVE));
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(downloadUrl(), request.getStringExtra("apkUrl"));
        download(request);
        waitForInstaller();
    }

    @Test
    public void theSameVersionOrAServerErrorOffersNothing() throws Exception {
        // The null version is the server-error case.
        for (String version : new String[]{"1.0", null}) {
            startServer(version, apk);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // once a later check has its answer, the screen's own one has too
            new CheckVersionInfoTask(main, false, 1).execute().get();
            // Running queued main-thread work lets any dialog from either check exist before the
            // null assertion.
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    @Test
    public void versionsOfDifferentLengthsCompareSegmentBySegment() {
        CheckVersionInfoTask task = new CheckVersionInfoTask(app, false, 1);
        // With equal shared segments, the longer second array makes the call true (1.0 against
        // 1.0.2), while 1.0.1 against 1.0 is false.
        assertTrue(task.matchesVersionCode(new String[]{"1", "0"}, new String[]{"1", "0", "2"}));
        assertFalse(task.matchesVersionCode(new String[]{"1", "0", "1"}, new String[]{"1", "0"}));
    }

    @Test
    public void aFailedDownloadShowsTheErrorAndTheSameUrlCanBeTriedAgain() throws IOException {
        Intent request = new Intent(app, DownloadApkService.class).putExtra("apkUrl", downloadUrl());
        // The apk is not written yet, so the reply is the HTTP 404 whose reason phrase becomes the
        // notification title.
        download(request);
        waitUntil(() -> "Not Found".equals(notificationText(Notification.EXTRA_TITLE)));
        assertNull(shadowOf(app).peekNextStartedActivity());

        Files.write(apk.toPath(), served);
        // The same intent, and so the same URL, is sent again after the failure.
        download(request);
        waitForInstaller();
    }
}
