/*
 * The stored update record: the offered version, where its APK comes from, the download state
 * (UpdateState codes) and the byte counts that UpdateManager reads from DownloadManager.
 */
package com.telrizo.tape.update.db;

/**
 * A plain holder with a getter and setter per field and no checks. Every field is a boxed type, so
 * any of them reads as null until set, and unboxing a null Integer or Long into a primitive throws
 * NullPointerException.
 */
public class UpdateInfo {
    private Long id;
    private String downloadUrl;
    private Integer versionCode;
    private String versionName;
    /**
     * Kept as an Integer, so comparing it with == against another Integer compares references;
     * equals or an unboxed int compares the codes.
     */
    private Integer downloadState;
    private Long startSize;
    private Long finishedSize;
    private Long endSize;
    private Long totalSize;
    private String updateLog;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public Integer getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(Integer versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public Integer getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(Integer downloadState) {
        this.downloadState = downloadState;
    }

    public Long getStartSize() {
        return startSize;
    }

    public void setStartSize(Long startSize) {
        this.startSize = startSize;
    }

    public Long getFinishedSize() {
        return finishedSize;
    }

    public void setFinishedSize(Long finishedSize) {
        this.finishedSize = finishedSize;
    }

    public Long getEndSize() {
        return endSize;
    }

    public void setEndSize(Long endSize) {
        this.endSize = endSize;
    }

    public Long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(Long totalSize) {
        this.totalSize = totalSize;
    }

    public String getUpdateLog() {
        return updateLog;
    }

    public void setUpdateLog(String updateLog) {
        this.updateLog = updateLog;
    }
}
