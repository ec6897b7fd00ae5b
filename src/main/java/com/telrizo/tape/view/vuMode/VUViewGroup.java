/*
 * Drives a pair of analogue VU-meter needles by rotating two ImageViews from a mode-specific
 * layout with short RotateAnimations. A CountDownTimer started in initView ticks every 100 ms,
 * reads the channel levels in dB through CommonUtils, maps them from the −60 to 0 dB range onto
 * the mode's needle sweep, and posts the target angles to needleHandler, whose callback starts the
 * animations. Each needle starts a new animation only after its previous one has ended, and the
 * end callback may post leftEnd or rightEnd again, so the needles keep chasing the level. Play
 * state and audio format arrive through updatePlayState and setSampleRateUI and decide whether the
 * needles track the level or rest at the bottom of the scale.
 */
package com.telrizo.tape.view.vuMode;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.session.PlaybackState;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.telrizo.tape.R;
import com.telrizo.tape.utils.CommonUtils;
import com.telrizo.tape.view.BaseTapeViewGroup;
import com.telrizo.tape.view.MyBounceInterpolator;

public class VUViewGroup extends BaseTapeViewGroup {
    private ImageView img_uv_white_line;
    private ImageView img_uvline;
    private ImageView iv_bottom;
    private ImageView iv_left;

    //缓存的记录数据
    private int mState = -1;

    /**
     * Static, so a format set on one instance applies to every VUViewGroup.
     */
    static String formatStr = "";

    private CountDownTimer mCountDownTimer;
    /**
     * Message codes for needleHandler; arg1 carries the target angle.
     */
    private final int VU_ANIMATION_LEFT = 0x44;
    private final int VU_ANIMATION_RIGHT = 0x55;
    /**
     * Current rotation of each needle relative to its drawn position, that is, the last
     * animation's end angle, used as the next animation's start.
     */
    private float leftStart = 0f;
    private float rightStart = 0f;
    /**
     * Latest target angles from the timer. Starting at -1 rather than 0 lets the first tick run
     * even before playback, so the needles are driven to rest once.
     */
    private float leftEnd = -1f;
    private float rightEnd = -1f;
    private RotateAnimation leftRotateAnimation;
    private RotateAnimation rightRotateAnimation;

    /**
     * These gate the timer: a new animation is posted only when that needle has none yet or its
     * previous one has ended.
     */
    private boolean isLeftAnimationFinish = true;
    private boolean isRightAnimationFinish = true;

    /**
     * Reused buffer that getVuArrays fills on every tick.
     */
    private int[] vuArrays = new int[2];

    protected Handler needleHandler;

