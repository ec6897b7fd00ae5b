/*
 * Device and audio helpers shared across the app: mode, gain and format codes, settings and
 * system-property keys, and static functions. The functions read the current system mode,
 * per-channel dB levels, playback state and device model, and format durations and dp sizes. Most
 * read Android settings or system properties on every call. The only held state is the model name
 * captured when the class loads.
 */
package com.telrizo.tape.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.os.Build;
import android.os.SystemProperties;
import android.provider.Settings;

public final class CommonUtils {

    public static final int ANDROID_MODE = 0;
    public static final int PUREMUSIC_MODE = 1;
    public static final int AIRPLAY_MODE = 2;
    public static final int USBDAC_MODE = 3;
    public static final int BTSINK_MODE = 4;
    public static final int SPDIF_RX_MODE = 5;
    public static final int ROON_MODE = 6;
    public static final int OPT_IN_MODE = 7;
    public static final int HDMI_IN_MODE = 8;
    public static final int HDMI_OUT_ARC_MODE = 9;
    public static final int AES_IN_MODE = 10;
    /**
     * Equals the highest mode code, so the listed modes run from 0 to 10 inclusive.
     */
    public static final int MODE_MAX = 10;
    /**
     * Read once when the class loads. The model checks compare its upper-cased form.
     */
    public static String modelName = Build.MODEL;

    //增益选择
    public static final int GAIN_L = 0;
    public static final int GAIN_M = 1;
    public static final int GAIN_H = 2;
    public static final int GAIN_OVER_EAR = 3;
    public static final int GAIN_SUPER_OVER_EAR = 4;
    public static final int AUDIO_PCM = 0;
    public static final int AUDIO_DSD = 1;
    public static final int AUDIO_MQA = 2;
    public static final int AUDIO_MQB = 3;
    public static final String KEY_CURRENT_FORMAT = "current_format";
    public static final String KEY_CURRENT_SAMPLE_RATE = "current_sample_rate";
    public static final String KEY_CURRENT_BT_STATUS = "current_bt_status";
    public static final String KEY_SYSTEM_MODE = "system_mode_value";
    private static final String TAG = "CommonUtils";
    public static final String FIIO_AUDIO_LEFT_DB_PROPERTY = "vendor.fiio.audio.left.db";
    public static final String FIIO_AUDIO_RIGHT_DB_PROPERTY = "vendor.fiio.audio.right.db";
    public static final String FIIO_SCRCPY_INDEPENDENT_CONNECTION = "fiio.scrcpy.independent.connection";
    /**
     * Returns true only when audio is playing and the system mode is not AIRPLAY_MODE. A missing
     * audio service also gives false.
     */
    public static boolean isMusicActive(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            boolean musicActive = audioManager.isMusicActive();
            if (musicActive) {
                return getSystemMode(context) != AIRPLAY_MODE;
            }
        }

        return false;
    }

    /**
     * Results are written into the caller's array; nothing is returned.
     */
    public static void getDBArrays(int[] dbArrays){
        AudioSystem.getCodecParam(22,dbArrays);
    }
    public static int getDBLeft(){
        // Falls back to 0 when the property is unset or is not a number.
        return SystemProperties.getInt(FIIO_AUDIO_LEFT_DB_PROPERTY,0);
    }
    public static int getDBRight(){
        return SystemProperties.getInt(FIIO_AUDIO_RIGHT_DB_PROPERTY,0);
    }

    public static int getSystemMode(Context context) {
        // Reads the mode code from system settings, defaulting to ANDROID_MODE when the setting
        // was never written.
        return Settings.System.getInt(context.getContentResolver(), KEY_SYSTEM_MODE, ANDROID_MODE);
    }

    /**
     * Under one hour this gives mm:ss: 125000 ms is 125 s, which is 2 minutes 5 seconds, "02:05".
     * From one hour up it gives hh:mm:ss: 3725000 ms is 3725 s, which gives "01:02:05".
     */
    public static String formatSecondTime(long millisecond) {
        if (millisecond == 0) {
            return "00:00";
        } else if (millisecond < 60 * 60 * 1000) {
            millisecond /= 1000;
            int minute = (int) ((millisecond / 60) % 60);
            int second = (int) (millisecond % 60);
            return (minute > 9 ? minute : "0" + minute) + ":" + (second > 9 ? second : "0" + second);
        } else {
            millisecond /= 1000;
            int hour = (int) (millisecond / 3600);
            int minute = (int) ((millisecond / 60) % 60);
            int second = (int) (millisecond % 60);
            return (hour > 9 ? hour : "0" + hour) + ":" + (minute > 9 ? minute : "0" + minute) + ":" + (second > 9 ? second : "0" + second);
        }
    }

    public static String getSystemProperties(String key) {
        return SystemProperties.get(key);
    }

    public static boolean isHadBottomSealDevice() {
        // Compares the upper-cased model against two exact names, so any extra suffix or spacing
        // fails the match.
        return modelName.toUpperCase().equals("FIIO JM21") || modelName.toUpperCase().equals("FIIO M21");
    }

    /**
     * M33
     */
    public static boolean isM33(){
        return modelName.toUpperCase().equals("FIIO M33") || modelName.toUpperCase().equals("FIIO M33 R2R");
    }

    /**
     * True when the device is neither a bottom-seal device nor an M33.
     */
    public static boolean isCommonDevice() {
        return !isHadBottomSealDevice() && !isM33();
    }


    /**
     * dp转px
     */
    public static int dpToPx(Context context, float dpValue) {
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 10 dp at
        // density 2.75 is 27.5, plus 0.5 gives 28 px.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
