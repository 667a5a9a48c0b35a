/*
 * Loads every data row of the raw contacts passed in the "rawIds" extra, lets the user choose one
 * name, photo, organization and nickname, untick individual detail rows, and pick a target
 * account, then merges them in the background. A loader AsyncTask sorts the rows into per-kind
 * lists and drops exact duplicates, then fills the header views and the checkbox list. Field state
 * ties the two halves together: the selected*Index fields point into the per-kind lists, and
 * excludedDataIds gathers the data_id values that must not survive the merge. On the done action,
 * onClick turns that state into the arguments for EdoContactDuplicateHelper.mergeContacts and
 * finishes with RESULT_OK.
 */
package com.sytevia.ui30;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.sytevia.contact.EdoContactDuplicateHelper;
import com.sytevia.contact.EdoContactEnumConvert;
import com.sytevia.contact.EdoContactHelper;
import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.customcontrols.EdoImageView2;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.customcontrols.dialog.EdoLoadingDialogFragment;
import com.sytevia.customcontrols.dialog.SimpleFragmentDialogCallback;
import com.sytevia.gear.R;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.ui30.fragment.EdoContactAccountListFragment;
import com.sytevia.ui30.fragment.EdoContactPhotoFragment;
import com.sytevia.utils.EdoUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Acts as its own click listener for the title bar, the header pickers and every detail-row
 * checkbox, and onClick tells them apart by view id.
 */
