/*
 * Shows a dialog listing the permissions passed in the launching intent so the user can connect
 * them one at a time, with an icon per entry reflecting its connection state. The activity reads
 * the extras and opens MyDialogFragment once; the fragment reads the activity's permissions,
 * taskType and dataService directly through its activity field. A tapped row goes to
 * PermissionManager.connect. On success the row is removed or the dialog is dismissed. Dismissing
 * the dialog always finishes the host activity, so the activity lives only as long as the dialog.
 */
package com.sytevia.ui30;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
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
import com.sytevia.recipe.Recipe;
import com.sytevia.services.IEdoDataService;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class PermissionsRequestActivity extends FragmentActivity {
    /**
     * Names of the permissions still to connect; the dialog removes entries from this list as they
     * succeed.
     */
    private List<String> permissions;
    /**
     * Recipe id read from "TASK_TYPE"; a value above zero turns on the check that ends the dialog
     * early once that recipe's discovery permissions are all connected.
     */
    private int taskType;
    IEdoDataService dataService;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without extras there is nothing to show, so the else branch finishes at once.
        Bundle bundle = getIntent().getExtras();
        if(bundle!=null)
        {
            this.permissions = bundle.getStringArrayList("permissions");
            this.taskType = bundle.getInt("TASK_TYPE");
            this.dataService = EdoApplication.getDataService();
            // The dialog is shown only on first creation, because on recreation the fragment
            // manager restores the existing dialog and a second show would stack a duplicate.
            if(savedInstanceState == null)
            {
                MyDialogFragment f = new MyDialogFragment();
                f.show(getSupportFragmentManager(),"permissions");
            }
        }else
        {
            finish();
        }

    }

	public static class MyDialogFragment extends DialogFragment implements
			android.view.View.OnClickListener, AdapterView.OnItemClickListener, Runnable {
		/**
		 * Set in onAttach; the adapter and click handlers read permissions, taskType and
		 * dataService through it.
		 */
		PermissionsRequestActivity activity;

		/**
		 * Set by onItemClick and cleared by run one second later, so rapid taps start at most one
		 * connect request per second.
		 */
		boolean requestPending;
		PermissionAdapter permissionAdapter;

		public MyDialogFragment() {
			super();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.setStyle(STYLE_NO_TITLE, R.style.edo_dialog_menu);
		}

		@Override
		public void onAttach(Activity _activity) {
			super.onAttach(_activity);
            activity = (PermissionsRequestActivity) _activity;
			permissionAdapter = new PermissionAdapter();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.fragment_permissions_request,
					null);

			v.findViewById(R.id.fragment_permission_request_cancle_btn)
					.setOnClickListener(this);

			TextView titleView = (TextView) v
					.findViewById(R.id.fragment_permission_request_title_txt);
			titleView.setText(R.string.request_permission);

			ListView listView = (ListView) v
					.findViewById(R.id.fragment_permission_request_list);
			listView.setOnItemClickListener(this);

			// Replaces the adapter made in onAttach; this is the instance bound to the list and
			// refreshed by onResume and the connect callback.
			permissionAdapter = new PermissionAdapter();
			listView.setAdapter(permissionAdapter);
			return v;
		}

		/**
		 * Cancel button: besides dismissing, it tells PermissionManager the multi-permission flow
		 * has ended.
		 */
		@Override
		public void onClick(View arg0) {
			this.dismiss();
            PermissionManager.getInstance().onMultiPermissionDestroyed();
		}

		/**
		 * Back or an outside touch goes through here, so it reports the same end of the flow as
		 * the cancel button.
		 */
		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
            PermissionManager.getInstance().onMultiPermissionDestroyed();
		}

		/**
		 * Rebuilds the rows on every resume so each icon re-reads its connection state from
		 * dataService.
		 */
		@Override
		public void onResume() {
			super.onResume();
			permissionAdapter.notifyDataSetChanged();
		}

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			if (requestPending == false) {
				requestPending = true;
				AQUtility.postDelayed(this, 1000);
                // The name is read now, while position still matches the list, because the
                // callback may remove entries before it runs.
                final String permission =  activity.permissions.get(position);
                EdoLog.v("PermissionsRequest", "request permission for " + permission);
				PermissionManager.getInstance().connect(permission,activity, new EdoPermissionCallback() {
                    @Override
                    public void callback(int rcode, HashMap<String, Object> result) {
                        // A zero rcode is handled as success; any other code only shows the
                        // result's "errorMessage", if present, and leaves the list unchanged.
                        if(rcode == 0)
                        {
                            //Check if all permissions are connected for current recipe if in multipermissions mode
                            if(activity.taskType>0){
                                // taskType is used as a recipe id; if that recipe reports its
                                // discovery permissions connected, the dialog closes even with
                                // rows left.
                                Recipe currentRecipe = activity.dataService.getRecipeById(activity.taskType);
                                if(currentRecipe!=null && currentRecipe.arePermissionsConnectedForDiscovery()){
                                    PermissionManager.getInstance().onMultiPermissionDestroyed();
                                    dismiss();
                                }
                            }
                            // With several rows left, the connected one is removed and the list
                            // redrawn; when it was the last, the dialog is dismissed, which also
                            // finishes the activity.
                            if (activity.permissions.size() > 1) {
                                activity.permissions.remove(permission);
                                permissionAdapter.notifyDataSetChanged();
                            } else {
                                dismiss();
                            }
                        }else
                        {
                            if(result!=null && result.containsKey("errorMessage"))
                            {
                                EdoDialogHelper.toast(result.get("errorMessage")+"");
                            }
                        }
                    }
                });
			}
		}

		/**
		 * Finishing here means every way the dialog closes (cancel, back, success) also ends the
		 * host activity.
		 */
		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			activity.finish();
		}

        @Override
        public void run() {
            requestPending = false;
        }

		class PermissionAdapter extends BaseAdapter {

			@Override
			public int getCount() {
				// A null list yields an empty dialog instead of a crash.
				return activity.permissions == null ? 0 : activity.permissions
						.size();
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
					convertView = activity.getLayoutInflater().inflate(
							R.layout.item_simple_text_with_icon, null);
				}

				final String permission = activity.permissions.get(position);

				TextView titleView = (TextView) convertView
						.findViewById(R.id.item_title);
				titleView.setText(permission);

                if("Yahoo".equals(permission))
                    titleView.setText("Yahoo! Mail");
                else
				    titleView.setText(permission);

				// The default of 2 applies when dataService is null, so the row falls into the
				// last branch and gets a greyscale icon.
				int connectionState = 2;
				if(activity.dataService!=null){
					int accountType = AccountUtils.getProviderType(permission);
					connectionState = activity.dataService.getConnectionState(accountType);
				}
				int selectedState = 0;
				String resIconName = null;
				// The icon name is the lower-cased permission plus a suffix: for a permission
				// "Abc" in state 3 the lookup is "abc_connection_expired", otherwise
				// "abc_connection". States 3 and 1 draw in colour; any other state draws in black
				// and white.
				if(connectionState == 3)
				{
					resIconName =  permission.toLowerCase(Locale.US) + "_connection_expired";
					selectedState = 1;
				}else if(connectionState == 1)
				{
					resIconName =  permission.toLowerCase(Locale.US) + "_connection";
					selectedState = 1;
				}else
				{
					resIconName =  permission.toLowerCase(Locale.US) + "_connection";
				}
				// If no drawable has that name the result is not positive and the icon view is
				// left unchanged, so a recycled row may keep its previous icon.
				int resIcon = EdoUtilities.getResId(resIconName,
						MyDialogFragment.this.getActivity(), R.drawable.class);
				if(resIcon>0)
				{
                    EdoImageView2 iconView = (EdoImageView2) convertView
                            .findViewById(R.id.item_icon);
                    iconView.setImageResource(resIcon);
                    iconView.setBlackWhite(selectedState == 0);
				}
				return convertView;
			}

			public PermissionAdapter() {
				super();
			}

		}
	}
}
