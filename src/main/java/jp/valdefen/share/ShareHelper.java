/*
 * Builds a share chooser in which each target app gets its own Intent, with text and image fitted
 * to that app. share first fills defaultText, twitterText and facebookText through createText and
 * turns the image path into a Uri. It then queries the activities that handle ACTION_SEND, drops
 * packages in excludeList, and wraps each remaining one in a LabeledIntent. Tag, format and
 * exclusions are instance state, so they must be set before share is called.
 */
package jp.valdefen.share;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareHelper {

	private static final String SHARE_TITLE = "共有";
	private String twitterText;
	private String facebookText;
	private String defaultText;
	private String tag;
	private List<String> excludeList = new ArrayList<String>();
	/**
	 * createText replaces {text}, {tag} and {url}; any other text in the format is kept.
	 */
	private String twitterFormat = "{text}{tag}{url}";

	private static final String TWITTER_APP_NAME = "com.twitter.android";
	private static final String FACEBOOK_APP_NAME = "com.facebook.katana";

	public void addExcludePackage(String name) {
		if (!excludeList.contains(name)) {
			excludeList.add(name);
		}
	}

	public void removeExcludePackage(String name) {
		excludeList.remove(name);
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setTwitterFormat(String format) {
		this.twitterFormat = format;
	}

	// 共有データを用意する
	private void createText(String msg, String url) {
		String lineSeparator = System.getProperty("line.separator");

		StringBuilder sb = new StringBuilder();
		if (msg != null && !msg.isEmpty()) {
			sb.append(msg);
		}
		if (url != null && !url.isEmpty()) {
			sb.append(lineSeparator).append(url);
		}

		defaultText = sb.toString();
		// Each present part gets a leading space, and the result is trimmed. With msg "Hi", tag
		// "game" and url "u", the default format gives "Hi #game u"; a null part becomes empty.
		twitterText = twitterFormat
				.replace("{text}", (msg != null
						? " " + msg
						: ""))
				.replace("{url}", (url != null
						? " " + url
						: ""))
				.replace("{tag}", (tag != null
						? " #" + tag
						: "")).trim();
		// Only the URL is kept for the FACEBOOK_APP_NAME package, which uses it when no image is
		// shared.
		facebookText = url;
	}

	// 画像パスからUriを用意する
	private Uri createImageUri(String imagePath) {
		Uri imageUri = null;
		if(imagePath != null && !imagePath.equals(""))
		{
			Uri parsedUri = Uri.parse(imagePath);
			if(ContentResolver.SCHEME_CONTENT.equals(parsedUri.getScheme()))
			{
				imageUri = parsedUri;
			}
			else
			{
				imageUri = Uri.fromFile(new File(imagePath));
			}
		}
		return imageUri;
	}

	public void share(Activity activity, final String msg, final String url ,final String imagePath) {

		// 共有データの準備
		createText(msg, url);

		// 画像があればUriを作成する
		Uri imageUri = createImageUri(imagePath);

		// 共有用Intentを作って送信する
		String type = (imageUri == null) ? "text/plain" : "image/*";
		//Intentのベースを構成
		Intent baseIntent = new Intent(Intent.ACTION_SEND);
		baseIntent.setType(type);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			String[] mimetypes;
			mimetypes = new String[] {"image/*","text/plain"};
			// Lists both image and text types on KitKat and later, while the main type stays the
			// one chosen above.
			baseIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
		}

		//文字列の設定
		baseIntent.putExtra(Intent.EXTRA_TEXT, defaultText);

		//共有場所の情報を取得(API Level23以降の場合も考慮)
		int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				PackageManager.MATCH_ALL:
				PackageManager.MATCH_DEFAULT_ONLY;
		PackageManager pm = activity.getPackageManager();
		List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(baseIntent, flag);
		if(resolveInfoList.isEmpty() == true) {
			// 共有先が無ければBaseIntedntでcreateChooserしてstartActivityして終了
			activity.startActivity(Intent.createChooser(baseIntent, SHARE_TITLE));
		}
		else {
			//共有先ごとに振り分けた動作を行う
			List<LabeledIntent> shareIntentList = new ArrayList<LabeledIntent>();

			//共有先を表示名順に並べる
			Collections.sort(resolveInfoList, new ResolveInfo.DisplayNameComparator(activity.getPackageManager()));

			// 除外リストに含まれる共有先を除外
			for (ResolveInfo resolveInfo : resolveInfoList) {
				if(!excludeList.contains(resolveInfo.activityInfo.packageName)) {

					//共有先ごとのintentを作成する
					Intent shareIntent = new Intent(baseIntent);
					String packageName = resolveInfo.activityInfo.packageName;

					// 共有先毎に共有内容を変える
					switch (packageName) {
						case TWITTER_APP_NAME:
							shareIntent.putExtra(Intent.EXTRA_TEXT, twitterText);
							shareIntent.putExtra(Intent.EXTRA_STREAM,imageUri);
							break;
						case FACEBOOK_APP_NAME:
							if (imageUri != null) {
								shareIntent.putExtra(Intent.EXTRA_STREAM,imageUri);
							} else {
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, facebookText);
							}
							break;
						default://どこぞのアプリ
							shareIntent.putExtra(Intent.EXTRA_STREAM,imageUri);
							break;
					}
					// Pinning the class name makes each entry open exactly that activity.
					shareIntent.setClassName(packageName,resolveInfo.activityInfo.name);
					shareIntentList.add(new LabeledIntent(shareIntent, packageName, resolveInfo.loadLabel(pm), resolveInfo.icon));
				}
			}

			// 共有先が全て除外されたら何も出さない
			if (shareIntentList.isEmpty()) {
				return;
			}

			//最後の項目を基にChooserを作り、残りを追加の選択肢として登録する
			Intent chooserIntent = Intent.createChooser(shareIntentList.remove(shareIntentList.size() - 1),SHARE_TITLE);
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, shareIntentList.toArray(new LabeledIntent[shareIntentList.size()]));
			activity.startActivity(chooserIntent);
		}
	}
}
