/*
 * Waits for the data service and for the activity to be resumed, then reads the invalid accounts
 * and lists them in a dialog with Reconnect and Cancel buttons. If there are none, it shows a
 * failure alert instead. loadAccounts is called from both onResume and the service callback, and
 * only the call that finds both conditions true does the work, a single time. Reconnect opens the
 * account screen for the shared provider when every account has the same type, and the
 * linked-accounts list otherwise. Any choice or cancel closes the activity.
 */
package com.sytevia.ui30;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sytevia.account.AccountUtils;
import com.sytevia.account.User;
import com.sytevia.customcontrols.dialog.EdoBaseDialogFragment;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.customcontrols.dialog.SimpleFragmentDialogCallback;
import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.utils.EdoUtilities;

import java.util.List;
import java.util.Locale;

public class ExpiredAccountListActivity extends FragmentActivity implements IEdoDataCallback {

    /**
     * Assigned only by callback() once the application delivers the service.
     */
    IEdoDataService dataService;
    /**
     * Null until loadAccounts runs; the dialog and its adapter read this field straight from the
     * activity.
     */
    List<User.AccountKeyInfo> invalidAccounts;
    /**
     * Set once the accounts are read, so later resumes do not reload them or show the dialog
     * again.
     */
    boolean accountsLoaded;
    boolean resumed;
    static class AccountViewHolder
    {
        ImageView typeIcon;
        TextView nameText;
        TextView statusText;
    }

    public static class MyDialogFragment extends EdoBaseDialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
        
