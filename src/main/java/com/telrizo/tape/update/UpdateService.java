/*
 * Started service that runs one update download from start to finish. start() passes an ApkInfo,
 * and onStartCommand asks UpdateManager to reuse or enqueue the APK, keeping the download id. A
 * receiver for the system download-complete broadcast then finishes the work for that id. When an
 * APK is ready, by reuse or on completion, an app-only broadcast carries its path, update log and
 * version name, and the service stops itself, as it does on each failure path.
 */
package com.telrizo.tape.update;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.telrizo.tape.update.db.UpdateDatabase;

import java.io.File;

public class UpdateService extends Service {
    private static final String TAG = "UpdateService";

    public static final String EXTRA_APK_INFO = "extra_apk_info";

    private UpdateManager updateManager;
    private ApkInfo currentApkInfo;
    /**
     * Stays -1 until a download is enqueued. The receiver ignores events for any other id, so
     * unrelated downloads pass through.
     */
    private long currentDownloadId = -1;

    public static void start(Context context, ApkInfo apkInfo) {
        Intent intent = new Intent(context, UpdateService.class);
        // The ApkInfo travels as a Serializable extra and is read back with getSerializableExtra.
        intent.putExtra(EXTRA_APK_INFO, apkInfo);
        context.startService(intent);
    }

    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (id != currentDownloadId || updateManager == null) {
                return;
            }
            File file = updateManager.handleDownloadComplete(id);
            if (file != null) {
                sendCompleteBroadcast(file);
            } else {
                Log.e(TAG, "download failed, id = " + id);
            }
            // The service stops after one completion event, whether it succeeded or failed.
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate ");
        updateManager = new UpdateManager(this, UpdateDatabase.getInstance(this).updateDao());
        // Registered here, so the receiver exists before onStartCommand enqueues any download.
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand flags=" + flags + " startId=" + startId + " intent=" + intent);
        if (intent == null) {
            Log.i(TAG, "intent null");
            stopSelf();
            return START_NOT_STICKY;
        }
        ApkInfo apkInfo = (ApkInfo) intent.getSerializableExtra(EXTRA_APK_INFO);
        if (apkInfo == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Kept so sendCompleteBroadcast can add the update log and version name.
        currentApkInfo = apkInfo;

        UpdateManager.UpdateSession session = updateManager.prepareAndMaybeStart(apkInfo);
        if (session == null || session.updateInfo == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        currentDownloadId = session.downloadId;
        // Reused download: the file already exists, so it is announced at once without waiting for
        // a broadcast.
        if (session.updateInfo.getDownloadState() != null && session.updateInfo.getDownloadState() == UpdateState.STATE_COMPLETED
                && session.apkFile != null && session.apkFile.exists()) {
            sendCompleteBroadcast(session.apkFile);
            stopSelf();
            return START_NOT_STICKY;
        }

        // A -1 id comes only from the reuse branch. Here that file vanished after the check, so a
        // second call finds the record incomplete, clears it and enqueues a fresh download.
        if (currentDownloadId == -1) {
            UpdateManager.UpdateSession retrySession = updateManager.prepareAndMaybeStart(apkInfo);
            if (retrySession == null) {
                stopSelf();
                return START_NOT_STICKY;
            }
            currentDownloadId = retrySession.downloadId;
        }
        // Sticky so the service stays up until the completion broadcast arrives. If it is
        // restarted after being killed, the null intent is handled above by stopping.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws if the receiver is not registered; the exception is
            // swallowed so release still runs.
            unregisterReceiver(downloadReceiver);
        } catch (Exception ignored) {
        }
        updateManager.release();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void sendCompleteBroadcast(File apkFile) {
        Intent intent = new Intent(UpdateManager.ACTION_DOWNLOAD_COMPLETE);
        // Setting the package limits delivery to receivers in this app.
        intent.setPackage(getPackageName());
        intent.putExtra(UpdateManager.EXTRA_APK_PATH, apkFile.getAbsolutePath());
        if (currentApkInfo != null) {
            intent.putExtra(UpdateManager.EXTRA_UPDATE_LOG, currentApkInfo.getUpdateLog());
            intent.putExtra(UpdateManager.EXTRA_VERSION_NAME, currentApkInfo.getVersionName());
        }
        sendBroadcast(intent);
    }
}
