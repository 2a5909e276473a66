/*
 * Checks that ImageUtils.loadBitmap returns null for a key with no image, then loads the PNG
 * stored as assets/<key>.png inside the main expansion file once that file exists at its versioned
 * path under external storage.
 */
package com.obmevio.android.utility;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsTest {

    @Test
    public void loadBitmapFallsBackToThePngInTheExpansionFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Runs before the expansion file is written, so the lookup has nothing to find yet.
        assertNull(ImageUtils.loadBitmap(app, "background"));
        int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        // Named main.<versionCode>.<package>.obb inside Android/obb/<package>, with both parts
        // read from the installed package.
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName() + "/main." + version + "." + app.getPackageName() + ".obb");
        obb.getParentFile().mkdirs();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb));
        zip.putNextEntry(new ZipEntry("assets/background.png"));
        Bitmap.createBitmap(7, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, zip);
        // Closing finishes the entry and writes the zip directory; without it the archive cannot
        // be read back.
        zip.close();
        // A width of 7 can only come from the 7x3 image written into the entry above.
        assertEquals(7, ImageUtils.loadBitmap(app, "background").getWidth());
    }
}
