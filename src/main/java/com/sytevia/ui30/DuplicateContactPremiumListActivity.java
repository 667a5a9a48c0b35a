/*
 * Shows a list of contact names passed in the launching intent and opens the system contact screen
 * for the tapped one. The "ids" and "names" string arrays from the extras are read as parallel
 * arrays, one row per name. The id at the same index is used both to fetch the row's photo and, on
 * tap, to find the aggregate contact. Photos load on background tasks into a shared map that the
 * adapter reads each time a row is drawn.
 */
package com.sytevia.ui30;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sytevia.contact.EdoContactHelper;
import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.customcontrols.EdoImageView2;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.gear.R;
import com.sytevia.utils.EdoReporting;

import java.util.HashMap;

public class DuplicateContactPremiumListActivity extends BaseActivity implements OnItemClickListener {
	/**
	 * Raw contact ids, indexed the same way as contactNames; the adapter and the click handler
	 * read both by list position.
	 */
	String[] contactIds;
	String[] contactNames;
	/**
	 * Photos keyed by raw contact id; only non-null results are stored, so a row without a photo
	 * starts a new lookup each time it is bound.
	 */
	HashMap<String, Bitmap> photoCache;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EdoReporting.logEvent("S_DuplicateContactPremiumList");
		setContentView(R.layout.activity_list);
		Intent intent = getIntent();
		Bundle data = intent.getExtras();
		CommonTitle title = (CommonTitle) findViewById(R.id.activity_list_title);
		title.setTitle("Duplicate Contacts");
		// Without extras the list gets no adapter and the progress bar stays visible.
		if (data != null) {
			contactIds = data.getStringArray("ids");
			contactNames = data.getStringArray("names");
			photoCache = new HashMap<String, Bitmap>();
			ContactAdapter adapter = new ContactAdapter();
			ListView list = (ListView) findViewById(R.id.activity_list_list);
			list.setAdapter(adapter);
			list.setOnItemClickListener(this);
			findViewById(R.id.activity_list_progress_bar1).setVisibility(View.GONE);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		Cursor c = null;
		try {
			// Maps the raw contact id at this position to its aggregate contact id, skipping rows
			// flagged as deleted; an empty result means that raw contact is no longer there, which
			// leads to the alert below.
			c = getContentResolver().query(RawContacts.CONTENT_URI,
					new String[] { RawContacts.CONTACT_ID },
					RawContacts.DELETED + "=0 and " + RawContacts._ID + "=?", new String[] { contactIds[position] },
					null);

			if (c.moveToFirst()) {
				String contactId = c.getString(0);
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.withAppendedPath(Contacts.CONTENT_URI, contactId));
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				startActivity(intent);
			} else {
				EdoDialogHelper.alert(this, getString(R.string.contact_cannot_be_found),
						getString(R.string.contact_has_changed_msg));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}

	}

	class ContactAdapter extends BaseAdapter {

		public int getCount() {
			return contactNames == null ? 0 : contactNames.length;
		}

		public Object getItem(int position) {
			return contactNames[position];
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_contact_single, null);
			}
			TextView name = (TextView) convertView.findViewById(R.id.item_contact_single_title);
			EdoImageView2 photo = (EdoImageView2) convertView.findViewById(R.id.item_contact_single_profilepic);
			name.setText(contactNames[position]);
			final String contactId = contactIds[position];
			// A cached photo is shown at once; otherwise the row shows the placeholder and a
			// background task fetches the photo, and once it is stored the whole list is redrawn
			// so this row picks it up from the cache.
			if (photoCache.containsKey(contactId)) {
				photo.setImageBitmap(photoCache.get(contactId));
			} else {
				photo.setImageResource(R.drawable.emptyprofilepic);
				new AsyncTask<String, Void, Bitmap>() {

					protected Bitmap doInBackground(String... params) {
						return loadPhoto(params);
					}

					protected void onPostExecute(Bitmap result) {
						onPhotoLoaded(result);
					}

					protected Bitmap loadPhoto(String... params) {

						// Uses the captured contactId rather than params, so the lookup stays tied
						// to the row that started the task even if the view is later reused.
						return EdoContactHelper.getPhotoByRawContactId(contactId);
					}

					protected void onPhotoLoaded(Bitmap photo) {
						if (photo != null) {
							photoCache.put(contactId, photo);
							notifyDataSetChanged();
						}
					}
				}.execute(contactId);
			}
			return convertView;
		}

	}

}
