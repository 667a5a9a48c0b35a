/*
 * Edits one contact passed as JSON in the "contact" extra and hands it back to the caller.
 * onCreate parses it into contactData, turning phones and emails that arrive as JSON strings into
 * maps, and populateForm fills the fixed fields and one editable row per phone or email type. Each
 * field writes its trimmed text into contactData when it loses focus, setting contactModified only
 * on a real change, and delete buttons remove a type's entry along with its row. Saving requires a
 * first or last name, writes the contact to the default account on a background thread, then
 * returns RESULT_OK, attaching the contact JSON only when it changed. Back goes through the left
 * title button, which offers to save pending changes.
 */
package com.sytevia.ui30;

import android.accounts.Account;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sytevia.contact.EdoContactHelper;
import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.customcontrols.EdoEditView;
import com.sytevia.customcontrols.EdoEditViewExt;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.customcontrols.dialog.EdoLoadingDialogFragment;
import com.sytevia.customcontrols.dialog.SimpleFragmentDialogCallback;
import com.sytevia.gear.R;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

public class ContactEditActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener, EdoEditViewExt.IsValidCallback {
    /**
     * Holds fixed fields as strings and "phones"/"emails" as maps from type to value; every edit
     * goes into this map before saving.
     */
    Map<String, Object> contactData;
    EdoEditView firstNameEdit;
    EdoEditView lastNameEdit;
    EdoEditView organizationEdit;
    EdoEditView notesEdit;
    EdoEditView addressEdit;
    ViewGroup phoneContainer;
    ViewGroup emailContainer;

    ViewGroup otherContainer;
    CommonTitle titleBar;
    /**
     * The field whose text has not been written yet; the save and back handlers commit it, because
     * a focused field never got its focus-loss commit.
     */
    EdoEditView focusedField;
    /**
     * Decides both the unsaved-changes prompt and whether the returned result carries the contact
     * JSON.
     */
    boolean contactModified;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdoReporting.logEvent("S_ContactEdit");
        setContentView(R.layout.activity_contact_edit);