        /**
         * Set in onAttach by a cast, so this fragment only works when hosted by
         * ExpiredAccountListActivity.
         */
        ExpiredAccountListActivity expiredActivity;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            expiredActivity = (ExpiredAccountListActivity) activity;
        }


        @Override
        public void onResume() {
            super.onResume();
            Dialog dialog = getDialog();
            if (dialog != null) {

                // The dialog is set to 80% of the screen width, e.g. 1080 px gives 864, with its
                // height wrapping the content.
                int width = (int) (EdoUtilities.getScreenWidth(getActivity()) * 0.8f);
                dialog.getWindow().setLayout(width,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.dialog_layout_action_sheet,
                    container, false);

            TextView titleText = (TextView) view
                    .findViewById(R.id.dialog_layout_action_sheet_title_txt);
            titleText.setText(R.string.reconnect_account);

            Button button1 = (Button) view
                    .findViewById(R.id.dialog_layout_action_sheet_button1);
            Button button2 = (Button) view
                    .findViewById(R.id.dialog_layout_action_sheet_button2);

            button2.setText("Cancel");
            button2.setOnClickListener(this);

            button1.setText("Reconnect");
            button1.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

            button1.setOnClickListener(this);

            ListView listView = (ListView) view
                    .findViewById(R.id.dialog_layout_action_sheet_list);
            listView.setOnItemClickListener(this);
            // The adapter holds the list reference as it is at view creation time.
            listView.setAdapter(new AccountListAdapter(expiredActivity,
                    expiredActivity.invalidAccounts));
            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                long arg3) {

        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.dialog_layout_action_sheet_button1) {
                // A dialog restored before the accounts reload has no list yet and ignores the tap.
                if (expiredActivity.invalidAccounts == null
                        || expiredActivity.invalidAccounts.isEmpty()) {
                    return;
                }
                // Every type is compared with the first one. For example, types [a, a] reconnect
                // type a directly, while [a, b] sends the user to the linked-accounts list.
                int type = expiredActivity.invalidAccounts.get(0).type;
                boolean shouldGoToLinkAccount = false;
                if (expiredActivity.invalidAccounts.size() > 1) {

                    for (int i = 1; i < expiredActivity.invalidAccounts.size(); i++) {
                        if (type != expiredActivity.invalidAccounts.get(i).type) {
                            shouldGoToLinkAccount = true;
                            break;
                        }
                    }
                }
                if (shouldGoToLinkAccount) {
                    startActivity(new Intent(expiredActivity,
                            LinkedAccountsActivity.class));
                } else {
                    // go to reconnection
                    Intent intent = new Intent(expiredActivity, AccountInfoActivity.class);
                    // The "account_id" extra carries the shared provider type value.
                    intent.putExtra("account_id", type);
                    startActivity(intent);
                }

                // The activity finishes after either destination opens, so going back skips this
                // screen.
                expiredActivity.finish();

            } else if (id == R.id.dialog_layout_action_sheet_button2) {
                expiredActivity.finish();
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            // Cancelling the dialog also closes the host activity, which shows only a loading
            // layout.
            expiredActivity.finish();
        }

    }

    /**
     * Only getView reads the list; getItem returns null and every id is 0.
     */
    static class AccountListAdapter extends BaseAdapter {
        List<User.AccountKeyInfo> accounts;
        FragmentActivity activity;

        public AccountListAdapter(FragmentActivity activity,
                List<User.AccountKeyInfo> accounts) {
            this.activity = activity;
            this.accounts = accounts;

        }

        @Override
        public int getCount() {
            // A null list shows as empty instead of throwing.
            return accounts == null ? 0 : accounts.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View gettingView, ViewGroup parent) {
            // Views and holders are created only when no recycled view is passed in; recycled
            // views reuse the holder stored in their tag.
            if (gettingView == null) {
                LayoutInflater inflater = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                gettingView = inflater
                        .inflate(R.layout.item_expired_account, parent, false);
                AccountViewHolder viewHolder = new AccountViewHolder();
                viewHolder.typeIcon = (ImageView) gettingView.findViewById(R.id.item_account_checking_type_icon);
                viewHolder.nameText = (TextView) gettingView
                        .findViewById(R.id.item_account_checking_name);
                viewHolder.statusText = (TextView) gettingView
                        .findViewById(R.id.item_account_status);
                gettingView.setTag(viewHolder);
            }
            User.AccountKeyInfo account = accounts.get(position);
            AccountViewHolder viewHolder = (AccountViewHolder) gettingView.getTag();
            viewHolder.nameText.setText(account.displayName);
            viewHolder.statusText.setText(R.string.expired);
            String accountType = AccountUtils.getProviderName(account.type);
            // Lowercasing with Locale.US keeps the resource name the same whatever the device
            // language. The drawable "<provider>_connection_expired" is then looked up by name
            // among the R.drawable fields.
            accountType = accountType.toLowerCase(Locale.US);
            int resId = EdoUtilities.getResId(accountType + "_connection_expired", activity, R.drawable.class);
            viewHolder.typeIcon.setImageResource(resId);
            return gettingView;
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A loading layout stays visible, with its text hidden, until the dialog or alert appears.
        setContentView(R.layout.dialog_layout_loading);
        findViewById(R.id.dialog_text).setVisibility(View.GONE);
        // the data service arrives through callback()
        EdoApplication.getDataService(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set before loadAccounts so a service that is already delivered is used
        // straight away.
        resumed=true;
        loadAccounts();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed=false;
    }

    @Override
    public void callback(final int errorCode, Object object) {
        // errorCode is not checked; if object is null, dataService stays null and loadAccounts
        // does nothing.
        dataService = (IEdoDataService) object;
        loadAccounts();
    }

    void loadAccounts()
    {
        // Whichever of onResume and callback() comes second passes this guard, so the order they
        // arrive in does not matter.
        if(accountsLoaded || !resumed)
        {
            return;
        }
        if(dataService!=null)
        {
            // Marked before the dialog is shown, so a resume while the dialog is up does not show
            // a second one.
            accountsLoaded=true;
            invalidAccounts = dataService.getInvalidAccount();
            if (invalidAccounts != null && invalidAccounts.size() > 0) {
                // A dialog restored after the activity is recreated is dismissed first, so only
                // one copy stays on screen.
                MyDialogFragment dialog = (MyDialogFragment) getSupportFragmentManager()
                        .findFragmentByTag("expired_accounts");
                if (dialog != null)
                    dialog.dismissAllowingStateLoss();

                new MyDialogFragment().show(getSupportFragmentManager(),
                        "expired_accounts");
            } else {
                // A null or empty list shows the failure alert, and its button closes the
                // activity.
                EdoDialogHelper.alert(ExpiredAccountListActivity.this,
                        getString(R.string.fail), null,
                        new SimpleFragmentDialogCallback() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                finish();
                            }
                        });
            }
        }
    }


    
}
