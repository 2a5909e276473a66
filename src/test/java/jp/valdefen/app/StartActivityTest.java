/*
 * Starts StartActivity from a view intent, then checks the statics it fills, the start parameter,
 * a later notification intent, and the wake lock held while resumed and released on pause.
 */
package jp.valdefen.app;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import jp.valdefen.util.ResourceUtil;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    @Test
    public void startSetsUpPluginAndStartParams() {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("valdefen://open?x=1"))).setup();
        StartActivity activity = controller.get();

        assertSame(activity, AppHelper.activity);
        assertSame(activity.getApplication(), AppConsts.appContext);
        assertEquals("1.0", AppConsts.versionName);
        // The app name is looked up by resource name through ResourceUtil rather than through an R
        // field.
        assertEquals("Valdefen", activity.getString(ResourceUtil.getIdentifierByString("app_name")));
        assertEquals("valdefen://open?x=1", AppHelper.GetStartParam());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("valdefen://news")).putExtra("notifyid", 1));
        // A new intent carrying notifyid is exposed through GetNotificationStartParam, apart from
        // the start param.
        assertEquals("valdefen://news", AppHelper.GetNotificationStartParam());

        controller.pause();
        // Pausing releases the wake lock taken during setup.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
