/*
 * The start of the app: shows the tape view of the stored theme (or the mode view when the system
 * is in another mode), replaces it when the theme picker broadcasts a change, and feeds it from
 * the first active media session, the format settings, battery broadcasts and the volume keys.
 * It also runs the online update check, hands an offered update to UpdateService, and offers the
 * downloaded APK for install.
 */
package com.telrizo.tape;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.telrizo.tape.theme.TapeThemeActivity;
import com.telrizo.tape.update.ApkInfo;
import com.telrizo.tape.update.MarketReposity;
import com.telrizo.tape.update.UpdateDialog;
import com.telrizo.tape.update.UpdateManager;
import com.telrizo.tape.update.UpdateService;
import com.telrizo.tape.utils.CommonUtils;
import com.telrizo.tape.view.BaseTapeViewGroup;
import com.telrizo.tape.view.ChristmasModeTapeViewGroup;
import com.telrizo.tape.view.ModeTapeViewGroup;
import com.telrizo.tape.view.MusicBlurCoverTapeViewGroup;
import com.telrizo.tape.view.MusicBottomSpectrumTapeViewGroup;
import com.telrizo.tape.view.MusicColorfulTapeViewGroup;
import com.telrizo.tape.view.MusicCommonCoverTapeViewGroup;
import com.telrizo.tape.view.MusicNoBlurCoverTapeViewGroup;
import com.telrizo.tape.view.MusicRightSpectrumTapeViewGroup;
import com.telrizo.tape.view.NewYearModeTapeViewGroup;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

