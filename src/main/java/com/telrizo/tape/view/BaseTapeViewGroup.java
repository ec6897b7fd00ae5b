/*
 * Base view for a tape-style playback screen, built on ConstraintLayout, where each subclass
 * supplies the layout through getLayoutId. Every constructor inflates that layout into this view
 * and then runs initView. initView looks up the child views, any of which may be absent, registers
 * one receiver for battery and volume broadcasts, and builds the gear and rubber-ring animators.
 * Callers push playback data in through setMusicInfo, updatePlayState and updateRing. Those
 * methods share mPosition, mDuration and mState, which drive a one-second CountDownTimer for the
 * progress bar, the endless gear rotation and the ring scaling. clear must run when the view is
 * discarded, to stop all of this and unregister the receiver.
 */
package com.telrizo.tape.view;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.session.PlaybackState;
import android.os.BatteryManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Constraints;

import com.telrizo.tape.R;
import com.telrizo.tape.utils.CommonUtils;

import java.util.Random;

public abstract class BaseTapeViewGroup extends ConstraintLayout {
    private static final String TAG = "BaseTapeViewGroup";
    protected ImageView iv_rubber_ring1, iv_rubber_ring2;
    protected ImageView iv_gear1, iv_gear2, iv_cover, iv_quality, iv_text_bg, iv_bluetooth_mode, iv_power;
    protected TextView tv_sample, tv_songname, tv_artistname, tv_totalTime, tv_curTime;
    protected SeekBar sb_progress, sb_volume;
    protected TextView tv_power, sb_volume_text, tv_volume, tv_mode;
    protected BaseSpectView baseSpectView;
    protected Context mContext;
    protected long mDuration, mPosition;
    /**
     * Counts down the time left in the current track and refreshes the progress bar and
     * elapsed-time text once per second; at most one instance runs, and every method cancels the
     * old one before making a new one.
     */
    private CountDownTimer mProgressTimer;

    /**
     * Spins both gears endlessly; it is built in initView, started or restarted by updatePlayState
     * and the quick-animation methods, and set to null by clear.
     */
    ValueAnimator rotationAnimator;
    /**
     * Scales the two rubber rings against each other from 0 to 100; updateRing sets its duration
     * to the time left in the track.
     */
    ValueAnimator rubberRingAnimator;
    /**
     * currentRotation is the gear angle in degrees read back before an animator restart;
     * curProgress is the played fraction of the track, from 0 to 1.
     */
    float currentRotation = 0, curProgress = 0;
    /**
     * touch_status is true only while the user drags the volume SeekBar, so only drags write the
     * system volume.
     */
    boolean isInitRing = false, touch_status = false;
    /**
     * Last playback state passed to updatePlayState, compared against PlaybackState.STATE_PLAYING
     * by updateRing and cancelQuickAnim.
     */
    int mState = 0;
    /**
     * True while a fast gear spin from startQuickNextAnim or startQuickPrevAnim is running; it
     * blocks a second quick start until cancelQuickAnim or updatePlayState clears it.
     */
    boolean isQuickAnim = false;
    private ConstraintLayout cl_vloume;


    /**
     * The constructors that take isDarkMode or mode assign them before inflation, so getLayoutId
     * and initView in a subclass can already read them.
     */
    protected boolean isDarkMode = true;
    protected int mode = 1;
    protected View rootView;

    private final Random random = new Random();

