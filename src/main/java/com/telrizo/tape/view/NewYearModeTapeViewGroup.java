/*
 * Shows one of seven themed cassette layouts and adds a two-line lyric display fed by a content
 * provider of the one player package the code compares against. getLayoutId picks the layout for
 * the mode and device type, and initView looks up views, sets fonts and registers a
 * ContentObserver on the provider's lyrics path. Provider calls run on a one-thread executor,
 * because getType carries both commands and the lyric JSON, and text returns to the main thread
 * through lyricHandler. setMusicInfo and updatePlayState send a start request when the provider
 * reports status "0", observer changes trigger lyric queries, and clear unregisters, sends finish,
 * shuts the executor down once that has run and sets isClear so later UI updates are dropped.
 */
package com.telrizo.tape.view;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.ColorStateList;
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

public class NewYearModeTapeViewGroup extends BaseTapeViewGroup {
    /**
     * Set by clear and never reset; once true, pending lyric posts and new covers are ignored, so
     * nothing redraws a torn-down view.
     */
    private boolean isClear=false;
    private TapeSpectImageView iv_cover_bg;
    private ImageView iv_spect_default;
    private TapeRightSpectView rightSpectView;
    private TapeBottomSpectView bottomSpectView;
    private TextView tv_lrc1;
    private TextView tv_lrc2;
    /**
     * Last package passed to setMusicInfo; it is only logged here.
     */
    private String mPackageName="";
    /**
     * Null before initView or when registration there failed; every provider task checks it again
     * on the worker thread.
     */
    private ContentResolver mResolver;
    private ContentObserver mLyricObserver;
    /**
     * Main-looper handler through which worker threads hand lyric text back, since the TextViews
     * must be touched on the UI thread.
     */
    private final Handler lyricHandler;
    /**
     * Created lazily; volatile so the double-checked lock in getLyricExecutor publishes a fully
     * built pool to other threads.
     */
    private volatile ExecutorService lyricExecutor;

    /**
     * The unlocked read skips the lock once the pool exists, and the second read under the lock
     * stops two threads from both creating one. Its one thread runs lyric queries and start or
     * finish requests in the order they were queued.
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

    /**
     * Mode values handled by this view: getLayoutId maps each to its own layout and any other
     * value gets the layout of 17, 16 alone uses a bottom spectrum view, and 13 and 14 get a
     * different battery tint.
     */
    private final int TAPE_MODE_NEWYEAR_1 = 11;
    private final int TAPE_MODE_NEWYEAR_2 = 12;
    private final int TAPE_MODE_NEWYEAR_3 = 13;
    private final int TAPE_MODE_NEWYEAR_4 = 14;
    private final int TAPE_MODE_NEWYEAR_5 = 15;
    private final int TAPE_MODE_NEWYEAR_6 = 16;
    private final int TAPE_MODE_NEWYEAR_7 = 17;
    public NewYearModeTapeViewGroup(Context context) {
        this(context, null);
    }

    public NewYearModeTapeViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewYearModeTapeViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Builds the view for a given mode without XML attributes; this and the four-argument
     * constructor both create lyricHandler, since the other constructors chain into the latter.
     */
    public NewYearModeTapeViewGroup(Context context, int mode) {
        super(context, mode);
        lyricHandler = new Handler(Looper.getMainLooper());
    }

    public NewYearModeTapeViewGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        lyricHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected int getLayoutId() {
        // Example: mode 13 on a device for which isM33 is true gives viewgroup_newyear_tape_3_m33,
        // and mode 20 falls through to the tape_7 layout.
        if(CommonUtils.isM33()) {
            if (mode == TAPE_MODE_NEWYEAR_1)
                return R.layout.viewgroup_newyear_tape_1_m33;
            else if (mode == TAPE_MODE_NEWYEAR_2)
                return R.layout.viewgroup_newyear_tape_2_m33;
            else if (mode == TAPE_MODE_NEWYEAR_3)
                return R.layout.viewgroup_newyear_tape_3_m33;
            else if (mode == TAPE_MODE_NEWYEAR_4)
                return R.layout.viewgroup_newyear_tape_4_m33;
            else if (mode == TAPE_MODE_NEWYEAR_5)
                return R.layout.viewgroup_newyear_tape_5_m33;
            else if (mode == TAPE_MODE_NEWYEAR_6)
                return R.layout.viewgroup_newyear_tape_6_m33;
            else
                return R.layout.viewgroup_newyear_tape_7_m33;
        }else {
            if (mode == TAPE_MODE_NEWYEAR_1)
                return R.layout.viewgroup_newyear_tape_1_common;
            else if (mode == TAPE_MODE_NEWYEAR_2)
                return R.layout.viewgroup_newyear_tape_2_common;
            else if (mode == TAPE_MODE_NEWYEAR_3)
                return R.layout.viewgroup_newyear_tape_3_common;
            else if (mode == TAPE_MODE_NEWYEAR_4)
                return R.layout.viewgroup_newyear_tape_4_common;
            else if (mode == TAPE_MODE_NEWYEAR_5)
                return R.layout.viewgroup_newyear_tape_5_common;
            else if (mode == TAPE_MODE_NEWYEAR_6)
                return R.layout.viewgroup_newyear_tape_6_common;
            else
                return R.layout.viewgroup_newyear_tape_7_common;
        }
    }

