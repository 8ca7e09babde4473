/*
 * Checks the update notice posted by AndroidUpdateWorker and the launch rules for
 * PdfRoomReaderActivity. The update tests set the site's latest version and read notification 1601
 * back through the NotificationManager shadow. One test runs the unique work that launch enqueues,
 * through WorkManager's test driver; the other runs the worker directly with check(). The reader
 * test calls bridge methods and inspects each started intent, building the reader to see what its
 * WebView loaded. siteVersionBack restores version 1 ("1.0") after each test, so a raised version
 * does not carry into the next one.
 */
package com.priralor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;
import com.google.common.util.concurrent.ListenableFuture;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The app update notice and the PDFRoom reader. */
public class UpdateAndReaderTest extends AppTest {
    @After
    public void siteVersionBack() throws Exception {
        site().setLatestVersion(1, "1.0");
    }

    Notification updateNotice() {
        // Null when nothing is posted under 1601, which is how the tests assert that no notice was
        // shown.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1601);
    }

    /**
     * Runs the worker once outside WorkManager and waits until its future is done before reading
     * the result.
     */
    ListenableWorker.Result check() throws Exception {
        ListenableFuture<ListenableWorker.Result> result =
                TestListenableWorkerBuilder.from(app, AndroidUpdateWorker.class).build().startWork();
        waitUntil(result::isDone);
        return result.get();
    }

    @Test
    public void aNewerVersionIsAnnouncedOnce() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        site().setLatestVersion(2, "1.1");
        launch();
        WorkInfo now = WorkManager.getInstance(app).getWorkInfosForUniqueWork("priralor-android-update-check-now").get().get(0);
        // Marking the constraints met lets the enqueued check run now; finish reports the state it
        // ends in.
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(now.getId());
        assertEquals(WorkInfo.State.SUCCEEDED, finish(now.getId()));
        Notification notice = updateNotice();
        assertEquals("PriraLor update available", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Version 1.1 is ready to install.", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Cancelling the notice and checking again with version 2 unchanged must succeed yet post
        // nothing, so a version is announced once.
        app.getSystemService(NotificationManager.class).cancelAll();
        assertEquals(ListenableWorker.Result.success(), check());
        assertNull(updateNotice());
    }

    @Test
    public void noNoticeWhenUpToDateOrNotificationsAreOffUntilTheyAreOn() throws Exception {
        // Three checks post nothing: version 1 equals the installed one, version 3 has a blank
        // name, and version 3 "1.2" comes while POST_NOTIFICATIONS is not granted.
        site().setLatestVersion(1, "1.0");
        assertEquals(ListenableWorker.Result.success(), check());
        site().setLatestVersion(3, "");
        assertEquals(ListenableWorker.Result.success(), check());
        site().setLatestVersion(3, "1.2");
        assertEquals(ListenableWorker.Result.success(), check());
        assertNull(updateNotice());

        // Once permission is granted, the same "1.2" is announced, so the earlier denied check did
        // not mark it as announced.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(ListenableWorker.Result.success(), check());
        assertEquals("Version 1.2 is ready to install.",
                updateNotice().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /**
     * Asserts that the intent targets the reader, builds the reader from that intent and reads the
     * URL loaded by the first child of its content view, which must be a WebView.
     */
    String readerLoads(Intent started) {
        assertEquals(PdfRoomReaderActivity.class.getName(), started.getComponent().getClassName());
        PdfRoomReaderActivity reader = Robolectric.buildActivity(PdfRoomReaderActivity.class, started).setup().get();
        WebView page = (WebView) ((android.view.ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(page).getLastLoadedUrl();
    }

    @Test
    public void readerOpensHomeSearchOrAnAllowedBookAndRefusesOthers() {
        MainActivity activity = launch().get();
        MainActivity.NativeReminderBridge bridge = bridge(activity);
        bridge.openPdfRoomReader();
        idle();
        assertEquals("https://pdfroom.com/", readerLoads(shadowOf(activity).getNextStartedActivity()));

        // The query is trimmed and its space encoded: "  atomic habits  " gives
        // query=atomic%20habits.
        bridge.openPdfRoomSearch("  atomic habits  ");
        idle();
        assertEquals("https://pdfroom.com/search?query=atomic%20habits", readerLoads(shadowOf(activity).getNextStartedActivity()));
        // 130 characters arrive in the pdfroom_query extra cut to 120.
        bridge.openPdfRoomSearch("x".repeat(130));
        idle();
        assertEquals(120, shadowOf(activity).getNextStartedActivity().getStringExtra("pdfroom_query").length());

        bridge.openPdfRoomBook("https://pdfroom.com/books/deep-work/abc123");
        idle();
        assertEquals("https://pdfroom.com/books/deep-work/abc123", readerLoads(shadowOf(activity).getNextStartedActivity()));
        // Refused in turn: plain http, another host, a non-book pdfroom path, /books with nothing
        // after it, and null. getNextStartedActivity takes intents one by one, so the null below
        // means none of the five started anything.
        for (String url : new String[]{"http://pdfroom.com/books/deep-work", "https://evil.example/books/x",
                "https://pdfroom.com/search?query=x", "https://pdfroom.com/books", null}) {
            bridge.openPdfRoomBook(url);
        }
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
