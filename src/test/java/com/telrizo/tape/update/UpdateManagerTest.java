/*
 * Exercises UpdateManager's download records against Robolectric's DownloadManager.
 * prepareAndMaybeStart records the offered version and either starts a download or reuses a
 * finished one. handleDownloadComplete turns a reported status into the target file or a failure.
 * The manager's record decides what a later call does, so each test chains its calls on one
 * manager and one download queue.
 */
package com.telrizo.tape.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.net.Uri;

import com.google.gson.Gson;
import com.telrizo.tape.update.db.UpdateDao_Impl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    /**
     * The application, download queue and manager are shared by the helpers below, so records and
     * requests build up within a test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final DownloadManager downloads = app.getSystemService(DownloadManager.class);
    private final UpdateManager manager = new UpdateManager(app, new UpdateDao_Impl());

    /**
     * Real download ids are row ids from 1; Robolectric's shadow counts from 0, so 0 is taken here.
     * The shadow's cursor reads a download's local URI from its destination, so this one has one.
     */
    @Before
    public void takeIdZero() {
        downloads.enqueue(new DownloadManager.Request(Uri.parse("https://other.example/file"))
                .setDestinationUri(Uri.parse("file:///other")));
    }

    private static ApkInfo apk(int versionCode) {
        // Sets only the fields these tests rely on; versionCode is the field that changes between
        // offers.
        return new Gson().fromJson("{\"packageName\":\"com.telrizo.tape\",\"versionCode\":" + versionCode
                + ",\"downloadUrl\":\"https://updates.example/tape.apk\"}", ApkInfo.class);
    }

    /** The stand-in DownloadManager writes the file and reports the status, then the completion is handled. */
    private File finish(long id, int status) throws Exception {
        Files.write(manager.getTargetFile().toPath(), new byte[1234]);
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(status);
        return manager.handleDownloadComplete(id);
    }

    @Test
    public void completedDownloadIsReusedUntilTheVersionChanges() throws Exception {
        UpdateManager.UpdateSession first = manager.prepareAndMaybeStart(apk(2));
        // A successful completion returns the target file.
        assertEquals(manager.getTargetFile(), finish(first.downloadId, DownloadManager.STATUS_SUCCESSFUL));

        // Offering the same version again after it completed starts nothing. The session has id
        // -1, completed state and the 1234-byte file, and the queue still holds only the dummy
        // request and the first one.
        UpdateManager.UpdateSession again = manager.prepareAndMaybeStart(apk(2));
        assertEquals(-1, again.downloadId);
        assertEquals(UpdateState.STATE_COMPLETED, (int) again.updateInfo.getDownloadState());
        assertEquals(1234, again.apkFile.length());
        assertEquals(2, shadowOf(downloads).getRequestCount());

        // A newer version starts a new download, leaves no file at the target yet and records
        // version 3 as downloading.
        UpdateManager.UpdateSession newer = manager.prepareAndMaybeStart(apk(3));
        assertTrue(newer.downloadId > first.downloadId);
        assertFalse(newer.apkFile.exists());
        assertEquals(3, (int) manager.getLatestRecord().getVersionCode());
        assertEquals(UpdateState.STATE_DOWNLOADING, (int) manager.getLatestRecord().getDownloadState());

        // Started again while that download runs: the running one is removed, only the new one stays.
        UpdateManager.UpdateSession restarted = manager.prepareAndMaybeStart(apk(3));
        // The earlier running request is no longer in the queue, and the new request writes to the
        // same target file.
        assertNull(shadowOf(downloads).getRequest(newer.downloadId));
        assertEquals(Uri.fromFile(manager.getTargetFile()),
                shadowOf(shadowOf(downloads).getRequest(restarted.downloadId)).getDestination());
    }

    @Test
    public void failedDownloadIsMarkedFailedAndItsFileDeleted() throws Exception {
        // A failed status returns null, marks the record failed and removes the partly written
        // file.
        UpdateManager.UpdateSession session = manager.prepareAndMaybeStart(apk(2));
        assertNull(finish(session.downloadId, DownloadManager.STATUS_FAILED));
        assertEquals(UpdateState.STATE_FAILED, (int) manager.getLatestRecord().getDownloadState());
        assertFalse(manager.getTargetFile().exists());
    }
}
