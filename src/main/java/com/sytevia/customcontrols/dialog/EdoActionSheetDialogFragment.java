/*
 * Shows a titled list of options in a dialog fragment and reports the user's choice through the
 * inherited callback. onCreate fills the fields from creation arguments or saved state, and
 * onCreateView builds the list and buttons from those fields. The adapter and the click handlers
 * share selectedPositions as the one record of which rows are checked. In single-choice mode a row
 * tap dismisses the dialog and reports the row index at once; in multi-choice mode taps toggle
 * rows and a button reports the end. onSaveInstanceState writes the same keys onCreate reads, so
 * the two must change together.
 */
package com.sytevia.customcontrols.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.sytevia.gear.R;
import com.sytevia.utils.EdoUtilities;

import java.util.HashSet;

public class EdoActionSheetDialogFragment extends EdoBaseDialogFragment implements OnClickListener,OnItemClickListener {

    String title;
    String positiveStr;
    String negativeStr;
    String[] options;
    int itemLayoutId;
    SelectionAdapter adapter;
    boolean singleChoice; // single/multi choice
    /**
     * Row indices currently checked. In single-choice mode it holds one entry, which is -1 when
     * the caller passed no selection; -1 matches no row.
     */
    HashSet<Integer> selectedPositions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence; creation arguments are read only on first creation, when
        // no state was saved.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        
        selectedPositions = new HashSet<Integer>();
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            positiveStr = savedInstanceState.getString("positiveStr");
            negativeStr = savedInstanceState.getString("negativeStr");
            options = savedInstanceState.getStringArray("options");
            itemLayoutId = savedInstanceState.getInt("resourceId");
            // A missing key defaults to single choice, which EdoDialogHelper.actionSheet relies on
            // because it never sets singleChoice.
            singleChoice = savedInstanceState.getBoolean("singleChoice", true);
            if (singleChoice) {
                // A restored state stores "selection" as an int array; creation arguments use an int.
                int[] saved = savedInstanceState.get("selection") instanceof int[]
                        ? savedInstanceState.getIntArray("selection")
                        : new int[] { savedInstanceState.getInt("selection") };
                for (int selection:saved) {
                    selectedPositions.add(selection);
                }
            }
            else {
                int[] selections = savedInstanceState.getIntArray("selection");
                for (int position:selections) {
                    selectedPositions.add(position);
                }
            }
        }
        
    }

    @Override
    public void onResume() {
        super.onResume();
        // Uses 80% of the screen width, with the int cast dropping the fraction; for example 1080
        // gives 864.
        int width = (int)(EdoUtilities.getScreenWidth(getActivity()) * 0.8f);
        getDialog().getWindow().setLayout(width, LayoutParams.WRAP_CONTENT);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_layout_action_sheet, container, false);

        TextView titleText = (TextView) view.findViewById(R.id.dialog_layout_action_sheet_title_txt);
        if (TextUtils.isEmpty(title)) {
            titleText.setVisibility(View.GONE);
        }
        else {
            titleText.setText(title);
        }

        Button positiveButton = (Button) view.findViewById(R.id.dialog_layout_action_sheet_button1);
        Button negativeButton = (Button) view.findViewById(R.id.dialog_layout_action_sheet_button2);
        // The negative button is always shown and wired; without negativeStr it keeps the layout's
        // own text.
        if (!TextUtils.isEmpty(negativeStr)) {
        	negativeButton.setText(negativeStr);
        }
        negativeButton.setOnClickListener(this);
        // The positive button appears only when positiveStr is set, as actionSheetMulti does, so
        // single-choice sheets get only the negative button.
        if (TextUtils.isEmpty(positiveStr)) {
            positiveButton.setVisibility(View.GONE);
        }
        else {
            positiveButton.setText(positiveStr);
            positiveButton.setOnClickListener(this);
        }
        
        // getInt returns 0 for a missing resourceId, so 0 selects the platform single-choice row;
        // the chosen id is what onSaveInstanceState later stores.
        if (itemLayoutId == 0) {
            itemLayoutId = android.R.layout.simple_list_item_single_choice;
        }

        ListView listview = (ListView) view.findViewById(R.id.dialog_layout_action_sheet_list);  
        listview.setOnItemClickListener(this);
        
        adapter = new SelectionAdapter(getActivity(),
                itemLayoutId, options);
        listview.setAdapter(adapter);

        return view;
    }

    public Dialog onCreateDialog1(Bundle savedInstanceState) {

        int selection = -1;
        if (selectedPositions.size() > 0) {
            selection = selectedPositions.iterator().next();
        }

        AlertDialog dlg = new AlertDialog.Builder(
                getActivity()).setTitle(title).setIcon(
                android.R.drawable.ic_dialog_info)
                .setSingleChoiceItems(options, selection,
                        new DialogInterface.OnClickListener() {

                            public void onClick(
                                    DialogInterface dialog, int whichButton) {
                                dismiss();
                                if (callback != null)
                                callback.onClick(dialog, whichButton);
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        callback).create();

        return dlg;
    }
    

    @Override
    public void onSaveInstanceState(Bundle arg0) {
        super.onSaveInstanceState(arg0);
        arg0.putString("title", title);
        // Selections are saved as an int array even in single-choice mode, which is why onCreate
        // checks the stored value's type.
        arg0.putIntArray("selection", getSelections());
        arg0.putStringArray("options", options);
        arg0.putInt("resourceId", itemLayoutId);
        arg0.putString("positiveStr", positiveStr);
        arg0.putString("negativeStr", negativeStr);
        arg0.putBoolean("singleChoice", singleChoice);
    }
    
    /**
     * Row check marks come from selectedPositions rather than from ListView choice state, so
     * changing the set and refreshing the adapter is enough to redraw them.
     */
    class SelectionAdapter extends ArrayAdapter<String> {
        
        public SelectionAdapter(Context context, int resource, String[] objects) {
            super(context, resource, objects);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // Only CheckedTextView rows get a check mark; a custom itemLayoutId with another root
            // view shows text only.
            if (view instanceof CheckedTextView) {
                ((CheckedTextView)view).setChecked(selectedPositions.contains(position));
            }
            return view;
        }
        
    }


    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (singleChoice) {
            // Single choice replaces the selection with the tapped row and passes its zero-based
            // index as the callback's which argument. The buttons pass the negative BUTTON_
            // constants instead, so the callback can tell a row from a button by sign.
            dismiss();
            selectedPositions.clear();
            selectedPositions.add(position);
            if (callback != null) {
                callback.onClick(this, position);
            }
        }
        else {
            if (selectedPositions.contains(position))
                selectedPositions.remove(position);
            else
                selectedPositions.add(position);
            // Multi choice toggles membership and refreshes so getView redraws the check marks;
            // the dialog stays open until a button is tapped.
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Any view other than the positive button reports BUTTON_NEGATIVE, and dismiss runs even when
     * there is no callback.
     */
    public void onClick(View view) {
        int id = view.getId();
        dismiss();
        if (callback == null) {
            return;
        }
        if (id == R.id.dialog_layout_action_sheet_button1) {
            callback.onClick(this, DialogInterface.BUTTON_POSITIVE);
        }
        else {
            callback.onClick(this, DialogInterface.BUTTON_NEGATIVE);
        }
    }

    /**
     * Returns one element of the set, or -1 when it is empty. With several selections HashSet
     * gives no particular order, so multi-choice callers should use getSelections.
     */
    public int getSelection() {
        if (selectedPositions.size() > 0) {
            return selectedPositions.iterator().next();
        }
        return -1;
    }

    /**
     * Copies the set in HashSet iteration order, not sorted; an empty set gives a zero-length
     * array.
     */
    public int[] getSelections() {
        int[] positions = new int[selectedPositions.size()];
        int i=0;
        for (int position:selectedPositions) {
            positions[i] = position;
            i++;
        }
        
        return positions;
    }
    
}
