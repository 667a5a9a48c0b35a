/*
 * Merges the duplicate contacts listed in params "contacts" into the account named by the task
 * payload's "sourceName" and "accountType". Up to 100 contacts are merged on the calling thread;
 * more go to a background AsyncTask, so the method returns 0 at once and reports only a zero
 * result, by alert. When a synchronous merge finds nothing it shows a toast or alert and returns
 * -13, while a nonzero count returns 0.
 */
package com.sytevia.webengine40.clientactions;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.sytevia.contact.EdoContactDuplicateHelper;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.customcontrols.dialog.SimpleFragmentDialogCallback;
import com.sytevia.gear.R;

import java.util.ArrayList;
import java.util.HashMap;

public class EdoActionClientMergeContact extends EdoBaseAction {
    @Override
    protected int executeInternal() {
        // Can be null; each message in this method then falls back to a toast instead of a dialog.
        FragmentActivity activity = this.webHost.getHost();
        ArrayList<HashMap<String, Object>> contacts = null;
        // Null params skips the merge and returns 0.
        if(params != null) {
            try {
                contacts = (ArrayList)params.get("contacts");
                // Each contact map needs an "_id"; a missing list, id or payload key throws and
                // lands in the catch, which shows the failure text and returns -1.
                String[] contactIds = new String[contacts.size()];
                for(int i = 0; i < contactIds.length; ++i) {
                    HashMap contact = (HashMap)contacts.get(i);
                    contactIds[i] = contact.get("_id").toString();
                }

                // large merges run in the background
                if(contactIds.length > 100) {
                    mergeDuplicateContacts(contactIds);
                } else {
                    int mergedCount = EdoContactDuplicateHelper.mergeAccount(this.task.payload.get("sourceName").toString(), this.task.payload.get("accountType").toString(), contactIds);
                    if(mergedCount == 0) {
                        if(activity == null) {
                            EdoDialogHelper.toast(R.string.no_duplicate_contact);
                        } else {
                            EdoDialogHelper.alert(activity, activity.getString(R.string.merge_contacts_failed), activity.getString(R.string.no_duplicate_contact), new SimpleFragmentDialogCallback() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Clicking the alert button sends message 1002 with arg1 0 and
                                    // arg2 -1 to the web host.
                                    Message msg = Message.obtain(null, 1002, 0, -1);
                                    EdoActionClientMergeContact.this.webHost.sendMessage(msg);
                                }
                            });
                        }

                        return -13;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                if(activity == null) {
                    EdoDialogHelper.toast("Merge Contact Failed. Does not support your phone.");
                } else {
                    EdoDialogHelper.alert(activity, activity.getString(R.string.merge_contacts_failed), "Sorry, does not support your phone.");
                }

                return -1;
            }
        }

        return 0;
    }

    /**
     * The count is computed on a worker thread and shown on the main thread; the host activity is
     * fetched again there because it may be gone, and then nothing is shown.
     */
    private void mergeDuplicateContacts(final String[] contactIds) {
        AsyncTask task = new AsyncTask() {
            protected Object doInBackground(Object[] params) {
                return this.mergeInBackground((String[][])params);
            }

            protected void onPostExecute(Object result) {
                this.showMergeResult(Integer.valueOf(((Integer)result).intValue()));
            }

            protected Integer mergeInBackground(String[]... args) {
                // Reads the captured contactIds rather than the array passed to execute.
                return Integer.valueOf(EdoContactDuplicateHelper.mergeAccount(EdoActionClientMergeContact.this.task.payload.get("sourceName").toString(), EdoActionClientMergeContact.this.task.payload.get("accountType").toString(), contactIds));
            }

            protected void showMergeResult(Integer mergeCount) {
                FragmentActivity activity = EdoActionClientMergeContact.this.webHost.getHost();
                if(mergeCount.intValue() == 0 && activity != null) {
                    EdoDialogHelper.alert(activity, activity.getString(R.string.merge_contacts_failed), activity.getString(R.string.no_duplicate_contact));
                }

            }
        };
        task.execute(new String[][]{contactIds});

    }
}
