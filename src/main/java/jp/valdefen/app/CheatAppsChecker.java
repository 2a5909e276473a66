/*
 * Detects signs of a modified or emulated device and returns them as a bit set. checkRooted ORs
 * together a root flag from isDeviceRooted, tool flags from isInstalledTools and an emulator flag
 * from isRunningOnBlueStacks. init stores the Context that the package scans need and clears the
 * label list; without it, those scans are skipped. Each detection also appends a text label to the
 * shared detectList, which getDetectedList returns.
 */
package jp.valdefen.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

public class CheatAppsChecker {
    private static Context context;

    private static String TAG = "AppsChecker";
    private static boolean isDebuggable = false;

    /**
     * Tool hits use bits 0–3 and environment hits use bits 29–31. MASK_ROOTED is the sign bit, so
     * any rooted result is a negative int.
     */
    public static final int MASK_HAS_SUPERUSER = (1<<0);
    public static final int MASK_HAS_DEVICEFAKER = (1<<1);
    public static final int MASK_HAS_MEMSPECTOR = (1<<2);
    public static final int MASK_HAS_GAMECIH = (1<<3);

    public static final int MASK_ON_BLUESTACKS = (1<<29);
    public static final int MASK_JAILBROKEN = (1<<30);
    public static final int MASK_ROOTED = 0x80000000;

    /**
     * Accumulates labels across calls and only init clears it, so running checkRooted twice lists
     * each hit twice.
     */
    private static String detectList = "";

    public static void init(Context cont){
        context = cont;
        detectList = "";
    }

    // ---------------------------------------------------------------
    // Public Method

    public static int checkRooted(){
        // Example: a rooted device with the bit-2 tool installed gives 0x80000000 | 4 =
        // 0x80000004, which is -2147483644 as an int.
        int bitCheckBox = 0;

        if(isDeviceRooted()){
            bitCheckBox |= MASK_ROOTED;
        }

        bitCheckBox |= isInstalledTools();

        if(isRunningOnBlueStacks()){
            bitCheckBox |= MASK_ON_BLUESTACKS;
        }

        return bitCheckBox;
    }

    public static String getDetectedList(){
        return detectList;
    }

    /**
     * rootチェック
     * @return rootedの場合：true
     */
    public static boolean isDeviceRooted() {
        // Stops at the first sign found. The order is build tags containing test-keys, then four
        // fixed su or superuser file paths, then non-system packages with two package prefixes. At
        // most one label is added per call.
        boolean rooted = false;

        String build_tags = Build.TAGS;
        if (build_tags != null && build_tags.contains("test-keys")) {
            rooted = true;
            log("build-tag");
            return rooted;
        }

        try {
            File file = new File("/system/app/Superuser.apk");
            if (file.exists()) {
                rooted = true;
                log("Superuser.apk");
                return rooted;
            }

            file = new File("/system/app/SuperUser.apk");
            if (file.exists()) {
                rooted = true;
                log("SuperUser.apk");
                return rooted;
            }

            file = new File("/system/bin/su");
            if (file.exists()) {
                rooted = true;
                log("bin/su");
                return rooted;
            }

            file = new File("/system/xbin/su");
            if (file.exists()) {
                rooted = true;
                log("xbin/su");
                return rooted;
            }
        } catch (Exception ignored) {
        }

        // Without init, the package scan is skipped and only the build tags and files count.
        if (context != null) {
            // インストールしているアプリのListを取得
            List<ApplicationInfo> app_list = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo info : app_list) {
                if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {  // システムアプリ
                    continue;
                }
                if (info.packageName.startsWith("eu.chainfire.supersu")) {
                    // SuperSU
                    rooted = true;
                    log("SuperSU");
                    break;
                } else if (info.packageName.startsWith("com.noshufou.android.su")) {
                    // Superuser
                    rooted = true;
                    log("Superuser");
                    break;
                }
            }
        }

        return rooted;
    }

    /**
     * Unlike isDeviceRooted, this scans every non-system package and ORs in each match, so several
     * tool bits and labels can appear together. It returns 0 when init has not run.
     */
    public static int isInstalledTools() {
        int ret = 0;

        // インストールしているアプリのListを取得
        if (context == null) {
        } else {
            List<ApplicationInfo> app_list = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

            for (ApplicationInfo info : app_list) {

                if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {  // システムアプリ
                    continue;
                }

                if (info.packageName.startsWith("com.hexview.android.memspector")) {
                    // Memspector
                    log("Memspector");
                    ret |= MASK_HAS_MEMSPECTOR;
                }

                if (info.packageName.startsWith("com.cih.game_cih")) {
                    // GameCIH
                    log("GameCIH");
                    ret |= MASK_HAS_GAMECIH;
                }

                if (info.packageName.startsWith("jp.kbc.ma34.devicefaker")) {
                    // DeviceFaker
                    log("DeviceFaker");
                    ret |= MASK_HAS_DEVICEFAKER;
                }
            }
        }
        return ret;
    }

    /**
     * エミュレータ判定
     * BlueStack：BlueStacksImpのカーネルモジュール
     */
    public static boolean isRunningOnBlueStacks() {
        boolean onBlueStacks = false;

        BufferedReader bfReader;
        try {
            // /proc/modules lists loaded kernel modules one per line, name first; if the file
            // cannot be opened, the check reports false.
            bfReader = new BufferedReader(new FileReader("/proc/modules"));
        } catch (IOException e) {
            return onBlueStacks;
        }
        try {
            String line;
            while ((line = bfReader.readLine()) != null) {
                // Lines without a space are skipped. Otherwise the text before the first space is
                // the module name, and the first name starting with bst ends the scan.
                int index = line.indexOf(' ');
                if (index == -1)
                    continue;

                String moduleName = line.substring(0, index);
                if (moduleName.startsWith("bst")) {
                    onBlueStacks = true;
                    log("BlueStacks");
                    break;
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                bfReader.close();
            } catch (IOException e) {
            }
        }
        return onBlueStacks;
    }

    /**
     * Logcat output depends on isDebuggable, but the label is always appended to detectList.
     */
    private static void log(String message) {
        if (isDebuggable) {
            Log.i(TAG, message);
        }
        addList(message);
    }

    private static void addList(String addValue) {
        // Each label ends with a comma, for example "build-tag," after one hit, so a non-empty
        // list always has a trailing comma.
        detectList += addValue + ",";
    }
}
