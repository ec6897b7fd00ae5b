/*
 * Common base for the spectrum play modes. It finds the spectrum view in the inflated layout and
 * forwards playback state and sample-rate format to it, ignoring the other track details.
 */
package com.telrizo.tape.view.spectMode;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.session.PlaybackState;
import android.util.AttributeSet;

import com.telrizo.tape.R;
import com.telrizo.tape.view.BaseSpectView;
import com.telrizo.tape.view.BaseTapeViewGroup;

/**
 * 播放样式（mode_1、mode_2、mode_3）公共的ViewGroup，含有频谱
 */
public abstract class BaseSpectViewGroup extends BaseTapeViewGroup {

    public BaseSpectViewGroup(Context context, int mode) {
        super(context, mode);
    }

    public BaseSpectViewGroup(Context context) {
        this(context, null);
    }

    public BaseSpectViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseSpectViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public BaseSpectViewGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void initView() {
        // Subclasses that override initView must call this first; otherwise baseSpectView stays
        // null and every forwarding method below does nothing.
        baseSpectView = rootView.findViewById(R.id.spectView);
    }

    @Override
    public void setMusicInfo(Bitmap artwork, String name, String artist, long position, long duration, String packageName) {
        if (baseSpectView != null) {
            // New track info always passes the playing state with the position; artwork, name,
            // artist, duration and package are not used.
            baseSpectView.onChangePlaybackState(PlaybackState.STATE_PLAYING, position);
        }
    }

    @Override
    public void updatePlayState(int status, long position, String packageName) {
        if (baseSpectView != null) {
            baseSpectView.onChangePlaybackState(status, position);
        }
    }

    @Override
    public void clear() {
        // Only the context reference is dropped; the spectrum view is left as it is.
        mContext = null;
    }

    @Override
    public void setSampleRateUI(int sampleNum, String sampleRate, String format) {
        if(baseSpectView != null){
            // The display text is not passed on, only the rate and the format.
            baseSpectView.setFormatStr(sampleNum, format);
        }
    }

    @Override
    public void setPowerIcon(boolean isMode, boolean isCharging) {
    }

    @Override
    protected void setSampleText(String sample, String type) {

    }
}
