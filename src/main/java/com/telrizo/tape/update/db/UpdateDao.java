/*
 * Contract for reading, inserting, updating and clearing the stored update record.
 */
package com.telrizo.tape.update.db;

public interface UpdateDao {
    UpdateInfo getLatest();
    long insert(UpdateInfo info);
    int update(UpdateInfo info);
    void clear();
}
