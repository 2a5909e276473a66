/*
 * Opens the system share sheet from the current Unity activity with text, a URL and an optional
 * PNG file. It builds one explicit intent per app that can take the send action. Each target gets
 * a copy of a base intent: the Facebook package gets only the URL as plain text, and every other
 * app gets the joined text plus the image stream.
 */
package jp.valdefen.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareHelper {
	private static final String FACEBOOK_APP_NAME = "com.facebook.katana";
	/**
	 * Title shown on the chooser dialog.
	 */
	private static final String SHARE_TITLE = "\u5171\u6709";

	public static void share(String text, String url, String imagePath) {
		Activity activity = UnityPlayer.currentActivity;
		if (text == null) text = "";
		if (url == null) url = "";
		if (imagePath == null) imagePath = "";

		String textDefault = text + "\t" + url;
		// An empty image path means a text-only share; any other path is sent as a file URI typed
		// image/png.
		String type = imagePath.equals("") ? "text/plain" : "image/png";
		Uri imageUri = null;

		Intent baseIntent = new Intent(Intent.ACTION_SEND);
		baseIntent.setType(type);
		baseIntent.putExtra(Intent.EXTRA_TEXT, textDefault);
		if (!imagePath.equals("")) imageUri = Uri.fromFile(new File(imagePath));

		int flag = PackageManager.MATCH_DEFAULT_ONLY;
		// From Android M on, MATCH_ALL also lists activities that lack the default category, so
		// more targets are found.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flag = PackageManager.MATCH_ALL;
		}

		PackageManager pm = activity.getPackageManager();
		List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(baseIntent, flag);

		// With no matching activity, the plain base intent goes to the chooser unchanged.
		if(resolveInfoList.isEmpty()){
			activity.startActivity(Intent.createChooser(baseIntent, SHARE_TITLE));
		}
		else{
			List<LabeledIntent> shareIntentList = new ArrayList<LabeledIntent>();
			// Sorting by display label sets the order in which targets are added.
			Collections.sort(resolveInfoList, new ResolveInfo.DisplayNameComparator(activity.getPackageManager()));

			for (ResolveInfo resolveInfo : resolveInfoList) {
				Intent shareIntent = new Intent(baseIntent);
				String packageName = resolveInfo.activityInfo.packageName;

				switch (packageName) {
					case FACEBOOK_APP_NAME:
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, url);
						break;
					default:
						// For a text-only share imageUri is null, so the stream extra is null.
						shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
						break;
				}

				shareIntent.setClassName(packageName, resolveInfo.activityInfo.name);
				shareIntentList.add(new LabeledIntent(shareIntent, packageName, resolveInfo.loadLabel(pm), resolveInfo.icon));
			}

			// The last labeled intent becomes the chooser's main target and is removed from the
			// list, so the initial intents hold every other target once.
			Intent chooserIntent = Intent.createChooser(shareIntentList.remove(shareIntentList.size() - 1), SHARE_TITLE);
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, shareIntentList.toArray(new LabeledIntent[shareIntentList.size()]));
			activity.startActivity(chooserIntent);
		}
	}
}
