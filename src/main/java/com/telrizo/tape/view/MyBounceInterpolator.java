/*
 * Eases from 0 toward 1 with a cosine swing that decays over time; mFrequency sets the swing speed
 * and a larger mAmplitude slows the decay.
 */
package com.telrizo.tape.view;

import android.view.animation.Interpolator;

public class MyBounceInterpolator implements
        Interpolator {
    // amplitude 振幅 表示声音振动幅度的大小
    double mAmplitude = 1;
    double mFrequency = 1;

    public MyBounceInterpolator() {
    }

    public MyBounceInterpolator(double amp, double freq) {
        mAmplitude = amp;
        mFrequency = freq;
    }

    /**
     * At time 0 this gives -1·1·cos(0)+1 = 0.
     */
    public float getInterpolation(float time) {
        return (float) (-1 * Math.pow(Math.E, -time / mAmplitude) *
                Math.cos(mFrequency * time) + 1);
    }
}
