package jp.valdefen.adid;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class AdidHelper
{
	/** Android. */
	private final static String OS_TYPE_ANDROID = "Android";
	
	/** Fire OS. */
	private final static String OS_TYPE_FIREOS = "FireOS";
	
	/** SHARED PREFERENCE : USER ID key. */
	private final static String PREF_KEY_USER_ID = "VALDEFEN_ADID_USER_ID";
	
	/** SHARED PREFERENCE : NEXT send time key. */
	private final static String PREF_KEY_NEXT_SEND_TIME = "VALDEFEN_ADID_NEXT_SEND_TIME";
	
	/** SHARED PREFERENCE : BASE HOUR key. */
	private final static String PREF_KEY_BASE_HOUR = "VALDEFEN_ADID_BASE_HOUR";

	/** ADID server URL. */
	private final static String SEND_URL = "REMOVED_URL";
	
	/** Build mode. */
	private static BuildMode mBuildMode = BuildMode.DEFAULT;

	/** Adid transfer state. */
	private enum TransState
	{
		INIT,
		PREPARE,
		RUNNING,
		DONE,
		ERROR;
	}

	/** Adid transfer state. */
	private static TransState mTransState = TransState.INIT;
	
	/** POST CONNECT TIMEOUT (ms). */
	private final static int CONNECT_TIMEOUT = 10 * 1000;

	/** POST READ TIMEOUT (ms). */
	private final static int READ_TIMEOUT = 10 * 1000;
	
	/** ADID OPT-OUT ENABLE. */
	private final static int ADID_OPTOUT_ENABLE = 1;
	
	/** ADID OPT-OUT DISABLE. */
	private final static int ADID_OPTOUT_DISABLE = 2;

	/** Build mode. */
	public enum BuildMode
	{
		/** Debug. */
		DEBUG,
		/** Release. */
		RELEASE,
		/** Default. */
		DEFAULT;
	}
	
	/** ADID TAG. */
	private final static String TAG = "AdidHelper";
	

	/**
	 * Send Advertising ID.
	 * The build mode is required, so this always throws IllegalArgumentException.
	 * 
	 * @param app Application Context.
	 * @param uid Unique ID.
	 */
	public static void sendAdidWithUid(Application app, final String uid)
	{
		throw new IllegalArgumentException("sendAdidWithUid: Invalid parameter.\nPlease set 3rd parameter (DEBUG or RELEASE).");
	}
	
	
	/**
	 * Send Advertising ID.
	 * 
	 * - Execute is done asynchronously.
	 * - Throws IllegalArgumentException if the build mode is DEFAULT.
	 * - Sends when the user id is new or different, or when the next send time has passed.
	 * - At the first successful send, the base hour is chosen from 3,9,15,21.
	 * 
	 * @param app Application Context.
	 * @param uid Unique ID.
	 * @param buildMode buildMode(Debug,Release).
	 */
	public static void sendAdidWithUid(Application app, String uid, BuildMode buildMode)
	{
		// DEFAULT is only the initial value of mBuildMode. A caller must choose DEBUG or RELEASE,
		// and that choice is kept for later logging and the debug flag.
		if (buildMode == BuildMode.DEFAULT)
		{
			throw new IllegalArgumentException("sendAdidWithUid: Invalid parameter.\nPlease set 3rd parameter (DEBUG or RELEASE).");

		}
		else
		{
			mBuildMode = buildMode;
		}
		debugAdidLog("sendAdidWithUid: uid=" + uid);

		final Context ctx = app.getApplicationContext();
		final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);

		if (canSendAdid(sharedPrefs, uid))
		{
			// The state is set to PREPARE before the task starts, so a call made before
			// doInBackground runs is already refused by canSendAdid.
			mTransState = TransState.PREPARE;

			execAdidAsyncTask(ctx, uid, sharedPrefs);
		}
	}


	/**
	 * Whether to send the ADID
	 * @param sharedPrefs Shared Preference.
	 * @param uid Unique ID.
	 * @return true : OK, false : NG.
	 */
	private static boolean canSendAdid(SharedPreferences sharedPrefs, final String uid)
	{
		debugAdidLog("canSendAdid");

		// Already executing.
		if (mTransState == TransState.PREPARE || mTransState == TransState.RUNNING)
		{
			return false;
		}

		// Get user id.
		String prefsUserId = sharedPrefs.getString(PREF_KEY_USER_ID, "");
		// A missing uid or a different uid always allows a send, whatever the stored next send
		// time is. Switching users therefore posts again at once.
		if (prefsUserId.equals("") || !prefsUserId.equals(uid))
		{
			debugAdidLog("Not found user id or be different.");
			return true;
		}
		
		// Get next transfer time.
		long prefsNextSendTime = sharedPrefs.getLong(PREF_KEY_NEXT_SEND_TIME, -1);
		// With a uid stored but no send time, the send happens immediately.
		if (prefsNextSendTime == -1)
		{
			debugAdidLog("Not found Next Send Time.");
			return true;
		}
		
		// Compare now and next transfer time.
		long nowTime = System.currentTimeMillis();
		debugAdidLog("now=" + nowTime + ", next=" + prefsNextSendTime);
		// A send is refused only while the stored time is still ahead, so a time equal to now is
		// allowed.
		if (prefsNextSendTime > nowTime)
		{
			return false;
		}
		
		return true;
	}


	/**
	 * Execute sending ADID thread..
	 * @param ctx Context.
	 * @param userId User ID.
	 * @param sharedPrefs Shared Preference.
	 */
	private static void execAdidAsyncTask(final Context ctx, 
												 final String userId,
												 final SharedPreferences sharedPrefs)
	{
		// Adid asynchronous task.
		AsyncTask<Void, Void, Void> adidTask = new AsyncTask<Void, Void, Void>()
		{
			protected Void doInBackground(Void ... params)
			{
				sendAdidToServer(ctx, userId, sharedPrefs);
				return null;
			}
		};
		adidTask.execute();
	}
	
	
	/**
	 * Send ADID.
	 * @param ctx Application Context.
	 * @param userId User ID.
	 * @param sharedPrefs Shared Preference
	 */
	private static void sendAdidToServer(final Context ctx, final String userId, final SharedPreferences sharedPrefs)
	{
		mTransState = TransState.RUNNING;
		try
		{
			// POST Adid.
			final long nowTime = System.currentTimeMillis();
			List<NameValuePair> postData = createPostData(ctx, userId, nowTime);
			// A null result means the Fire OS settings were missing. The state then stays RUNNING,
			// and later calls in this process are refused.
			if (postData != null)
			{
				boolean isSuccess = postToServer(SEND_URL, postData);
				debugAdidLog("Post result: " + isSuccess);
				// Prefs are written only after an HTTP 200. On failure the next call retries
				// straight away, because the schedule was not advanced.
				if (isSuccess)
				{
					// Save Post infomation
					saveNextInfo(ctx, userId, nowTime, sharedPrefs);
					mTransState = TransState.DONE;
				}
				else
				{
					mTransState = TransState.ERROR;
				}
			}
		}
		catch (Exception e)
		{
			mTransState = TransState.ERROR;
		}
	}

	
	/**
	 * Create post data.
	 * @param ctx Application Context.
	 * @param userId User ID.
	 * @param nowTime Now time.
	 * @return post parameters, or null if the OS does not support the ad settings.
	 * @throws Exception
	 */
	private static List<NameValuePair> createPostData(final Context ctx,
												   final String userId,
												   final long nowTime) throws Exception
	{
		AdvertisingIdClient.Info adInfo = null;
		String os = OS_TYPE_ANDROID;
		boolean islimitAdTrackingEnable = true;
		String adid = null;
		if (isFireOS())
		{
			try
			{
				// FireOS
				os = OS_TYPE_FIREOS;
				final ContentResolver cr = ctx.getContentResolver();

				// OPT-OUT status.
				final int limitAdTracking = Settings.Secure.getInt(cr, "limit_ad_tracking");
				// Any nonzero setting counts as limited tracking.
				islimitAdTrackingEnable = (limitAdTracking == 0) ? false : true;
				adid = Settings.Secure.getString(cr, "advertising_id");
			}
			catch (Settings.SettingNotFoundException e)
			{
				debugAdidLog("OS version no support");
				return null;
			}
		}
		else
		{
			// This call blocks, so it must stay on the background thread.
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx);
			islimitAdTrackingEnable = adInfo.isLimitAdTrackingEnabled();
			adid = adInfo.getId();
		}

		List<NameValuePair> postParams = new ArrayList<NameValuePair>();

		// TS.
		postParams.add(new BasicNameValuePair("ts", Long.toString(nowTime/1000)));
		// BUNDLEID.
		postParams.add(new BasicNameValuePair("bundleid", ctx.getPackageName()));
		// UID.
		postParams.add(new BasicNameValuePair("uid", userId));
		// OS.
		postParams.add(new BasicNameValuePair("os", os));
		// ADID.
		postParams.add(new BasicNameValuePair("adid", adid));
		// ADID OPT-OUT.
		postParams.add(new BasicNameValuePair("optout", Integer.toString(islimitAdTrackingEnable ? ADID_OPTOUT_ENABLE : ADID_OPTOUT_DISABLE)));

		// For debug.
		if (mBuildMode == BuildMode.DEBUG)
		{
			postParams.add(new BasicNameValuePair("debug", "1"));
			debugPostDataLog(postParams);
		}
		return postParams;
	}


	/**
	 * Post to Server.
	 * @param sendURL Request URL
	 * @param postData Post Data
	 * @return true : OK, false : NG.
	 */
	public static boolean postToServer(String sendURL, List<NameValuePair> postData)
	{
		boolean isSuccess = false;
		HttpClient httpclient = new DefaultHttpClient();

		// Redirect disabled.
		httpclient.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);

		// Optimize HTTPClient.
		httpclient.getParams().setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

		// TIMEOUT.
		HttpParams httpParams = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, READ_TIMEOUT);

		// User Agent.
		String userAgent = OS_TYPE_ANDROID;
		if (isFireOS())
		{
			userAgent = OS_TYPE_FIREOS;
		}
		HttpProtocolParams.setUserAgent(httpParams, userAgent);

		// POST.
		HttpPost httpPost = null;
		try
		{
			httpPost = new HttpPost(sendURL);
			// Suppress Expect: 100-continue.
			httpPost.addHeader("Expect", "");

			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postData, HTTP.UTF_8);

			httpPost.setEntity(entity);

			HttpResponse httpResponse = httpclient.execute(httpPost);

			if (httpResponse != null
				&& HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()) {
				isSuccess = true;
			}
		}
		catch (Exception e)
		{
			if (null != httpPost) {
				// Aborting releases the connection after a timeout or I/O error. Every exception
				// yields false rather than propagating.
				httpPost.abort();
			}
		}
		finally
		{
			// Shutting the connection manager down closes its connection after every send.
			httpclient.getConnectionManager().shutdown();
		}
		return isSuccess;
	}
	


	/**
	 * Adid save the next transfer information.
	 * @param ctx Application Context.
	 * @param userId User ID.
	 * @param nowTime Now time.
	 * @param sharedPrefs Shared Preference.
	 * @throws Exception
	 */
	private static void saveNextInfo(final Context ctx, 
											final String userId,
											final long nowTime,
											final SharedPreferences sharedPrefs) throws Exception
	{
		SharedPreferences.Editor prefsEdit = sharedPrefs.edit();
		
		// USER ID.
		String prefsUserId = sharedPrefs.getString(PREF_KEY_USER_ID, "");
		if (prefsUserId.equals("") || !prefsUserId.equals(userId))
		{
			prefsEdit.putString(PREF_KEY_USER_ID, userId);
		}

		// BASE HOUR.
		int prefsBaseHour = sharedPrefs.getInt(PREF_KEY_BASE_HOUR, -1);
		if (prefsBaseHour == -1)
		{
			debugAdidLog("Not found Base Hour.");
			int[] baseTimeArray = new int[] {3, 9, 15, 21};
			Random random = new Random(nowTime);
			// The generator is seeded with the send time, so the pick is fixed by nowTime. The
			// base hour is stored once and reused on every later send, which keeps each device on
			// one of four six-hour slots.
			prefsBaseHour = baseTimeArray[random.nextInt(baseTimeArray.length)];
			prefsEdit.putInt(PREF_KEY_BASE_HOUR, prefsBaseHour);
		}

		// Next Transfer time.
		long prefsNextSendTime = sharedPrefs.getLong(PREF_KEY_NEXT_SEND_TIME, -1);
		// The schedule only moves forward when there is no stored time or the stored time has
		// come. An early send caused by a changed uid therefore keeps the pending slot.
		if ((prefsNextSendTime == -1) || (prefsNextSendTime <= nowTime))
		{
			// Calculate next transfer time.
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(nowTime);
			// The hour is set after the default time zone is applied, so the base hour is local
			// wall-clock time on the device.
			cal.setTimeZone(TimeZone.getDefault());
			cal.set(Calendar.HOUR_OF_DAY, prefsBaseHour);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			// Reaching this line means the chosen base hour has already passed today, so the send
			// moves to the same hour tomorrow. For example, at 10:30 with base hour 9, the first
			// try is 09:00 today, which is not after now, so the result is 09:00 the next day.
			if (cal.getTimeInMillis() <= nowTime)
			{
				cal.add(Calendar.DAY_OF_MONTH, 1);
			}
			prefsNextSendTime = cal.getTimeInMillis();
			prefsEdit.putLong(PREF_KEY_NEXT_SEND_TIME, prefsNextSendTime);
		}
		
		// Save.
		prefsEdit.commit();

		debugAdidLog("saveNextInfo: uid=" + userId + ", hour=" + prefsBaseHour + ", now=" + nowTime + ", next=" + prefsNextSendTime + ".");
	}
	
	
	/**
	 * It is judged whether the Fire OS.
	 * @return true : Fire OS, false : except Fire OS.
	 */
	private static boolean isFireOS()
	{
		// Manufacturer "Amazon" selects the Fire OS path both for reading the ID and for the
		// User-Agent.
		return "Amazon".equals(Build.MANUFACTURER);
	}
	
	
	/**
	 * Output a log message at Debug mode.
	 * @param logdata Log message.
	 */
	private static void debugAdidLog(String logdata)
	{
		// Logging happens only in DEBUG mode. Before the first valid sendAdidWithUid call the mode
		// is DEFAULT, so nothing is logged.
		if (mBuildMode == BuildMode.DEBUG)
		{
			Log.d(TAG, logdata);
		}
	}

	
	/**
	 * Output transfer debug information. 
	 * @param postData Server connect parameter.
	 */
	private static void debugPostDataLog(List<NameValuePair> postData)
	{
		for (NameValuePair data : postData)
		{
			if (data.getName() != null)
			{
				// Entries with a null name are skipped. A null value is shown as "null".
				debugAdidLog("  " + data.getName() + " : " + data.getValue());
			}
		}
	}
}
