/*
 * Shows a dialog for choosing the account that contacts belong to: first a synthetic local entry,
 * then the accounts from EdoContactHelper.getContactAccounts. onCreate reads title, accountName
 * and accountType from saved state or the arguments, builds the list and works out which row to
 * pre-check. The adapter draws each row's name and type, with a radio button checked on that row.
 * Choosing the first row reports result 0 with null, any other row reports 0 with its Account, and
 * the footer button reports -2 with null before dismissing.
 */
package com.sytevia.ui30.fragment;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sytevia.contact.EdoContactHelper;
import com.sytevia.customcontrols.dialog.EdoBaseDialogFragment;
import com.sytevia.gear.R;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.utils.EdoUtilities;

import java.util.ArrayList;
import java.util.List;

public class EdoContactAccountListFragment extends EdoBaseDialogFragment
        implements OnClickListener, OnItemClickListener {

    static final String TAG = EdoContactAccountListFragment.class.getSimpleName();

    /**
     * Position 0 always holds the local placeholder Account, whose name and type are both the
     * localized "local" string; device accounts follow from position 1.
     */
    List<Account> accounts;
    /**
     * Index of the row shown as checked; it stays 0 when nothing matches, so the local entry is
     * checked by default.
     */
    int selectedPosition;
    IEdoDataCallback callback;
    String title;
    String accountName;
    String accountType;

    ContactAccountAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            accountName = savedInstanceState.getString("accountName");
            accountType = savedInstanceState.getString("accountType");
        }
        adapter = new ContactAccountAdapter();
        Context context = getActivity();
        List<Account> accts = EdoContactHelper.getContactAccounts(context);

        // The first entry stands for the local (device-only) account
        String localText = context.getString(R.string.local);
        accounts = new ArrayList<Account>();
        accounts.add(new Account(localText, localText));
        // An empty accountName, or one equal to the local label ignoring case, selects the local
        // row.
        if (TextUtils.isEmpty(accountName) || localText.equalsIgnoreCase(accountName)) {
            selectedPosition = 0;
        }
        for (int i = 0; i < accts.size(); i++) {
            Account account = accts.get(i);
            // A row is pre-selected only when both name and type match exactly, and
            // accounts.size() before the add is the index this account is about to take. Example:
            // with [local] already in the list and device accounts [A, B] where B matches,
            // selectedPosition becomes 2. If several accounts match, the last one wins.
            if (!TextUtils.isEmpty(account.name) && account.name.equals(accountName)) {
                if (!TextUtils.isEmpty(account.type) && account.type.equals(accountType)) {
                    selectedPosition = accounts.size();
                }
            }
            accounts.add(account);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("title", title);
        outState.putString("accountName", accountName);
        outState.putString("accountType", accountType);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The window width is 80% of the screen width, for example 720 pixels gives 576.
        int width = (int) (EdoUtilities.getScreenWidth(getActivity()) * 0.8F);
        getDialog().getWindow().setLayout(width, ListView.LayoutParams.WRAP_CONTENT);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_layout_action_sheet, container, false);
        TextView textView = (TextView) view.findViewById(R.id.dialog_layout_action_sheet_title_txt);
        if (TextUtils.isEmpty(title)) {
            textView.setText(R.string.select_account);
        } else {
            textView.setText(title);
        }
        Button buttonHeader = (Button) view.findViewById(R.id.dialog_layout_action_sheet_button1);
        Button buttonFooter = (Button) view.findViewById(R.id.dialog_layout_action_sheet_button2);
        // Only the footer button is wired, as a cancel; the header button is hidden.
        buttonFooter.setOnClickListener(this);
        buttonHeader.setVisibility(View.GONE);
        ListView listView = (ListView) view.findViewById(R.id.dialog_layout_action_sheet_list);
        listView.setOnItemClickListener(this);
        adapter = new ContactAccountAdapter();
        listView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (callback != null) {
            // -2 with null is the cancel result, the same code onItemClick sends for a negative
            // position.
            callback.callback(-2, null);
        }
        dismiss();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (callback != null) {
            // The local row is reported as a null account, so callers must read result 0 with null
            // as the device-only choice, not as a cancel.
            if (position == 0) {
                callback.callback(0, null);
            } else if (position > 0) {
                Account account = accounts.get(position);
                callback.callback(0, account);
            } else {
                callback.callback(-2, null);
            }
        }
        // Here the callback runs before dismissal.
        dismiss();
    }

    public void setCallback(IEdoDataCallback callback) {
        this.callback = callback;
    }

    class ContactAccountAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return accounts == null ? 0 : accounts.size();
        }

        @Override
        public Object getItem(int position) {
            return accounts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.item_simple_title_subtitle_single, parent, false);
            }

            RadioButton radioButton = (RadioButton) view.findViewById(R.id.item_calendar_checked);
            TextView titleText = (TextView) view.findViewById(R.id.item_calendar_display_name);
            TextView descriptionText = (TextView) view.findViewById(R.id.item_calendar_account_name);
            Account account = accounts.get(position);
            // Both states are set so a recycled row view does not keep an old check mark.
            if (selectedPosition == position) {
                radioButton.setChecked(true);
            } else {
                radioButton.setChecked(false);
            }
            // For the local placeholder, both lines show the same localized label.
            titleText.setText(account.name);

            descriptionText.setText(account.type);
            return view;
        }
    }
}
