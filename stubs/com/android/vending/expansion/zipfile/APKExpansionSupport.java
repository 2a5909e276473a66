/*
 * Stand-in for the APK expansion zip library's APKExpansionSupport
 * (com.android.vending.expansion.zipfile): finds the app's expansion files in the obb folder
 * <external storage>/Android/obb/<package>/: main.<version>.<package>.obb and, when the patch
 * version is above 0, patch.<version>.<package>.obb. Returns null when neither file is there.
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class APKExpansionSupport {

    public static ZipResourceFile getAPKExpansionZipFile(Context context, int mainVersion, int patchVersion) throws IOException {
        String packageName = context.getPackageName();
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
        List<File> files = new ArrayList<>();
        // Unlike the library, main is sought even at mainVersion 0, and storage mounting is not
        // checked.
        files.add(new File(obbDir, "main." + mainVersion + "." + packageName + ".obb"));
        if (patchVersion > 0) {
            files.add(new File(obbDir, "patch." + patchVersion + "." + packageName + ".obb"));
        }
        ZipResourceFile zipFile = null;
        for (File file : files) {
            if (file.isFile()) {
                if (zipFile == null) {
                    zipFile = new ZipResourceFile(file.getPath());
                } else {
                    zipFile.addPatchFile(file.getPath());
                }
            }
        }
        return zipFile;
    }
}
