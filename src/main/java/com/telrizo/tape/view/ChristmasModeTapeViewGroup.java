/*
 * A tape-style player view group for the Christmas tape modes: it picks a layout by device and
 * mode, applies asset fonts, and shows two lyric lines from a content provider. The provider is
 * only ever called through ContentResolver.getType, whose returned string carries either a status
 * or a lyric JSON. Lyric reads come from three places: the ContentObserver registered in initView,
 * setMusicInfo and updatePlayState. Each read runs on a background executor and ends in
 * postLyricText, which returns to the main thread. clear unregisters the observer, queues a finish
 * request, shuts the executor down once that request has run and sets isClear, which blocks later
 * lyric and cover updates.
 */
package com.telrizo.tape.view;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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

public class ChristmasModeTapeViewGroup extends BaseTapeViewGroup {
    private TapeSpectImageView iv_cover_bg;
    private TextView tv_lrc1, tv_lrc2;
    /**
     * Set only by clear and never reset in this class; once true, both postLyricText's runnable
     * and setImageCover drop their updates.
     */
    private boolean isClear =false;
    /**
     * Assigned in setMusicInfo; otherwise only written to the log.
     */
    private String mPackageName="";
    /**
     * Stays null before initView or when observer registration failed, and that turns off every
     * lyric query. Background tasks copy it into a local before use.
     */
    private ContentResolver mResolver;
    private ContentObserver mLyricObserver;
    /**
     * Created lazily by getLyricExecutor; volatile so the double-checked lock publishes a fully
     * built pool to other threads.
     */
    private volatile ExecutorService lyricExecutor;
    private TapeRightSpectView spectView;
    private ImageView iv_spect_default;
    /**
     * Compared against mode in getLayoutId and setPowerUI; any other mode value gets the third
     * layout and the non-white power tint.
     */
    private final int TAPE_MODE_CHRISTMAS_1 = 8,TAPE_MODE_CHRISTMAS_2 = 9;
    /**
     * Main-looper handler, so postLyricText only touches the TextViews on the UI thread, whatever
     * thread queued the update.
     */
    private final Handler lyricHandler = new Handler(Looper.getMainLooper());

    /**
     * Double-checked locking creates the executor once, even if observer callbacks and player
     * updates arrive together. Its one thread runs status tasks and lyric reads in the order they
     * were queued, so an older read cannot overwrite newer lines.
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

    public ChristmasModeTapeViewGroup(Context context) {
        this(context, null);
    }

    public ChristmasModeTapeViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChristmasModeTapeViewGroup(Context context, int mode) {
        super(context, mode);
    }

    public ChristmasModeTapeViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ChristmasModeTapeViewGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected int getLayoutId() {
        // Device type is checked first, then mode. For example, mode 9 on a non-M33 device returns
        // viewgroup_christmas_tape_2_common, and mode 7 on an M33 returns the tape_3_m33 layout.
        if(CommonUtils.isM33()){
            if (mode==TAPE_MODE_CHRISTMAS_1){
                return R.layout.viewgroup_christmas_tape_1_m33;
            } else if (mode==TAPE_MODE_CHRISTMAS_2) {
                return R.layout.viewgroup_christmas_tape_2_m33;
            } else {
                return R.layout.viewgroup_christmas_tape_3_m33;
            }
        } else {
            if (mode==TAPE_MODE_CHRISTMAS_1){
                return R.layout.viewgroup_christmas_tape_1_common;
            } else if (mode==TAPE_MODE_CHRISTMAS_2) {
                return R.layout.viewgroup_christmas_tape_2_common;
            } else {
                return R.layout.viewgroup_christmas_tape_3_common;
            }
        }
    }

    @Override
    protected void initView() {
        super.initView();
        ImageView iv_bottom=rootView.findViewById(R.id.iv_bottom);
        ImageView iv_left=rootView.findViewById(R.id.iv_left);
        // Only iv_bottom is null-checked, so any layout that has iv_bottom must also contain
        // iv_left or this line throws.
        if (iv_bottom!=null&&CommonUtils.isHadBottomSealDevice()){
            iv_bottom.setVisibility(VISIBLE);
            iv_left.setVisibility(VISIBLE);
        }
        if (tv_songname!=null&&!CommonUtils.isM33()){
            ViewParent parentView = tv_songname.getParent();

            if(parentView!=null&&parentView instanceof ViewGroup) {
                // Posting waits until the parent has been laid out. A width of 0 means it has not
                // been measured yet, and the params are left unchanged. For example, a parent 800
                // px wide sets both name fields to 400 px.
                tv_songname.post(() -> {
                    if (mContext == null) {
                        return;
                    }
                    int parentWidth = ((ViewGroup) parentView).getWidth();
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
        // These font loads sit outside the try block and run on every initView call.
        Typeface lrcTypeface = Typeface.createFromAsset(getContext().getAssets(), "font/source_han_sans_regular.otf");
        tv_lrc1 = rootView.findViewById(R.id.tv_lrc1);
        tv_lrc2 = rootView.findViewById(R.id.tv_lrc2);
        tv_lrc1.setTypeface(lrcTypeface);
        tv_lrc2.setTypeface(lrcTypeface);
        iv_cover_bg = rootView.findViewById(R.id.iv_cover_bg);
        Typeface songNameTypeface = Typeface.createFromAsset(getContext().getAssets(), "font/source_han_serifcn_heavy.otf");
        tv_songname.setTypeface(songNameTypeface);
        Typeface artistTypeface = Typeface.createFromAsset(getContext().getAssets(), "font/source_han_serifcn_medium.otf");
        tv_artistname.setTypeface(artistTypeface);
        Typeface semiBoldTypeface = Typeface.createFromAsset(getContext().getAssets(), "font/source_han_serifcn_semi_bold.otf");
        tv_volume.setTypeface(semiBoldTypeface);
        tv_power.setTypeface(semiBoldTypeface);
        // Any failure while getting the resolver or registering the observer is caught and leaves
        // mResolver null, so lyric features turn off instead of initView failing.
        try {
            mResolver = mContext.getApplicationContext().getContentResolver();
            Log.d("lrc", "initView: enqueue start+query");

            // The observer is created only once and reused. It is registered with
            // notifyForDescendants true, so a change under the lyrics path triggers it. onChange
            // runs on the main looper but hands the query to the executor.
            if (mLyricObserver == null) {
                mLyricObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        checkLyricStatus();
                    }
                };
            }
            mResolver.registerContentObserver(Uri.parse("content://com.telrizo.music.lrc/lyrics"), true, mLyricObserver);
        } catch (Exception e) {
            Log.w("lrc", "initView failed", e);
            mResolver = null;
        }

        iv_spect_default = rootView.findViewById(R.id.iv_spect_default);
        spectView = rootView.findViewById(R.id.spectView);
    }
    /**
     * Entry point for observer changes. It runs the actual query off the main thread because a
     * provider call can block.
     */
    private void checkLyricStatus() {
        if (mResolver == null) {
            Log.d("lrc", "checkLyricStatus: resolver null");
            return;
        }
        getLyricExecutor().execute(this::queryLyricStatusInternal);
    }

