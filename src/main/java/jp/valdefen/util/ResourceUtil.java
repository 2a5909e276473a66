package jp.valdefen.util;

import android.content.Context;
import android.content.res.Resources;

/**
 * リソースからのID取得を楽にするUtilクラス
 */
public class ResourceUtil
{
    private static String packageName = "";
    /**
     * Both fields are shared by every caller and hold whatever the last call to setup stored.
     */
    private static Resources resources = null;

    /**
     * 初めに指定されたアプリケーションコンテキストからパッケージ名とリソースを取得しておく
     * これがなければ各リソースのIDは取れない
     *
     * @param context アプリケーションコンテキスト
     */
    public static void setup(Context context)
    {
        // The package name is kept because getIdentifier searches only the package it is given, so
        // later lookups resolve against this context's own resources.
        packageName = context.getPackageName();
        // Calling setup again replaces both fields, and every later lookup uses the new context.
        resources = context.getResources();
    }

    /**
     * 指定した名前の指定したリソースからIDを取得する
     *
     * @param arg_name リソース名
     * @param arg_resourceType リソースの種類
     * @return リソースID
     */
    public static int getIdentifier(String arg_name,String arg_resourceType)
    {
    	// Every lookup here throws NullPointerException if setup has not been called first,
    	// because resources stays null until then. A name that is not found returns 0, which is
    	// never a valid resource ID, so callers should check for 0 rather than expect an
    	// exception.
    	return resources.getIdentifier(arg_name, arg_resourceType, packageName);
    }

    /**
     * 指定した名前の animation からリソースIDを取得する
     *
     * @param arg_name リソース名
     * @return リソースID
     */
    public static int getIdentifierByAnimation(String arg_name)
    {
        // The type strings passed below must match resource folder names exactly, such as "anim"
        // and "array".
        return resources.getIdentifier(arg_name,"anim",packageName);
    }

    /**
     * 指定した名前の color からリソースIDを取得する
     * 
     * @param arg_name リソース名
     * @return リソースID
     */
    public static int getIdentifierByColor(String arg_name)
    {
        return resources.getIdentifier(arg_name,"color",packageName);
    }

    /**
     * 指定した名前の drawable からリソースIDを取得する
     *
     * @param arg_name リソース名
     * @return リソースID
     */
    public static int getIdentifierByDrawable(String arg_name)
    {
        return resources.getIdentifier(arg_name,"drawable",packageName);
    }

    /**
     * 指定した名前の layout からリソースIDを取得する
     *
     * @param arg_name リソース名
     * @return リソースID
     */
    public static int getIdentifierByLayout(String arg_name)
    {
        return resources.getIdentifier(arg_name,"layout",packageName);
    }

    /**
     * 指定した名前の menu からリソースIDを取得する
     * 
     * @param arg_name リソース名
     * @return リソースID
     */
    public static int getIdentifierByMenu(String arg_name)
    {
        return resources.getIdentifier(arg_name,"menu",packageName);
    }

    /**
     * 指定した名前の string からリソースIDを取得する
     *
     * @param arg_name リソース名
     * @return リソースID
     */
    public static int getIdentifierByString(String arg_name)
    {
        return resources.getIdentifier(arg_name,"string",packageName);
    }

    /**
     * 指定した名前の style からリソースIDを取得する
     *
     * @param arg_name リソース名
     * @return リソースID
     */
    public static int getIdentifierByStyle(String arg_name)
    {
        return resources.getIdentifier(arg_name,"style",packageName);
    }

    /**
     * 指定した名前の font からリソースIDを取得する
     *
     * @param arg_name リソース名
     * @return リソースID
     */
    public static int getIdentifierByFont(String arg_name)
    {
        return resources.getIdentifier(arg_name,"font",packageName);
    }

    /**
     * 指定した名前の bool からリソースIDを取得する
     * 
     * @param arg_name リソース名
     * @return リソースID
     */
    public static int getIdentifierByBool(String arg_name)
    {
        return resources.getIdentifier(arg_name,"bool",packageName);
    }

    /**
     * 指定した名前の dimension からリソースIDを取得する
     * 
     * @param arg_name リソース名
     * @return リソースID
     */
    public static int getIdentifierByDimension(String arg_name)
    {
        // The resource type string must be "dimen", the name used in resource files, not
        // "dimension".
        return resources.getIdentifier(arg_name,"dimen",packageName);
    }

    /**
     * 指定した名前の id からリソースIDを取得する
     *
     * @param arg_name リソース名
     * @return リソースID
     */
    public static int getIdentifierById(String arg_name)
    {
        // The "id" type finds IDs declared with @+id or in an ids resource, not the IDs of other
        // resource types.
        return resources.getIdentifier(arg_name,"id",packageName);
    }

    /**
     * 指定した名前の integer からリソースIDを取得する
     * 
     * @param arg_name リソース名
     * @return リソースID
     */
    public static int getIdentifierByInteger(String arg_name)
    {
        return resources.getIdentifier(arg_name,"integer",packageName);
    }

    /**
     * 指定した名前の array からリソースIDを取得する
     * 
     * @param arg_name リソース名
     * @return リソースID
     */
    public static int getIdentifierByArray(String arg_name)
    {
        return resources.getIdentifier(arg_name,"array",packageName);
    }
}
