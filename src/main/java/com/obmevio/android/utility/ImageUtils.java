/*
 * Loads a bitmap by name from the app's assets, falling back to the expansion zip, and saves image
 * bytes as a PNG in the cache so they can be shared by content Uri. loadBitmap tries the exact
 * name, then the name plus .png, then .jpg, and each missing asset raises an IOException that
 * moves on to the next candidate. Only after all three fail does it call loadBitmapFromObb, which
 * tries the same suffix order on entries under "assets/".
 */
package com.obmevio.android.utility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.obmevio.android.WGSDK;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {
    public static Bitmap loadBitmap(Context context, String imageName) {
        Bitmap image = null;
        AssetManager am = context.getAssets();

        // Load as normal files.
        try {
            // An asset that exists but doesn't decode yields null without an exception, so the
            // remaining candidates are not tried.
            image = decodeAndClose(am.open(imageName));
        }
        catch (IOException e) {
            try {
                image = decodeAndClose(am.open(imageName + ".png"));
            }
            catch (IOException ex) {
                try {
                    image = decodeAndClose(am.open(imageName + ".jpg"));
                }
                catch (IOException exc) {
                    // Try to load as stream in OBB.
                    try {
                        // Any exception from the expansion lookup is swallowed, and the result
                        // stays null.
                        image = loadBitmapFromObb(context, "assets/" + imageName);
                    }
                    catch (Exception exception) {
                        // Not found anywhere; no image.
                    }
                }
            }
        }
        return image;
    }

    /**
     * Decodes the stream and closes it; a null stream, as for a missing zip entry, gives null.
     */
    private static Bitmap decodeAndClose(InputStream in) throws IOException {
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    private static Bitmap loadBitmapFromObb(Context context, String imageName) throws Exception {
        Bitmap image = null;

        // If the expansion-support class can't be found at runtime, the method logs and returns
        // null instead of using it.
        try {
            Class.forName("com.android.vending.expansion.zipfile.APKExpansionSupport");
        }
        catch (ClassNotFoundException e) {
            Log.e(WGSDK.TAG, "Not support background in obb.");
            return null;
        }

        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);

        // The expansion zip is looked up by the installed app's versionCode.
        int mainVersionCode = packageInfo.versionCode;
        ZipResourceFile expansionFile = APKExpansionSupport.getAPKExpansionZipFile(context, mainVersionCode, 0);
        image = decodeAndClose(expansionFile.getInputStream(imageName));

        // A missing zip entry gives a null stream and so a null bitmap, which moves on to the next
        // suffix.
        if (image == null) {
            image = decodeAndClose(expansionFile.getInputStream(imageName + ".png"));
        }
        if (image == null) {
            image = decodeAndClose(expansionFile.getInputStream(imageName + ".jpg"));
        }
        return image;
    }

    public static Uri saveBitmapToCache(Context context, byte[] data) {
        // A null array throws here, outside the try. Bytes that don't decode leave bitmap null;
        // the NullPointerException from compress is then caught below, and the method returns
        // Uri.EMPTY.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        // Names come from the current time in milliseconds, so two saves within the same
        // millisecond write the same file.
        String fileName = System.currentTimeMillis() + ".png";
        File imagesDir = new File(context.getCacheDir(), "images");
        if (!imagesDir.exists()) {
            imagesDir.mkdir();
        }

        File imagePath = new File(imagesDir, fileName);
        Uri result;
        try (FileOutputStream outputStream = new FileOutputStream(imagePath)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
            // The authority must match a FileProvider declared for this package whose paths cover
            // the images cache folder; otherwise getUriForFile throws and the caller gets
            // Uri.EMPTY.
            result = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", imagePath);
            Log.d(WGSDK.TAG, "Saved: " + result.toString());
        } catch (Exception e) {
            Log.e(WGSDK.TAG, e.getMessage(), e);
            result = Uri.EMPTY;
        }
        return result;
    }
}