    public VUViewGroup(Context context, int mode) {
        super(context, mode);

        // A Handler built with only a callback uses the looper of the thread running the
        // constructor, so every animation is started there. Returning false also passes the
        // message on to Handler's own handleMessage.
        needleHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case VU_ANIMATION_LEFT:
                        startVUAnimationLeft(msg.arg1);
                        break;
                    case VU_ANIMATION_RIGHT:
                        startVUAnimationRight(msg.arg1);
                        break;
                }
                return false;
            }
        });
    }

    public VUViewGroup(Context context) {
        this(context, null);
    }

    public VUViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VUViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public VUViewGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // Same dispatch as the mode constructor; the attribute-based constructors build their own
        // handler.
        needleHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case VU_ANIMATION_LEFT:
                        startVUAnimationLeft(msg.arg1);
                        break;
                    case VU_ANIMATION_RIGHT:
                        startVUAnimationRight(msg.arg1);
                        break;
                }
                return false;
            }
        });

    }

    @Override
    protected void initView() {
        iv_bottom = rootView.findViewById(R.id.iv_bottom);
        iv_left = rootView.findViewById(R.id.iv_left);

        // Unless CommonUtils.isHadBottomSealDevice returns true, the two images are removed from
        // layout with GONE.
        if (!CommonUtils.isHadBottomSealDevice()) {
            iv_bottom.setVisibility(GONE);
            iv_left.setVisibility(GONE);
        }

        if (CommonUtils.isM33()) {
            ConstraintLayout cl_inner_root = rootView.findViewById(R.id.cl_inner_root);
            ConstraintLayout.LayoutParams lp_inner_root = (ConstraintLayout.LayoutParams) cl_inner_root.getLayoutParams();
            if (mode != 4) {
                // The ratio string is width:height for the inner root under isM33; mode 4 gets a
                // 2:1 ratio and a 92% width instead.
                lp_inner_root.dimensionRatio = "1.8444444";
                lp_inner_root.horizontalBias = 0.762f;
            } else {
                lp_inner_root.dimensionRatio = "2";
                lp_inner_root.horizontalBias = 0.762f;
                lp_inner_root.matchConstraintPercentWidth = 0.92f;
            }
        }

        img_uv_white_line = rootView.findViewById(R.id.img_uv_white_line);
        img_uvline = rootView.findViewById(R.id.img_uvline);


        // A very long countdown with a 100 ms interval acts as a repeating tick; onFinish does
        // nothing.
        mCountDownTimer = new CountDownTimer(1471228928L, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                //如果正在播放DSD的话，切换回非暂停状态后，立即移动回零刻度
                if ("DSD".equals(formatStr) || "DOP".equals(formatStr) || "MQA".equals(formatStr)) {
                    if (leftEnd == 0f && rightEnd == 0f) {
                        return;
                    }
                }
                //播放时或者刚好移动到0位时
                if (mState == PlaybackState.STATE_PLAYING || leftEnd != 0f || rightEnd != 0f) {
                    if (vuArrays == null){
                        vuArrays = new int[2];
                    }
                    getVuArrays(vuArrays);
                    // Both needles share one sweep of leftEndDegree + rightEndDegree degrees over
                    // 60 dB. In mode 1 that is 39+37=76, so −60 dB gives 0, −30 dB gives 38 and 0
                    // dB gives 76.
                    leftEnd = (getLeftEndDegree() + getRightEndDegree()) / 60.0f * (vuArrays[0] + 60);
                    rightEnd = (getLeftEndDegree() + getRightEndDegree()) / 60.0f * (vuArrays[1] + 60);
                    // removeMessages keeps only the newest target queued for each needle.
                    if (leftRotateAnimation == null || isLeftAnimationFinish) {
                        needleHandler.removeMessages(VU_ANIMATION_LEFT);
                        Message message = needleHandler.obtainMessage(VU_ANIMATION_LEFT);
                        message.arg1 = (int) leftEnd;
                        needleHandler.sendMessage(message);
                    }
                    if (rightRotateAnimation == null || isRightAnimationFinish) {
                        needleHandler.removeMessages(VU_ANIMATION_RIGHT);
                        Message message = needleHandler.obtainMessage(VU_ANIMATION_RIGHT);
                        message.arg1 = (int) rightEnd;
                        needleHandler.sendMessage(message);
                    }
                }
            }

            @Override
            public void onFinish() {

            }
        };
        mCountDownTimer.start();

    }

    /**
     * Fills vus with the left and right levels in dB, floored at −60 so the angle formula never
     * drops below 0. In the special formats, or before any play state arrives, both are pinned to
     * −60.
     */
    private void getVuArrays(int[] vus){
        if ("DSD".equals(formatStr) || "DOP".equals(formatStr) || "MQA".equals(formatStr) || (mState == -1)) {
            vus[0] = -60;
            vus[1] = -60;
        } else {
            CommonUtils.getDBArrays(vus);
            if (vus[0] < -60) {
                vus[0] = -60;
            }
            if (vus[1] < -60) {
                vus[1] = -60;
            }
        }
    }

    /**
     * Single-channel form of the same −60 floor as getVuArrays, without the play-state check.
     */
    private float getVULeft() {
        boolean isSpecialFormat = "DSD".equals(formatStr) || "DOP".equals(formatStr) || "MQA".equals(formatStr);
        if (isSpecialFormat) {
            return -60f;
        } else {
            int left = CommonUtils.getDBLeft();
            if (left < -60) {
                left = -60;
            }
            return left;
        }
    }

    private float getVURight() {
        boolean isSpecialFormat = "DSD".equals(formatStr) || "DOP".equals(formatStr) || "MQA".equals(formatStr);
        if (isSpecialFormat) {
            return -60f;
        } else {
            int right = CommonUtils.getDBRight();
            if (right < -60) {
                right = -60;
            }
            return right;
        }
    }

    @Override
    public void setMusicInfo(Bitmap cover, String songName, String artistName, long position, long duration, String packageName) {

    }

    @Override
    public void updatePlayState(int state, long position, String packageName) {
        // In the playing state the timer moves the needles with the level; any other value lets
        // them settle at 0.
        mState = state;
        mPosition = position;
    }

    @Override
    public void updatePlayStateFore(int state, long position, String packageName) {
        mState = state;
        mPosition = position;
    }


    /**
     * Converts a target on the 0-to-sweep scale into a rotation about the needle's drawn position
     * by subtracting getLeftEndDegree: in mode 1, 0 becomes −39° and 76 becomes 37°. The pivot is
     * the image's horizontal centre and its bottom edge, or 81% down in mode 7.
     */
    private void startVUAnimationLeft(int end) {
        leftRotateAnimation = new RotateAnimation(leftStart, end - getLeftEndDegree(), Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, mode == 7 ? 0.81f : 1.0f);
        // 100 ms matches the tick interval, and setFillAfter keeps the needle at the end angle
        // after the animation.
        leftRotateAnimation.setDuration(100);
        leftRotateAnimation.setFillAfter(true);
        leftRotateAnimation.setInterpolator(new MyBounceInterpolator());
        startLeftRotateAnimation(leftRotateAnimation);
        // Recorded at once so the next animation starts from this one's end angle.
        leftStart = end - getLeftEndDegree();
        leftRotateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                isLeftAnimationFinish = false;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Turns the newest target leftEnd into a rotation as above and compares it with
                // the stored rotation leftStart; when they differ, leftEnd is posted again.
                if ((int) leftEnd - getLeftEndDegree() != leftStart){
                    needleHandler.removeMessages(VU_ANIMATION_LEFT);
                    Message message = needleHandler.obtainMessage(VU_ANIMATION_LEFT);
                    message.arg1 = (int) leftEnd;
                    needleHandler.sendMessage(message);
                }
                isLeftAnimationFinish = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Per-mode degrees from the rest angle to the needle's drawn position. Together with
     * getRightEndDegree it sets the full sweep: mode 4 gives 34+32=66 and mode 7 gives 66+64=130.
     * Unknown modes use 39.
     */
    int getLeftEndDegree() {
        if (mode == 1) {
            return 39;
        } else if (mode == 2) {
            return 39;
        } else if (mode == 3) {
            return 39;
        } else if (mode == 4) {
            return 34;
        } else if (mode == 5) {
            return 39;
        } else if (mode == 6) {
            return 39;
        } else if (mode == 7) {
            return 66;
        } else if (mode == 8) {
            return 44;
        } else {
            return 39;
        }
    }

    void startLeftRotateAnimation(Animation animation) {
        img_uv_white_line.startAnimation(animation);
    }

    private void startVUAnimationRight(int end) {
        // Also subtracts getLeftEndDegree, so both needles share the same rest angle.
        rightRotateAnimation = new RotateAnimation(rightStart, end - getLeftEndDegree(), Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, mode == 7 ? 0.81f : 1.0f);
        rightRotateAnimation.setDuration(100);
        rightRotateAnimation.setFillAfter(true);
        rightRotateAnimation.setInterpolator(new MyBounceInterpolator());
        startRightRotateAnimation(rightRotateAnimation);
        rightStart = end - getLeftEndDegree();
        rightRotateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                isRightAnimationFinish = false;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if ((int) rightEnd - getLeftEndDegree() != rightStart){
                    needleHandler.removeMessages(VU_ANIMATION_RIGHT);
                    Message message = needleHandler.obtainMessage(VU_ANIMATION_RIGHT);
                    message.arg1 = (int) rightEnd;
                    needleHandler.sendMessage(message);
                }
                isRightAnimationFinish = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Remaining sweep past the drawn position; its sum with getLeftEndDegree scales both needles.
     */
    int getRightEndDegree() {
        if (mode == 1) {
            return 37;
        } else if (mode == 2) {
            return 37;
        } else if (mode == 3) {
            return 37;
        } else if (mode == 4) {
            return 32;
        } else if (mode == 5) {
            return 37;
        } else if (mode == 6) {
            return 37;
        } else if (mode == 7) {
            return 64;
        } else if (mode == 8) {
            return 46;
        } else {
            return 37;
        }
    }

    void startRightRotateAnimation(Animation animation) {
        img_uvline.startAnimation(animation);
    }

    @Override
    public void clear() {
        mContext = null;
        // Stops the tick and drops queued needle moves, so a discarded view stops animating.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        needleHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void setSampleRateUI(int sampleNum, String sampleRate, String format) {
        Log.i("VU", "setSampleRateUI:" + format);
        // Feeds the shared formatStr that every tick reads.
        formatStr = format;
    }

    @Override
    public void setPowerIcon(boolean isMode, boolean isCharging) {

    }

    @Override
    protected int getLayoutId() {
        // Each mode has its own layout, and unknown modes fall back to mode 1's.
        if (mode == 1) {
            return R.layout.viewgroup_vu_mode1;
        } else if (mode == 2) {
            return R.layout.viewgroup_vu_mode2;
        } else if (mode == 3) {
            return R.layout.viewgroup_vu_mode3;
        } else if (mode == 4) {
            return R.layout.viewgroup_vu_mode4;
        } else if (mode == 5) {
            return R.layout.viewgroup_vu_mode5;
        } else if (mode == 6) {
            return R.layout.viewgroup_vu_mode6;
        } else if (mode == 7) {
            return R.layout.viewgroup_vu_mode7;
        } else if (mode == 8) {
            return R.layout.viewgroup_vu_mode8;
        } else {
            return R.layout.viewgroup_vu_mode1;
        }
    }

}