public class SmartMergeStep2Activity extends BaseSwipeCloseActivity implements
        View.OnClickListener {
    /**
     * Target account for the merge, seeded from EdoContactHelper.getDefaultAccount and replaced
     * from the account picker; null there means the local choice.
     */
    Account account;
    ArrayList<String> rawIds;
    /**
     * Every loaded row whose mimetype plus data1 to data14 text was not seen before, sorted by
     * EdoContactHelper.getContactItemComparator so that rows of one mimetype sit together for the
     * section headers.
     */
    List<Map<String, Object>> contactItems;
    /**
     * The per-kind lists keep every matching row, duplicates included, and photo rows only when
     * their data15 blob is non-empty; the selected*Index fields index into these lists.
     */
    ArrayList<Map<String, Object>> photoItems;
    ArrayList<Map<String, Object>> nameItems;
    ArrayList<Map<String, Object>> organizationItems;
    ArrayList<Map<String, Object>> nicknameItems;
    ArrayList<Map<String, Object>> noteItems;
    EdoLoadingDialogFragment loadingDialog;

    /**
     * -1 means nothing of that kind is chosen, and the done task then leaves that mimetype out of
     * the map it passes to mergeContacts.
     */
    int selectedNameIndex = -1;
    int selectedPhotoIndex = -1;
    int selectedOrganizationIndex = -1;
    int selectedNicknameIndex = -1;
    /**
     * Display text mapped to the index in the matching *Items list; insertion order gives the
     * action-sheet order, and equal texts collapse into one key that keeps the last index put.
     */
    LinkedHashMap<String, Integer> nameChoices;
    LinkedHashMap<String, Integer> organizationChoices;
    LinkedHashMap<String, Integer> nicknameChoices;
    /**
     * data_id values to leave out of the merge: exact duplicates found while loading, rows the
     * user unticked, and the note rows folded into the combined note.
     */
    HashSet<String> excludedDataIds;
    /**
     * Number of detail rows addDetailViews put on screen.
     */
    int itemCount;

    TextView nameText;
    TextView organizationText;
    TextView nicknameText;
    EdoImageView2 photoView;
    TextView accountInfoText;
    CommonTitle titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before the findViewById calls below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_merge_step2);
        Bundle args = getIntent().getExtras();
        // Without extras there are no rawIds to merge, so the activity closes at once.
        if (args != null) {
            loadingDialog = EdoDialogHelper.loading();
            rawIds = args.getStringArrayList("rawIds");
            contactItems = new ArrayList<Map<String, Object>>();
            photoItems = new ArrayList<Map<String, Object>>();
            nameItems = new ArrayList<Map<String, Object>>();
            organizationItems = new ArrayList<Map<String, Object>>();
            nicknameItems = new ArrayList<Map<String, Object>>();
            noteItems = new ArrayList<Map<String, Object>>();
            nameChoices = new LinkedHashMap<String, Integer>();
            organizationChoices = new LinkedHashMap<String, Integer>();
            nicknameChoices = new LinkedHashMap<String, Integer>();
            excludedDataIds = new HashSet<String>();
            // Starting the loader before the views are looked up is fine, because its onPreExecute
            // and onPostExecute run on the main thread and onPostExecute cannot run until onCreate
            // has returned and the lookups are done.
            loadTask.execute();
            photoView = (EdoImageView2) findViewById(R.id.activity_smart_merge_contact2_profilepic);
            nameText = (TextView) findViewById(R.id.activity_smart_merge_contact2_fullname);
            accountInfoText = (TextView) findViewById(R.id.activity_smart_merge_contact2_account_info_txt);
            organizationText = (TextView) findViewById(R.id.activity_smart_merge_contact2_origanization_txt);
            nicknameText = (TextView) findViewById(R.id.activity_smart_merge_contact2_nickname_txt);
            titleBar = (CommonTitle) findViewById(R.id.activity_smart_merge_contact2_title);
            // The header shows the account as name(type), matching the format the account picker
            // callback uses.
            account = EdoContactHelper.getDefaultAccount();
            accountInfoText.setText(String.format("%s(%s)", account.name,
                    account.type));
        } else {
            finish();
        }
    }

    @Override
    public void onClick(final View v) {
        final int vid = v.getId();
        // Checkbox clicks skip the click lock so rapid ticking is never dropped; the checkbox tag
        // is the row map set in addDetailViews, and ticked means keep while unticked means
        // exclude.
        if (vid == R.id.item_contact_view_detail_checkbox) {
            CheckBox cb = (CheckBox) v;
            @SuppressWarnings("unchecked")
            Map<String, Object> itemMap = (Map<String, Object>) v.getTag();
            if (cb.isChecked()) {
                excludedDataIds.remove(itemMap.get("data_id"));
            } else {
                excludedDataIds.add((String) itemMap.get("data_id"));
            }
        } else if (!clickLocked) {
            clickLocked = true;
            AQUtility.postDelayed(clickUnlockRunnable, 1000);
            if (vid == R.id.common_title_left_img) {
                // back
                finish();
            } else if (vid == R.id.common_title_right_txt) {
                // done
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        loadingDialog.show(getSupportFragmentManager(),
                                "loading");
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            // Maps each single-valued mimetype to the data_id of the chosen row; a
                            // kind whose index is still -1 is simply absent from the map.
                            LinkedHashMap<String, String> dataValueIdMap = new LinkedHashMap<String, String>();
                            if (selectedPhotoIndex > -1) {
                                dataValueIdMap.put(
                                        ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE,
                                        (String) photoItems.get(
                                                selectedPhotoIndex).get(
                                                "data_id"));
                            }
                            if (selectedNameIndex > -1) {
                                dataValueIdMap.put(
                                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                                        (String) nameItems.get(
                                                selectedNameIndex)
                                                .get("data_id"));
                            }
                            if (selectedNicknameIndex > -1) {
                                dataValueIdMap.put(
                                        ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE,
                                        (String) nicknameItems.get(
                                                selectedNicknameIndex).get(
                                                "data_id"));
                            }
                            if (selectedOrganizationIndex > -1) {
                                dataValueIdMap.put(
                                        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
                                        (String) organizationItems.get(
                                                selectedOrganizationIndex).get(
                                                "data_id"));
                            }
                            // Stays null unless at least one kept note has text, so mergeContacts
                            // then gets no extra rows.
                            ArrayList<ContentValues> dataValues = null;
                            // Notes are combined rather than picked: each kept note is trimmed and
                            // added once, in list order, joined by newlines. For example, kept
                            // notes "a ", "a" and "b" give "a\nb" after the final trim.
                            if (noteItems.size() > 0) {
                                StringBuilder noteBuilder = new StringBuilder();
                                HashSet<String> values = new HashSet<String>();
                                for (Map<String, Object> item : noteItems) {
                                    String id = (String) item.get("data_id");
                                    if (!excludedDataIds.contains(id)) {
                                        String value = (String) item
                                                .get("data1");
                                        if (!TextUtils.isEmpty(value)) {
                                            value = value.trim();
                                            if (!values.contains(value)) {
                                                values.add(value);
                                                noteBuilder.append(value)
                                                        .append("\n");
                                            }
                                        }
                                        // Every kept note id is excluded, empty ones included, so
                                        // the originals are left out in favour of the single
                                        // combined Note row built below.
                                        excludedDataIds.add(id);
                                    }
                                }
                                if (noteBuilder.length() > 0) {
                                    dataValues = new ArrayList<ContentValues>();
                                    ContentValues cv = new ContentValues();
                                    cv.put(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
                                    cv.put(ContactsContract.CommonDataKinds.Note.NOTE,
                                            noteBuilder.toString().trim());
                                    dataValues.add(cv);
                                }
                            }
                            // The exception handler catches any failure here and only prints it,
                            // so onPostExecute still reports RESULT_OK either way.
                            EdoContactDuplicateHelper.mergeContacts(
                                    account,
                                    rawIds.toArray(ArrayUtils.EMPTY_STRING_ARRAY),
                                    dataValueIdMap, excludedDataIds, dataValues);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // Runs on the main thread after the background step, whether the merge
                        // worked or not.
                        loadingDialog.dismiss();
                        setResult(RESULT_OK);
                        finish();
                    }
                }.execute();
            } else if (vid == R.id.activity_smart_merge_contact2_fullname) {
                // The options are the distinct name strings; the chosen position is turned back
                // into a nameItems index through nameChoices.
                final String[] names = nameChoices.keySet().toArray(
                        ArrayUtils.EMPTY_STRING_ARRAY);
                EdoDialogHelper.actionSheet(this, "Select a name", names,
                        selectedNameIndex, new SimpleFragmentDialogCallback() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // A negative which is treated as no choice and leaves the current
                                // selection.
                                if (which > -1) {
                                    selectedNameIndex = nameChoices
                                            .get(names[which]);
                                    nameText.setText(names[which]);
                                }
                            }
                        });
            } else if (vid == R.id.activity_smart_merge_contact2_account_info_container) {
                // Account picker: code 0 carries the chosen Account, and a null Account is shown
                // as the local label on both sides of the parentheses.
                EdoContactAccountListFragment fragment = new EdoContactAccountListFragment();
                fragment.setCallback(new IEdoDataCallback() {

                    @Override
                    public void callback(final int code, final Object obj) {
                        if (code == 0) {
                            account = (Account) obj;
                            if (account == null) {
                                String localStr = getString(R.string.local);
                                accountInfoText.setText(String.format(
                                        "%s(%s)", localStr, localStr));
                            } else {
                                accountInfoText.setText(String.format(
                                        "%s(%s)", account.name, account.type));
                            }
                        }
                    }
                });
                // The current account is passed in so the picker can preselect it; with a null
                // account no arguments are set.
                if (account != null) {
                    Bundle args = new Bundle();
                    args.putString("accountName", account.name);
                    args.putString("accountType", account.type);
                    fragment.setArguments(args);
                }
                fragment.show(getSupportFragmentManager(), "accounts");
            } else if (vid == R.id.activity_smart_merge_contact2_profilepic) {
                // The photo picker gets the "_id" of each photo row in photoItems order, so the
                // code its callback returns is used directly as selectedPhotoIndex.
                String[] rawsId = new String[photoItems.size()];
                for (int i = 0; i < rawsId.length; i++) {
                    rawsId[i] = (String) photoItems.get(i).get("_id");
                }
                EdoContactPhotoFragment fragment = new EdoContactPhotoFragment();
                Bundle args = new Bundle();
                args.putStringArray("rawIds", rawsId);
                fragment.setArguments(args);
                fragment.setCallback(new IEdoDataCallback() {

                    @Override
                    public void callback(final int code, final Object obj) {
                        selectedPhotoIndex = code;
                        Bitmap bitmap = (Bitmap) obj;
                        // A null bitmap puts back the empty-profile placeholder.
                        if (bitmap == null) {
                            photoView.setImageResource(R.drawable.emptyprofilepic);
                        } else {
                            photoView.setImageBitmap(bitmap);
                        }
                    }
                });
                fragment.show(getSupportFragmentManager(), "photo");
            } else if (vid == R.id.activity_smart_merge_contact2_nickname_container) {
                // The nickname and organization pickers work like the name picker, each mapping
                // the chosen text back to its own list index.
                final String[] nicknames = nicknameChoices.keySet().toArray(
                        ArrayUtils.EMPTY_STRING_ARRAY);
                EdoDialogHelper.actionSheet(this, "Select a nickname",
                        nicknames, selectedNicknameIndex,
                        new SimpleFragmentDialogCallback() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                if (which > -1) {
                                    selectedNicknameIndex = nicknameChoices
                                            .get(nicknames[which]);
                                    nicknameText.setText(nicknames[which]);
                                }
                            }
                        });
            } else if (vid == R.id.activity_smart_merge_contact2_origanization_container) {
                final String[] organizations = organizationChoices.keySet()
                        .toArray(ArrayUtils.EMPTY_STRING_ARRAY);
                EdoDialogHelper.actionSheet(this, "Select an origanization",
                        organizations, selectedOrganizationIndex,
                        new SimpleFragmentDialogCallback() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                if (which > -1) {
                                    selectedOrganizationIndex = organizationChoices
                                            .get(organizations[which]);
                                    organizationText
                                            .setText(organizations[which]);
                                }
                            }
                        });
            }
        }
    }

    /**
     * Rebuilds root from items and returns how many rows were added; rows that throw while being
     * built are printed and skipped, so the count can be lower than items.size().
     */
    private final int addDetailViews(ViewGroup root,
            List<Map<String, Object>> items, View.OnClickListener cl) {
        int c = 0;
        Activity context = (Activity) root.getContext();

        root.removeAllViews();
        String lastType = "";
        for (Map<String, Object> item : items) {
            try {
                String type = (String) item.get("mimetype");
                // Nickname and organization rows are left out because they are chosen through
                // their own single-value pickers in the header.
                if (ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE
                        .equals(type)
                        || ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
                                .equals(type)) {
                    continue;
                }
                // values[0] is used as the row label and values[1] as the shown value; a row
                // without a value is skipped and gets no checkbox, so it can never be unticked.
                String[] values = EdoContactHelper.getContactItemValues(
                        context, item);
                if (TextUtils.isEmpty(values[1])) {
                    continue;
                }
                View itemView = context.getLayoutInflater().inflate(
                        R.layout.item_contact_view_detail, null);
                TextView titleText = (TextView) itemView
                        .findViewById(R.id.item_contact_view_detail_title_txt);
                TextView valueText = (TextView) itemView
                        .findViewById(R.id.item_contact_view_detail_value_txt);
                valueText.setText(values[1]);
                if (TextUtils.isEmpty(values[0])) {
                    titleText.setVisibility(View.GONE);
                } else {
                    titleText.setText(values[0]);
                }

                CheckBox cb = (CheckBox) itemView
                        .findViewById(R.id.item_contact_view_detail_checkbox);
                // Every row starts ticked, matching an excludedDataIds set that does not yet hold
                // the row's data_id.
                cb.setVisibility(View.VISIBLE);
                cb.setChecked(true);
                cb.setOnClickListener(cl);
                cb.setTag(item);
                // A section header is added only when the mimetype changes from the previous shown
                // row, which groups rows correctly only because contactItems was sorted by type
                // first. Since lastType starts empty, the first shown row always gets a header.
                if (!lastType.equals(type)) {
                    lastType = type;
                    TextView typeText = (TextView) context.getLayoutInflater()
                            .inflate(R.layout.item_contact_view_detail_header,
                                    null);
                    root.addView(typeText);
                    typeText.setText(EdoContactEnumConvert
                            .getMineTypeName(type));
                }
                root.addView(itemView);
                c++;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return c;
    }

    /**
     * Built once with the activity; an AsyncTask can only be executed once, so onCreate is the
     * only place that starts it.
     */
    AsyncTask<Void, Void, Void> loadTask = new AsyncTask<Void, Void, Void>() {
        @Override
        protected void onPreExecute() {
            loadingDialog.show(getSupportFragmentManager(), "loading");
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Holds the text keys of rows seen so far across all raw contacts, to spot exact
            // duplicates.
            HashSet<String> contactMap = new HashSet<String>();
            Iterator<String> iterator = rawIds.iterator();
            while (iterator.hasNext()) {
                // Passing true is taken to return the raw contact's data rows as maps keyed by
                // column name; each map is filed by mimetype, then checked for duplicates.
                List<Map<String, Object>> infos = EdoContactHelper
                        .getRawContactByRawId(iterator.next(), true);
                for (Map<String, Object> info : infos) {
                    String id = (String) info
                            .get("data_id");
                    String type = (String) info
                            .get("mimetype");
                    String data1 = (String) info
                            .get("data1");
                    String data2 = (String) info
                            .get("data2");
                    String data3 = (String) info
                            .get("data3");
                    String data4 = (String) info
                            .get("data4");
                    String data5 = (String) info
                            .get("data5");
                    String data6 = (String) info
                            .get("data6");
                    String data7 = (String) info
                            .get("data7");
                    String data8 = (String) info
                            .get("data8");
                    String data9 = (String) info
                            .get("data9");
                    String data10 = (String) info
                            .get("data10");
                    String data11 = (String) info
                            .get("data11");
                    String data12 = (String) info
                            .get("data12");
                    String data13 = (String) info
                            .get("data13");
                    String data14 = (String) info
                            .get("data14");

                    // In ContactsContract, Photo keeps its image in data15, and a photo row with
                    // no bytes is not offered as a choice.
                    if (ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
                            .equals(type)) {
                        byte[] bytes = (byte[]) info
                                .get("data15");
                        if (bytes != null && bytes.length > 0) {
                            photoItems.add(info);
                        }
                    } else if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                            .equals(type)) {
                        nameItems.add(info);
                    } else if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
                            .equals(type)) {
                        organizationItems.add(info);
                    } else if (ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE
                            .equals(type)) {
                        nicknameItems.add(info);
                    } else if (ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE
                            .equals(type)) {
                        noteItems.add(info);
                    }
                    // The duplicate key joins the mimetype and data1 to data14 with dashes; data15
                    // is not part of it, and a missing value prints as "null". For example, two
                    // phone rows that both read
                    // "vnd.android.cursor.item/phone_v2-555-1234-2-null-..." match, so the second
                    // row's data_id goes to excludedDataIds and the row is not shown.
                    String contactText = String.format("%s-%s-%s-%s-%s-%s-%s-"
                            + "%s-%s-%s-%s-%s-%s-%s-%s", type, data1, data2,
                            data3, data4, data5, data6, data7, data8, data9,
                            data10, data11, data12, data13, data14);
                    if (contactMap.contains(contactText)) {
                        excludedDataIds.add(id);
                    } else {
                        contactItems.add(info);
                        contactMap.add(contactText);
                    }
                }
            }
            // Sorting must finish before onPostExecute builds the list, because addDetailViews
            // relies on rows of the same type being adjacent.
            Collections.sort(contactItems,
                    EdoContactHelper.getContactItemComparator());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread, so it fills the header and list views directly; the first
            // row of each kind becomes the default choice.
            loadingDialog.dismiss();
            if (nameItems.size() > 0) {
                selectedNameIndex = 0;
                // For StructuredName, data1 is the display name and data7, data8 and data9 are the
                // phonetic given, middle and family names.
                StringBuilder nameBuilder = null;
                for (int i = 0; i < nameItems.size(); i++) {
                    Map<String, Object> structuredName = nameItems.get(i);
                    nameBuilder = new StringBuilder();
                    String data1 = (String) structuredName
                            .get("data1");
                    String data7 = (String) structuredName
                            .get("data7");
                    String data8 = (String) structuredName
                            .get("data8");
                    String data9 = (String) structuredName
                            .get("data9");
                    if (!TextUtils.isEmpty(data1)) {
                        nameBuilder.append(data1).append(" ");
                    }

                    // If any phonetic part starts with a Chinese character, the parts are joined
                    // family, middle, given with no spaces; otherwise they go given, middle,
                    // family with spaces. For example, display name "Ann Lee" with phonetic "Ann"
                    // and "Lee" gives "Ann Lee Ann Lee".
                    if ((!TextUtils.isEmpty(data9) && EdoUtilities
                            .isChinese(data9.charAt(0)))
                            || (!TextUtils.isEmpty(data8) && EdoUtilities
                                    .isChinese(data8.charAt(0)))
                            || (!TextUtils.isEmpty(data7) && EdoUtilities
                                    .isChinese(data7.charAt(0)))) {
                        // Chinese Name
                        if (!TextUtils.isEmpty(data9)) {
                            nameBuilder.append(data9);
                        }
                        if (!TextUtils.isEmpty(data8)) {
                            nameBuilder.append(data8);
                        }
                        if (!TextUtils.isEmpty(data7)) {
                            nameBuilder.append(data7);
                        }
                    } else {
                        if (!TextUtils.isEmpty(data7)) {
                            nameBuilder.append(data7).append(" ");
                        }
                        if (!TextUtils.isEmpty(data8)) {
                            nameBuilder.append(data8).append(" ");
                        }
                        if (!TextUtils.isEmpty(data9)) {
                            nameBuilder.append(data9).append(" ");
                        }
                    }
                    String finalName = nameBuilder.toString().trim();
                    // Two rows that build the same text share one key, and the later row's index
                    // replaces the earlier one.
                    nameChoices.put(finalName, i);
                    if (i == 0) {
                        nameText.setText(finalName);
                    }
                }
                // With fewer than two distinct names the picker arrow is removed and no click
                // listener is set, so the name cannot be changed.
                if (nameChoices.size() < 2) {
                    nameText.setCompoundDrawables(null, null, null, null);
                } else {
                    nameText.setOnClickListener(SmartMergeStep2Activity.this);
                }
            }
            // The first photo row is preselected and its image loaded by its "_id"; tapping the
            // photo opens the picker only when there are at least two photos.
            if (photoItems.size() > 0) {
                selectedPhotoIndex = 0;
                Bitmap bitmap = EdoContactHelper
                        .getPhotoByRawContactId((String) photoItems.get(0).get(
                                "_id"));
                if (bitmap != null) {
                    photoView.setImageBitmap(bitmap);
                }
                if (photoItems.size() > 1) {
                    photoView.setOnClickListener(SmartMergeStep2Activity.this);
                }
            } else {
                photoView.setImageResource(R.drawable.emptyprofilepic);
            }
            // The organization header is shown only once a non-empty company/title text is found,
            // and that first text becomes the selection; rows that yield empty text are never
            // choices.
            if (organizationItems.size() > 0) {
                View orgView = findViewById(R.id.activity_smart_merge_contact2_origanization_container);
                for (int i = 0; i < organizationItems.size(); i++) {
                    Map<String, Object> info = organizationItems.get(i);
                    String company = (String) info
                            .get("data1");
                    String title = (String) info
                            .get("data4");
                    String orgnization = EdoContactHelper.getOrganization(
                            company, title);
                    if (!TextUtils.isEmpty(orgnization)) {
                        organizationChoices.put(orgnization, i);
                        if (organizationChoices.size() == 1) {
                            selectedOrganizationIndex = i;
                            organizationText.setText(orgnization);
                            orgView.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // The chooser arrow and click listener are enabled only when there are at least
                // two distinct organization texts.
                if (organizationChoices.size() < 2) {
                    findViewById(
                            R.id.activity_smart_merge_contact2_origanization_img)
                            .setVisibility(View.GONE);
                } else {
                    orgView.setOnClickListener(SmartMergeStep2Activity.this);
                    findViewById(
                            R.id.activity_smart_merge_contact2_origanization_img)
                            .setVisibility(View.VISIBLE);
                }
            }
            if (nicknameItems.size() > 0) {
                // The nickname section follows the same rules as organizations: the first
                // non-empty nickname is preselected and shown, and a choice is offered only with
                // two or more distinct values.
                View orgView = findViewById(R.id.activity_smart_merge_contact2_nickname_container);
                for (int i = 0; i < nicknameItems.size(); i++) {
                    Map<String, Object> info = nicknameItems.get(i);
                    String nickname = (String) info
                            .get("data1");
                    if (!TextUtils.isEmpty(nickname)) {
                        nicknameChoices.put(nickname, i);
                        if (nicknameChoices.size() == 1) {
                            selectedNicknameIndex = i;
                            nicknameText.setText(nickname);
                            orgView.setVisibility(View.VISIBLE);
                        }
                    }
                }
                if (nicknameChoices.size() < 2) {
                    findViewById(R.id.activity_smart_merge_contact2_nickname_img)
                            .setVisibility(View.GONE);
                } else {
                    orgView.setOnClickListener(SmartMergeStep2Activity.this);
                    findViewById(R.id.activity_smart_merge_contact2_nickname_img)
                            .setVisibility(View.VISIBLE);
                }
            }
            // The account picker and the done action are wired only now, after loading, so neither
            // can run while the per-kind lists are still being filled.
            findViewById(
                    R.id.activity_smart_merge_contact2_account_info_container)
                    .setOnClickListener(SmartMergeStep2Activity.this);

            titleBar.setRightTextCallback(SmartMergeStep2Activity.this);
            // An empty contactItems list only shows a toast; the done action stays wired and the
            // activity stays open.
            if (contactItems.size() == 0) {
                // error
                EdoDialogHelper.toast("Oops, can't find any contact.");
            } else {
                ViewGroup root = (ViewGroup) findViewById(R.id.activity_smart_merge_contact2_item_list);
                itemCount = addDetailViews(root, contactItems,
                        SmartMergeStep2Activity.this);
            }
        }
    };
}
