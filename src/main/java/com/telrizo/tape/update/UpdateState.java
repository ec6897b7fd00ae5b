/*
 * Integer codes for an update record's download state, stored in the database and compared by
 * UpdateManager and UpdateService.
 */
package com.telrizo.tape.update;

public final class UpdateState {
    private UpdateState() {
    }

    public static final int STATE_NONE = 0;
    public static final int STATE_DOWNLOADING = 1;
    public static final int STATE_COMPLETED = 2;
    public static final int STATE_FAILED = 3;
    public static final int STATE_CANCELED = 4;
}
