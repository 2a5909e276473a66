/*
 * Fetches a server's HTTP Date header on a background thread and saves it in Config as the
 * server-side last boot time. init must run first: it stores the Activity and Config in static
 * fields, loads both last boot times from Config and sets a one-day span, and
 * runDailyPresentChecker relies on that stored Config.
 */
package jp.valdefen.app;

import android.app.Activity;

import java.io.IOException;

import jp.valdefen.util.Util;

import com.obmevio.android.api.services.ServiceManager;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpHelper{
	private static final String TAG = "HttpHelper";
	private static final String url = "http://www.google.com";
	
	private static Activity activity;
	private static Config config;
	
	/**
	 * Loaded from Config by init. Volatile, so a value written by one thread is seen by others.
	 */
	public static volatile String lastBootTimeLocal, lastBootTimeServer;

	
	private static long checkSpan;
	public static void init(Activity ac,Config conf){
		activity = ac;
		config = conf;
		lastBootTimeLocal = config.getLastBootTime(true);
		lastBootTimeServer = config.getLastBootTime(false);
		
		// 24*60*60*1000 = 86,400,000 ms, one day, which fits in an int before widening to long.
		checkSpan = 24*60*60*1000;
	}
	
	public static void runDailyPresentChecker(){
			new Thread(new Runnable(){
				@Override
				public void run() {
					// Reads the server's "Date" header and stores it as the last boot time
					HttpGet request = new HttpGet(ServiceManager.serverUrl(url));
		            DefaultHttpClient httpclient = new DefaultHttpClient();
		            try{
						String res = httpclient.execute(request, new ResponseHandler<String>() {
							@Override
							public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
								// "Failed" is a sentinel. A 200 response with no Date header
								// breaks out of the switch and also returns it.
								String result = "Failed";
							    switch(response.getStatusLine().getStatusCode()) {
							        case HttpStatus.SC_OK:
							        {
							            Header[] headers = response.getAllHeaders();
							            for(Header header : headers){
							            	// Case-sensitive match, so only a header named exactly
							            	// "Date" is taken.
							            	if(header.getName().equals("Date")){
							            		
							            		return header.getValue();
							            	}
							            }
							        }break;
							        case HttpStatus.SC_NOT_FOUND:
									result = "Failed";
							        break;
							        default:{result = "Failed";}break;
							    }
								return result;
							}
						});
						// The sentinel leaves Config untouched.
						if(!res.equals("Failed"))
							config.setLastBootTime(false, res);
		            	
		            }catch(ClientProtocolException cpe){
		            	// On a protocol or I/O error the thread logs and ends without saving,
		            	// while finally still shuts the client down.
		            	Util.dLog(TAG, cpe.getMessage());
		            	return;
		            }catch(IOException ioe){
		            	Util.dLog(TAG, ioe.getMessage());
		            	return;
		            }finally{
		                httpclient.getConnectionManager().shutdown();
		            }

				}
		
			}).start();


		
	}
}
