/*
 * Downloads one update APK through the system DownloadManager and tracks it in a database record,
 * with the latest record treated as the current one. prepareAndMaybeStart compares that record
 * with the requested ApkInfo. It either discards a record for another version, reuses a completed
 * download whose file length still matches, or clears the state and enqueues a fresh download
 * saved as a DOWNLOADING record. handleDownloadComplete later reads the final status and sizes for
 * the download id and marks the record COMPLETED or FAILED. Every DAO call runs on one background
 * thread while the caller blocks, and release ends that thread.
 */
package com.telrizo.tape.update;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.telrizo.tape.update.db.UpdateDao;
import com.telrizo.tape.update.db.UpdateInfo;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class UpdateManager {
    private static final String TAG = "UpdateManager";
    /**
     * The file name is fixed, so every version downloads to the same path; this is why a version
     * change must delete the old file before anything else.
     */
    private static final String DEFAULT_APK_NAME = "FiiOTape.apk";

    /**
     * Action and extras of the in-app broadcast UpdateService sends once an APK is ready: an
     * absolute file path, plus the update log and version name taken from the ApkInfo.
     */
    public static final String ACTION_DOWNLOAD_COMPLETE = "com.telrizo.tape.action.UPDATE_DOWNLOAD_COMPLETE";
    public static final String EXTRA_APK_PATH = "extra_apk_path";
    public static final String EXTRA_UPDATE_LOG = "extra_update_log";
    public static final String EXTRA_VERSION_NAME = "extra_version_name";

    private final Context context;
    private final DownloadManager downloadManager;
    private final UpdateDao updateDao;
    /**
     * One thread runs all DAO work in submission order, so an insert, update or clear never
     * overlaps another.
     */
    private final ExecutorService dbExecutor = Executors.newSingleThreadExecutor();

    public UpdateManager(Context context, UpdateDao updateDao) {
        // The application context is kept, so this manager does not hold on to the Service or
        // other component that created it.
        this.context = context.getApplicationContext();
        this.downloadManager = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);
        this.updateDao = updateDao;
    }

    public File getTargetFile() {
        // getExternalFilesDir returns null when shared storage is unavailable; the APK then goes
        // to internal files instead.
        File dir = context.getExternalFilesDir("update");
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return new File(dir, DEFAULT_APK_NAME);
    }

    public UpdateInfo getLatestRecord() {
        // Null both when no record exists and when the database task fails or is interrupted.
        return runDb(() -> updateDao.getLatest());
    }

    public UpdateInfo upsertRecord(UpdateInfo info) {
        return runDb(() -> {
            // A null or zero id marks a record not yet stored; the row id from insert is written
            // back, so later calls update that same row. Returns the same object, or null if the
            // task fails.
            if (info.getId() == null || info.getId() == 0) {
                long id = updateDao.insert(info);
                info.setId(id);
            } else {
                updateDao.update(info);
            }
            return info;
        });
    }

    public void clearRecords() {
        runDb(() -> {
            updateDao.clear();
            return null;
        });
    }

    /**
     * Result of prepareAndMaybeStart. A downloadId of -1 means a completed file was reused and no
     * DownloadManager entry exists.
     */
    public static class UpdateSession {
        public final UpdateInfo updateInfo;
        public final long downloadId;
        public final File apkFile;

        public UpdateSession(UpdateInfo updateInfo, long downloadId, File apkFile) {
            this.updateInfo = updateInfo;
            this.downloadId = downloadId;
            this.apkFile = apkFile;
        }
    }

    /**
     * Returns null for a missing URL, a failed enqueue, or (through upsertRecord) a failed
     * database write of the new record.
     */
    public UpdateSession prepareAndMaybeStart(ApkInfo apkInfo) {
        if (apkInfo == null || TextUtils.isEmpty(apkInfo.getDownloadUrl())) {
            Log.e(TAG, "apk info invalid");
            return null;
        }

        UpdateInfo record = getLatestRecord();
        File targetFile = getTargetFile();
        Log.i(TAG, "prepareAndMaybeStart version=" + apkInfo.getVersionName()
                + " code=" + apkInfo.getVersionCode()
                + " target=" + targetFile.getAbsolutePath());
        // For example, record code 12 against ApkInfo code 13 deletes the file and all records. A
        // record without a version code skips this check.
        if (record != null && record.getVersionCode() != null && !Objects.equals(apkInfo.getVersionCode(), record.getVersionCode())) {
            deleteFileSafe(targetFile.getAbsolutePath());
            clearRecords();
            record = null;
            Log.i(TAG, "version changed, clear old record and file");
        }

        // totalSize was set to the file's length when the download completed, so a truncated or
        // replaced file of another length is downloaded again.
        if (record != null && record.getDownloadState() != null && record.getDownloadState() == UpdateState.STATE_COMPLETED
                && targetFile.exists() && targetFile.length() == record.getTotalSize()) {
            Log.i(TAG, "reuse completed download, skip downloading");
            return new UpdateSession(record, -1, targetFile);
        }

        // Any record still here is downloading, failed, or completed with a missing or mismatched
        // file; it is dropped. startDownload then removes any unfinished download writing the same
        // file.
        if (record != null) {
            deleteFileSafe(targetFile.getAbsolutePath());
            clearRecords();
            Log.i(TAG, "incomplete state, clear and restart download");
        }

        long downloadId = startDownload(apkInfo, targetFile);
        if (downloadId == -1) {
            return null;
        }
        Log.i(TAG, "enqueue download id=" + downloadId + " url=" + apkInfo.getDownloadUrl());
        UpdateInfo info = new UpdateInfo();
        info.setDownloadUrl(apkInfo.getDownloadUrl());
        info.setVersionCode(apkInfo.getVersionCode());
        info.setVersionName(apkInfo.getVersionName());
        info.setUpdateLog(apkInfo.getUpdateLog());
        info.setDownloadState(UpdateState.STATE_DOWNLOADING);
        // Sizes start at zero because they are unknown until queryStatus reads them from
        // DownloadManager.
        info.setStartSize(0L);
        info.setFinishedSize(0L);
        info.setEndSize(0L);
        info.setTotalSize(0L);
        return new UpdateSession(upsertRecord(info), downloadId, targetFile);
    }

    /**
     * Returns the APK only when DownloadManager reports success and the file exists. Otherwise the
     * record is marked FAILED, any partial file is deleted and null is returned.
     */
    public File handleDownloadComplete(long downloadId) {
        UpdateInfo record = getLatestRecord();
        if (record == null) {
            Log.e(TAG, "no record for download complete event");
            return null;
        }

        // Besides returning the status, this copies the reported sizes into the record and saves
        // it.
        int status = queryStatus(downloadId, record);
        File targetFile = getTargetFile();
        if (status == DownloadManager.STATUS_SUCCESSFUL && targetFile.exists()) {
            record.setDownloadState(UpdateState.STATE_COMPLETED);
            long fileSize = targetFile.length();
            // All three sizes become the length on disk, the value the reuse check in
            // prepareAndMaybeStart compares against.
            record.setTotalSize(fileSize);
            record.setFinishedSize(fileSize);
            record.setEndSize(fileSize);
            upsertRecord(record);
            Log.i(TAG, "download complete, file=" + targetFile.getAbsolutePath() + " size=" + fileSize);
            return targetFile;
        } else {
            record.setDownloadState(UpdateState.STATE_FAILED);
            upsertRecord(record);
            deleteFileSafe(targetFile.getAbsolutePath());
            Log.e(TAG, "download failed, status=" + status);
            return null;
        }
    }

    /**
     * Returns the DownloadManager id, or -1 when the URL is missing.
     */
    private long startDownload(ApkInfo apkInfo, File targetFile) {
        if (apkInfo == null || TextUtils.isEmpty(apkInfo.getDownloadUrl())) {
            Log.e(TAG, "download url is empty");
            return -1;
        }

        // An earlier download to the same file that has not finished is removed, so that only the
        // new one writes the file and reports its completion.
        Uri targetUri = Uri.fromFile(targetFile);
        // The flags are ORed, so the query matches a download in any of the three unfinished
        // states.
        DownloadManager.Query unfinished = new DownloadManager.Query().setFilterByStatus(
                DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED);
        try (Cursor cursor = downloadManager.query(unfinished)) {
            while (cursor != null && cursor.moveToNext()) {
                if (targetUri.toString().equals(cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)))) {
                    downloadManager.remove(cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)));
                }
            }
        }

        // A leftover file from an earlier run is removed before the new download writes this path.
        if (targetFile.exists()) {
            boolean deleted = targetFile.delete();
            Log.d(TAG, "delete old file before download: " + deleted);
        }

        File parent = targetFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }

        String url = apkInfo.getDownloadUrl();

        if (url != null && url.startsWith("http://")) {
            url = url.replaceFirst("^http://", "https://");
            Log.i(TAG, "switch download url to https: " + url);
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle("FiiOTape 更新");
        request.setDescription(apkInfo.getVersionName());
        request.setDestinationUri(targetUri);
        // No system notification is shown for the download; completion is observed only through
        // the broadcast.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        return downloadManager.enqueue(request);
    }

    private int queryStatus(long downloadId, UpdateInfo info) {
        // Ids of zero or below, including the -1 reuse marker, count as failed without querying.
        if (downloadId <= 0) {
            return DownloadManager.STATUS_FAILED;
        }
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        try (Cursor cursor = downloadManager.query(query)) {
            if (cursor != null && cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                long downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                info.setTotalSize(total);
                info.setFinishedSize(downloaded);
                // endSize is set to the total, as handleDownloadComplete also does.
                info.setEndSize(total);
                upsertRecord(info);
                Log.i(TAG, "queryStatus id=" + downloadId + " status=" + status + " reason=" + reason
                        + " downloaded=" + downloaded + "/" + total);
                return status;
            }
        }
        // An id DownloadManager no longer knows also counts as failed.
        return DownloadManager.STATUS_FAILED;
    }

    private void deleteFileSafe(String path) {
        // Empty paths are ignored, and exceptions are logged rather than thrown, so cleanup never
        // aborts the caller.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        try {
            File file = new File(path);
            if (file.exists()) {
                boolean deleted = file.delete();
                Log.d(TAG, "delete old apk file: " + deleted);
            }
        } catch (Exception e) {
            Log.e(TAG, "delete file error", e);
        }
    }

    // Ends the database thread once the tasks already submitted have run.
    public void release() {
        dbExecutor.shutdown();
    }

    // Runs the task on the single database thread and blocks until it finishes.
    private <T> T runDb(Callable<T> callable) {
        Future<T> future = dbExecutor.submit(callable);
        try {
            // Blocks the calling thread; a task that called runDb itself would wait forever on the
            // single thread.
            return future.get();
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers can still see it; null is returned.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            // The task's own exception is logged and null is returned in place of a result.
            Log.e(TAG, "db task error", e.getCause());
        }
        return null;
    }
}
