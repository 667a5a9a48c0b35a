/*
 * Lists account connections the user can add, drawing each row's icon in color or grayscale
 * according to the data service's connection state. The fragment is built through create, which
 * stores a title and the permission names as arguments; onCreate reads them back, or reads the
 * saved state, and fetches the data service. Tapping a row either opens AccountInfoActivity for
 * that account or asks PermissionManager to connect it, then closes the dialog. A one-second
 * guard, cleared by the fragment's own run method, ignores taps that follow too quickly.
 */
package com.sytevia.ui30.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.sytevia.account.AccountUtils;
import com.sytevia.account.EdoPermissionCallback;
import com.sytevia.account.PermissionManager;
import com.sytevia.customcontrols.EdoImageView2;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.services.IEdoDataService;
import com.sytevia.ui30.AccountInfoActivity;
import com.sytevia.utils.EdoUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class PermissionRequestFragment extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener, Runnable {
	
	String title;
	
	/**
	 * Permission names, one row each; a tapped name is passed on as the account type.
	 */
	ArrayList<String> permissions;

	PermissionAdapter adapter;
	IEdoDataService dataService;
	
	/**
	 * Set on each accepted tap and cleared by run one second later.
	 */
	boolean requestPending;
	
	/**
	 * Packs the title and names into the arguments so they survive recreation; an empty title
	 * later falls back to a default heading in onCreateView.
	 */
	public static PermissionRequestFragment create(String title, ArrayList<String> permissions)
	{
		PermissionRequestFragment fragment = new PermissionRequestFragment();
		
		Bundle bundle=new Bundle();
		bundle.putString("title", title);
		bundle.putStringArrayList("permissions", permissions);
		fragment.setArguments(bundle);
		
		return fragment;
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("title", title);
		outState.putStringArrayList("permissions", permissions);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(savedInstanceState == null)
			savedInstanceState = this.getArguments();

		if(savedInstanceState != null) {
			title = savedInstanceState.getString("title");
			permissions = savedInstanceState.getStringArrayList("permissions");
		}

		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.edo_dialog_menu);
		
		// May be null; the click handler and the adapter then skip the state lookup.
		dataService = EdoApplication.getDataService();
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View layout = inflater.inflate(R.layout.fragment_permissions_request, null);
		
		View cancleBtn	= layout.findViewById(R.id.fragment_permission_request_cancle_btn);
		cancleBtn.setOnClickListener(this);
		TextView txtTitle = (TextView) layout.findViewById(R.id.fragment_permission_request_title_txt);
		if(TextUtils.isEmpty(title))
			title = "Add Connection(s)";
		txtTitle.setText(title);
		
		// adapter
		ListView listPermissions = (ListView) layout.findViewById(R.id.fragment_permission_request_list);
		listPermissions.setOnItemClickListener(this);
		adapter = new PermissionAdapter();
		listPermissions.setAdapter(adapter);
		
		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Redraws the rows so connection states that changed while the dialog was in the
		// background, for example on the account screen, show up.
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// in order to restrict the continuous click, disable it for 1 second
		if(requestPending)
			return;

		requestPending = true;
		// This fragment is posted as the Runnable, so run executes after 1000 ms, clears the flag
		// and accepts taps again.
		AQUtility.postDelayed(this, 1000);
		
		final String permission = permissions.get(position);
		final FragmentActivity activity = getActivity();
		
		if(dataService != null) {
			int providerType = AccountUtils.getProviderType(permission);
			int connectionState = dataService.getConnectionState(providerType);
			
			// Any state other than 2 sends the user to the account screen with the name as
			// "account_type"; only state 2, or having no data service, goes on to connect
			// directly.
			if(connectionState != 2) {
				Intent intent = new Intent(activity, AccountInfoActivity.class);
				intent.putExtra("account_type", permission);
				activity.startActivity(intent);
				
				this.dismiss();
				return;
			}
		}

		// The callback refreshes the list on status 0, otherwise shows the "errorMessage" entry as
		// a toast, and closes the dialog in both cases.
		PermissionManager.getInstance().connect(permission, activity, new EdoPermissionCallback() {
			@Override
			public void callback(int status, HashMap<String, Object> result) {
				if(status == 0) {
					adapter.notifyDataSetChanged();
				}
				else if(result != null && result.containsKey("errorMessage")) {
					EdoDialogHelper.toast(""+result.get("errorMessage"));
				}
				
				PermissionRequestFragment.this.dismiss();
			}
		});
	}

	@Override
	public void onClick(View viw) {
		this.dismiss();
	}


	class PermissionAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return permissions == null ? 0 : permissions.size();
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
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				LayoutInflater inflater = getActivity().getLayoutInflater();
				view = inflater.inflate(R.layout.item_simple_text_with_icon, null);
			}
			
			String permission = permissions.get(position);
			
			TextView txtName = (TextView) view.findViewById(R.id.item_title);
			txtName.setText(permission);
			
			// One name gets a friendlier display label; all others are shown as given.
			if("Yahoo".equals(permission)) {				// user friendly name
				txtName.setText("Yahoo! Mail");
			}
			else {
				txtName.setText(permission);
			}
			
			// Without a data service, the state stays 2, which falls to the last branch and draws
			// the icon in grayscale.
			boolean connected = true;
			int connectionState = 2;
			if(dataService != null) {
				int providerType = AccountUtils.getProviderType(permission);
				connectionState = dataService.getConnectionState(providerType);
			}
			
			// Icon names derive from the lowercased permission: "Abc" gives "abc_connection", and
			// state 3 gives "abc_connection_expired"; states 1 and 3 count as connected and are
			// drawn in color.
			String iconSelected = permission.toLowerCase(Locale.US) + "_connection";
			String iconNormal = iconSelected;
			
			if(connectionState == 3) {
				connected = true;
				iconSelected =permission.toLowerCase(Locale.US) + "_connection_expired";
				iconNormal = iconSelected;
			}
			else if(connectionState == 1) {
				connected = true;
				iconSelected = permission.toLowerCase(Locale.US) + "_connection";
				iconNormal = iconSelected;
			}
			else {
				connected = false;
				iconSelected = permission.toLowerCase(Locale.US) + "_connection";
				iconNormal = iconSelected;
			}
	        
			// Only a positive resource id is applied, so a name with no matching drawable leaves
			// the icon view unchanged.
			int resIcon = EdoUtilities.getResId(iconNormal, getActivity(), R.drawable.class);
			if(resIcon > 0) {
				EdoImageView2 imageIcon = (EdoImageView2) view.findViewById(R.id.item_icon);
				imageIcon.setImageResource(resIcon);
				imageIcon.setBlackWhite(!connected);
			}
			
			return view;
		}
	}
	
	@Override
	public void run() {
		requestPending = false;
	}
}
