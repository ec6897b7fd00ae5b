/*
 * Drives a transparent TextureView that shows a 50-bar audio spectrum for the current audio
 * session. A Visualizer bound to the session id read from a system property delivers FFT frames.
 * Each frame is reduced to 50 log-spaced magnitudes through PosArray and passed to addData, which
 * fills a queue. A background PlayThread drains that queue, locking and clearing the canvas and
 * calling the drawCanvas hook about every 10 ms. Subclasses supply setupPaint, initArrayData and
 * drawCanvas and read waveData, sum, isAddData and the measured size; a handler message rebuilds
 * the visualizer when no data arrives after setup.
 */
package com.telrizo.tape.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.media.audiofx.Visualizer;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

import com.telrizo.tape.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BaseSpectView extends TextureView implements TextureView.SurfaceTextureListener {
    private final String TAG = "BaseSpectView";

    protected int width;
    protected int height;
    protected int centerX;
    protected int centerY;
    /**
     * Frame currently being drawn, 50 values in 0..127 from the log-scale reduction; while it is
     * all zero, addData stores the next frame here directly instead of queueing it.
     */
    protected byte[] waveData = new byte[50];
    /**
     * Pending frames filled from the capture callback and drained one per pass by PlayThread;
     * addData clears it once it holds more than 10, so the display never lags far behind. Both
     * threads use it, so each single call is synchronised and each check followed by a removal
     * holds its lock.
     */
    private List<byte[]> dataQueue = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set by PlayThread before each draw: true when a queued frame was waiting, so drawCanvas can
     * tell a fresh frame from a repaint.
     */
    protected boolean isAddData = false;
    protected boolean isAllSumSame = false;
    protected int sumDataCount = 0;
    /**
     * Per-bar float state kept for subclasses; while it is all zero and the queue is empty,
     * PlayThread idles instead of drawing.
     */
    protected float[] sum = new float[50];
    private float[] nullFloats = new float[50];
    private byte[] nullBytes = new byte[50];
    private PlayThread mPlayThread;
    /**
     * FFT bin index for each of the 50 bars, filled once by init and read by
     * extract50PointsLogScale.
     */
    private int PosArray[] = new int[50];
    int captureSize = 512;
    /**
     * Silent reference frame; an FFT equal to it does not count as real data for isSpectShowFlag.
     */
    private byte[] nullArray = new byte[captureSize];
    protected float smoothingFactor = 0.15f;
    protected float paintWeight = 0.0f;
    /**
     * Last state passed to onChangePlaybackState; frames are only processed and retries only run
     * while it is playing.
     */
    private int mState = -1;
    String formatStr = "";
    int sampleRate = 0;
    private Visualizer visualizer;
    int sessionId = -1;
    /**
     * Set on the first non-silent FFT and cleared when a retry check starts, so it records whether
     * data arrived in the window that check waits.
     */
    private boolean isSpectShowFlag = false;
    /**
     * Counts retries made on an unchanged session; reset to 0 once data is seen or after more than
     * 10 attempts.
     */
    private int againTime = 0;
    protected final int INIT_VISUALIZER_AGAIN = 65;
    /**
     * Uses the looper of the thread constructing the view and handles only INIT_VISUALIZER_AGAIN,
     * which updateVisualizer and onChangePlaybackState schedule 3000 ms ahead.
     */
    protected Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case INIT_VISUALIZER_AGAIN:
                    isSpectShowFlag = false;
                    if (mHandler != null) {
                        // The view's postDelayed runs this 50 ms after the flag was cleared, so
                        // only a non-silent frame captured in that window keeps the current
                        // visualizer.
                        postDelayed(() -> {
                            int curId = -1;
                            try {
                                String curSessionIdStr = CommonUtils.getSystemProperties("fiio.cur.session.id");
                                curId = Integer.parseInt(curSessionIdStr);
                                Log.i("spect", "againId:" + curId);
                            } catch (Exception ignored) {
                            }

                            // Retries unless data arrived and the property is unreadable or still
                            // names the bound session; skipped outside the playing state and for
                            // DSD, DOP or MQA formats.
                            if (!(isSpectShowFlag && (curId == -1 || curId == sessionId))
                                    && mState == PlaybackState.STATE_PLAYING && !"DSD".equals(formatStr) && !"DOP".equals(formatStr) && !"MQA".equals(formatStr)) {
                                if (curId != -1 && curId == sessionId) {
                                    againTime++;
                                }
                                // After the eleventh attempt on one session the chain ends,
                                // because no new message gets scheduled; a session change never
                                // raises the count.
                                if (againTime > 10) {
                                    againTime = 0;
                                    Log.i("spect", "again Time max stop");
                                    return;
                                }
                                Log.i("spect", "no data again");
                                if (curId != -1 && curId != sessionId) {
                                    sessionId = curId;
                                }
                                // A rebuilt visualizer schedules the next check itself, so retries
                                // repeat every few seconds while the condition holds.
                                updateVisualizer(sessionId);
                            } else {
                                againTime = 0;
                            }
                        }, 50);
                    }
                    break;
            }
            return false;
        }
    });

    /**
     * formatStr decides whether data retries run; DSD, DOP and MQA disable them.
     */
    public void setFormatStr(int sampleRate, String formatStr) {
        this.formatStr = formatStr;
        this.sampleRate = sampleRate;
    }

    public BaseSpectView(Context context) {
        this(context, null);
    }

    public BaseSpectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseSpectView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public BaseSpectView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        setOpaque(false);
        setSurfaceTextureListener(this);
        try {
            // Binds at once if the property holds a parsable session id; otherwise the exception
            // is logged and binding waits for onChangePlaybackState.
            String sp = CommonUtils.getSystemProperties("fiio.cur.session.id");
            sessionId = Integer.parseInt(sp);
            updateVisualizer(sessionId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setupPaint();

        // Map the 50 display bars onto FFT bins on a logarithmic scale
        float fac = 50f / (int) Math.log(captureSize / 2);

        // With captureSize 512 the int cast makes log(256) count as 5, so fac is 10; bar j takes
        // the first bin i with (int)(10*ln i) == j, never below j and never above 128. For example
        // j=40 finds i=55 (40.07) and stores 55, j=35 finds i=34 but keeps 35, and j=49 finds
        // i=135, which is capped to 128.
        PosArray[0] = 0;
        for (int j = 1; j < 50; j++) {
            int temp = 0;
            for (int i = 1; i < captureSize / 2; i++) {
                double data = Math.log(i) * fac;
                if (temp == 0) {
                    // Stays as the value when no bin's integer log equals j, as for j=1, where i=1
                    // gives 0 and i=2 gives 6.
                    PosArray[j] = j;
                    temp++;
                }
                if ((int) data == j) {
                    if(i > captureSize / 4){
                        PosArray[j] = captureSize / 4;
                    }else {
                        PosArray[j] = Math.max(PosArray[j], i);
                    }
                    break;
                }
            }
        }

    }

    /**
     * Subclass hook run once from the constructor; subclass field initialisers have not run yet at
     * that point.
     */
    protected void setupPaint() {

    }


    private Visualizer.OnDataCaptureListener mOnDataCaptureListener = new Visualizer.OnDataCaptureListener() {
        @Override
        public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
        }

        @Override
        public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
            // Frames are dropped unless the state is playing, so nothing is queued in any other
            // state.
            if (fft != null && mState == PlaybackState.STATE_PLAYING) {
                if (nullArray == null){
                    nullArray = new byte[captureSize];
                }
                // Compares against captureSize zero bytes, matching the FFT length the visualizer
                // was configured with.
                if (!isSpectShowFlag && !Arrays.equals(fft, nullArray)) {
                    isSpectShowFlag = true;
                }
                byte[] fft50 = extract50PointsLogScale(fft, samplingRate);
                addData(fft50);
            }
        }
    };

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Cached size and centre are for drawCanvas in subclasses, which the render thread calls.
        width = getMeasuredWidth();
        centerX = width / 2;
        height = getMeasuredHeight();
        centerY = height / 2;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Log.i(TAG, "onDESTORY");
        // Stops the render thread first so it no longer locks the canvas of the surface being
        // destroyed.
        if (mPlayThread != null) {
            mPlayThread.setStopThread(true);
            mPlayThread.interrupt();
            mPlayThread = null;
        }
        waveData = new byte[50];
        sum = new float[50];
        initArrayData();

        dataQueue.clear();
        // Pending checks are dropped; the handler and the capture listener stay, so a playback
        // update on a new surface rebuilds a visualizer that delivers data again.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        try {
            if (visualizer != null) {
                visualizer.setEnabled(false);
                visualizer.release();
                visualizer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // True lets the view release the SurfaceTexture.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Subclass hook to reset per-bar state, called after the arrays are recreated on destroy or
     * when waveData was null.
     */
    protected void initArrayData() {

    }

    /**
     * Posts the rebuild to the view's message queue, releasing any previous visualizer before
     * creating one on the given session.
     */
    private void updateVisualizer(int session) {
        post(() -> {
            try {
                if (visualizer != null) {
                    visualizer.release();
                }
                visualizer = new Visualizer(session);
                // Capture size can only be changed while disabled, so enabling waits until the
                // size and the FFT-only listener at half the maximum rate are set.
                visualizer.setEnabled(false);
                visualizer.setCaptureSize(captureSize);
                visualizer.setDataCaptureListener(mOnDataCaptureListener, Visualizer.getMaxCaptureRate() / 2,
                        false, true);
                visualizer.setEnabled(true);
                // Re-arms the data check; removing first keeps at most one pending.
                mHandler.removeMessages(INIT_VISUALIZER_AGAIN);
                mHandler.sendEmptyMessageDelayed(INIT_VISUALIZER_AGAIN, 3000);
            } catch (Exception e) {
                Log.i("spect", "again");
                if (visualizer != null) {
                    visualizer.release();
                }
                visualizer = null;
                // On failure the session id is reread and the data check scheduled, whose retries
                // stop after ten attempts on one session; if the stored id is not -1, a direct
                // retry also runs on the session this call was given.
                try {
                    String curSessionIdStr = CommonUtils.getSystemProperties("fiio.cur.session.id");
                    sessionId = Integer.parseInt(curSessionIdStr);
                    mHandler.removeMessages(INIT_VISUALIZER_AGAIN);
                    mHandler.sendEmptyMessageDelayed(INIT_VISUALIZER_AGAIN, 3000);
                } catch (Exception ignored) {
                }
                if (sessionId != -1) {
                    try {
                        if (visualizer != null) {
                            visualizer.release();
                        }
                        visualizer = new Visualizer(session);
                        visualizer.setEnabled(false);
                        visualizer.setCaptureSize(captureSize);
                        visualizer.setDataCaptureListener(mOnDataCaptureListener, Visualizer.getMaxCaptureRate() / 2,
                                false, true);
                        visualizer.setEnabled(true);
                        mHandler.removeMessages(INIT_VISUALIZER_AGAIN);
                        mHandler.sendEmptyMessageDelayed(INIT_VISUALIZER_AGAIN, 3000);
                    }catch (Exception ee){
                        ee.printStackTrace();
                        if (visualizer != null) {
                            visualizer.release();
                        }
                        visualizer = null;
                    }
                }
            }
        });

    }

    /**
     * Reads the session property every time; an unreadable value leaves -1, which never triggers a
     * rebind.
     */
    public void onChangePlaybackState(int playbackState, long position) {
        mState = playbackState;
        int cur_sessionId = -1;
        try {
            String curSessionIdStr = CommonUtils.getSystemProperties("fiio.cur.session.id");
            cur_sessionId = Integer.parseInt(curSessionIdStr);
        } catch (Exception ignored) {

        }
        Log.i("spect", "cur_sessionId:" + cur_sessionId + ":" + playbackState + ":3");
        // Rebinds when there is no visualizer yet or the property names a different session;
        // otherwise only the 3-second data check is rescheduled.
        if ((visualizer == null && cur_sessionId != -1) || (cur_sessionId != -1 && cur_sessionId != sessionId)) {
            sessionId = cur_sessionId;
            if (visualizer != null) {
                try {
                    visualizer.setEnabled(false);
                    visualizer.release();
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        if (visualizer != null) {
                            visualizer.setEnabled(false);
                            visualizer.release();
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
            updateVisualizer(sessionId);
        }else {
            mHandler.removeMessages(INIT_VISUALIZER_AGAIN);
            mHandler.sendEmptyMessageDelayed(INIT_VISUALIZER_AGAIN, 3000);
        }


    }

    /**
     * Splits the FFT into 50 equal groups and keeps each group's largest absolute byte; with 512
     * bytes each group holds 10, so entries from index 500 on are not read.
     */
    byte[] extract50PointsByEnergy(byte[] fft, int samplingRate) {
        int originalLength = fft.length;
        byte[] fft50 = new byte[50];

        int groupSize = originalLength / 50;
        for (int i = 0; i < 50; i++) {
            int start = i * groupSize;
            int end = Math.min(start + groupSize, originalLength);
            byte max = 0;
            for (int j = start; j < end; j++) {
                max = (byte) Math.max(max, Math.abs(fft[j]));
            }
            fft50[i] = max;
        }

        return fft50;
    }

    /**
     * Bar j takes the magnitude of bin p's real and imaginary bytes at 2p and 2p+1, p being
     * PosArray[j], clamped to 127; bar 0 uses the absolute value of fft[0]. With p capped at 128
     * the highest index read is 257, inside a 512-byte capture.
     */
    byte[] extract50PointsLogScale(byte[] fft, int samplingRate) {
        byte[] fft50 = new byte[50];
        fft50[0] = (byte) Math.sqrt(Math.pow(fft[0], 2));
        for (int i = 1; i < 50; i++) {
            int data = (int) Math.sqrt(Math.pow(fft[PosArray[i] * 2], 2) + Math.pow(fft[PosArray[i] * 2 + 1], 2));
            if (data > 127) {
                fft50[i] = 127;
            } else {
                fft50[i] = (byte) data;
            }
        }

        return fft50;
    }

    /**
     * Queues a reduced frame for the render thread and makes sure a live thread exists.
     */
    public void addData(byte[] fft) {
        if (fft == null) return;
        if(dataQueue != null){
            if (dataQueue.size() > 10) {
                dataQueue.clear();
            }
        }
        // While waveData holds a non-silent frame, new frames are queued; otherwise the incoming
        // frame replaces it, after recreating the arrays if waveData was null.
        if (waveData != null && !Arrays.equals(waveData, nullBytes)) {
            dataQueue.add(fft);
        } else {
            if (waveData == null) {
                nullBytes = new byte[50];
                nullFloats = new float[50];
                sum = new float[50];
                initArrayData();
            }
            waveData = fft;
        }
        // A thread that ended through an exception or a stop is replaced; before starting, only
        // the oldest queued frame is kept as waveData, so the new thread replays no backlog.
        if (mPlayThread == null || !mPlayThread.isAlive() || mPlayThread.isInterrupted()) {
            synchronized (dataQueue) {
                if (dataQueue.size() > 1) {
                    waveData = dataQueue.remove(0);
                    dataQueue.clear();
                }
            }
            if (mPlayThread != null) {
                mPlayThread.setStopThread(true);
                mPlayThread.interrupt();
                mPlayThread = null;
            }
            mPlayThread = new PlayThread();
            mPlayThread.start();
        }

    }

    /**
     * Subclass hook called on the render thread with a cleared canvas; waveData holds the frame to
     * draw.
     */
    protected void drawCanvas(Canvas canvas) {
    }

    /**
     * Render loop that holds the canvas between lockCanvas and unlockCanvasAndPost; it ends on
     * interrupt, on isStopThread or on any exception, after which addData starts a new one.
     */
    private class PlayThread extends Thread {
        Canvas mCanvas;
        boolean isStopThread = false;


        public Canvas getCanvas() {
            return mCanvas;
        }

        /**
         * Called from other threads; posts a canvas still held so the surface is not left locked.
         */
        public void setStopThread(boolean stopThread) {
            isStopThread = stopThread;
            if (mCanvas != null && isAvailable()) {
                try {
                    unlockCanvasAndPost(mCanvas);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mCanvas = null;
            }
        }

        @Override
        public void run() {
            while (!isInterrupted()) {
                try {
                    // Idles at 500 ms when nothing is queued and sum is all zero, so a silent
                    // display does no drawing.
                    if (dataQueue.size() == 0 && Arrays.equals(sum, nullFloats)) {
                        Thread.sleep(500);
                        continue;
                    }
                    if (dataQueue.size() == 0) {
                        isAddData = false;
                    } else {
                        isAddData = true;
                    }

                    // lockCanvas yields null while the surface is unavailable; the loop then waits
                    // 500 ms and tries again.
                    mCanvas = lockCanvas();
                    if (mCanvas == null) {
                        Thread.sleep(500);
                        continue;
                    }
                    // The view is non-opaque, so each frame is cleared to transparent before
                    // drawCanvas paints on it.
                    mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    if (waveData == null || sum == null || !isAvailable()) {
                        if (isStopThread) {
                            return;
                        }
                    } else {
                        // Takes one queued frame per pass; with an empty queue the previous
                        // waveData is drawn again, the case where isAddData is false.
                        synchronized (dataQueue) {
                            if (dataQueue.size() > 0) {
                                waveData = dataQueue.remove(0);
                            }
                        }
                        if (isStopThread) {
                            return;
                        }
                        if (waveData == null) {
                            if (mCanvas != null)
                                unlockCanvasAndPost(mCanvas);
                            mCanvas = null;
                            Thread.sleep(10);
                            continue;
                        }

                        if (mCanvas != null) {
                            drawCanvas(mCanvas);
                        }
                    }
                    // Posts the frame and pauses 10 ms; if a stop was requested, the loop exits
                    // and setStopThread posts the canvas.
                    if (!isStopThread) {
                        if (mCanvas != null) {
                            unlockCanvasAndPost(mCanvas);
                        }
                        mCanvas = null;
                        Thread.sleep(10);
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

}
