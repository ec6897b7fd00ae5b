/*
 * Holds one process-wide Room database named update_db, created lazily through double-checked
 * locking on the class. Callers reach the stored record through updateDao.
 */
package com.telrizo.tape.update.db;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

public abstract class UpdateDatabase extends RoomDatabase {
    private static volatile UpdateDatabase instance;

    public abstract UpdateDao updateDao();

    public static UpdateDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (UpdateDatabase.class) {
                if (instance == null) {
                    // The application context is used so the singleton does not keep the caller's
                    // own context alive.
                    instance = Room.databaseBuilder(context.getApplicationContext(),
                            UpdateDatabase.class, "update_db").build();
                }
            }
        }
        return instance;
    }
}
