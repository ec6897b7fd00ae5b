/*
 * Keeps one update record in memory instead of a table. The methods are synchronized and share a
 * single cached copy, so each insert or update replaces the previous record.
 */
package com.telrizo.tape.update.db;

public final class UpdateDao_Impl implements UpdateDao {
    private long nextId = 1L;
    private UpdateInfo cached;

    @Override
    public synchronized UpdateInfo getLatest() {
        return cached;
    }

    @Override
    public synchronized long insert(UpdateInfo info) {
        if (info == null) {
            return -1;
        }
        // A null or zero id marks a new record: the caller's object receives the next id, so the
        // first such insert sets and returns 1.
        if (info.getId() == null || info.getId() == 0L) {
            info.setId(nextId++);
        }
        // Stores a field-by-field copy, so later setter calls on the caller's object leave the
        // cached record unchanged.
        cached = copy(info);
        return info.getId();
    }

    @Override
    public synchronized int update(UpdateInfo info) {
        // Without an id nothing is stored and 0 is returned. Otherwise it returns 1, even when no
        // record was cached before.
        if (info == null || info.getId() == null || info.getId() == 0L) {
            return 0;
        }
        cached = copy(info);
        return 1;
    }

    @Override
    public synchronized void clear() {
        cached = null;
    }

    private UpdateInfo copy(UpdateInfo src) {
        UpdateInfo dst = new UpdateInfo();
        dst.setId(src.getId());
        dst.setDownloadUrl(src.getDownloadUrl());
        dst.setVersionCode(src.getVersionCode());
        dst.setVersionName(src.getVersionName());
        dst.setDownloadState(src.getDownloadState());
        dst.setStartSize(src.getStartSize());
        dst.setFinishedSize(src.getFinishedSize());
        dst.setEndSize(src.getEndSize());
        dst.setTotalSize(src.getTotalSize());
        dst.setUpdateLog(src.getUpdateLog());
        return dst;
    }
}
