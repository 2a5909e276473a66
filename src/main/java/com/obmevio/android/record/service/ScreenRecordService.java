/*
 * Records the screen to an MP4 file in the public Movies folder. A MediaProjection grant feeds a
 * VirtualDisplay whose frames go into the MediaRecorder's surface. configureRecorder must prepare
 * the recorder before createVirtualDisplay can use that surface, and both read the shared metrics,
 * so the display size matches the video size. A floating ball overlay shows a running timer and
 * toggles recording through WGSDK when tapped. onDestroy releases the display, the recorder and
 * the projection in that order, then, if recording began, removes the overlay, has the file
 * scanned and offers the result to the social app or a video viewer.
 */
package com.obmevio.android.record.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.obmevio.android.R;
import com.obmevio.android.SimpleTimer;
import com.obmevio.android.WGSDK;
import com.obmevio.android.utility.StringUtils;
import com.obmevio.android.widget.view.FloatingBall;

import java.io.File;

/**
 * MediaProjection and recording from a surface need API 21 (Lollipop).
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class ScreenRecordService extends Service {

    /**
     * The binder has no methods, so a client that binds gets a handle and nothing more.
     */
    private RecordBinder binder = new RecordBinder();
    /**
     * Filled by configureRecorder, possibly overridden for Nexus devices, then read again by
     * createVirtualDisplay.
     */
    private DisplayMetrics metrics = new DisplayMetrics();
    private FloatingBall overlay;
    private TextView timerView;
    private SimpleTimer timer;
    private MediaRecorder recorder;
    private MediaProjection projection;
    private VirtualDisplay virtualDisplay;
    /**
     * Set for each recorder that is configured, and read in onDestroy to have the finished file
     * scanned.
     */
    private String outputPath;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start while already recording keeps the recording under way and leaves the new grant
        // unused.
        if (recorder != null) {
            return Service.START_NOT_STICKY;
        }

        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // The intent must be the data returned by the screen-capture permission request; the
        // result code is always passed as RESULT_OK.
        projection = manager.getMediaProjection(Activity.RESULT_OK, intent);

        // When the extra is missing, the format defaults to 0, the higher-rate setting.
        int format = intent.getIntExtra("EXTRA_VIDEO_FORMAT", 0);

        recorder = configureRecorder(format);
        // A recorder that failed to prepare cannot start; the recording is stopped through
        // WGSDK's toggle, as the ball does.
        if (recorder == null) {
            WGSDK.get().startScreenRecording();
            return Service.START_NOT_STICKY;
        }

        // Must come after a successful prepare, since the display writes into
        // recorder.getSurface().
        virtualDisplay = createVirtualDisplay();

        // Started only once the virtual display exists, so frames are flowing into the surface.
        recorder.start();

        // The overlay is built only once per service.
        if (overlay == null)
            showOverlay();

        timer = new SimpleTimer();
        timer.setOnTickListener(new SimpleTimer.OnTickListener() {
            @Override
            public void onTick(long t) {
                // The tick value is multiplied by 1000 before formatting, so t = 65 is formatted
                // as 65000 ms.
                timerView.setText(StringUtils.TIMER_FORMAT.format(t * 1000));
            }
        });
        showTimer();

        return Service.START_NOT_STICKY;
    }

    private void showOverlay() {
        final LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        // A null root is used because the layout goes into its own window, not into a parent view.
        @SuppressLint("InflateParams") final View layout = inflater.inflate(R.layout.layout_screen_record, null);

        timerView = layout.findViewById(R.id.textview_timer);

        int windowType;
        // From Android O, apps must use TYPE_APPLICATION_OVERLAY for overlay windows; older
        // versions use TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        overlay = new FloatingBall(layout, windowType);
        overlay.setOnBallClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stopped through WGSDK's toggle, so it no longer believes it is recording.
                WGSDK.get().startScreenRecording();
            }
        });
    }

    private MediaRecorder configureRecorder(int videoFormat) {
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);

        // Nexus devices record at a fixed 800x1280 size
        if (Build.MODEL.startsWith("Nexus")) {
            // The device's orientation is kept: portrait gets 800 wide by 1280 high, landscape
            // 1280 by 800.
            if (metrics.widthPixels < metrics.heightPixels) {
                metrics.widthPixels = 800;
                metrics.heightPixels = 1280;
            } else {
                metrics.widthPixels = 1280;
                metrics.heightPixels = 800;
            }
        }

        MediaRecorder recorder = new MediaRecorder();
        // MediaRecorder needs this order: sources, then output format, then output file, size and
        // encoders, and prepare last.
        recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        // mkdir creates only the last folder, so it relies on the parent storage directory
        // existing.
        if (!folder.exists())
            folder.mkdir();

        outputPath = folder.getAbsolutePath() + File.separator
                + "VIDEO_" + StringUtils.FILE_FORMAT.format(System.currentTimeMillis()) + ".mp4";
        recorder.setOutputFile(outputPath);

        recorder.setVideoSize(metrics.widthPixels, metrics.heightPixels);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        // For a 1080x1920 screen, format 0 sets 5 × 2,073,600 = 10,368,000 bps at 60 fps, and
        // format 1 sets 2,073,600 bps at 30 fps. Any other value sets neither rate nor frame rate.
        switch (videoFormat) {
            case 0:
                recorder.setVideoEncodingBitRate(5 * metrics.widthPixels * metrics.heightPixels);
                recorder.setVideoFrameRate(60);
                break;
            case 1:
                recorder.setVideoEncodingBitRate(metrics.widthPixels * metrics.heightPixels);
                recorder.setVideoFrameRate(30);
                break;
        }

        try {
            recorder.prepare();
        } catch (Exception e) {
            // An unprepared recorder cannot start, so it is released and null returned.
            e.printStackTrace();
            recorder.release();
            return null;
        }

        return recorder;
    }

    private VirtualDisplay createVirtualDisplay() {
        // AUTO_MIRROR copies the default display, so the recorder's surface receives what is on
        // screen at the video size and the screen density.
        return projection.createVirtualDisplay("GameRecord",
                metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.getSurface(),
                null, null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The display is released first so nothing is still writing into the recorder's surface
        // when the recorder is released, and the projection is stopped last.
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }

        if (recorder != null) {
            recorder.release();
            recorder = null;
        }

        if (projection != null) {
            projection.stop();
            projection = null;
        }

        // Without the overlay nothing was recorded (the recorder failed to prepare), so there is
        // no timer, message or video.
        if (overlay == null) {
            return;
        }
        // The overlay exists only after a recorder has started, and the timer is created right
        // after it, so neither the timer nor timerView is null here.
        hideTimer();
        overlay.remove();

        Toast.makeText(this, "錄製完成!", Toast.LENGTH_SHORT).show();
        Log.d(WGSDK.TAG, "Stop Screen Recording");

        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{outputPath}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        // If the social app is installed, its launch intent is turned into
                        // ACTION_SEND carrying the scanned video's uri.
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.obmevio.social");
                        if (launchIntent != null) {
                            launchIntent.setAction(Intent.ACTION_SEND);
                            launchIntent.setData(uri);
                            startActivity(launchIntent);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(uri, "video/mp4");
                            Intent chooser = Intent.createChooser(intent, "Choose...");
                            // Started from the service, so it needs a task of its own.
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            // The plain view intent is checked first, so the chooser is started
                            // only when some activity can play the video.
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivity(chooser);
                            }
                        }
                    }
                });
    }

    /**
     * This needs timerView from showOverlay and a timer that has already been created, which the
     * order in onStartCommand ensures.
     */
    private void showTimer() {
        timerView.setVisibility(View.VISIBLE);
        timer.start();
    }

    private void hideTimer() {
        timerView.setVisibility(View.GONE);
        timer.stop();
    }

    public class RecordBinder extends Binder {
    }

}
