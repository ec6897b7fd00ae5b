/*
 * Stand-in for the music player's lyric provider (authority com.telrizo.music.lrc), which lives in
 * the player app and is not on this machine. A test or run registers it for that authority. Like
 * the player's, it answers through getType: "status" is "0" until a "start" request and "1" after
 * it, "lyrics" is JSON {"line1": ..., "line2": ...} with the lines its caller set through
 * setLyrics, and "finish" ends the session. Setting lines notifies observers of the lyrics URI.
 */
package com.telrizo.music;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class LyricProvider extends ContentProvider {
    public static final Uri LYRICS_URI = Uri.parse("content://com.telrizo.music.lrc/lyrics");

    private boolean started;
    private String line1 = "", line2 = "";

    public synchronized void setLyrics(String line1, String line2) {
        this.line1 = line1;
        this.line2 = line2;
        getContext().getContentResolver().notifyChange(LYRICS_URI, null);
    }

    public synchronized boolean isStarted() {
        return started;
    }

    @Override
    public synchronized String getType(Uri uri) {
        switch (uri.getLastPathSegment()) {
            case "status":
                return started ? "1" : "0";
            case "start":
                started = true;
                return null;
            case "finish":
                started = false;
                line1 = line2 = "";
                return null;
            case "lyrics":
                try {
                    return new JSONObject().put("line1", line1).put("line2", line2).toString();
                } catch (JSONException e) {
                    return null;
                }
            default:
                return null;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
