/*
 * Builds a tape-style player screen with a cover background, a spectrum view and two lyric lines,
 * choosing one of four layouts by a device check and dark mode. After initView sets up views and
 * fonts, it registers a content observer on the lyric provider's lyrics URI. The observer calls
 * checkLyricStatus, which queries on a one-thread executor, parses line1/line2 from JSON and posts
 * the text back to the main thread. setMusicInfo and updatePlayState ask the provider for its
 * status and send a start request when it reports "0". clear unregisters the observer, sends a
 * finish request, shuts the executor down once that request has run and sets isClear, so later
 * text and cover updates are dropped.
 */
package com.telrizo.tape.view;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrizo.tape.R;
import com.telrizo.tape.utils.CommonUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MusicRightSpectrumTapeViewGroup extends BaseTapeViewGroup {
    private TapeSpectImageView iv_cover_bg;
    private TapeRightSpectView spectView;
    private ImageView iv_spect_default;
    private TextView tv_lrc1;
    private TextView tv_lrc2;
    /**
     * Set by clear and never reset in this class; once true, posted lyric text and non-null covers
     * are ignored.
     */
    private boolean isClear = false;
    private ContentResolver mResolver;
    private ContentObserver mLyricObserver;
    private String mPackageName = "";
    /**
     * Main-thread handler that moves lyric text from executor threads onto the views.
     */
    private final Handler lyricHandler = new Handler(Looper.getMainLooper());
    /**
     * Created lazily; volatile so that the double-checked lock in getLyricExecutor hands other
     * threads a fully built pool.
     */
    private volatile ExecutorService lyricExecutor;

    /**
     * The unlocked read avoids locking on every call, and the locked re-read stops two threads
     * from each creating a pool. The pool has one thread, so lyric tasks from different callers
     * run and finish in the order they were queued.
     */
    private ExecutorService getLyricExecutor() {
        if (lyricExecutor == null) {
            synchronized (this) {
                if (lyricExecutor == null) {
                    lyricExecutor = Executors.newSingleThreadExecutor();
                    Log.d("lrc", "lyricExecutor init");

                }
            }
        }
        return lyricExecutor;
    }

    public MusicRightSpectrumTapeViewGroup(Context context) {
        this(context, null);
    }

    public MusicRightSpectrumTapeViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MusicRightSpectrumTapeViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public MusicRightSpectrumTapeViewGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public MusicRightSpectrumTapeViewGroup(Context context, boolean isDarkMode) {
        super(context, isDarkMode);
    }

    @Override
    protected int getLayoutId() {
        // The device check picks the m33 or common layout, then isDarkMode picks dark or light, so
        // isDarkMode must already be set when this is called.
        if (CommonUtils.isM33()) {
            if (isDarkMode)
                return R.layout.viewgroup_right_spectrum_dark_music_tape_m33;
            else
                return R.layout.viewgroup_right_spectrum_light_music_tape_m33;
        } else {
            if (isDarkMode)
                return R.layout.viewgroup_right_spectrum_dark_music_tape_common;
            else
                return R.layout.viewgroup_right_spectrum_light_music_tape_common;
        }
    }

    @Override
    protected void initView() {
        super.initView();
        ImageView iv_bottom = rootView.findViewById(R.id.iv_bottom);
        ImageView iv_left = rootView.findViewById(R.id.iv_left);
        // iv_left is used without a null check, so any layout that has iv_bottom must also contain
        // iv_left.
        if (iv_bottom != null && CommonUtils.isHadBottomSealDevice()) {
            iv_bottom.setVisibility(VISIBLE);
            iv_left.setVisibility(VISIBLE);
        }
        // The width is read in a posted runnable because the parent has no measured size until
        // layout has run; a width of 0 leaves the text views unchanged.
        if (tv_songname != null && !CommonUtils.isM33()) {
            ViewParent parentView = tv_songname.getParent();
            if (parentView != null && parentView instanceof ViewGroup) {
                tv_songname.post(() -> {
                    if (mContext == null) return;
                    int parentWidth = ((ViewGroup) parentView).getWidth();
                    Log.i("test", "parentWidth:" + parentWidth);
                    if (parentWidth > 0) {
                        ViewGroup.LayoutParams lp_songname = tv_songname.getLayoutParams();
                        ViewGroup.LayoutParams lp_artistname = tv_artistname.getLayoutParams();
                        // Example: a 600px parent gives both song and artist views a width of
                        // 300px. setLayoutParams then requests the layout that applies it.
                        lp_songname.width = (int) (parentWidth * 0.5);
                        lp_artistname.width = (int) (parentWidth * 0.5);
                        tv_songname.setLayoutParams(lp_songname);
                        tv_artistname.setLayoutParams(lp_artistname);
                    }
                });
            }
        }
        iv_spect_default = rootView.findViewById(R.id.iv_spect_default);
        // The lyric lines use a sans face, while the song, artist, volume, power and time texts
        // use different weights of a serif face.
        Typeface lrcTypeface = Typeface.createFromAsset(getContext().getAssets(), "font/source_han_sans_regular.otf");
        tv_lrc1 = rootView.findViewById(R.id.tv_lrc1);
        tv_lrc2 = rootView.findViewById(R.id.tv_lrc2);
        tv_lrc1.setTypeface(lrcTypeface);
        tv_lrc2.setTypeface(lrcTypeface);
        iv_cover_bg = rootView.findViewById(R.id.iv_cover_bg);
        spectView = rootView.findViewById(R.id.spectView);
        Typeface songNameTypeface = Typeface.createFromAsset(getContext().getAssets(), "font/source_han_serifcn_heavy.otf");
        tv_songname.setTypeface(songNameTypeface);
        Typeface artistTypeface = Typeface.createFromAsset(getContext().getAssets(), "font/source_han_serifcn_medium.otf");
        tv_artistname.setTypeface(artistTypeface);
        Typeface semiBoldTypeface = Typeface.createFromAsset(getContext().getAssets(), "font/source_han_serifcn_semi_bold.otf");
        tv_volume.setTypeface(semiBoldTypeface);
        tv_power.setTypeface(semiBoldTypeface);
        Typeface regularTypeface = Typeface.createFromAsset(getContext().getAssets(), "font/source_han_serifcn_regular.otf");
        tv_curTime.setTypeface(regularTypeface);
        tv_totalTime.setTypeface(regularTypeface);
        try {
            // Any failure here leaves mResolver null, and every lyric path checks for that and
            // then does nothing.
            mResolver = mContext.getApplicationContext().getContentResolver();
            Log.d("lrc", "initView: enqueue start+query");
            // The observer is created once and reused, so a second initView registers the same
            // instance again instead of making a new one.
            if (mLyricObserver == null) {
                // Its handler runs on the main looper, so onChange runs on the main thread and
                // only hands the query to the executor. notifyForDescendants is true, so changes
                // under child URIs of lyrics also fire it.
                mLyricObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        checkLyricStatus();
                    }
                };
            }
            mResolver.registerContentObserver(
                    Uri.parse("content://com.telrizo.music.lrc/lyrics"),
                    true,
                    mLyricObserver);
        } catch (Exception e) {
            Log.w("lrc", "initView failed", e);
            mResolver = null;
        }
    }

    /**
     * Called from the observer; a null resolver means setup failed, so no task is queued.
     */
    private void checkLyricStatus() {
        if (mResolver == null) {
            Log.d("lrc", "checkLyricStatus: resolver null");
            return;
        }
        getLyricExecutor().execute(this::queryLyricStatusInternal);
    }

    /**
     * Runs on an executor thread, either queued by checkLyricStatus or called directly inside the
     * setMusicInfo task. The getType result is read as a JSON string, not a MIME type. Missing
     * keys become empty strings, so {"line1":"a"} gives line1 "a" and line2 "". Parse errors are
     * logged and leave the shown text unchanged.
     */
    private void queryLyricStatusInternal() {
        if (mResolver == null) {
            Log.d("lrc", "queryLyricStatusInternal: resolver null");
            return;
        }
        try {
            String lrc = mResolver.getType(
                    Uri.parse("content://com.telrizo.music.lrc/lyrics"));
            if (lrc == null) {
                Log.d("lrc", "queryLyricStatusInternal: lrc null");
                return;
            }

            JSONObject jsonObject = new JSONObject(lrc);
            String line1 = jsonObject.optString("line1", "");
            String line2 = jsonObject.optString("line2", "");
            postLyricText(line1, line2);
        } catch (Exception e) {
            Log.w("lrc", "queryLyricStatusInternal failed", e);
        }
    }

    /**
     * Always posts, even from the main thread, so text updates are applied in the order they were
     * posted. isClear is checked when the runnable runs, so a post queued before clear is still
     * dropped.
     */
    private void postLyricText(String line1, String line2) {
        lyricHandler.post(() -> {
            if (isClear) {
                return;
            }
            if (tv_lrc1 != null) tv_lrc1.setText(line1);
            if (tv_lrc2 != null) tv_lrc2.setText(line2);
        });
    }

    /**
     * Uses the same post, so it is ordered with other text updates and is itself skipped after
     * clear.
     */
    private void clearLyricText() {
        Log.d("lrc", "clearLyricText");
        postLyricText("", "");
    }

    /**
     * Clears the old lyric first, so old lines are not shown with the new track. Only for the one
     * package the code checks, and only with a resolver, does it query status on the executor. A
     * status of "0" sends a start request and reads no lyrics in this task; any other status reads
     * the lyrics at once.
     */
    @Override
    public void setMusicInfo(Bitmap cover, String songName, String artistName,
                             long currentPosition, long length, String packageName) {
        super.setMusicInfo(cover, songName, artistName, currentPosition, length, packageName);
        mPackageName = packageName;
        Log.d("lrc", "setMusicInfo: package="
                + packageName
                + ", thread="
                + Thread.currentThread().getName());
        Log.i("lrc", "setMusicInfopackage:" + mPackageName);
        clearLyricText();
        if ("com.telrizo.music".equals(packageName) && mResolver != null) {
            getLyricExecutor().execute(() -> {
                if (mResolver == null) {
                    Log.d("lrc", "setMusicInfo task: resolver null");
                    return;
                }
                try {
                    Log.d("lrc",
                            "setMusicInfo task thread="
                                    + Thread.currentThread().getName());
                    String status = mResolver.getType(
                            Uri.parse("content://com.telrizo.music.lrc/status"));
                    Log.i("lrc", "setMusicInfo:" + status);
                    if ("0".equals(status)) {
                        Log.d("lrc", "setMusicInfo: status=0, start+query");
                        mResolver.getType(
                                Uri.parse("content://com.telrizo.music.lrc/start"));
                    } else {
                        // Called directly rather than through checkLyricStatus, so it runs on this
                        // executor thread without queueing a second task.
                        queryLyricStatusInternal();
                    }
                } catch (Exception e) {
                    Log.w("lrc", "setMusicInfo task failed", e);
                }
            });
        } else {
            Log.d("lrc", "setMusicInfo: skip query, package=" + packageName);
        }
    }

    /**
     * Unlike setMusicInfo, only a status of "0" leads to any action, a start request; no lyrics
     * are read here.
     */
    @Override
    public void updatePlayState(int state, long position, String packageName) {
        super.updatePlayState(state, position, packageName);
        Log.d("lrc", "updatePlayState: state=" + state
                + ", package=" + packageName
                + ", thread=" + Thread.currentThread().getName());
        if ("com.telrizo.music".equals(packageName)
                && state == PlaybackState.STATE_PLAYING
                && mResolver != null) {
            getLyricExecutor().execute(() -> {
                if (mResolver == null) {
                    Log.d("lrc", "updatePlayState task: resolver null");
                    return;
                }
                try {
                    Log.d("lrc",
                            "updatePlayState task thread="
                                    + Thread.currentThread().getName());
                    String status = mResolver.getType(
                            Uri.parse("content://com.telrizo.music.lrc/status"));
                    Log.i("lrc", "updatePlayState:" + status);
                    if ("0".equals(status)) {
                        Log.d("lrc", "updatePlayState: status=0, start+query");
                        mResolver.getType(
                                Uri.parse("content://com.telrizo.music.lrc/start"));
                    }
                } catch (Exception e) {
                    Log.w("lrc", "updatePlayState task failed", e);
                }
            });
        }
        // For the checked package nothing is cleared in any play state, so lyrics stay visible
        // while paused; every other package clears them on each call.
        if (!"com.telrizo.music".equals(packageName)) {
            Log.d("lrc", "updatePlayState: non-fiio package, clear lyric");
            clearLyricText();
        }
    }

    @Override
    protected void setImageCover(Bitmap cover) {
        if (iv_cover_bg != null) {
            if (cover == null) {
               cover = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.img_cover_default_bg);
            }
            // A cover that is still null after the fallback is passed on even after clear. A real
            // bitmap is skipped once isClear is set, because clear has already freed iv_cover_bg.
            if (cover == null) {
                iv_cover_bg.setBitmap(cover);
            } else {
                if (isClear) return;
                iv_cover_bg.setBitmap(cover);
            }
        }
    }

    /**
     * Unregisters the observer before queueing the finish task, so provider changes no longer
     * start lyric queries. isClear is set last. Tasks already queued on the executor still run
     * afterwards; only the posted text checks isClear.
     */
    @Override
    public void clear() {
        super.clear();
        Log.d("lrc", "clear: start thread=" + Thread.currentThread().getName());
        if (mResolver != null) {
            if (mLyricObserver != null) {
                mResolver.unregisterContentObserver(mLyricObserver);
            }
            getLyricExecutor().execute(() -> {
                if (mResolver == null) {
                    Log.d("lrc", "clear task: resolver null");
                    return;
                }
                try {
                    Log.d("lrc",
                            "clear task thread="
                                    + Thread.currentThread().getName());
                    mResolver.getType(
                            Uri.parse("content://com.telrizo.music.lrc/finish"));
                } catch (Exception e) {
                    Log.w("lrc", "clear task failed", e);
                }
            });
            lyricExecutor.shutdown();
        }
        if (iv_cover_bg != null) iv_cover_bg.free();
        isClear = true;
    }

    /**
     * Empty override: the battery icon is chosen only in setPowerUI.
     */
    @Override
    public void setPowerIcon(boolean isMode, boolean isCharging) {

    }

    /**
     * Picks one of three icons after the base update, gold in dark mode and grey in light.
     * Example: power 50 is neither above 66 nor at most 33, so it gets the "2" icon; 33 gets the
     * "1" icon and 67 gets the plain one.
     */
    @Override
    public void setPowerUI(int power) {
        super.setPowerUI(power);
        if(iv_power!= null) {
            if(isDarkMode){
                if(power > 66) {
                    iv_power.setImageResource(R.drawable.icon_power_gold);
                }else if(power <= 33){
                    iv_power.setImageResource(R.drawable.icon_power_gold1);
                }else{
                    iv_power.setImageResource(R.drawable.icon_power_gold2);
                }
            }else{
                if(power > 66) {
                    iv_power.setImageResource(R.drawable.icon_power_grey);
                }else if(power <= 33){
                    iv_power.setImageResource(R.drawable.icon_power_grey1);
                }else{
                    iv_power.setImageResource(R.drawable.icon_power_grey2);
                }
            }
        }
    }

    /**
     * Does not call super. The format goes to baseSpectView, and DSD, DOP or MQA shows the static
     * image in place of the live spectrum; any other format, including null, shows the spectrum.
     */
    @Override
    public void setSampleRateUI(int sampleNum, String sampleRate, String format) {
        if (baseSpectView != null) {
            baseSpectView.setFormatStr(sampleNum, format);
        }
        if ("DSD".equals(format) || "DOP".equals(format) || "MQA".equals(format)) {
            if(iv_spect_default != null) iv_spect_default.setVisibility(VISIBLE);
            if(spectView != null) spectView.setVisibility(GONE);
        }else{
            if(iv_spect_default != null) iv_spect_default.setVisibility(GONE);
            if(spectView != null) spectView.setVisibility(VISIBLE);
        }
    }

    /**
     * Empty override, so this view writes no sample text.
     */
    @Override
    protected void setSampleText(String curSampleRate, String curSampleFormat) {
    }
}