/**
 * Every callback writes to whichever view tapeView holds at the moment; onCreate builds that view
 * before any receiver or session listener is registered, so none of them meets a null tapeView.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Receiving this action rebuilds the tape view from the current system mode and stored theme;
     * the intent carries no extras.
     */
    public static final String ACTION_TAPE_CHANGE_MODE = "fiio.intent.action.TAPE_CHANGE_MODE";
    /**
     * Indexed by the stored format setting, so that setting must lie between 0 and 3.
     */
    private static final String[] FORMATS = {"PCM", "DSD", "MQA", "MQB"};

    private ViewGroup container;
    private BaseTapeViewGroup tapeView;
    private MediaSessionManager sessionManager;
    /**
     * The session being followed, or null when none is active; controllerCallback is registered
     * only on this one.
     */
    private MediaController controller;

    private final MediaController.Callback controllerCallback = new MediaController.Callback() {
        @Override
        public void onMetadataChanged(MediaMetadata metadata) {
            showMetadata(metadata);
        }

        @Override
        public void onPlaybackStateChanged(PlaybackState state) {
            showPlaybackState(state);
        }
    };

    /**
     * The manager passes the whole new list of active sessions, and setController follows its
     * first entry.
     */
    private final MediaSessionManager.OnActiveSessionsChangedListener sessionsListener = this::setController;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_TAPE_CHANGE_MODE.equals(action)) {
                showTapeView();
            } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // A missing status extra reads as -1, which counts as not charging.
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // Only charging and full count as charging; the first argument tells the view
                // whether it is the mode screen.
                tapeView.setPowerIcon(tapeView instanceof ModeTapeViewGroup,
                        status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
            } else if (UpdateManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                File apk = new File(intent.getStringExtra(UpdateManager.EXTRA_APK_PATH));
                // The dialog gets the update log and installApk, bound to the downloaded file, as
                // the action it can run.
                new UpdateDialog(MainActivity.this).showDialog(intent.getStringExtra(UpdateManager.EXTRA_UPDATE_LOG),
                        () -> installApk(apk));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        container = findViewById(R.id.tape_container);
        // controller is still null here, so the first view is filled only once setController runs
        // below.
        showTapeView();
        IntentFilter filter = new IntentFilter(ACTION_TAPE_CHANGE_MODE);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(UpdateManager.ACTION_DOWNLOAD_COMPLETE);
        // Registering for the battery action also delivers the current sticky battery intent
        // straight away.
        registerReceiver(receiver, filter);
        sessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
        // A null handler delivers the listener's calls on this thread.
        sessionManager.addOnActiveSessionsChangedListener(sessionsListener, null);
        setController(sessionManager.getActiveSessions(null));
        // The country of the first locale goes to the check, and any ApkInfo it hands back is
        // passed to UpdateService.start.
        new MarketReposity().checkoutDownloadState(this,
                getResources().getConfiguration().getLocales().get(0).getCountry(), true,
                apkInfo -> UpdateService.start(this, apkInfo));
    }

    @Override
    protected void onResume() {
        super.onResume();
        PlaybackState state = controller == null ? null : controller.getPlaybackState();
        if (state != null) {
            // Pushes the controller's current state, position and package again each time the
            // activity comes to the foreground.
            tapeView.updatePlayStateFore(state.getState(), state.getPosition(), controller.getPackageName());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // The event is still passed to super afterwards; the view is only asked to show its
            // volume UI.
            tapeView.showVolumeUI();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Releases the view, the receiver, the session listener and the controller callback before
        // the activity is torn down.
        tapeView.clear();
        unregisterReceiver(receiver);
        sessionManager.removeOnActiveSessionsChangedListener(sessionsListener);
        if (controller != null) {
            controller.unregisterCallback(controllerCallback);
        }
        super.onDestroy();
    }

    /**
     * Replaces the tape view with the one for the system mode or the stored theme index.
     */
    private void showTapeView() {
        // Null only on the first call from onCreate, when there is nothing to clear.
        if (tapeView != null) {
            tapeView.clear();
            container.removeAllViews();
        }
        int systemMode = CommonUtils.getSystemMode(this);
        // Any system mode other than ANDROID_MODE gets the mode view, whatever theme is stored.
        if (systemMode != CommonUtils.ANDROID_MODE) {
            ModeTapeViewGroup modeView = new ModeTapeViewGroup(this);
            modeView.setModeUI(systemMode);
            tapeView = modeView;
        } else {
            tapeView = createThemeView(SystemProperties.getInt("persist.tape.mode.theme", 0));
        }
        // Each new view gets its own click listener, which opens TapeThemeActivity.
        tapeView.setOnClickListener(v -> startActivity(new Intent(this, TapeThemeActivity.class)));
        container.addView(tapeView);
        // Fills the new view from the session followed now instead of waiting for its next
        // callback.
        if (controller != null) {
            showMetadata(controller.getMetadata());
            showPlaybackState(controller.getPlaybackState());
        }
    }

    /**
     * Paired indexes share a class and pass a flag or the index itself: 4 gives the bottom
     * spectrum view with true, 5 with false. Any index outside 1 to 17, negatives included, gets
     * the common cover view.
     */
    private BaseTapeViewGroup createThemeView(int index) {
        switch (index) {
            case 1:
                return new MusicBlurCoverTapeViewGroup(this);
            case 2:
                return new MusicNoBlurCoverTapeViewGroup(this);
            case 3:
                return new MusicColorfulTapeViewGroup(this);
            case 4:
            case 5:
                return new MusicBottomSpectrumTapeViewGroup(this, index == 4);
            case 6:
            case 7:
                return new MusicRightSpectrumTapeViewGroup(this, index == 6);
            case 8:
            case 9:
            case 10:
                return new ChristmasModeTapeViewGroup(this, index);
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                return new NewYearModeTapeViewGroup(this, index);
            default:
                return new MusicCommonCoverTapeViewGroup(this);
        }
    }

    private void setController(List<MediaController> controllers) {
        if (controller != null) {
            controller.unregisterCallback(controllerCallback);
        }
        // Only the first controller is followed; a null or empty list leaves controller null and
        // the view keeps what it last showed.
        controller = controllers == null || controllers.isEmpty() ? null : controllers.get(0);
        if (controller != null) {
            controller.registerCallback(controllerCallback);
            showMetadata(controller.getMetadata());
            showPlaybackState(controller.getPlaybackState());
        }
    }

    private void showMetadata(MediaMetadata metadata) {
        if (metadata == null) {
            return;
        }
        // Uses the current controller, so callers reach this only while controller is set.
        PlaybackState state = controller.getPlaybackState();
        Bitmap cover = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
        // The position falls back to 0 when the session has no playback state.
        tapeView.setMusicInfo(cover, metadata.getString(MediaMetadata.METADATA_KEY_TITLE),
                metadata.getString(MediaMetadata.METADATA_KEY_ARTIST), state == null ? 0 : state.getPosition(),
                metadata.getLong(MediaMetadata.METADATA_KEY_DURATION), controller.getPackageName());
        // Missing settings give rate 0 and the PCM format.
        int rate = Settings.System.getInt(getContentResolver(), CommonUtils.KEY_CURRENT_SAMPLE_RATE, 0);
        int format = Settings.System.getInt(getContentResolver(), CommonUtils.KEY_CURRENT_FORMAT, CommonUtils.AUDIO_PCM);
        // One decimal at most: 2822400 gives 2822.4kHz, 44100 gives 44.1kHz, and 48000 gives 48kHz
        // because the pattern drops a zero decimal.
        tapeView.setSampleRateUI(rate, new DecimalFormat("0.#").format(rate / 1000f) + "kHz",
                FORMATS[format]);
    }

    private void showPlaybackState(PlaybackState state) {
        if (state == null) {
            return;
        }
        // A skip state only spins the gears fast: updatePlayState would pause them, as it does for
        // every state but playing.
        if (state.getState() == PlaybackState.STATE_SKIPPING_TO_NEXT) {
            tapeView.startQuickNextAnim();
            return;
        } else if (state.getState() == PlaybackState.STATE_SKIPPING_TO_PREVIOUS) {
            tapeView.startQuickPrevAnim();
            return;
        }
        // Any other state first stops a fast spin left by an earlier skip state.
        tapeView.cancelQuickAnim();
        tapeView.updatePlayState(state.getState(), state.getPosition(), controller.getPackageName());
        tapeView.updateRing();
    }

    private void installApk(File apk) {
        // The authority must match a FileProvider declared for this package, and the file must lie
        // under its configured paths, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the receiving installer open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
