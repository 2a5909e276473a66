/*
 * Starts the system gallery picker or the camera for an Activity and reports the chosen image's
 * URI string, or a cancel, through ImagePickerListener. The constructor registers a result
 * callback with ActivityResultListenerManager, and dispose removes it. open or openCamera must run
 * first, since they set the Handler and ContentResolver that the callback uses. For the camera,
 * openCamera inserts an empty MediaStore entry whose URI serves as both the capture target and the
 * fallback result.
 */
package jp.valdefen.imagepicker;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import jp.valdefen.common.ActivityResultListenerManager;

public class ImagePicker {
	/**
	 * The two request codes let the shared result callback ignore results meant for other callers
	 * and tell the gallery from the camera.
	 */
	private static final int REQUEST_IMAGE_PICK = 0x51c0;	
	private static final int REQUEST_CAMERA_PICK = 0x51c1;
	
	public interface ImagePickerListener {
		public void onPicked(String data);
		public void onCancel();
	}
	
	private ContentResolver contentResolver;
	private ImagePickerListener imagePickerListener;
	private Uri saveUri;
	private Handler handler;

	ActivityResultListenerManager.IActivityResultListener listener = new ActivityResultListenerManager.IActivityResultListener() {
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			if(requestCode != REQUEST_IMAGE_PICK  && requestCode != REQUEST_CAMERA_PICK)
				return;
			
			if(resultCode == Activity.RESULT_OK) {
				Uri uri = null;
				
				if(data != null)
					uri = data.getData();
				
				// カメラから取得した場合、dataがnullのため保存URIを利用
				if(requestCode == REQUEST_CAMERA_PICK && uri == null)
					uri = saveUri;
			
				// With no picked uri and no saved camera uri nothing was picked, so it is reported
				// as a cancel.
				if(uri == null) {
					// Re-entering with RESULT_CANCELED runs the cancel branch, which also deletes
					// the camera entry.
					onActivityResult(requestCode, Activity.RESULT_CANCELED, data);
					return;
				}
				final String uriString = uri.toString();
				
				// Callbacks are posted to the Handler created in open or openCamera, so they run
				// on that thread after this method returns.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(imagePickerListener != null)
							imagePickerListener.onPicked(uriString);
					}
				});
			} else {
				// A cancelled capture leaves the entry inserted by openCamera empty, so it is removed.
				if(requestCode == REQUEST_CAMERA_PICK && saveUri != null)
					contentResolver.delete(saveUri, null, null);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(imagePickerListener != null)
							imagePickerListener.onCancel();
					}
				});
			}
		}
	};
	
	public ImagePicker() {
		ActivityResultListenerManager.addListener(this.listener);
	}
	
	/**
	 * After dispose the callback is unregistered, and the picker needs open or openCamera again
	 * before use.
	 */
	public void dispose() {
		ActivityResultListenerManager.removeListener(this.listener);
		this.contentResolver = null;
		this.imagePickerListener = null;
		this.handler = null;
	}
	
	public void setImagePickerListener(ImagePickerListener l) {
		this.imagePickerListener = l;
	}
	
	public void open(Activity activity) {
		this.handler = new Handler();
		
		contentResolver = activity.getContentResolver();
		
		Intent i = new Intent();
		i.setType("image/*");
		i.setAction(Intent.ACTION_PICK);
		activity.startActivityForResult(i, REQUEST_IMAGE_PICK);
	}
	
	public void openCamera(Activity activity) {
		this.handler = new Handler();
		
		contentResolver = activity.getContentResolver();
		
		String filename = System.currentTimeMillis() + ".jpg";
		ContentValues values = new ContentValues();
		values.put(android.provider.MediaStore.Images.Media.TITLE, filename);
		values.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// The camera writes its image to this entry through EXTRA_OUTPUT, and saveUri is kept for
		// the result callback.
		saveUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		i.putExtra(MediaStore.EXTRA_OUTPUT, saveUri);
		activity.startActivityForResult(i, REQUEST_CAMERA_PICK);
	}
	



}