    @Override
    protected void initView() {
        super.initView();
        ImageView iv_bottom = rootView.findViewById(R.id.iv_bottom);
        ImageView iv_left = rootView.findViewById(R.id.iv_left);
        // The seal images are only ever made visible here, and only on devices
        // isHadBottomSealDevice reports; iv_left is dereferenced whenever iv_bottom exists, so a
        // layout with one must have both.
        if(iv_bottom!=null) {
            if(CommonUtils.isHadBottomSealDevice()) {
                iv_bottom.setVisibility(VISIBLE);
                iv_left.setVisibility(VISIBLE);
            }
        }
        if (tv_songname != null && !CommonUtils.isM33()) {
            ViewParent parentView = tv_songname.getParent();
            if (parentView != null && parentView instanceof ViewGroup) {
                // Posted so the parent has been laid out and has a real width; both text views
                // then get half of it, e.g. a 640 px parent gives each 320 px. A width of 0 leaves
                // the params unchanged, and M33 devices skip this resizing.
                tv_songname.post(() -> {
                    if(mContext==null){
                        return;
                    }
                    int parentWidth = ((ViewGroup)parentView).getWidth();
                    if (parentWidth > 0) {
                        ViewGroup.LayoutParams lp_songname = tv_songname.getLayoutParams();
                        ViewGroup.LayoutParams lp_artistname = tv_artistname.getLayoutParams();
                        lp_songname.width = (int) (parentWidth * 0.5);
                        lp_artistname.width = (int) (parentWidth * 0.5);
                        tv_songname.setLayoutParams(lp_songname);
                        tv_artistname.setLayoutParams(lp_artistname);
                    }
                });
            }
        }
        // createFromAsset throws when a font path is missing, so each of these font files must
        // ship in the app's assets.
        Typeface lrcTypeface = Typeface.createFromAsset(getContext().getAssets(), "font/source_han_sans_regular.otf");
        tv_lrc1 = rootView.findViewById(R.id.tv_lrc1);
        tv_lrc2 = rootView.findViewById(R.id.tv_lrc2);
        if (tv_lrc1 != null && tv_lrc2 != null) {
            tv_lrc1.setTypeface(lrcTypeface);
            tv_lrc2.setTypeface(lrcTypeface);
        }
        iv_cover_bg = rootView.findViewById(R.id.iv_cover_bg);
        Typeface songNameTypeface = Typeface.createFromAsset(getContext().getAssets(), "font/source_han_serifcn_heavy.otf");
        // Unlike the lyric views, these four inherited views are used without null checks, so
        // every layout must contain them.
        tv_songname.setTypeface(songNameTypeface);
        Typeface artistTypeface = Typeface.createFromAsset(getContext().getAssets(), "font/source_han_serifcn_medium.otf");
        tv_artistname.setTypeface(artistTypeface);
        Typeface semiBoldTypeface = Typeface.createFromAsset(getContext().getAssets(), "font/source_han_serifcn_semi_bold.otf");
        tv_volume.setTypeface(semiBoldTypeface);
        tv_power.setTypeface(semiBoldTypeface);
        // Any failure here leaves mResolver null, which turns every later lyric request into a
        // no-op instead of crashing the view.
        try{
            mResolver = mContext.getApplicationContext().getContentResolver();
            Log.d("lrc", "initView: enqueue start+query");
            if (mLyricObserver == null) {
                // Created once and delivered on the main looper; each change only schedules
                // checkLyricStatus, so the provider read itself stays off the UI thread.
                mLyricObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        checkLyricStatus();
                    }
                };
            }
            // notifyForDescendants is true, so changes under any child of the lyrics path also
            // trigger a query.
            mResolver.registerContentObserver(Uri.parse("content://com.telrizo.music.lrc/lyrics"), true, mLyricObserver);
        }catch (Exception e){
            Log.w("lrc", "initView failed", e);
            mResolver = null;
        }
        iv_spect_default = rootView.findViewById(R.id.iv_spect_default);
        // Both spectrum kinds share the id spectView; mode 16 types it as a bottom view and all
        // others as a right view, leaving the other field null, which setSampleRateUI relies on.
        if(mode==TAPE_MODE_NEWYEAR_6) {
            bottomSpectView = rootView.findViewById(R.id.spectView);
        }else
            rightSpectView = rootView.findViewById(R.id.spectView);
    }

    private void checkLyricStatus() {
        if (mResolver == null) {
            Log.d("lrc", "checkLyricStatus: resolver null");
            return;
        }
        getLyricExecutor().execute(this::queryLyricStatusInternal);
    }

    private void queryLyricStatusInternal() {
        if (mResolver == null) {
            Log.d("lrc", "queryLyricStatusInternal: resolver null");
            return;
        }
        try{
            // getType is used as a read channel: the provider returns the current lyric lines as a
            // JSON string rather than a MIME type.
            String lrc = mResolver.getType(Uri.parse("content://com.telrizo.music.lrc/lyrics"));
            if (lrc == null) {
                Log.d("lrc", "queryLyricStatusInternal: lrc null");
                return;
            }
            // Malformed JSON throws and is only logged, leaving the previous lyric lines on
            // screen.
            JSONObject jsonObject = new JSONObject(lrc);
            // Missing keys become empty strings, so {"line1":"abc"} shows abc on the first line
            // and blanks the second.
            String line1 = jsonObject.optString("line1", "");
            String line2 = jsonObject.optString("line2", "");
            postLyricText(line1, line2);
        }catch (Exception e){
            Log.w("lrc", "queryLyricStatusInternal failed", e);
        }
    }

    private void postLyricText(String line1, String line2) {
        // Runs on the main thread; isClear is checked when the post runs, not when it is queued,
        // so text arriving after clear is dropped.
        lyricHandler.post(() -> {
            if(isClear)
                return;
            if (tv_lrc1 != null)
                tv_lrc1.setText(line1);
            if (tv_lrc2 != null)
                tv_lrc2.setText(line2);
        });
    }

    private void clearLyricText() {
        Log.d("lrc", "clearLyricText");
        // Uses the same handler queue, so the blanking is ordered after any lyric post queued
        // earlier and can be overwritten by a query that finishes later.
        postLyricText("", "");
    }

    @Override
    public void setMusicInfo(Bitmap cover, String songName, String artistName, long position, long duration, String packageName) {
        super.setMusicInfo(cover, songName, artistName, position, duration, packageName);
        mPackageName=packageName;
        Log.d("lrc", "setMusicInfo: package=" + packageName + ", thread=" + Thread.currentThread().getName());
        Log.i("lrc","setMusicInfopackage:"+mPackageName);
        // Lyrics of the previous track are blanked before anything is requested, so they never
        // show under the new track's title.
        clearLyricText();
        // Only the matching package gets lyrics; any other keeps the blank lines set above.
        if("com.telrizo.music".equals(packageName)&&mResolver!=null){
            getLyricExecutor().execute(() -> {
                if (mResolver == null) {
                    Log.d("lrc", "setMusicInfo task: resolver null");
                    return;
                }
                try{
                    Log.d("lrc", "setMusicInfo task thread=" + Thread.currentThread().getName());
                    String status = mResolver.getType(Uri.parse("content://com.telrizo.music.lrc/status"));
                    Log.i("lrc", "setMusicInfo:"+status);
                    // On "0" only the start request is sent and its result ignored; any other
                    // status, null included, is followed by an immediate lyric query on this same
                    // worker thread.
                    if("0".equals(status)) {
                        Log.d("lrc", "setMusicInfo: status=0, start+query");
                        mResolver.getType(Uri.parse("content://com.telrizo.music.lrc/start"));
                    }else {
                        queryLyricStatusInternal();
                    }
                }catch (Exception e){
                    Log.w("lrc", "setMusicInfo task failed", e);
                }
            });
        } else {
            Log.d("lrc", "setMusicInfo: skip query, package=" + packageName);
        }
    }

    @Override
    public void updatePlayState(int state, long position, String packageName) {
        super.updatePlayState(state, position, packageName);
        Log.d("lrc", "updatePlayState: state=" + state + ", package=" + packageName + ", thread=" + Thread.currentThread().getName());
        // Only the playing state from the matching package sends a start request, and only when
        // the provider reports "0"; unlike setMusicInfo this path never queries lyrics itself.
        if("com.telrizo.music".equals(packageName)&&state==PlaybackState.STATE_PLAYING&&mResolver!=null){
            getLyricExecutor().execute(() -> {
                if (mResolver == null) {
                    Log.d("lrc", "updatePlayState task: resolver null");
                    return;
                }
                try{
                    Log.d("lrc", "updatePlayState task thread=" + Thread.currentThread().getName());
                    String status = mResolver.getType(Uri.parse("content://com.telrizo.music.lrc/status"));
                    Log.i("lrc", "updatePlayState:"+status);
                    if("0".equals(status)){
                        Log.d("lrc", "updatePlayState: status=0, start+query");
                        mResolver.getType(Uri.parse("content://com.telrizo.music.lrc/start"));
                    }
                }catch (Exception e){
                    Log.w("lrc", "updatePlayState task failed", e);
                }
            });
        }
        // Any other package, null included, blanks the lyrics whatever the state.
        if(!"com.telrizo.music".equals(packageName)){
            Log.d("lrc", "updatePlayState: non-fiio package, clear lyric");
            clearLyricText();
        }
    }

    /**
     * Overridden with an empty body, so calls to it do nothing in this view.
     */
    @Override
    protected void setSampleText(String sample, String format) {
    }


    /**
     * Also empty here; the battery icon is chosen only in setPowerUI.
     */
    @Override
    public void setPowerIcon(boolean isMode, boolean isCharging) {
    }

    @Override
    public void setPowerUI(int power) {
        super.setPowerUI(power);
        if(iv_power!=null){
            // Above 66 uses icon_power_grey, 33 or below icon_power_grey1, and 34 to 66
            // icon_power_grey2; e.g. power 50 gets grey2.
            if(power>66){
                iv_power.setImageResource(R.drawable.icon_power_grey);
            }else if(power<=33){
                iv_power.setImageResource(R.drawable.icon_power_grey1);
            }else {
                iv_power.setImageResource(R.drawable.icon_power_grey2);
            }
            // Modes 13 and 14 get one fixed tint and every other mode another.
            if(mode!=TAPE_MODE_NEWYEAR_3&&mode!=TAPE_MODE_NEWYEAR_4){
                iv_power.setImageTintList(ColorStateList.valueOf(0xFFFFFFFF));
            }else
                iv_power.setImageTintList(ColorStateList.valueOf(0xFF8E0007));
        }
    }
    @Override
    protected void setImageCover(Bitmap cover) {
        if(iv_cover_bg!=null) {
            // A null cover is replaced by the bundled default background before drawing.
            if (cover == null) {
                cover = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.img_cover_default_bg);
            }
            if(cover==null){
                iv_cover_bg.setBitmap(cover);
            }else {
                // After clear the freed cover view is not given a new bitmap.
                if (isClear)
                    return;
                iv_cover_bg.setBitmap(cover);
            }
        }
    }
    @Override
    public void setSampleRateUI(int sampleNum, String sampleRate, String format) {
        // Format text always goes to the base spectrum view; the switching below applies only in
        // layouts with a right or bottom spectrum.
        if(baseSpectView!=null){
            baseSpectView.setFormatStr(sampleNum,format);
        }
        if(rightSpectView!=null||bottomSpectView!=null) {
            // For DSD, DOP and MQA the live spectrum is hidden and the static iv_spect_default
            // image shown; any other format, null included, shows the live view.
            if("DSD".equals(format)||"DOP".equals(format)||"MQA".equals(format)){
                if(iv_spect_default!=null)
                    iv_spect_default.setVisibility(VISIBLE);
                if(rightSpectView!=null)
                    rightSpectView.setVisibility(GONE);
                if(bottomSpectView!=null)
                    bottomSpectView.setVisibility(GONE);
            }else {
                if(iv_spect_default!=null)
                    iv_spect_default.setVisibility(GONE);
                if(rightSpectView!=null)
                    rightSpectView.setVisibility(VISIBLE);
                if(bottomSpectView!=null)
                    bottomSpectView.setVisibility(VISIBLE);
            }
        }

    }
    @Override
    public void clear() {
        super.clear();
        Log.d("lrc", "clear: start thread=" + Thread.currentThread().getName());
        // Unregistering first stops further observer callbacks from queuing lyric queries after
        // teardown.
        if (mResolver != null && mLyricObserver != null) {
            mResolver.unregisterContentObserver(mLyricObserver);
        }
        if (mResolver != null) {
            // The finish request goes to the worker pool, so the calling thread does not block on
            // the provider call.
            getLyricExecutor().execute(() -> {
                if (mResolver == null) {
                    Log.d("lrc", "clear task: resolver null");
                    return;
                }
                try{
                    Log.d("lrc", "clear task thread=" + Thread.currentThread().getName());
                    mResolver.getType(Uri.parse("content://com.telrizo.music.lrc/finish"));
                }catch (Exception e){
                    Log.w("lrc", "clear task failed", e);
                }
            });
            lyricExecutor.shutdown();
        }
        if(iv_cover_bg!=null)
        iv_cover_bg.free();
        // Set last; lyric posts that run after this point are dropped and later covers are
        // ignored.
        isClear=true;
    }
}
