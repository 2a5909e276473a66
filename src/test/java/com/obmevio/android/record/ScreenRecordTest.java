/*
 * Drives the screen-record menu item through the overlay settings, the runtime permission request
 * and the capture consent, then runs ScreenRecordService under Robolectric. answer() replies to
 * each screen the app starts for a result and returns its request code, which the test uses to
 * tell the screens apart. The Scanner shadow completes every media scan at once. The recording
 * ball sits in an overlay window found by its timer view, and clicking it stops the service.
 */
package com.obmevio.android.record;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.compat.Compatibility;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.media.MediaScannerConnection;
import android.media.projection.IMediaProjection;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.obmevio.android.OverlayTestBase;
import com.obmevio.android.R;
import com.obmevio.android.WGSDK;
import com.obmevio.android.record.service.ScreenRecordService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Proxy;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Scanner replaces MediaScannerConnection.scanFile for every test in this class.
 */
@Config(shadows = ScreenRecordTest.Scanner.class)
public class ScreenRecordTest extends OverlayTestBase {

    /** The device's media scanner: it answers each scan with the file's content address. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback) {
            // Calls back synchronously once per path, always with the same content Uri.
            for (String path : paths) callback.onScanCompleted(path, Uri.parse("content://media/external/video/media/1"));
        }
    }

    /** The view with this id in an overlay window; timerBall picks the recording ball. */
    private static View findWindowView(int id, boolean timerBall) {
        // Goes over each root view added through the window manager. The timer view tells the
        // recording ball's window apart from others that hold the same id.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.findViewById(id) != null && (root.findViewById(R.id.textview_timer) != null) == timerBall) {
                return root.findViewById(id);
            }
        }
        return null;
    }

    /** Answers the screen the app started for a result last, as Android would; returns its request code. */
    private static int answer(Activity activity, int resultCode, Intent data) throws Exception {
        // Takes the oldest pending start-for-result and returns the result with that same intent,
        // so the activity's result handler runs with the request code it used.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        settle(50);
        return started.requestCode;
    }

    /**
     * Result extras in the form the permission request screen returns: the two permission names
     * and one result per name, both set to result.
     */
    private static Intent permissionAnswer(int result) {
        return new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result, result});
    }

    /** What the capture consent screen hands back on "start now": a projection token. */
    private static Intent consentAnswer() {
        // A Binder whose local interface is an IMediaProjection proxy: asBinder returns the token,
        // and every other method returns null.
        final Binder token = new Binder();
        token.attachInterface((IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> method.getName().equals("asBinder") ? token : null),
                "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    @Test
    public void recordItemWalksPermissionsAndConsentThenTheBallStops() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Overlays start refused, so the first start opens the overlay settings, 1005; the grant
        // happens while that screen is open.
        ShadowSettings.setCanDrawOverlays(false);
        openMenuItem(R.string.wgstring_screen_record);
        activity.findViewById(R.id.radiobutton_format_1).performClick();
        activity.findViewById(R.id.button_start).performClick();

        ShadowSettings.setCanDrawOverlays(true);                       // allowed in the overlay settings
        // Cancelling the settings screen still goes on to the permission request, 1004; a denial
        // there leaves nothing else started.
        assertEquals(1005, answer(activity, Activity.RESULT_CANCELED, null));
        assertEquals(1004, answer(activity, Activity.RESULT_OK, permissionAnswer(PackageManager.PERMISSION_DENIED)));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        activity.findViewById(R.id.button_start).performClick();
        app.grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(1004, answer(activity, Activity.RESULT_OK, permissionAnswer(PackageManager.PERMISSION_GRANTED)));
        // Consent, 1006, is asked only once both permissions are granted, and refusing it starts
        // no service.
        assertEquals(1006, answer(activity, Activity.RESULT_CANCELED, null));   // consent refused
        assertNull(app.getNextStartedService());

        activity.findViewById(R.id.button_start).performClick();
        assertEquals(1006, answer(activity, Activity.RESULT_OK, consentAnswer()));
        Intent started = app.getNextStartedService();
        // Choosing radiobutton_format_1 arrives as EXTRA_VIDEO_FORMAT 1.
        assertEquals(1, started.getIntExtra("EXTRA_VIDEO_FORMAT", -1));

        // the app targets API 28, where a projection needs no callback (Robolectric turns every change on)
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.<Long>emptySet(), Collections.singleton(269849258L)));
        ServiceController<ScreenRecordService> service = Robolectric.buildService(ScreenRecordService.class, started).create();
        assertEquals(Service.START_NOT_STICKY, service.get().onStartCommand(started, 0, 1));
        // Clicking the recording ball is expected to stop ScreenRecordService.
        findWindowView(R.id.imageview_ball, true).performClick();
        assertEquals(ScreenRecordService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        service.destroy();
        Compatibility.clearOverrides();

        // stopped from its ball, so the next start asks for consent again instead of stopping
        WGSDK.get().startScreenRecording();
        assertEquals(1006,
                shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    /** A recording started the way the consent screen's answer starts it. */
    private ServiceController<ScreenRecordService> record() {
        // Sends a consent result with request code 1006 straight to sdk.onActivityResult, then
        // builds and starts the service this starts. Each caller destroys the controller and then
        // clears the Compatibility overrides.
        sdk.onActivityResult(1006, Activity.RESULT_OK, consentAnswer());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.<Long>emptySet(), Collections.singleton(269849258L)));
        ServiceController<ScreenRecordService> service = Robolectric.buildService(ScreenRecordService.class, started).create();
        service.get().onStartCommand(started, 0, 1);
        return service;
    }

    @Test
    public void aSecondStartKeepsTheOneRecording() throws Exception {
        DisplayManager displays = activity.getSystemService(DisplayManager.class);
        // The display count before recording must return after two starts and a destroy, so no
        // display they made outlives the service.
        int before = displays.getDisplays().length;
        ServiceController<ScreenRecordService> service = record();
        service.get().onStartCommand(consentAnswer(), 0, 2);
        service.destroy();
        Compatibility.clearOverrides();
        assertEquals(before, displays.getDisplays().length);
    }

    @Test
    public void stoppedRecordingOpensInTheVideoPlayer() throws Exception {
        ComponentName player = new ComponentName("com.example.player", "com.example.player.MovieActivity");
        IntentFilter videos = new IntentFilter(Intent.ACTION_VIEW, "video/*");
        videos.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(player);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(player, videos);
        record().destroy();
        Compatibility.clearOverrides();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }
}
