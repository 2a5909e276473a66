/*
 * Reads and sets screen brightness for one Activity: the window's own override value, the system
 * brightness setting, and whether automatic mode is on. Window and ContentResolver are captured
 * once in the constructor.
 */
package jp.valdefen.screenbrightness;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

/*
 * ブライトネスを読み取る
 */
public class BrightnessController {

	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private Window mWindow;
	private ContentResolver mConResolver;

	public BrightnessController(Activity activity) {
		mWindow = activity.getWindow();
		mConResolver = activity.getContentResolver();
	}

	public float getBrightness() {
		return mWindow.getAttributes().screenBrightness;
	}

	public boolean isAutoMode() {
		boolean autoMode = true;
		int mode = 0;
		try {
			mode = Settings.System.getInt(mConResolver, Settings.System.SCREEN_BRIGHTNESS_MODE);
		} catch (Settings.SettingNotFoundException e) {}
		// If the setting is missing, mode stays 0, so the method returns false, as for manual
		// mode.
		if (mode != Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
			autoMode = false;
		}
		return autoMode;
	}

	public float getSystemBrightness() {
		int val = 255;
		try {
			val = Settings.System.getInt(mConResolver, Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {}
		// A missing setting leaves 255, giving 1.0; a stored 128 gives 128 / 255, about 0.502.
		return (float)val / 255;
	}

	public void setBrightness(final float brightness) {
		// Posting to the main looper lets callers on any thread use this, while the window
		// attributes change on the UI thread.
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				WindowManager.LayoutParams lp = mWindow.getAttributes();
				lp.screenBrightness = brightness;
				mWindow.setAttributes(lp);
			}
	    });
	}
}
