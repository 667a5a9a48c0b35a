/*
 * Shows the photos attached to one task as a list of rows, each holding up to five thumbnails: two
 * large on top and three small below. onCreate checks login, reads the task id and asks
 * EdoApplication for the data service. The service arrives in callback, which loads the task and
 * builds the list through loadPhotos. Tapping a photo opens PhotoViewerActivity at that photo's
 * index. The title bar's buttons share, open recipe details, complete, reject or open tips. Clicks
 * are rate-limited with the inherited clickLocked flag, and a rightward fling closes the screen.
 */
package com.sytevia.ui30;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.sytevia.customcontrols.CommonTaskDetailTitle;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.customcontrols.dialog.EdoLoadingDialogFragment;
import com.sytevia.customcontrols.dialog.SimpleFragmentDialogCallback;
import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.task.Task;
import com.sytevia.utils.EdoAppHelper;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.utils.QuickActionsHelper;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;

public class PhotoListActivity extends BaseSwipeCloseActivity implements
		View.OnClickListener, IEdoDataCallback {

	String taskId;
	/**
	 * When true, closeScreen returns to SmartTaskActivity, clearing activities above it, before
	 * finishing.
	 */
	boolean backToSmartList;
	AQuery aquery;
	EdoLoadingDialogFragment loadingDialog;
	IEdoDataService dataService;
	Task task;

	/**
	 * Each element is treated as a map with "thumb" and "src" URLs; null when the payload had no
	 * usable photo list.
	 */
	ArrayList<? extends Parcelable> photos;
	int margin;
	CommonTaskDetailTitle titleView;
	/**
	 * Dialog mode hides the title bar, and the adapter sizes photos from the window width instead
	 * of the screen width.
	 */
	boolean isDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a login or a started application the screen is replaced by the re-login flow and
		// no fields are set.
		if (EdoUtilities.isLogined() == false || EdoApplication.STARTED == false) {
			EdoAppHelper.reLogin(this);
		} else {
			setContentView(R.layout.activity_photo_list);

			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				taskId = bundle.getString("TASK_ID");
				backToSmartList = getIntent().getExtras().getBoolean(
						"backToSmartList");
				aquery = new AQuery(this);

				margin = (int) getResources().getDimension(R.dimen.margin_m);

				// The loading dialog stays up until callback receives the data service.
				loadingDialog = EdoDialogHelper.loading();
				loadingDialog.show(getSupportFragmentManager(), "loading");

				// The data service is delivered asynchronously through callback, since this
				// activity is the IEdoDataCallback passed here.
				EdoApplication.getDataService(this);
				titleView = (CommonTaskDetailTitle) findViewById(R.id.activity_top_photo_title);
				isDialog = bundle.getBoolean("dialog");

				if (isDialog == true) {
					ActivityUtils.makeDialog(this, this);
					titleView.setVisibility(View.GONE);
				}

			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		EdoApplication.setTaskIdOnView(taskId);
	}

	@Override
	public void callback(int type, Object data) {
		// The data object is cast to the service; the task lookup needs taskId, which onCreate set
		// from the extras.
		dataService = (IEdoDataService) data;
		task = dataService.getTaskById(taskId);
		if (task != null)
			loadPhotos();
		else {
			EdoDialogHelper.toast("Task not found!");
			closeScreen();
		}

		// Dismissed in both branches, including after closeScreen has started finishing the
		// activity.
		loadingDialog.dismiss();
	}

	@Override
	public void onClick(View v) {
		// While clickLocked is true, further clicks are ignored; clickUnlockRunnable clears it 1000 ms later.
		if (!clickLocked) {
			clickLocked = true;
			AQUtility.postDelayed(clickUnlockRunnable, 1000);
			int id = v.getId();
			if (id == R.id.common_task_detail_back_btn) {
				closeScreen();
			} else if (id == R.id.common_task_detail_btn1) {
				// share
				QuickActionsHelper.share(this, task.getShareContent(null),
						null);
			} else if (id == R.id.common_task_detail_btn2) {
				// recipe details
				Intent intent = new Intent(this, RecipeDetailActivity.class);
				intent.putExtra("TASK_ID", taskId);
				intent.putExtra("TASK_TYPE", task.taskType);
				startActivity(intent);
			} else if (id == R.id.common_task_detail_btn3) {
				// done
				EdoDialogHelper.confirm(this,
						"Move this card to the History view?",
						new SimpleFragmentDialogCallback() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// Only the positive button completes the task; dismissing the
								// confirm dialog leaves it unchanged.
								if (arg1 == DialogInterface.BUTTON_POSITIVE) {
									dataService.taskComplete(task);
									EdoDialogHelper.toast(R.string.done);
									closeScreen();
								}
							}
						});
			} else if (id == R.id.common_task_detail_btn4) {
				// reject
				EdoDialogHelper.confirm(this,
						R.string.are_you_sure_to_delete_this_task,
						new SimpleFragmentDialogCallback() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								if (arg1 == DialogInterface.BUTTON_POSITIVE) {
									// A false result shows a failure alert, whose button also
									// closes the screen, so the screen closes whether or not the
									// reject succeeded.
									boolean result = dataService.taskReject(
											task, true);
									if (result) {
										EdoDialogHelper.toast(R.string.done);
										closeScreen();
									} else {
										EdoDialogHelper
												.alert(PhotoListActivity.this,
														getString(R.string.fail),
														null,
														new SimpleFragmentDialogCallback() {
															@Override
															public void onClick(
																	DialogInterface arg0,
																	int arg1) {
																closeScreen();
															}
														});
									}
								}
							}
						});
			} else if (id == R.id.common_task_detail_tip_btn) {
				// view tips
				if (task != null) {
					// When no intent exists for the task, the tips button does nothing and the
					// screen stays open.
					Intent intent = ActivityUtils.getIntent(this, task);
					if (intent != null) {
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					}
				}
			}

		}
	}

	void loadPhotos() {

		try {
			// "photoIds" may be a JSON string, parsed into a list of maps, or an already-built
			// list used as is; a parse failure is printed and leaves photos null, giving an empty
			// list.
			Object photoIds = task.payload.get("photoIds");
			if (photoIds instanceof String) {
				EdoLog.d(TAG, "JSON:" + photoIds.toString());
				photos = (ArrayList) EdoUtilities.jsonMapper().readValue(
						photoIds.toString(),
						new TypeReference<ArrayList<HashMap<String, Object>>>() {
						});
			} else {
				photos = (ArrayList) photoIds;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		titleView.setOnClickListener(this);
		titleView.processTopbar(task);

		ListView listView = (ListView) findViewById(R.id.activity_top_photo_list);

		// An empty header view of height margin adds the top spacing, since each photo cell has
		// only left and bottom margins.
		View header = new View(this);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT, margin);
		header.setLayoutParams(params);
		listView.addHeaderView(header);
		listView.setAdapter(new PhotoGridAdapter());

	}

	/**
	 * Packs five photos into each list row, so row p shows photos 5p to 5p+4.
	 */
	class PhotoGridAdapter extends BaseAdapter implements
			android.view.View.OnClickListener {

		LinearLayout.LayoutParams largeParams;
		LinearLayout.LayoutParams largeParamsAlt;
		LinearLayout.LayoutParams smallParams;
		LinearLayout.LayoutParams smallParamsAlt;
		LinearLayout.LayoutParams lastParams;

		public PhotoGridAdapter() {

			// In dialog mode the width is the window width minus margin_s on each side; otherwise
			// it is the full screen width.
			int size = 0;
			if (isDialog == true) {
				int width = getWindow().getAttributes().width;
				size = width
						- getResources().getDimensionPixelSize(R.dimen.margin_s)
						* 2;

			} else
				size = EdoUtilities.getScreenWidth(PhotoListActivity.this);

			// Subtracting one margin per gap including the outer edges fits two large or three
			// small cells across: width 1080 and margin 16 give (1080-48)/2 = 516 and (1080-64)/3
			// = 338.
			int largePhotoSize = (size - margin * 3) / 2;
			int smallPhotoSize = (size - margin * 4) / 3;

			largeParams = new LinearLayout.LayoutParams(largePhotoSize, largePhotoSize);
			largeParams.setMargins(margin, 0, 0, margin);

			// The Alt and last fields hold the same LayoutParams objects as largeParams and
			// smallParams, so all large cells share one instance and all small cells share
			// another.
			largeParamsAlt = largeParams;

			smallParams = new LinearLayout.LayoutParams(smallPhotoSize, smallPhotoSize);
			smallParams.setMargins(margin, 0, 0, margin);

			smallParamsAlt = smallParams;
			lastParams = smallParamsAlt;

		}

		@Override
		public int getCount() {
			int count = 0;
			if (photos != null) {
				// Counts rows rounding up: 12 photos give 12/5 = 2 full rows plus one for the
				// remainder of 2, so 3 rows.
				count += photos.size() / 5;
				if (photos.size() % 5 > 0)
					count++;
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {

				convertView = getLayoutInflater().inflate(
						R.layout.item_top_photo_c2, null);

				PhotoViewHolder holder = new PhotoViewHolder();
				holder.rowTwo = convertView
						.findViewById(R.id.item_top_photo_row_two);
				holder.pic1 = (ImageView) convertView
						.findViewById(R.id.item_top_photo_pic1);
				holder.pic1.setLayoutParams(largeParams);

				holder.pic2 = (ImageView) convertView
						.findViewById(R.id.item_top_photo_pic2);
				holder.pic2.setLayoutParams(largeParamsAlt);

				holder.pic3 = (ImageView) convertView
						.findViewById(R.id.item_top_photo_pic3);
				holder.pic3.setLayoutParams(smallParams);

				holder.pic4 = (ImageView) convertView
						.findViewById(R.id.item_top_photo_pic4);
				holder.pic4.setLayoutParams(smallParamsAlt);

				holder.pic5 = (ImageView) convertView
						.findViewById(R.id.item_top_photo_pic5);
				holder.pic5.setLayoutParams(lastParams);

				holder.pic1.setOnClickListener(this);
				holder.pic2.setOnClickListener(this);
				holder.pic3.setOnClickListener(this);
				holder.pic4.setOnClickListener(this);
				holder.pic5.setOnClickListener(this);

				convertView.setTag(holder);
			}

			PhotoViewHolder holder = (PhotoViewHolder) convertView.getTag();
			// For 12 photos the last row (position 2) starts at index 10: pic1 and pic2 get photos
			// 10 and 11, pic3 finds no photo at 12, and the lower row is hidden.
			int index = position * 5;
			bindPhoto(holder.pic1, index);

			bindPhoto(holder.pic2, index + 1);
			// The lower row is shown only if its first slot has a photo; pic4 and pic5 are bound
			// only then.
			if (bindPhoto(holder.pic3, index + 2)) {
				bindPhoto(holder.pic4, index + 3);
				bindPhoto(holder.pic5, index + 4);
				holder.rowTwo.setVisibility(View.VISIBLE);
			} else
				holder.rowTwo.setVisibility(View.GONE);

			return convertView;
		}

		/**
		 * Returns false and hides the view when index is past the end; otherwise stores the index
		 * as the view's tag for onClick and starts loading the image.
		 */
		private boolean bindPhoto(ImageView iv, int index) {

			boolean result = true;

			if (photos.size() > index) {

				HashMap<String, Object> photo = (HashMap<String, Object>) photos
						.get(index);

				iv.setTag(index);
				// Clearing the bitmap first keeps a recycled row from showing the previous photo
				// while the new one loads.
				iv.setImageBitmap(null);
				iv.setVisibility(View.VISIBLE);

				String thumbUrl = (String) photo.get("thumb");

				// Without a thumbnail, the full "src" image is loaded scaled to the view's current
				// width; a thumbnail is loaded with target width 0. Both cases use memory and file
				// caching and fall back to no_photo.
				if (TextUtils.isEmpty(thumbUrl)) {
					String url = (String) photo.get("src");
					aquery.id(iv).image(url, true, true, iv.getWidth(),
							R.drawable.no_photo);
				} else {
					aquery.id(iv).image(thumbUrl, true, true, 0,
							R.drawable.no_photo);
				}

			} else {
				iv.setVisibility(View.GONE);
				result = false;
			}

			return result;
		}

		@Override
		public void onClick(View v) {

			if (!clickLocked) {
				clickLocked = true;
				AQUtility.postDelayed(clickUnlockRunnable, 1000);
				Intent intent = new Intent(PhotoListActivity.this,
						PhotoViewerActivity.class);
				intent.putExtra("TASK_ID", taskId);

				// The tag is the photo index set by bindPhoto; without it the viewer is started
				// with no "index" extra.
				if (v.getTag() != null) {
					intent.putExtra("index", (Integer) v.getTag());
				}
				startActivity(intent);
			}

		}

	}

	static class PhotoViewHolder {
		public View rowTwo;
		public ImageView pic1;
		public ImageView pic2;
		public ImageView pic3;
		public ImageView pic4;
		public ImageView pic5;
	}
	
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        // Only a fast rightward swipe closes the screen: more than 500 px/s horizontally, over 100
        // px to the right, with less than 100 px of vertical drift.
        if (velocityX > 500 && (e2.getX() - e1.getX()) > 100
                && Math.abs(e2.getY() - e1.getY()) < 100) {
            EdoLog.d(TAG, "fling");
            closeScreen();
        }

        // Returns true for every fling, whether or not it closed the screen.
        return true;
    }

	/**
	 * Shared by the back button, fling, task completion, rejection and the missing-task case.
	 */
	private void closeScreen() {
		if (backToSmartList) {
			Intent intent = new Intent(PhotoListActivity.this,
					SmartTaskActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		PhotoListActivity.this.finish();
	}


}
