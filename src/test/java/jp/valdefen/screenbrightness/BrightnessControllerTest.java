/*
 * Checks that BrightnessController reads the system brightness setting as a fraction and reports
 * back the window brightness it sets.
 */
package jp.valdefen.screenbrightness;

import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.valdefen.app.StartActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrightnessControllerTest {
    @Test
    public void readsSystemAndSetsWindowBrightness() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
        BrightnessController controller = new BrightnessController(activity);
        // A setting of 51 in the 0 to 255 range gives 51 / 255 = 0.2.
        assertEquals(0.2f, controller.getSystemBrightness(), 0.001f);

        controller.setBrightness(0.7f);
        // Idling the main looper lets any work that setBrightness posted there run before the
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.7f, controller.getBrightness(), 0.001f);
    }
}
