/*
 * Robolectric tests, with native graphics, for the image picker and BitmapLoader. photo saves a
 * 40x20 JPEG with a chosen EXIF orientation, load passes its uri to BitmapLoader, waits for the
 * Base64 result and decodes it back to a bitmap, and openPicker keeps what the picker reports in
 * picked. The picker tests answer the activity that the picker started for a result, then wait for
 * the listener.
 */
package jp.valdefen.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.support.media.ExifInterface;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import jp.valdefen.Wait;
import jp.valdefen.app.StartActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePickerTest {
    private final StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
    private String picked;
    private String data;

    /** A 40x20 JPEG, left half red, right half blue. */
    private Uri photo(int orientation) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.BLUE);
        // Only columns 0 to 19 turn red, so where the red-blue split lands after loading shows
        // which way the image was turned.
        for (int x = 0; x < 20; x++) for (int y = 0; y < 20; y++) bmp.setPixel(x, y, Color.RED);
        File file = new File(activity.getCacheDir(), "photo" + orientation + ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return Uri.fromFile(file);
    }

    private Bitmap load(Uri uri) throws Exception {
        // Cleared first so that the wait below ends on this call's result and not on an earlier
        // one.
        data = null;
        BitmapLoader.load(activity, uri.toString(), 0, result -> data = result);
        Wait.until(() -> data != null);
        byte[] png = Base64.decode(data, Base64.NO_WRAP);
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    /** A picker opened on the activity, keeping what it reports in picked. */
    private ImagePicker openPicker() {
        ImagePicker picker = new ImagePicker();
        picker.setImagePickerListener(new ImagePicker.ImagePickerListener() {
            public void onPicked(String uri) { picked = uri; }
            public void onCancel() { picked = "cancel"; }
        });
        picker.open(activity);
        return picker;
    }

    @Test
    public void pickedImageComesBackAsBase64Png() throws Exception {
        ImagePicker picker = openPicker();
        Uri uri = photo(ExifInterface.ORIENTATION_ROTATE_90);
        // Answers the activity that open started with RESULT_OK and the photo's uri.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
        Wait.until(() -> picked != null);
        picker.dispose();
        // ROTATE_90 swaps the sides, so the 40x20 photo must come back 40 high.
        assertEquals(40, load(Uri.parse(picked)).getHeight());
    }

    @Test
    public void pickerOkWithoutDataIsReportedAsCancel() throws Exception {
        ImagePicker picker = openPicker();
        try {
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
            Wait.until(() -> picked != null);
        } finally {
            // In finally so the picker is disposed even if a step in the try throws.
            picker.dispose();
        }
        assertEquals("cancel", picked);
    }

    @Test
    public void transposeAndTransverseMirrorOnTheirDiagonals() throws Exception {
        // TRANSPOSE maps (x, y) to (y, x), so red x < 20 becomes y < 20; in the 20x40 result (10,
        // 5) is red and (10, 35) is blue. The threshold of 200 leaves room for JPEG noise.
        Bitmap transposed = load(photo(ExifInterface.ORIENTATION_TRANSPOSE));
        assertTrue(Color.red(transposed.getPixel(10, 5)) > 200);
        assertTrue(Color.blue(transposed.getPixel(10, 35)) > 200);

        // TRANSVERSE maps (x, y) to (19 - y, 39 - x), so red x < 20 lands at y above 19: the top
        // is blue and the bottom is red.
        Bitmap transversed = load(photo(ExifInterface.ORIENTATION_TRANSVERSE));
        assertTrue(Color.blue(transversed.getPixel(10, 5)) > 200);
        assertTrue(Color.red(transversed.getPixel(10, 35)) > 200);
    }
}
