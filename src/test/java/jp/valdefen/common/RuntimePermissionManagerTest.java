/*
 * Checks what AppHelper.checkCameraPermission reports to Unity once the permission dialog answers:
 * true on grant, an empty string on refusal without a rationale, and false on refusal with one.
 */
package jp.valdefen.common;

import android.Manifest;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import jp.valdefen.app.AppHelper;
import jp.valdefen.app.StartActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RuntimePermissionManagerTest {
    private static final String[] CAMERA = {Manifest.permission.CAMERA};
    private StartActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    /** Answers the permission dialog the way Android hands the result back to the activity. */
    private String answer(int result) {
        // Uses the request code of the last request so the activity can match the answer to it;
        // the permissions passed back are CAMERA in every call.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, CAMERA, new int[]{result});
        // The payload of the newest Unity message is the answer that was reported.
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1)[2];
    }

    @Test
    public void cameraCheckAsksThenReportsGrant() {
        AppHelper.checkCameraPermission();
        assertEquals("true", answer(PackageManager.PERMISSION_GRANTED));
    }

    @Test
    public void refusalReportsFalseWithRationaleAndEmptyWithout() {
        AppHelper.checkCameraPermission();
        assertEquals("", answer(PackageManager.PERMISSION_DENIED));

        // Rationale is turned on only for the second refusal, which is why the two answers differ.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        AppHelper.checkCameraPermission();
        assertEquals("false", answer(PackageManager.PERMISSION_DENIED));
    }
}
