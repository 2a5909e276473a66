/*
 * Turns an image at a content URI into a Base64 PNG string on a background task, downsampling it
 * to fit maxSize and applying its EXIF orientation. doInBackground reads the bounds, picks a
 * power-of-two sample size, decodes, then gathers exact scaling and the EXIF rotation or flip into
 * one Matrix for a single createBitmap. The listener gets an empty string on failure.
 */
package jp.valdefen.imagepicker;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.media.ExifInterface;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class BitmapLoader {
	public interface BitmapLoaderListener {
		public void onFinished(String data);
	}
	
	public static void load(Activity activity, String url, int maxSize, BitmapLoaderListener listener) {
		Uri uri = Uri.parse(url);
		BitmapLoadTask task = new BitmapLoadTask(activity.getContentResolver(), uri, maxSize, listener);
		task.execute();
	}
	
	/**
	 * Example: a 4000x3000 image with maxSize 1000 is wider than tall, so height/maxSize gives 3.
	 * The loop below turns 3 into 2, so the image decodes at 2000x1500 and doInBackground scales
	 * the rest exactly.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int maxSize) {
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    
	    int inSampleSize = 1;
	    if (height > maxSize || width > maxSize) {
	    	if(width > height) {
	    		inSampleSize = Math.max(1, (int)Math.floor((float)height / maxSize));
	    	} else {
	    		inSampleSize = Math.max(1, (int)Math.floor((float)width / maxSize));
	    	}
	    }
	    
	    int scaleSize = 1;
	    // Keeps the largest power of two below inSampleSize, or 1 (3 gives 2, 2 gives 1), so the
	    // sampled shorter side stays at least maxSize.
	    while(scaleSize * 2 < inSampleSize) {
	    	scaleSize *= 2;
	    }
	
	    return scaleSize;
	}
	
	private static class BitmapLoadTask extends AsyncTask<String, Void, String> {
		private int maxSize = -1;
		/**
		 * With no Looper argument it posts to the thread that built the task, which is the caller
		 * of load.
		 */
		private Handler handler = new Handler();
		private BitmapLoaderListener listener;
		private Uri imageUri;
		private ContentResolver contentResolver;
		
		public BitmapLoadTask(ContentResolver contentResolver, Uri imageUri, int maxSize, BitmapLoaderListener listener) {
			this.imageUri = imageUri;
			this.contentResolver = contentResolver;
			this.maxSize = maxSize;
			this.listener = listener;
		}
		
		@Override
		protected String doInBackground(String... params) {
			Bitmap bmp = null;
			BitmapFactory.Options options = null;
			Matrix matrix = new Matrix();
			
			try {
				boolean isChange = false;
				// With maxSize zero or less, options stays null, so the full image decodes and no
				// resize happens.
				if(maxSize > 0) {
					options = new BitmapFactory.Options();

					this.readBitmapOptions(options);

					// リサイズ比の計算
					options.inSampleSize = calculateInSampleSize(options, this.maxSize);
				}
				
				// 読み込み
				bmp = this.loadBitmap(options);
				// A null decode result makes this call throw, and the catch turns that into a null
				// result.
				int w = bmp.getWidth();
				int h = bmp.getHeight();
				
				// リサイズ用Matrix
				if(this.maxSize > 0 && (w > this.maxSize || h > this.maxSize)) {
					float scale;
					if(w > h) {
						scale = (float)this.maxSize / w;
					} else {
						scale = (float)this.maxSize / h;
					}
					
				    matrix.postScale(scale, scale);
					isChange = true;
				}
				
				// 回転用Matrix
				if(this.setRotateMatrix(matrix)) {
					isChange = true;
				}
				
				if(isChange) {
				    bmp = Bitmap.createBitmap(bmp, 0, 0, w, h, matrix, true);
				}
			} catch (Exception e) {
				return null;
			}
			
			// BitmapをPNGに変換＆Base64に変換
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.PNG, 100, bout);
			return Base64.encodeToString(bout.toByteArray(), Base64.NO_WRAP);
		}
		
		/**
		 * The bounds-only decode fills outWidth and outHeight without pixels, and clearing the
		 * flag lets loadBitmap reuse these options for a real decode. Each helper opens a fresh
		 * stream, since decoding consumes one.
		 */
		private void readBitmapOptions(BitmapFactory.Options options) throws Exception {
			options.inJustDecodeBounds = true;
			
			InputStream is = this.contentResolver.openInputStream(this.imageUri);
			BitmapFactory.decodeStream(is, null, options);
			is.close();
			
			options.inJustDecodeBounds = false;
		}
		
		private Bitmap loadBitmap(BitmapFactory.Options options) throws Exception {
			InputStream is = this.contentResolver.openInputStream(this.imageUri);
			Bitmap bmp = BitmapFactory.decodeStream(is, null, options);
			is.close();
			return bmp;
		}
		
		/**
		 * Returns false only for undefined or normal orientation. Any other value, even one
		 * outside this switch, returns true, so createBitmap runs.
		 */
		private boolean setRotateMatrix(Matrix matrix) throws Exception {
			InputStream is = this.contentResolver.openInputStream(this.imageUri);
			ExifInterface exif;
			try {
				exif = new ExifInterface(is);
			} finally {
				is.close();
			}
			
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			switch (orientation) {
				case ExifInterface.ORIENTATION_UNDEFINED:
				case ExifInterface.ORIENTATION_NORMAL:
					return false;
				
				case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
					matrix.postScale(-1, 1);
					break;

				case ExifInterface.ORIENTATION_FLIP_VERTICAL:
					matrix.postScale(1, -1);
					break;

				case ExifInterface.ORIENTATION_ROTATE_90:
					matrix.postRotate(90);
					break;

				case ExifInterface.ORIENTATION_ROTATE_180:
					matrix.postRotate(180);
					break;

				case ExifInterface.ORIENTATION_ROTATE_270:
					matrix.postRotate(-90);
					break;


				case ExifInterface.ORIENTATION_TRANSPOSE:
				    matrix.postRotate(-90);
				    matrix.postScale(1, -1);
				    break;

				case ExifInterface.ORIENTATION_TRANSVERSE:
				    matrix.postRotate(90);
				    matrix.postScale(1, -1);
				    break;
			}
			
			return true;
		}

		@Override
		protected void onPostExecute(final String result) {
			// Posts again to handler's thread and reports a null result as an empty string.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(listener != null)
						listener.onFinished(result == null ? "" : result);
				}
			});
		}
	}
}
