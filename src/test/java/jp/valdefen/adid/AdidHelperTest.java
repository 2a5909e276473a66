/*
 * Checks AdidHelper on a device with limited ad tracking: the values it logs for the post, a
 * failed post leaving no next-send time, and the localised product name. A second test uses
 * reflection to check how saveNextInfo picks the next send time from the stored base hour.
 */
package jp.valdefen.adid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.stream.Collectors;

import jp.valdefen.Wait;
import jp.valdefen.app.AppConsts;
import jp.valdefen.app.StartActivity;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AdidHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static String logged() {
        // Each message gets its own trailing newline, so a contains check that ends in a newline
        // matches a whole logged line.
        return ShadowLog.getLogsForTag("AdidHelper").stream().map(i -> i.msg + "\n").collect(Collectors.joining());
    }

    @Test
    public void sendAdidBuildsPostAndProductNameIsLocalised() throws Exception {
        // limited ad tracking is sent as optout 1 (ADID_OPTOUT_ENABLE)
        Settings.Secure.putInt(app.getContentResolver(), "limit_ad_tracking", 1);
        AdidHelper.sendAdidWithUid(app, "u1", AdidHelper.BuildMode.DEBUG);
        // Wait gives the post up to 10 seconds, idling the main looper, until the result line is
        // logged.
        Wait.until(() -> logged().contains("Post result"));
        assertTrue(logged().contains("  uid : u1\n"));
        assertTrue(logged().contains("  optout : 1\n"));
        assertTrue(logged().contains("Post result: false"));
        // the address is hidden (REMOVED_URL): the post fails, no next time kept
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(app).getLong("VALDEFEN_ADID_NEXT_SEND_TIME", -1));

        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The name comes from the activity's resources, so an activity is built before the lookup.
        assertEquals("5 Diamonds", AppConsts.getProductNameById(AppConsts.ITEM_ID_DIAMOND5, activity));
    }

    @Test
    public void nextSendTimeIsBaseHourTomorrowWhenPassed() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putInt("VALDEFEN_ADID_BASE_HOUR", 9).commit();
        Calendar now = Calendar.getInstance();
        now.set(2024, Calendar.MAY, 10, 10, 30, 0);
        // saveNextInfo is private and static, so it is found by its exact parameter types and
        // invoked with a null target.
        Method m = AdidHelper.class.getDeclaredMethod("saveNextInfo", Context.class, String.class, long.class, SharedPreferences.class);
        m.setAccessible(true);
        // 10:30 is past base hour 9, so the next send time should be 9:00 on the following day.
        m.invoke(null, app, "u1", now.getTimeInMillis(), prefs);

        now.set(2024, Calendar.MAY, 11, 9, 0, 0);
        // Calendar.getInstance keeps the current milliseconds and set does not clear them, so they
        // are zeroed to get an exact hour.
        now.set(Calendar.MILLISECOND, 0);
        assertEquals(now.getTimeInMillis(), prefs.getLong("VALDEFEN_ADID_NEXT_SEND_TIME", -1));
    }
}
