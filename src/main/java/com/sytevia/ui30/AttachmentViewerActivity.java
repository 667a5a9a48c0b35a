/*
 * Shows a file named by the intent extras "fileName", "filePath" and "type". Plain text is read on
 * a background thread into a scrolling TextView. Images within the size limits go to a zoomable
 * PhotoView, while larger ones, or ones that run out of memory, are sent to an external viewer and
 * this activity finishes. The title's right image opens a share picker that attaches the file, and
 * a long press on the photo offers to save it to the gallery.
 */
package com.sytevia.ui30;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.customcontrols.dialog.EdoLoadingDialogFragment;
import com.sytevia.customcontrols.dialog.SimpleFragmentDialogCallback;
import com.sytevia.gear.R;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.ui30.fragment.EdoShareFragment;
import com.sytevia.utils.EdoIOUtilities;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;

import java.io.File;

import uk.co.senab.photoview.PhotoView;

public class AttachmentViewerActivity extends BaseActivity implements View.OnClickListener,View.OnLongClickListener
{
	String fileName;
	String filePath;
	String mimeType;
	/**
	 * Assigned only on the image path, which is also the only path that attaches the long-click
	 * listener reading it.
	 */
	File file;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attachment_viewer);

		
		final CommonTitle title = (CommonTitle) findViewById(R.id.activity_attachment_viewer_title);
		// Taps on the title's right image are delivered to onClick below.
		title.setRightImgCallback(this);
		
		FrameLayout container = (FrameLayout)findViewById(R.id.activity_attachment_viewer_container);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		Bundle bundle = getIntent().getExtras();
		try {
			if (bundle != null) {
				fileName = bundle.getString("fileName");
				filePath = bundle.getString("filePath");
				mimeType = bundle.getString("type");
				title.setTitle(fileName);
				
				if ("text/plain".equals(mimeType)) {
					final TextView textView = new TextView(this);
					// lets the text scroll
					textView.setMovementMethod(ScrollingMovementMethod.getInstance()); 
					textView.setScrollbarFadingEnabled(true);
					textView.setTextColor(getResources().getColor(R.color.edo_gray_dark_text));
					container.addView(textView, lp);

					// The loading dialog is shown in onPreExecute and dismissed in showText once
					// the text is set; readText runs off the main thread.
					final EdoLoadingDialogFragment loadingDialog = EdoDialogHelper.loading();
					new AsyncTask<String, Void, String>() {

						@Override
						protected String doInBackground(String... params) {
							return readText(params);
						}

						@Override
						protected void onPostExecute(String result) {
							showText(result);
						}

						@Override
						protected void onPreExecute() {
							loadingDialog.show(getSupportFragmentManager(), "loading");
						}

						protected void showText(String result) {
							textView.setText(result);
							loadingDialog.dismiss();
						}

						protected String readText(String... params) {

							String result = EdoIOUtilities.readTextFile(params[0]);
							return result;
						}
					}.execute(filePath);

				} else if ("image/*".equals(mimeType)) {

					file = new File(filePath);
					Uri uri = Uri.fromFile(file);
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Bounds-only decoding fills outWidth and outHeight without allocating pixel
					// memory, so the size check is cheap.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(filePath, options);
					// large images are handed to an external viewer
					if ((options.outHeight > 1000 && options.outWidth > 1000)
							|| options.outHeight > 2000
							|| options.outWidth > 2000)
					{
						// Example: 1500x1200 (both over 1000) and 2100x500 (width over 2000) go
						// external, while 1800x900 stays in-app.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						uri = Uri.fromFile(file);
						intent.setDataAndType(uri, mimeType);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

						AttachmentViewerActivity.this.startActivity(intent);
						// Finishing removes the empty viewer so returning from the external app
						// skips it.
						AttachmentViewerActivity.this.finish();
					} else {

						try {
							PhotoView photoView = new PhotoView(this);
							photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
							container.addView(photoView, lp);
							photoView.setImageURI(uri);
							photoView.setOnLongClickListener(this);
						} catch (Exception e) {
							e.printStackTrace();
							EdoDialogHelper.alert(this, "Can't open this image.");
						} catch (OutOfMemoryError e) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							uri = Uri.fromFile(file);
							intent.setDataAndType(uri, mimeType);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

							AttachmentViewerActivity.this.startActivity(intent);
							AttachmentViewerActivity.this.finish();
						} 
					}

				} else {
					EdoLog.e(TAG, "un-supported type:" + mimeType);
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_title_right_img:
			EdoShareFragment fragment = new EdoShareFragment();
			Bundle options = new Bundle();
			options.putString("title", "Share via");
			if ("image/*".equals(mimeType)) {
				options.putString("minetype", mimeType);
			} else {
				options.putString("minetype", "application/octet-stream");
			}
			fragment.setArguments(options);
			fragment.setCallback(new IEdoDataCallback() {

				@Override
				public void callback(int error, Object data) {
					Intent sendIntent = (Intent) data;

					sendIntent.putExtra(
							Intent.EXTRA_STREAM,
							Uri.fromFile(new File(filePath)));
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing");
				}
			});
			fragment.show(getSupportFragmentManager(), "action_picker");
			break;
		default:
			break;
		}
	}
	@Override
	public boolean onLongClick(View v) {
		// The prompt appears only if the file still exists; returning true consumes the long press
		// either way.
		if(file.exists()){
			EdoDialogHelper.confirm(this, "Save Photo to Gallery", null, new SimpleFragmentDialogCallback(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which==DialogInterface.BUTTON_POSITIVE){
						try {
							// insertImage copies the file into the media store with a title of
							// "Sytevia-" plus a short form of the current date; any failure is
							// only printed.
							MediaStore.Images.Media.insertImage(AttachmentViewerActivity.this.getContentResolver(),
					                filePath, "Sytevia-"+EdoUtilities.dateShortString(System.currentTimeMillis()), "Sytevia attachment photos");
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
				}
			});
		}
		return true;
	}
}
