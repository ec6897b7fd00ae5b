/*
 * Room database subclass whose open helper declares schema version 1 with empty create, drop, open
 * and migration callbacks, so it never creates tables itself. The DAO it hands out keeps its
 * record in memory and is built once per database instance. The invalidation tracker is given the
 * update_info table name with empty mappings.
 */
package com.telrizo.tape.update.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

import java.util.HashMap;

public final class UpdateDatabase_Impl extends UpdateDatabase {
    private volatile UpdateDao updateDao;

    /**
     * Nothing is removed here, because the record lives inside the DAO; use the DAO's clear to
     * drop it.
     */
    @Override
    public void clearAllTables() {
        // no-op
    }

    @Override
    public UpdateDao updateDao() {
        // This fast path reads the volatile field without locking. The second null check inside
        // the lock stops two threads from each creating a DAO.
        if (updateDao != null) {
            return updateDao;
        } else {
            synchronized (this) {
                if(updateDao == null) {
                    updateDao = new UpdateDao_Impl();
                }
                return updateDao;
            }
        }
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        final SupportSQLiteOpenHelper.Factory _helperFactory = new FrameworkSQLiteOpenHelperFactory();
        // The file name comes from the configuration, which the builder in UpdateDatabase sets to
        // update_db. The same string is passed as both the identity hash and the legacy hash to
        // RoomOpenHelper.
        final SupportSQLiteOpenHelper.Configuration _helperConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
                    @Override
                    public void createAllTables(SupportSQLiteDatabase _db) {}

                    @Override
                    public void dropAllTables(SupportSQLiteDatabase _db) {}

                    @Override
                    public void onCreate(SupportSQLiteDatabase _db) {}

                    @Override
                    public void onOpen(SupportSQLiteDatabase _db) {}

                    @Override
                    public void onPreMigrate(SupportSQLiteDatabase _db) {}

                    @Override
                    public void onPostMigrate(SupportSQLiteDatabase _db) {}
                }, "update_info_hash", "update_info_hash"))
                .build();
        return _helperFactory.create(_helperConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, new HashMap<>(0),
                new HashMap<>(0), "update_info");
    }
}
