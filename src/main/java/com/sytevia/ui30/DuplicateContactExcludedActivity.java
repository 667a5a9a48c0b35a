/*
 * Lists the contacts stored as excluded from duplicate detection and lets the user delete chosen
 * entries. onCreate requests the data service, and callback receives it asynchronously, loads the
 * excluded records from EdoContactDuplicateExcludedDAL and builds the list. Deleting entries sets
 * hasChanges. Leaving through back or the title image then asks the service to rerun local
 * discovery, but only if something was deleted.
 */
package com.sytevia.ui30;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.dal.EdoContactDuplicateExcludedDAL;
import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.ui30.adapter.DuplicateContactIgnoreAdapter;
import com.sytevia.utils.EdoReporting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class DuplicateContactExcludedActivity extends BaseActivity implements View.OnClickListener, IEdoDataCallback {

	ListView contactList;
	IEdoDataService dataService;
	DuplicateContactIgnoreAdapter adapter;
	boolean hasChanges;
	ArrayList<ContentValues> excludedContacts;

	View selectAllButton;
	View unselectAllButton;

	Button deleteButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EdoReporting.logEvent("S_DuplicateContactExcluded");
		setContentView(R.layout.activity_duplicate_contact_excluded);
		contactList = (ListView) findViewById(R.id.activity_duplicate_contact_ignore_list);
		((CommonTitle) findViewById(R.id.activity_duplicate_contact_ignore_title)).setLeftImgCallback(this);
		EdoApplication.getDataService(this);
	}

	@Override
	public void callback(int type, Object data) {
		// The service arrives after onCreate returns, so the activity may already be destroyed by
		// then.
		if (destroyed) {
			return;
		}
		dataService = (IEdoDataService) data;
		adapter = new DuplicateContactIgnoreAdapter(this, dataService);
		Map<String, ContentValues> map = EdoContactDuplicateExcludedDAL.query();
		excludedContacts = new ArrayList<ContentValues>(map.values());
		adapter.setData(excludedContacts);
		// The header and footer exist only when there are records, so an empty table shows just
		// the empty view. deleteButton is assigned only here, so showFooter relies on this branch
		// having run.
		if (excludedContacts.size() > 0) {
			View header = getLayoutInflater().inflate(R.layout.item_contact_duplicate_select_unselect_header, null);
			selectAllButton = header.findViewById(R.id.item_duplicate_contact_header_select_btn);
			unselectAllButton = header.findViewById(R.id.item_duplicate_contact_header_unselect_btn);

			selectAllButton.setOnClickListener(this);
			unselectAllButton.setOnClickListener(this);
			View footer = getLayoutInflater().inflate(R.layout.item_footer_button, null);
			deleteButton = (Button) footer.findViewById(R.id.item_footer_button);
			deleteButton.setText("Delete");
			deleteButton.setOnClickListener(this);
			// Header and footer are added before setAdapter below, an order that older ListView
			// versions require.
			contactList.addHeaderView(header);
			contactList.addFooterView(footer);
			// The Delete button starts hidden and is revealed through showFooter.
			deleteButton.setVisibility(View.GONE);
		}
		contactList.setEmptyView(findViewById(R.id.activity_duplicate_contact_ignore_empty_list));
		contactList.setAdapter(adapter);

	}

	@Override
	public void onBackPressed() {
		finishAndNotify();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.common_title_left_img) {
			finishAndNotify();
		} else if (id == R.id.common_title_right_img) {

		} else if (id == R.id.item_footer_button) {
			// Each checked record is deleted from storage by its "_id" and removed from the
			// adapter's own collection. For example, with 3 records and 2 checked, this makes 2
			// DAL deletes and the list keeps 1 row.
			Collection<ContentValues> toBeDeletedItems = adapter.getCheckedItems();
			Collection<ContentValues> data = adapter.getData();
			hasChanges = true;
			for (ContentValues cv : toBeDeletedItems) {
				EdoContactDuplicateExcludedDAL.delete(cv.getAsString("_id"));
				data.remove(cv);
			}
			deleteButton.setVisibility(View.GONE);
			// Selection is cleared before the refresh, so no stale checks remain on the surviving
			// rows.
			adapter.selectAll(false);
			adapter.notifyDataSetChanged();
		} else if (id == R.id.item_duplicate_contact_header_select_btn) {
			adapter.selectAll(true);
		} else if (id == R.id.item_duplicate_contact_header_unselect_btn) {
			adapter.selectAll(false);
		}
	}

	public void showFooter(boolean show) {
		if (show) {
			deleteButton.setVisibility(View.VISIBLE);
		} else {
			deleteButton.setVisibility(View.GONE);
		}
	}

	/**
	 * dataService is null if the user leaves before the service callback, and in that case no
	 * rediscovery is requested.
	 */
	private void finishAndNotify() {
		if (dataService != null && hasChanges) {
			dataService.discoverLocal(1);
		}
		finish();
	}
}
