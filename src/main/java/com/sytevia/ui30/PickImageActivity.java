/*
 * Lets the user pick an image from a gallery chooser or a camera capture, runs it through a square
 * crop, and returns the cropped file's Uri to the caller. onCreate shows an action sheet whose
 * choice arrives in onClick, which starts the gallery or camera request. onActivityResult turns
 * either result into a crop request, then finishes with the crop output. The pendingImageUri field
 * carries the target file between these steps and survives recreation through the saved state.
 * Cancelling the sheet, a failed step or unmounted external storage ends with RESULT_CANCELED.
 */
package com.sytevia.ui30;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;

import com.androidquery.util.AQUtility;
import com.sytevia.customcontrols.dialog.EdoBaseDialogFragment;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;

import java.io.File;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PickImageActivity extends FragmentActivity implements EdoBaseDialogFragment.IFragmentDialogCallback {
	public static final String IMAGE_PATH = "image_path";
	
	static final String SIMPLE_NAME = PickImageActivity.class.getSimpleName();
	/**
	 * When false, onCreate skips the action sheet and opens the gallery chooser at once.
	 */
	boolean showPickerSheet = true;
	
	/**
	 * These are final compile-time constants so they can serve as case labels in onActivityResult.
	 */
	final int requestCodeDirect = 101;
	final int requestCodeCamera = 102;
	final int requestCodeCrop = 103;
	final int requestCodeGallery = 104;
	
	/**
	 * File Uri the running camera or crop activity writes to: the camera output until the crop
	 * starts, then the crop output. It is saved because this activity can be recreated while the
	 * other app is in front.
	 */
	Uri pendingImageUri;
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("pending_image_uri", pendingImageUri);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if( savedInstanceState != null ) {
			// Same key as onSaveInstanceState, so a result that arrives after recreation still
			// finds its target file.
			pendingImageUri = savedInstanceState.getParcelable("pending_image_uri");
		}
		
		boolean isExternalStorageAvail = Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
		if( isExternalStorageAvail ) {
			if( showPickerSheet ) {
				String[] options = new String[] { "From Gallery", "From Camera"};
				EdoDialogHelper.actionSheet(this, "Pick an Image", options, -1, this);
			} else {
				startActivityForResult(createGalleryIntent(), requestCodeGallery);
			}
		}else{
			EdoDialogHelper.alert(PickImageActivity.this, "No SD card found on this device", null, PickImageActivity.this);
		}
	}
	
	/**
	 * IFragmentDialogCallback start
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Indexes follow the options array: 0 is gallery and 1 is camera. Any other value ends the
		// activity as cancelled.
		if( which == 0 ) {
			startActivityForResult(createGalleryIntent(), requestCodeGallery);
			
		} else if( which == 1 ) {
			// The camera writes the full image to this temp file and does not return it in the
			// result, so the Uri must be remembered for the crop step.
			pendingImageUri = Uri.fromFile(new File(createImagePath(true)));
			startActivityForResult(createCameraIntent(pendingImageUri), requestCodeCamera);
			
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void cancel() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void dismiss() {
	}
	/**
	 * IFragmentDialogCallback end
	 */
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Stays null unless a crop or direct result succeeded, and null makes the method finish as
		// cancelled.
		Uri imageUri = null;
		
		if( resultCode == RESULT_OK ) {
			switch( requestCode ) {
				case requestCodeGallery:
				try {
					Uri originUri = data.getData();
					pendingImageUri = Uri.fromFile(new File(createImagePath(true)));
					startActivityForResult(createCropIntent(originUri, pendingImageUri), requestCodeCrop);
					// Returning keeps the activity open for the crop result. After an exception
					// the code breaks out with imageUri still null and cancels.
					return;
				} catch( Exception e ) {
					e.printStackTrace();
				} catch( OutOfMemoryError e ) {
					e.printStackTrace();
				}
				
				break;
				
				case requestCodeCamera:
				try {
					// The camera file becomes the crop source before pendingImageUri is reused for
					// the crop output.
					Uri originUri = pendingImageUri;
					pendingImageUri = Uri.fromFile(new File(createImagePath(true)));
					startActivityForResult(createCropIntent(originUri, pendingImageUri), requestCodeCrop);
					return;
				} catch( Exception e ) {
					e.printStackTrace();
				} catch( OutOfMemoryError e ) {
					e.printStackTrace();
				}
				
				break;
				
				case requestCodeDirect:
				case requestCodeCrop:
					imageUri = pendingImageUri;
				break;
			}
		}
		
		if( imageUri == null ) {
			setResult(RESULT_CANCELED);
			finish();
			
		} else {
			Intent intent = new Intent();
			intent.putExtra("image_path", imageUri);
			
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	/**
	 * Builds a name from the pattern: IMG_ plus 14 timestamp digits plus .jpg, with the AQuery
	 * temp dir's absolute path in front when fullPath is set. Second precision means two calls in
	 * the same second return the same name.
	 */
	static final String createImagePath(boolean fullPath) {
		long time = System.currentTimeMillis();
		Date date = new Date(time);
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMddHHmmss", Locale.getDefault());
		String name = null;
		if( fullPath ) {
			name = String.format("%s/%s.jpg", AQUtility.getTempDir().getAbsolutePath(), dateFormat.format(date));
		}else{
			name = String.format("%s.jpg", dateFormat.format(date));
		}
		
		return name;
	}
	
	static final Intent createGalleryIntent() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		intent.setType("image/*");
		
		return Intent.createChooser(intent, "Choose From Gallery");
	}
	
	/**
	 * EXTRA_OUTPUT makes the camera save to captureUri, so onActivityResult reads pendingImageUri
	 * and not the result data.
	 */
	static final Intent createCameraIntent(Uri captureUri) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
		
		return intent;
	}
	
	/**
	 * Asks for a 1:1 crop whose output side is the source's shorter dimension. For example, a
	 * 1200x800 source gives an 800x800 JPEG. With return-data false, the cropper writes to cropUri
	 * and does not return a bitmap.
	 */
	final Intent createCropIntent(Uri originUri, Uri cropUri) {
		Intent intent = null;
		
		int defaultSize = getImageSize(originUri);
		intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(originUri, "image/*");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		
		intent.putExtra("outputX", defaultSize);
		intent.putExtra("outputY", defaultSize);
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
		
		return intent;
	}
	
	@SuppressLint("InlinedApi")
	final int getImageSize(Uri imageUri) {
		int imageSize = 0;
		
		if( Build.VERSION.SDK_INT > 15 ) {
			Cursor cursor = null;
			try {
				String[] projection = new String[] {
					MediaStore.Images.Media.HEIGHT,
					MediaStore.Images.Media.WIDTH
				};
				
				cursor = getContentResolver().query(imageUri, projection, null, null, null);
				cursor.moveToFirst();
				
				int heightIndex = cursor.getColumnIndex(projection[0]);
				int widthIndex = cursor.getColumnIndex(projection[1]);
				
				imageSize = Math.min(cursor.getInt(heightIndex), cursor.getInt(widthIndex));
				
			} catch( Exception e ) {
				e.printStackTrace();
				
			} finally {
				if( cursor != null ) {
					cursor.close();
				}
			}
			
		} else {
			try {
				// java.net.URI gives the filesystem path that decodeFile needs, which holds for
				// file: Uris.
				URI fileURI = URI.create(imageUri.toString());
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// Only the bounds are decoded, so the dimensions are read without allocating pixel
				// memory.
				opt.inJustDecodeBounds = true;
				
				BitmapFactory.decodeFile(fileURI.getPath(), opt);
				imageSize = Math.min(opt.outHeight, opt.outWidth);
				
			} catch( Exception ex ) {
				ex.printStackTrace();
			}
		}
		
		if( imageSize < 100 ) {
			imageSize = 600;
		}
		return imageSize;
	}
}
