/*
 * Holds app-wide constants and shared static fields, chiefly the store item IDs for diamond
 * purchases and two arrays that pair each item ID with the name of its string resource by index.
 * getProductNameById walks those arrays to turn a product ID into a display name through the given
 * activity's resources. A static initializer loads the native library behind getAppLicenseKey when
 * the class is first used.
 */
package jp.valdefen.app;

import android.app.Activity;
import android.content.Context;

import jp.valdefen.util.ResourceUtil;
import jp.valdefen.util.Util;

/**
 * 定数保持
 */

public final class AppConsts
{
	public static String versionName = "";
	public static Context appContext;
	

	/** GA Tracking ID. */
	public final static String GATrackingID = "REMOVED_GOOGLE_ANALYTICS_TRACKING_CODE";

	/**************************************************************** ダイヤ */
	/** 購入アイテム数 */
	public static final int PURCHASE_ITEM_COUNT = 11;
	/** 商品IDプリフィックス */
	public static final String SHOPITEM_PREFIX = "REMOVED_APPID";

	/** アイテムID、5ダイヤ */
	public static final String ITEM_ID_DIAMOND5 = "REMOVED_APPID";
	/** アイテムID、25ダイヤ */
	public static final String ITEM_ID_DIAMOND25 = "REMOVED_APPID";
	/** アイテムID、50ダイヤ */
	public static final String ITEM_ID_DIAMOND50 = "REMOVED_APPID";
	/** アイテムID、110ダイヤ */
	public static final String ITEM_ID_DIAMOND110 = "REMOVED_APPID";
	/** アイテムID */
	public static final String ITEM_ID_DIAMOND250 = "REMOVED_APPID";
	/** アイテムID */
	public static final String ITEM_ID_DIAMOND490 = "REMOVED_APPID";
	/** アイテムID、セル5ダイヤ */
	public static final String ITEM_ID_D_DIAMOND5 = "REMOVED_APPID";
	/** アイテムID、セル25ダイヤ */
	public static final String ITEM_ID_D_DIAMOND25 = "REMOVED_APPID";
	/** アイテムID、セル50ダイヤ */
	public static final String ITEM_ID_D_DIAMOND50 = "REMOVED_APPID";
	/** アイテムID、セル110ダイヤ */
	public static final String ITEM_ID_D_DIAMOND110 = "REMOVED_APPID";
	/** アイテムID、セル */
	public static final String ITEM_ID_D_DIAMOND250 = "REMOVED_APPID";
	/** アイテムID、セル */
	public static final String ITEM_ID_D_DIAMOND490 = "REMOVED_APPID";

	/** Ad Remover */
	public static final String ITEM_ID_ADS_REMOVER = "REMOVED_APPID";
	
	/** ダイヤのパック */
	public static final String ITEM_ID_DIAMOND48_PK = "REMOVED_APPID";

	// 商品アイテムIDに対応する商品名リソースID
	public static final String[] itemIdName = {
		"item_name_diamond5",
		"item_name_diamond25",
		"item_name_diamond50",
		"item_name_diamond110",
		"item_name_diamond250",
		"item_name_diamond490",
		"item_name_d_diamond5",
		"item_name_d_diamond25",
		"item_name_d_diamond50",
		"item_name_d_diamond110",
		"item_name_d_diamond250",
		"item_name_d_diamond490",
		"item_name_diamond48_pk",
		};
	
	// 商品アイテムID
	public static final String[] itemCodeId = {
			ITEM_ID_DIAMOND5,
			ITEM_ID_DIAMOND25,
			ITEM_ID_DIAMOND50,
			ITEM_ID_DIAMOND110,
			ITEM_ID_DIAMOND250,
			ITEM_ID_DIAMOND490,
			ITEM_ID_D_DIAMOND5,
			ITEM_ID_D_DIAMOND25,
			ITEM_ID_D_DIAMOND50,
			ITEM_ID_D_DIAMOND110,
			ITEM_ID_D_DIAMOND250,
			ITEM_ID_D_DIAMOND490,
			ITEM_ID_DIAMOND48_PK,
			};
	


	// product IDから商品名を返すメソッド
	public static String getProductNameById(String productId, Activity activity){
		// Stays empty when no item ID matches, so callers get "" rather than null.
		String productName = "";
		for (int i = 0; i < itemCodeId.length; i++) {
			// This is a substring match, not equality: the first entry whose ID contains productId
			// wins, an empty productId matches index 0, and a null one throws
			// NullPointerException. itemIdName must keep the same order and length as itemCodeId
			// so that index i names the same product.
			if(itemCodeId[i].contains(productId)) {
				Util.dLog(null, (activity==null)+"  "+productId);
				// activity must be non-null once a match is found, since its resources resolve the
				// identifier that ResourceUtil derives from the resource name.
				productName = activity.getResources().getString(ResourceUtil.getIdentifierByString(itemIdName[i]));
				break;
			}
		}
		return productName;
	}

	// native function, implemented in the native library "appconsts"
	public static native String getAppLicenseKey();
	
	static
	{
		try
		{
			// A load failure is only printed below, so the class still loads, and getAppLicenseKey
			// then throws UnsatisfiedLinkError when called.
			System.loadLibrary("appconsts");
			Util.dLog("AppConsts","load library ok");
		}
		catch(Exception | UnsatisfiedLinkError e)
		{
			e.printStackTrace();
		}
	}
}
