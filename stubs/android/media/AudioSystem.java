/*
 * Stand-in for the device's audio API android.media.AudioSystem.getCodecParam(int, int[]), which
 * the music player's firmware provides and android-all lacks. It compiles with the main sources;
 * getCodecParam fills the array with the left and right dB levels last handed to setCodecLevels.
 */
package android.media;

public class AudioSystem {
    private static int leftDb, rightDb;

    public static void setCodecLevels(int left, int right) {
        leftDb = left;
        rightDb = right;
    }

    public static int getCodecParam(int param, int[] values) {
        values[0] = leftDb;
        values[1] = rightDb;
        return 0;
    }
}