        Bundle bundle = getIntent().getExtras();
        // Without a "contact" extra, or when parsing throws, the error is only printed and the
        // form stays unpopulated.
        if (bundle != null && bundle.containsKey("contact")) {
            try {
                String contactJson = bundle.getString("contact");
                ObjectMapper mapper = EdoUtilities.jsonMapper();
                contactData =
                        mapper.convertValue(mapper.readTree(contactJson), new TypeReference<HashMap<String, Object>>() {
                        });
                // Phones can arrive as a map or as a JSON string; the string form is converted so
                // later casts to Map<String, String> work.
                Object phoneObj = contactData.get("phones");
                if (phoneObj instanceof String) {
                    Map<String, String> phoneData =
                            mapper.convertValue(mapper.readTree((String) phoneObj), new TypeReference<HashMap<String, String>>() {
                            });
                    contactData.put("phones", phoneData);
                }

                Object emailObj = contactData.get("emails");
                if (emailObj instanceof String) {
                    Map<String, String> emailData =
                            mapper.convertValue(mapper.readTree((String) emailObj), new TypeReference<HashMap<String, String>>() {
                            });
                    contactData.put("emails", emailData);
                }

                titleBar = (CommonTitle) findViewById(R.id.activity_contact_edit_title);
                titleBar.setRightTextCallback(this);
                titleBar.setLeftImgCallback(this);
                firstNameEdit =
                        (EdoEditView) findViewById(R.id.activity_contact_edit_first_name_edit);
                firstNameEdit.setOnFocusChangeListener(this);
                lastNameEdit =
                        (EdoEditView) findViewById(R.id.activity_contact_edit_last_name_edit);
                lastNameEdit.setOnFocusChangeListener(this);
                organizationEdit =
                        (EdoEditView) findViewById(R.id.activity_contact_edit_organization_edit);
                organizationEdit.setOnFocusChangeListener(this);
                notesEdit = (EdoEditView) findViewById(R.id.activity_contact_edit_note_edit);
                notesEdit.setOnFocusChangeListener(this);
                addressEdit =
                        (EdoEditView) findViewById(R.id.activity_contact_edit_address_edit);
                addressEdit.setOnFocusChangeListener(this);

                phoneContainer =
                        (ViewGroup) findViewById(R.id.activity_contact_edit_phone_container);
                emailContainer =
                        (ViewGroup) findViewById(R.id.activity_contact_edit_email_container);
                otherContainer =
                        (ViewGroup) findViewById(R.id.activity_contact_edit_other_container);

                populateForm();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Focus gain also records the field, so a field still being typed in can be committed on
        // save. The view's own handler is called too, then focus loss commits the text.
        focusedField = (EdoEditView) view;
        focusedField.onFocusChange(view, hasFocus);
        if (!hasFocus) commitFocusedField();
    }

    @Override
    public void onBackPressed() {
        findViewById(R.id.common_title_left_img).performClick();
    }

    /**
     * Fixed fields are matched by view id; the other rows are matched by the tag "phones" or
     * "emails", with the type key stored under R.id.position. For example, a row keyed "work"
     * edited to " 555 0100 " stores "555 0100" under phones["work"] and sets contactModified.
     */
    private void commitFocusedField() {
        if (focusedField != null) {

            EdoEditView edoEditView = focusedField;

            String value = edoEditView.getText().toString().trim();
            int rid = edoEditView.getId();
            if (R.id.activity_contact_edit_first_name_edit == rid) {
                // An absent key compares as null, so committing an empty first-name field still
                // stores "" and marks the contact modified.
                if (!value.equals(contactData.get("firstName"))) {
                    contactData.put("firstName", value);
                    contactModified = true;
                }
            } else if (R.id.activity_contact_edit_last_name_edit == rid) {
                if (!value.equals(contactData.get("lastName"))) {
                    contactData.put("lastName", value);
                    contactModified = true;
                }
            } else if (R.id.activity_contact_edit_organization_edit == rid) {
                if (!value.equals(contactData.get("organization"))) {
                    contactData.put("organization", value);
                    contactModified = true;
                }
            } else if (R.id.activity_contact_edit_note_edit == rid) {
                if (!value.equals(contactData.get("notes"))) {
                    contactData.put("notes", value);
                    contactModified = true;
                }
            } else if (R.id.activity_contact_edit_address_edit == rid) {
                if (!value.equals(contactData.get("address"))) {
                    contactData.put("address", value);
                    contactModified = true;
                }
            } else {
                // A row whose tag was cleared by its delete button has no data type, so a late
                // focus loss from it writes nothing.
                String dataType = (String) edoEditView.getTag();
                if (dataType != null) {
                    if ("phones".equals(dataType)) {
                        String type = (String) edoEditView.getTag(R.id.position);
                        Map<String, String> phoneData = (Map) contactData.get("phones");
                        if (!value.equals(phoneData.get(type))) {
                            phoneData.put(type, value);
                            contactModified = true;
                        }
                    } else if ("emails".equals(dataType)) {
                        String type = (String) edoEditView.getTag(R.id.position);
                        Map<String, String> emails = (Map) contactData.get("emails");
                        if (!value.equals(emails.get(type))) {
                            emails.put(type, value);
                            contactModified = true;
                        }
                    }
                }
            }

            // Cleared so a second commit without new focus does nothing.
            focusedField = null;
        }
    }

    @Override
    public void onClick(View v) {
        final int rid = v.getId();
        if (R.id.common_title_right_txt == rid) {
            // Committed first so the text still in the focused field is counted in the name check
            // and in the saved data.
            if (focusedField != null) {
                View field = focusedField;
                commitFocusedField();
                field.clearFocus();
            }
            // Only one name is needed; first "" with last "Lee" passes, and both empty or missing
            // shows an error and stops.
            Object firstNameObj = contactData.get("firstName");
            if (firstNameObj == null || TextUtils.isEmpty(firstNameObj.toString())) {
                Object lastNameObj = contactData.get("lastName");
                if (lastNameObj == null || TextUtils.isEmpty(lastNameObj.toString())) {
                    EdoDialogHelper.alert(this, "Error", "Please enter the first name or the last name");
                    return;
                }
            }

            final EdoLoadingDialogFragment loadingDialog = EdoDialogHelper.loading();

            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... voids) {
                    Account account = EdoContactHelper.getDefaultAccount();
                    // Writes the contact to the default account off the main thread while the
                    // loading dialog is up.
                    EdoContactHelper.addDataToContact(contactData, account);

                    return "";
                }

                @Override
                protected void onPreExecute() {
                    loadingDialog.show(getSupportFragmentManager(), "loading");
                }

                @Override
                protected void onPostExecute(String s) {
                    onSaveFinished(s);
                }

                // The error string is not checked; the result is always RESULT_OK.
                protected void onSaveFinished(String error) {
                    // Unchanged contacts return no data, which
                    // ContactBatchAddActivity.onActivityResult passes on to its adapter as null.
                    if (contactModified) {
                        Intent intent = new Intent();
                        intent.putExtra("contact", EdoUtilities.objToJsonString(contactData));
                        setResult(RESULT_OK, intent);
                    } else {
                        setResult(RESULT_OK);
                    }

                    loadingDialog.dismiss();
                    finish();
                }
            }.execute();
        } else if (R.id.common_title_left_img == rid) {
            if (focusedField != null) {
                View field = focusedField;
                commitFocusedField();
                field.clearFocus();
            }
            // With changes, the positive answer clicks the save button so the same name check and
            // save run; any other answer discards and closes.
            if (contactModified) {
                EdoDialogHelper.confirm(this, "You have changed the contact, do you need to save?", null,
                        new SimpleFragmentDialogCallback() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    findViewById(R.id.common_title_right_txt).performClick();
                                } else {
                                    finish();
                                }
                            }
                        });
            } else {
                finish();
            }
        } else {
            // Delete buttons carry the same "phones"/"emails" tag and type key as their row, set
            // in populateForm.
            String dataType = (String) v.getTag();
            String type = (String) v.getTag(R.id.position);
            if (dataType != null) {
                if ("phones".equals(dataType)) {
                    Map<String, String> phoneData = (Map) contactData.get("phones");
                    phoneData.remove(type);
                    contactModified = true;
                    // The section is hidden once its last entry is removed.
                    if (phoneData.size() == 0) {
                        phoneContainer.setVisibility(View.GONE);
                    } else {
                        phoneContainer.setVisibility(View.VISIBLE);
                    }
                } else if ("emails".equals(dataType)) {
                    Map<String, String> emails = (Map) contactData.get("emails");
                    emails.remove(type);
                    contactModified = true;
                    if (emails.size() == 0) {
                        emailContainer.setVisibility(View.GONE);
                    } else {
                        emailContainer.setVisibility(View.VISIBLE);
                    }
                }

                // The button's parent is the whole row; its value field's tag is cleared before
                // the row is detached, so the field cannot commit to the removed entry.
                View keyView = (View) v.getParent();
                keyView.findViewById(R.id.item_contact_value_edit).setTag(null);
                ((ViewGroup) keyView.getParent()).removeView(keyView);
            }
        }

    }

    /**
     * Missing fixed fields become empty strings, so each edit view always receives text.
     */
    private void populateForm() {
        String firstName = (String) contactData.get("firstName");
        String lastName = (String) contactData.get("lastName");
        String organization = (String) contactData.get("organization");
        String notes = (String) contactData.get("notes");
        String address = (String) contactData.get("address");

        firstName = firstName == null ? "" : firstName;
        lastName = lastName == null ? "" : lastName;
        organization = organization == null ? "" : organization;
        notes = notes == null ? "" : notes;
        address = address == null ? "" : address;

        firstNameEdit.setText(firstName);
        lastNameEdit.setText(lastName);
        organizationEdit.setText(organization);
        notesEdit.setText(notes);
        addressEdit.setText(address);

        Map<String, String> phones = (Map) contactData.get("phones");
        if (phones != null) {
            int childCount = phoneContainer.getChildCount();
            // entry rows follow the container's first two children
            int startPosition = 2;
            for (int i = phones.size() + startPosition; i < childCount; i++) {
                phoneContainer.removeViewAt(i);
            }
            // Existing children from index 2 onward are reused in key order. Where none exists a
            // row is inflated and added at i - 1, the index just read.
            int i = startPosition;
            for (String type : phones.keySet()) {
                View itemView = phoneContainer.getChildAt(i++);
                if (itemView == null) {
                    itemView = getLayoutInflater().inflate(R.layout.item_contact_edit, null);
                    phoneContainer.addView(itemView, i - 1);
                }
                ((TextView)itemView.findViewById(R.id.item_contact_edit_title_txt)).setText(EdoUtilities.toUpperCaseFirstOne(type));
                EdoEditView phoneEdit = (EdoEditView) itemView.findViewById(R.id.item_contact_value_edit);
                phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
                phoneEdit.setText(phones.get(type));
                phoneEdit.setOnFocusChangeListener(this);
                phoneEdit.setTag("phones");
                phoneEdit.setTag(R.id.position, type);
                // The pattern accepts 5 to 20 characters of any kind, with optional surrounding
                // whitespace; "12345" matches and "1234" does not.
                phoneEdit.setRegex("\\s*.{5,20}\\s*");
                View btnDel = itemView.findViewById(R.id.item_contact_edit_del_btn);
                btnDel.setOnClickListener(this);
                btnDel.setTag("phones");
                btnDel.setTag(R.id.position, type);
            }
        } else {
            // Without a phones map the section is hidden, and no phone rows exist to commit to.
            phoneContainer.setVisibility(View.GONE);
        }

        Map<String, String> emails = (Map) contactData.get("emails");
        if (emails != null) {
            int childCount = emailContainer.getChildCount();
            int startPosition = 2;
            for (int i = emails.size() + startPosition; i < childCount; i++) {
                emailContainer.removeViewAt(i);
            }
            int i = startPosition;
            for (String type : emails.keySet()) {
                View itemView = emailContainer.getChildAt(i++);
                if (itemView == null) {
                    itemView = getLayoutInflater().inflate(R.layout.item_contact_edit, null);
                    emailContainer.addView(itemView, i - 1);
                }
                ((TextView)itemView.findViewById(R.id.item_contact_edit_title_txt)).setText(EdoUtilities.toUpperCaseFirstOne(type));
                EdoEditView emailEdit = (EdoEditView) itemView.findViewById(R.id.item_contact_value_edit);
                emailEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                emailEdit.setText(emails.get(type));
                emailEdit.setOnFocusChangeListener(this);
                emailEdit.setTag("emails");
                emailEdit.setTag(R.id.position, type);
                // Email rows are checked through this activity's isValid callback instead of a
                // pattern.
                emailEdit.setRegexCallback(this);
                View btnDel = itemView.findViewById(R.id.item_contact_edit_del_btn);
                btnDel.setOnClickListener(this);
                btnDel.setTag("emails");
                btnDel.setTag(R.id.position, type);
            }
        } else {
            emailContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Called for email rows only; the check is done entirely by EdoUtilities.checkEmail.
     */
    @Override
    public boolean isValid(String value) {
        return EdoUtilities.checkEmail(value);
    }
}