    private final int MESSAGE_UPDATE_COVER = 0x100;
    private final int MESSAGE_VOLUME_SHOW = 0x200;
    private final int MESSAGE_VOLUME_CLOSE = 0x300;
    /**
     * Handler(Callback) binds to the looper of the thread that builds the view, so a delayed cover
     * update runs on that thread.
     */
    protected Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case MESSAGE_UPDATE_COVER:
                    // A null cover falls back to the default drawable in setImageCover.
                    if (msg.obj == null) {
                        setImageCover(null);
                    } else {
                        Bitmap bitmap = (Bitmap) msg.obj;
                        setImageCover(bitmap);
                    }
                    break;
                case MESSAGE_VOLUME_SHOW:
                    if (cl_vloume != null) cl_vloume.setVisibility(View.VISIBLE);
                    break;
                case MESSAGE_VOLUME_CLOSE:
                    if (cl_vloume != null) cl_vloume.setVisibility(View.GONE);
                    break;
            }
            return false;
        }
    });

    public BaseTapeViewGroup(Context context) {
        this(context, null);
    }

    public BaseTapeViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseTapeViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * getLayoutId runs inside the super-class constructor, before any subclass field initializers,
     * so its result must not depend on subclass instance fields.
     */
    public BaseTapeViewGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Inflating with this as root attaches the layout as a child and returns this view, so
        // rootView is this view and not the layout's own root.
        rootView = LayoutInflater.from(getContext()).inflate(getLayoutId(), this);
        ViewGroup.LayoutParams layoutParams = new Constraints.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootView.setLayoutParams(layoutParams);
        this.mContext = context;
        initView();
    }

    public BaseTapeViewGroup(Context context, boolean isDarkMode) {
        super(context);
        this.isDarkMode = isDarkMode;
        rootView = LayoutInflater.from(getContext()).inflate(getLayoutId(), this);
        ViewGroup.LayoutParams layoutParams = new Constraints.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootView.setLayoutParams(layoutParams);
        this.mContext = context;
        initView();
    }

    public BaseTapeViewGroup(Context context, int mode) {
        super(context);
        this.mode = mode;
        rootView = LayoutInflater.from(getContext()).inflate(getLayoutId(), this);
        ViewGroup.LayoutParams layoutParams = new Constraints.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootView.setLayoutParams(layoutParams);
        this.mContext = context;
        initView();
    }

    /**
     * Resource id of the layout each subclass inflates; it is read once per construction.
     */
    protected abstract int getLayoutId();

    /**
     * Any looked-up view may be null when the subclass layout lacks it, which is why the rest of
     * the class null-checks each one before use.
     */
    protected void initView() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
        // This registration pairs with the unregister call in clear, and the receiver keeps
        // updating tv_power and tv_volume until then.
        getContext().registerReceiver(batteryOrVolumeChangeReceiver,intentFilter);

        iv_cover = rootView.findViewById(R.id.iv_cover);
        iv_quality = rootView.findViewById(R.id.iv_quality);
        tv_sample = rootView.findViewById(R.id.tv_sample);
        tv_songname = rootView.findViewById(R.id.tv_songname);
        tv_artistname = rootView.findViewById(R.id.tv_artistname);
        tv_volume = rootView.findViewById(R.id.tv_volume);
        tv_power = rootView.findViewById(R.id.tv_power);
        tv_mode = rootView.findViewById(R.id.tv_mode);
        tv_curTime = rootView.findViewById(R.id.tv_curTime);
        tv_totalTime = rootView.findViewById(R.id.tv_totalTime);
        iv_bluetooth_mode = rootView.findViewById(R.id.iv_bluetooth_mode);

        iv_gear1 = rootView.findViewById(R.id.iv_gear1);
        iv_gear2 = rootView.findViewById(R.id.iv_gear2);
        iv_rubber_ring1 = rootView.findViewById(R.id.iv_rubber_ring1);
        iv_rubber_ring2 = rootView.findViewById(R.id.iv_rubber_ring2);
        iv_text_bg = rootView.findViewById(R.id.iv_text_bg);
        cl_vloume=rootView.findViewById(R.id.cl_vloume);
        sb_volume_text = rootView.findViewById(R.id.sb_volume_text);
        sb_volume = rootView.findViewById(R.id.sb_volume);
        sb_progress = rootView.findViewById(R.id.sb_progress);
        iv_power = rootView.findViewById(R.id.iv_power);
        setVolumeSeekbar();
        if (CommonUtils.getSystemMode(getContext()) == CommonUtils.BTSINK_MODE) {
            iv_bluetooth_mode.setVisibility(View.VISIBLE);
            if (tv_sample != null) {
                tv_sample.setVisibility(View.INVISIBLE);
            }
            // The codec name comes from a system property, with the default "null" when it is not
            // set, and is upper-cased before it is matched against the fixed names in
            // setBluetoothModeUI.
            String bcodec = SystemProperties.get("persist.sink.type", "null").toUpperCase();
            setBluetoothModeUI(bcodec);
        }
        if (iv_rubber_ring1 != null) {
            // Width and height are still 0 before layout, so the pivot is set in a posted runnable
            // and the rings scale around their centres.
            iv_rubber_ring1.post(() -> {
                iv_rubber_ring1.setPivotX(iv_rubber_ring1.getWidth() / 2.0f);
                iv_rubber_ring1.setPivotY(iv_rubber_ring1.getHeight() / 2.0f);
            });
        }
        if (iv_rubber_ring2 != null) {
            iv_rubber_ring2.post(() -> {
                iv_rubber_ring2.setPivotX(iv_rubber_ring2.getWidth() / 2.0f);
                iv_rubber_ring2.setPivotY(iv_rubber_ring2.getHeight() / 2.0f);
            });
        }

        // Values run from currentRotation + 360 down to currentRotation, so the angle decreases.
        // One full turn takes 2640 ms, linear and repeating forever. The animator is not started
        // here.
        rotationAnimator = ValueAnimator.ofFloat(currentRotation + 360f, currentRotation);
        rotationAnimator.setDuration(2640);
        rotationAnimator.setInterpolator(new LinearInterpolator());
        rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotationAnimator.addUpdateListener(animation -> {
            float angle = (float) animation.getAnimatedValue();
            iv_gear1.setRotation(angle);
            iv_gear2.setRotation(angle);
        });
        // No duration is set here; updateRing sets it before each start.
        rubberRingAnimator = ValueAnimator.ofFloat(0, 100);
        rubberRingAnimator.setInterpolator(new LinearInterpolator());
        rubberRingAnimator.addUpdateListener(animation -> {
            float scale = (float) animation.getAnimatedValue();
            // An animated value v from 0 to 100 grows ring2 from 0.5 to 1.0 and shrinks ring1 from
            // 1.0 to 0.5. For v = 40, ring2 = 0.5 + 0.4 × 0.5 = 0.7 and ring1 = 1 − 0.2 = 0.8.
            iv_rubber_ring2.setScaleX(0.5f + scale / 100 * 0.5f);
            iv_rubber_ring2.setScaleY(0.5f + scale / 100 * 0.5f);
            iv_rubber_ring1.setScaleX(1f - scale / 100 * 0.5f);
            iv_rubber_ring1.setScaleY(1f - scale / 100 * 0.5f);
        });


        if (tv_volume != null) {
            tv_volume.setText("" + getCurrentVolume(getContext()));
        }
        // Seeds the battery text at once instead of waiting for the next broadcast.
        setPowerUI(getCurrentBatteryLevel(getContext()));
        // Selected state lets a marquee ellipsize scroll long song and artist names.
        if (tv_songname != null) tv_songname.setSelected(true);
        if (tv_artistname != null) tv_artistname.setSelected(true);
        baseSpectView = rootView.findViewById(R.id.spectView);
    }

    public int getCurrentVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // 获取当前音量
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Registering a null receiver for the sticky ACTION_BATTERY_CHANGED intent returns the last
     * broadcast without subscribing. Returns -1 when no intent or extra is available. Otherwise
     * the percentage is truncated: level 45 with scale 50 gives (45 / 50) × 100 = 90.
     */
    public int getCurrentBatteryLevel(Context context) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.registerReceiver(null, ifilter);
        int level = -1;
        if (batteryStatus != null) {
            int batteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int batteryScale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (batteryLevel != -1 && batteryScale != -1) {
                //获取当前电量百分比
                return (int) (((float) batteryLevel / (float) batteryScale) * 100.0f);
            }
        }
        return level;
    }

    /**
     * Cancelling and nulling the animators makes the later play-state, quick-animation and ring
     * methods return early. Call it once per construction, because it unregisters the receiver
     * added in initView.
     */
    public void clear() {
        if (mHandler != null) {
            // Drops pending cover and volume messages so none reaches the view after teardown.
            mHandler.removeCallbacksAndMessages(null);
        }
        if (rotationAnimator != null) {
            rotationAnimator.cancel();
            rotationAnimator = null;
        }
        if (rubberRingAnimator != null) {
            rubberRingAnimator.cancel();
            rubberRingAnimator = null;
        }
        if (mProgressTimer != null) {
            mProgressTimer.cancel();
            mProgressTimer = null;
        }
        this.getContext().unregisterReceiver(batteryOrVolumeChangeReceiver);
        mContext = null;
    }

    /**
     * Stores position and total in milliseconds, shows the title texts, restarts the progress
     * timer from pos and tells the spectrum view that playback is running at mPosition.
     */
    public void setMusicInfo(Bitmap bitmap, String songName, String artistName, long pos, long total, String pkg) {
        Log.i(TAG, "setMusicInfo");
        mPosition = pos;
        mDuration = total;
        // Only the newest cover is applied: an earlier pending update is removed first. A bitmap
        // is shown after 100 ms, while a null cover waits 1000 ms, so a real cover that follows
        // soon after replaces the pending null.
        mHandler.removeMessages(MESSAGE_UPDATE_COVER);
        Message message = mHandler.obtainMessage(MESSAGE_UPDATE_COVER);
        if (bitmap == null) {
            message.obj = null;
            mHandler.sendMessageDelayed(message, 1000);
        } else {
            message.obj = bitmap;
            mHandler.sendMessageDelayed(message, 100);
        }
        if (tv_songname != null) tv_songname.setText(songName);
        if (tv_artistname != null) tv_artistname.setText(artistName);
        if (tv_totalTime != null) tv_totalTime.setText(CommonUtils.formatSecondTime(mDuration));
        if (sb_progress != null) {
            if (mProgressTimer != null) {
                mProgressTimer.cancel();
                mProgressTimer = null;
            }
            // No timer starts when pos is already at or past total, including a total of 0.
            if (mDuration > mPosition) {
                mProgressTimer = new CountDownTimer(mDuration - mPosition, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        if (sb_progress != null) {
                            // millisUntilFinished counts down from mDuration - mPosition, so
                            // mDuration - millisUntilFinished is the current position. With
                            // mDuration 200000 and 150000 left, the progress is 50000 × 100 /
                            // 200000 = 25 and the elapsed time shown is 50000 ms.
                            sb_progress.setProgress((int) ((mDuration - millisUntilFinished) * 100.0f / mDuration));
                            if (tv_curTime != null) {
                                tv_curTime.setText(CommonUtils.formatSecondTime(mDuration - millisUntilFinished));
                            }
                        }
                    }

                    @Override
                    public void onFinish() {
                    }
                };
                mProgressTimer.start();
            }
        }
        if (baseSpectView != null) {
            baseSpectView.onChangePlaybackState(PlaybackState.STATE_PLAYING, mPosition);
        }
    }

    /**
     * Sets the ring scales straight from curProgress, a fraction from 0 to 1, with the same
     * mapping the animator uses for value / 100. Only ring1 is null-checked, so the layout must
     * provide both rings together.
     */
    public void initRubberRingState() {
        if (iv_rubber_ring1 == null) {
            return;
        }
        isInitRing = true;
        iv_rubber_ring2.setScaleX(0.5f + curProgress * 0.5f);
        iv_rubber_ring2.setScaleY(0.5f + curProgress * 0.5f);
        iv_rubber_ring1.setScaleX(1f - curProgress * 0.5f);
        iv_rubber_ring1.setScaleY(1f - curProgress * 0.5f);
    }

    /**
     * Runs through mHandler from setMusicInfo; a subclass may override it to show the cover in its
     * own way.
     */
    protected void setImageCover(Bitmap bitmap) {
        if (iv_cover != null) {
            if (bitmap == null) {
                iv_cover.setImageResource(R.drawable.img_person_cover0);
            } else {
                iv_cover.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * The volume bar spans 0 to 120 and starts at the current STREAM_MUSIC level. Both the bar and
     * its text view must exist, or nothing is wired.
     */
    private void setVolumeSeekbar() {
        if (sb_volume_text == null || sb_volume == null) {
            return;
        }
        sb_volume.setMin(0);
        sb_volume.setMax(120);
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        sb_volume.setProgress(curVolume);
        sb_volume_text.setText(String.format("%d", curVolume));
        sb_volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                sb_volume_text.setText(String.format("%d", progress));
                // Programmatic setProgress calls also reach this listener, so the touch flag keeps
                // them from writing the system volume.
                if (touch_status) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_PLAY_SOUND);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                touch_status = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                touch_status = false;
                // Each release replaces the pending close message, so the close comes 3000 ms
                // after the last drag ends.
                mHandler.removeMessages(MESSAGE_VOLUME_CLOSE);
                mHandler.sendEmptyMessageDelayed(MESSAGE_VOLUME_CLOSE, 3000);
            }
        });
    }

    /**
     * Posts a show message at once and moves the close message to 3000 ms later, so repeated calls
     * keep extending the time the volume UI stays up.
     */
    public void showVolumeUI() {
        mHandler.removeMessages(MESSAGE_VOLUME_SHOW);
        mHandler.sendEmptyMessageDelayed(MESSAGE_VOLUME_SHOW, 0);
        mHandler.removeMessages(MESSAGE_VOLUME_CLOSE);
        mHandler.sendEmptyMessageDelayed(MESSAGE_VOLUME_CLOSE, 3000);
    }

    /**
     * Only forwards the state to the spectrum view; it leaves mState, mPosition, the timer and the
     * animators untouched.
     */
    public void updatePlayStateFore(int state, long pos, String packageName) {
        if (baseSpectView != null) {
            baseSpectView.onChangePlaybackState(state, pos);
        }
    }

    /**
     * Records the state and position first, so updateRing and cancelQuickAnim see them even when
     * the gear view or animator is missing and the method returns early.
     */
    public void updatePlayState(int state, long pos, String packageName) {
        Log.i(TAG, "updatePlayState:" + baseSpectView);
        long lastPosition = mPosition;
        mState = state;
        mPosition = pos;
        if (iv_gear1 == null || rotationAnimator == null) return;
        // Any non-playing state pauses the gears in place and drops the timer, so playback resumes
        // from the stored position on the next call.
        if (state != PlaybackState.STATE_PLAYING) {
            rotationAnimator.pause();
            if (mProgressTimer != null) {
                mProgressTimer.cancel();
                mProgressTimer = null;
            }
        } else {
            if (sb_progress != null) {
                // A position that differs by a second or more from the previous one, as after a
                // seek, replaces the running timer; a repeated position keeps it. A new timer is
                // built below when none exists.
                long lastSecond = lastPosition / 1000;
                long newSecond = pos / 1000;
                if (newSecond != lastSecond) {
                    mPosition = pos;
                    if (mProgressTimer != null) {
                        mProgressTimer.cancel();
                        mProgressTimer = null;
                    }
                }
                // Requires 0 ≤ position < duration, so a negative or past-the-end position leaves
                // the progress bar as it is.
                if (mDuration > mPosition && mProgressTimer == null && mPosition >= 0) {
                    mProgressTimer = new CountDownTimer(mDuration - mPosition, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            if (sb_progress != null) {
                                int curprogress = (int) ((mDuration - millisUntilFinished) * 100.0f / mDuration);
                                sb_progress.setProgress(curprogress);
                                if (tv_curTime != null) {
                                    tv_curTime.setText(CommonUtils.formatSecondTime(mDuration - millisUntilFinished));
                                }
                            }
                        }

                        @Override
                        public void onFinish() {
                        }
                    };
                    mProgressTimer.start();
                }
            }

            // 重置动画当前位置，避免闪动
            isQuickAnim = false;
            // Restarting from the gear's live angle keeps the turn continuous instead of jumping
            // back to the animator's old start value. It also clears any quick spin and restores
            // the normal 2640 ms per turn.
            currentRotation = iv_gear1.getRotation();
            rotationAnimator.cancel();
            rotationAnimator.setDuration(2640);
            rotationAnimator.setFloatValues(currentRotation + 360f, currentRotation);
            rotationAnimator.start();
        }
    }

    /**
     * Spins three times faster, at 880 ms per turn, in the same decreasing direction as normal
     * playback; it is ignored while a quick spin is already running.
     */
    public void startQuickNextAnim() {
        if (iv_gear1 == null || rotationAnimator == null || isQuickAnim) return;
        isQuickAnim = true;
        currentRotation = iv_gear1.getRotation();
        rotationAnimator.cancel();
        rotationAnimator.setDuration(880);
        rotationAnimator.setFloatValues(currentRotation + 360f, currentRotation);
        rotationAnimator.start();
    }

    public void startQuickPrevAnim() {
        if (iv_gear1 == null || rotationAnimator == null || isQuickAnim) return;
        isQuickAnim = true;
        currentRotation = iv_gear1.getRotation();
        rotationAnimator.cancel();
        rotationAnimator.setDuration(880);
        // Ascending values turn the gears the opposite way from playback, at the same fast 880 ms
        // per turn.
        rotationAnimator.setFloatValues(currentRotation, currentRotation + 360f);
        rotationAnimator.start();
    }

    /**
     * Does nothing unless a quick spin is active. It rebuilds the normal 2640 ms reverse rotation
     * from the current angle but restarts it only when the last state was playing, so a paused
     * view stays still.
     */
    public void cancelQuickAnim() {
        if (iv_gear1 == null || rotationAnimator == null) return;
        if (!isQuickAnim) {
            return;
        }
        isQuickAnim = false;
        currentRotation = iv_gear1.getRotation();
        rotationAnimator.cancel();
        rotationAnimator.setDuration(2640);
        rotationAnimator.setFloatValues(currentRotation + 360f, currentRotation);
        if (mState == PlaybackState.STATE_PLAYING) {
            rotationAnimator.start();
        }
    }

    /**
     * Paused: freezes the rings, and sets their scales from the stored progress only on the first
     * such call. Playing: restarts the ring animation from the current fraction and refreshes the
     * progress bar and elapsed time.
     */
    public void updateRing() {
        if (iv_rubber_ring1 == null || rubberRingAnimator == null) return;
        Log.i("view", "updatering:" + mState + ";" + mPosition + ":" + mDuration);
        if (mState != PlaybackState.STATE_PLAYING) {
            rubberRingAnimator.pause();
            if (!isInitRing) initRubberRingState();
        } else {
            // Requires duration > 0 and 0 ≤ position ≤ duration; otherwise the rings keep their
            // current scale.
            if (mDuration <= 0 || mPosition < 0 || mDuration < mPosition) return;
            // Position 60000 of 240000 gives curProgress 0.25, so the animator runs from 25 to 100
            // over the 180000 ms left and the progress bar shows 25.
            curProgress = (float) mPosition / mDuration;
            initRubberRingState();
            rubberRingAnimator.cancel();
            rubberRingAnimator.setDuration(mDuration - mPosition);
            rubberRingAnimator.setFloatValues(100 * curProgress, 100);
            rubberRingAnimator.start();
            if (sb_progress != null) sb_progress.setProgress((int) (mPosition * 100.0f / mDuration));
            if (tv_curTime != null) {
                tv_curTime.setText(CommonUtils.formatSecondTime(mPosition));
            }
        }
    }

    /**
     * Reads the live angle from the first gear and caches it; iv_gear1 must exist.
     */
    public float getCurrentRotation() {
        currentRotation = iv_gear1.getRotation();
        return currentRotation;
    }

    /**
     * Stores the value only. It does not rotate the gears or change the running animator, and the
     * animator methods overwrite it with the gear's live angle before they use it.
     */
    public void setCurrentRotation(float currentRotation) {
        this.currentRotation = currentRotation;
    }

    /**
     * isMode selects between the two icon families and isCharging picks the charging variant
     * within the family.
     */
    public void setPowerIcon(boolean isMode, boolean isCharging) {
        if (iv_power == null) return;
        if (isMode) {
            iv_power.setImageResource(isCharging
                    ? R.mipmap.icon_power_mode_charging
                    : R.mipmap.icon_power_mode);
        } else {
            iv_power.setImageResource(isCharging
                    ? R.mipmap.icon_power_charging
                    : R.mipmap.icon_power);
        }
    }

    /**
     * Shows the value as given, so the -1 that getCurrentBatteryLevel returns when no data is
     * available appears as "-1%".
     */
    public void setPowerUI(int powerNum) {
        if (tv_power == null) return;
        tv_power.setText(powerNum + "%");
    }

    /**
     * The spectrum view always gets the sample number and format, even when tv_sample is missing
     * and the rest of the method is skipped.
     */
    public void setSampleRateUI(int sampleNum, String sampleRate, String format) {
        if (baseSpectView != null) {
            baseSpectView.setFormatStr(sampleNum, format);
        }
        if (tv_sample == null) return;
        setSampleText(sampleRate, format);
        if (iv_quality != null) {
            // Order matters: MQA wins first, then 44100 ≤ rate < 88200 gives the SQ icon, then DSD
            // or a lower rate, and finally the HR icon. For example, 96000 with "FLAC" shows HR,
            // 32000 with "MP3" hides the icon over the SQ background, and 44100 with "DSD" shows
            // SQ because the rate test comes before the DSD test.
            if ("MQA".equals(format)) {
                iv_quality.setVisibility(View.VISIBLE);
                iv_quality.setImageResource(R.drawable.img_mqa_black);
                if (iv_text_bg != null) {
                    if (CommonUtils.isM33()) {
                        iv_text_bg.setImageResource(R.drawable.img_mqa_music_text_bg_m33);
                    } else {
                        iv_text_bg.setImageResource(R.drawable.img_mqa_music_text_bg);
                    }
                }

            } else if (sampleNum >= 44100 &&
                    sampleNum < 88200) {
                iv_quality.setVisibility(View.VISIBLE);
                iv_quality.setImageResource(R.drawable.img_sq);
                if (iv_text_bg != null) {
                    if (CommonUtils.isM33()) {
                        iv_text_bg.setImageResource(R.drawable.img_sq_music_text_bg_m33);
                    } else {
                        iv_text_bg.setImageResource(R.drawable.img_sq_music_text_bg);
                    }
                }

            } else if ((format != null && "DSD".equals(format)) || sampleNum < 88200) {
                if ("DSD".equals(format)) {
                    iv_quality.setVisibility(View.VISIBLE);
                    iv_quality.setImageResource(R.drawable.img_dsd);
                    if (iv_text_bg != null) {
                        if (CommonUtils.isM33()) {
                            iv_text_bg.setImageResource(R.drawable.img_dsd_music_text_bg_m33);
                        } else {
                            iv_text_bg.setImageResource(R.drawable.img_dsd_music_text_bg);
                        }
                    }
                } else {
                    iv_quality.setVisibility(View.GONE);
                    if (iv_text_bg != null) {
                        if (CommonUtils.isM33()) {
                            iv_text_bg.setImageResource(R.drawable.img_sq_music_text_bg_m33);
                        } else {
                            iv_text_bg.setImageResource(R.drawable.img_sq_music_text_bg);
                        }
                    }
                }
            } else {
                iv_quality.setVisibility(View.VISIBLE);
                iv_quality.setImageResource(R.drawable.img_hr);
                if (iv_text_bg != null) {
                    if (CommonUtils.isM33()) {
                        iv_text_bg.setImageResource(R.drawable.img_hr_music_text_bg_m33);
                    } else {
                        iv_text_bg.setImageResource(R.drawable.img_hr_music_text_bg);
                    }
                }
            }
        }
    }

    /**
     * Overridable hook; the default shows the rate string as given and ignores the format.
     */
    protected void setSampleText(String sampleRateStr, String format) {
        if (tv_sample == null) return;
        tv_sample.setText(sampleRateStr);
    }

    /**
     * Matches the names listed, the aptX names in any case; any other value leaves the current icon
     * unchanged.
     */
    public void setBluetoothModeUI(String type) {
        if (iv_bluetooth_mode == null) return;
        if ("SBC".equals(type) || "sbc".equals(type)) {
            iv_bluetooth_mode.setImageResource(R.drawable.bluetooth_sbc);
        } else if ("AAC".equals(type) || "aac".equals(type)) {
            iv_bluetooth_mode.setImageResource(R.drawable.bluetooth_aac);
        } else if ("aptX".equalsIgnoreCase(type) || "aptX-LL".equalsIgnoreCase(type)) {
            iv_bluetooth_mode.setImageResource(R.drawable.bluetooth_aptx);
        } else if ("aptX HD".equalsIgnoreCase(type)) {
            iv_bluetooth_mode.setImageResource(R.drawable.bluetooth_aptxhd);
        } else if ("LDAC".equals(type) || "ldac".equals(type)) {
            iv_bluetooth_mode.setImageResource(R.drawable.bluetooth_ldac);
        } else if ("aptx-Adaptive".equalsIgnoreCase(type)) {
            iv_bluetooth_mode.setImageResource(R.drawable.bluetooth_aptxad);
        }
    }

    /**
     * Registered in initView and removed in clear; it keeps tv_power and tv_volume current while
     * the view lives.
     */
    private BroadcastReceiver batteryOrVolumeChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Assumes the broadcast carries an action; both filtered actions always do.
            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                if (level != -1 && scale != -1) {
                    int batteryPct = (int) (((float) level / (float) scale) * 100.0f);
                    setPowerUI(batteryPct);
                }
            } else if (action.equals("android.media.VOLUME_CHANGED_ACTION")) {
                // Reads STREAM_MUSIC directly instead of the broadcast extras, so the text shows
                // the music volume whichever stream changed.
                AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (tv_volume != null) {
                    tv_volume.setText("" + volume);
                }
            }
        }
    };

    /**
     * Maps the mode numbers 0 to 10 to title strings; any other value leaves the current text
     * unchanged.
     */
    public void setModeUI(int mode) {
        if (tv_mode == null) return;
        switch (mode) {
            case CommonUtils.ANDROID_MODE:
                tv_mode.setText(R.string.android_mode_title);
                break;
            case CommonUtils.PUREMUSIC_MODE:
                tv_mode.setText(R.string.music_mode_title);
                break;
            case CommonUtils.AIRPLAY_MODE:
                tv_mode.setText(R.string.airplay_title);
                break;
            case CommonUtils.USBDAC_MODE:
                tv_mode.setText(R.string.usb_dac_mode_title);
                break;
            case CommonUtils.BTSINK_MODE:
                tv_mode.setText(R.string.bt_recieving_mode_title);
                break;
            case CommonUtils.SPDIF_RX_MODE:
                tv_mode.setText(R.string.spdif_decode_title);
                break;
            case CommonUtils.ROON_MODE:
                tv_mode.setText(R.string.roon_title);
                break;
            case CommonUtils.OPT_IN_MODE:
                tv_mode.setText(R.string.opt_in_title);
                break;
            case CommonUtils.HDMI_IN_MODE:
                tv_mode.setText(R.string.hdmi_in_title);
                break;
            case CommonUtils.HDMI_OUT_ARC_MODE:
                tv_mode.setText(R.string.hdmi_out_arc_title);
                break;
            case CommonUtils.AES_IN_MODE:
                tv_mode.setText(R.string.aes_in_title);
                break;
        }
    }
}
