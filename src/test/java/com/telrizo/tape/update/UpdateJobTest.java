/*
 * Runs the whole update path from app start to install. Starting MainActivity checks the manager
 * list, which points this model at a newer info list, and that check starts UpdateService, which
 * the test runs by hand. The service enqueues the APK download. The test then plays the part of
 * DownloadManager: it writes the file, marks the request successful and broadcasts completion. The
 * dialog that follows shows the update log and launches the installer.
 */
package com.telrizo.tape.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.telrizo.tape.MainActivity;
import com.telrizo.tape.R;
import com.telrizo.tape.update.db.UpdateDao_Impl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class UpdateJobTest {
    @Rule
    public final UpdateServer server = new UpdateServer();

    @Test
    public void newerBuildIsDownloadedShownAndInstalled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        downloads.enqueue(new DownloadManager.Request(Uri.parse("https://other.example/file"))
                .setDestinationUri(Uri.parse("file:///other"))); // id 0, see UpdateManagerTest
        ShadowBuild.setModel("FiiO M21");
        // Only a landscape English URL is listed, and the activity runs in landscape, so this is
        // the info list the check reaches.
        server.serve("/new_apkinfos_0_manager.txt",
                "[{\"device\":\"FiiO M21\",\"urlEnLandscape\":\"https://updates.example/m21.txt\"}]");
        // versionCode 2 is newer than the installed build, so the check offers it.
        server.serve("/m21.txt", UpdateServer.infoList(2, null));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records the intent that starts UpdateService but does not run the service,
        // so the test creates it with that intent and delivers one start command.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);

        File apk = new UpdateManager(app, new UpdateDao_Impl()).getTargetFile();
        // With id 0 already taken, the app's download is request 1, and it must write to the
        // manager's target file.
        DownloadManager.Request request = shadowOf(downloads).getRequest(1);
        assertEquals(Uri.fromFile(apk), shadowOf(request).getDestination());
        Files.write(apk.toPath(), new byte[1234]);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The completion broadcast carries id 1 so the app can match it to the update download.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog shows the updateLog text from the served info list.
        assertEquals("Faster reels", ((TextView) dialog.findViewById(R.id.tv_update_log)).getText().toString());
        dialog.findViewById(R.id.enable_button).performClick();
        // Confirming starts a view intent for the APK through the app's FileProvider URI, with
        // read permission granted on that URI.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.parse("content://com.telrizo.tape.fileprovider/update/FiiOTape.apk"), install.getData());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