    /**
     * Runs on an executor thread. It reads the lyrics URI's type string as JSON, and a missing
     * line1 or line2 key becomes an empty string. For example, {"line1":"A","line2":"B"} shows A
     * and B. A null result leaves the current text alone, and malformed JSON is caught and logged.
     */
    private void queryLyricStatusInternal() {
        // Reads the field once into a local, so the null check and the call use the same value.
        ContentResolver resolver = mResolver;
        if (resolver == null) {
            Log.d("lrc", "queryLyricStatusInternal: resolver null");
            return;
        }
        try {
            String lrc = resolver.getType(Uri.parse("content://com.telrizo.music.lrc/lyrics"));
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
     * isClear is checked when the runnable runs, not when it is posted, so updates queued before
     * clear but run after it are dropped.
     */
    private void postLyricText(String line1, String line2) {
        lyricHandler.post(() -> {
            if (isClear) return;
            if (tv_lrc1 != null) {
                tv_lrc1.setText(line1);
            }
            if (tv_lrc2 != null) {
                tv_lrc2.setText(line2);
            }
        });
    }

    /**
     * Uses the same posting path, so after clear even the blanking is skipped.
     */
    private void clearLyricText() {
        Log.d("lrc", "clearLyricText");
        postLyricText("", "");
    }

    @Override
    public void setMusicInfo(Bitmap cover, String songName, String artistName, long position, long duration, String packageName) {
        super.setMusicInfo(cover, songName, artistName, position, duration, packageName);
        mPackageName=packageName;
        Log.d("lrc", "setMusicInfo: package=" + packageName + ", thread=" + Thread.currentThread().getName());
        Log.i("lrc","setMusicInfopackage:"+mPackageName);
        clearLyricText();
        if ("com.telrizo.music".equals(packageName) && mResolver != null) {
            getLyricExecutor().execute(() -> {
                ContentResolver resolver = mResolver;
                if (resolver == null) {
                    Log.d("lrc", "setMusicInfo task: resolver null");
                    return;
                }
                try {
                    Log.d("lrc", "setMusicInfo task thread=" + Thread.currentThread().getName());
                    String status = resolver.getType(Uri.parse("content://com.telrizo.music.lrc/status"));
                    Log.i("lrc", "setMusicInfo:" + status);
                    // Comparing the constant against status is null-safe, so a null status takes
                    // the else branch and tries a read.
                    if ("0".equals(status)) {
                        Log.d("lrc", "setMusicInfo: status=0, start+query");
                        resolver.getType(Uri.parse("content://com.telrizo.music.lrc/start"));
                    } else {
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

        @Override
    public void updatePlayState(int state, long playPosition,String packageName) {
        super.updatePlayState(state, playPosition,packageName);
        Log.d("lrc", "updatePlayState: state=" + state + ", package=" + packageName + ", thread=" + Thread.currentThread().getName());
            if ("com.telrizo.music".equals(packageName) && state == PlaybackState.STATE_PLAYING && mResolver != null) {
                getLyricExecutor().execute(() -> {
                    ContentResolver resolver = mResolver;
                    if (resolver == null) {
                        Log.d("lrc", "updatePlayState task: resolver null");
                        return;
                    }
                    try {
                        Log.d("lrc", "updatePlayState task thread=" + Thread.currentThread().getName());
                        String status = resolver.getType(Uri.parse("content://com.telrizo.music.lrc/status"));
                        Log.i("lrc", "updatePlayState:" + status);
                        if ("0".equals(status)) {
                            Log.d("lrc", "updatePlayState: status=0, start+query");
                            resolver.getType(Uri.parse("content://com.telrizo.music.lrc/start"));
                        }
                    } catch (Exception e) {
                        Log.w("lrc", "updatePlayState task failed", e);
                    }
                });
            }
            if(!"com.telrizo.music".equals(packageName)){
                Log.d("lrc", "updatePlayState: non-fiio package, clear lyric");
                clearLyricText();
            }
    }

    @Override
    protected void setImageCover(Bitmap cover) {
        if (iv_cover_bg==null){
            return;
        }
        if (cover==null){
            cover = BitmapFactory.decodeResource(getContext().getResources(),R.drawable.img_cover_default_bg);
        }
        if (cover==null){
            iv_cover_bg.setBitmap(cover);
        }else{
            if(isClear){
                return;
            }
            iv_cover_bg.setBitmap(cover);
        }
    }

    @Override
    public void clear() {
        super.clear();
        Log.d("lrc", "clear: start thread=" + Thread.currentThread().getName());
        if (mResolver != null) {
            if (mLyricObserver != null) {
                mResolver.unregisterContentObserver(mLyricObserver);
            }
            getLyricExecutor().execute(() -> {
                ContentResolver resolver = mResolver;
                if (resolver == null) {
                    Log.d("lrc", "clear task: resolver null");
                    return;
                }
                try {
                    Log.d("lrc", "clear task thread=" + Thread.currentThread().getName());
                    resolver.getType(Uri.parse("content://com.telrizo.music.lrc/finish"));
                } catch (Exception e) {
                    Log.w("lrc", "clear task failed", e);
                }
            });
            lyricExecutor.shutdown();
        }
        if (iv_cover_bg != null){
            iv_cover_bg.free();
        }
        // Set last, so lyric runnables already queued on the main thread see it and drop their
        // text.
        this.isClear=true;
    }

    @Override
    protected void setSampleText(String sample,String mime) {
    }

    @Override
    public void setSampleRateUI( int sampleNum,String sampleRate,String format){
        if (baseSpectView != null) {
            baseSpectView.setFormatStr(sampleNum,format);
        }
        if (spectView != null) {
        if ("DSD".equals(format)||"DOP".equals(format)||"MQA".equals(format)){
                if(iv_spect_default!=null){
                    iv_spect_default.setVisibility(VISIBLE);
                }
                if(spectView!=null){
                    spectView.setVisibility(GONE);
                }
            }else{
                if(iv_spect_default!=null){
                    iv_spect_default.setVisibility(GONE);
                }
                if(spectView!=null){
                    spectView.setVisibility(VISIBLE);
                }
            }}
    }

    @Override
    public void setPowerIcon(boolean isMode, boolean isCharging) {
    }

    @Override
    public void setPowerUI(int power) {
        super.setPowerUI(power);
        if (iv_power!=null){
            if (power>66){
                iv_power.setImageResource(R.drawable.icon_power_grey);
            }else if (power<=33){
                iv_power.setImageResource(R.drawable.icon_power_grey1);
            }else {
                iv_power.setImageResource(R.drawable.icon_power_grey2);
            }
            int color =mode==TAPE_MODE_CHRISTMAS_1?Color.WHITE:0xFF066F41;
            iv_power.setImageTintList(ColorStateList.valueOf(color));
        }
    }
}
