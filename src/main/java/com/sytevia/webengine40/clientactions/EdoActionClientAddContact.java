/*
 * Adds the data in params to a device contact under the account named by params "accountName" and
 * "accountType"; any failure is printed and reported, the result is 0 either way, and revert does
 * nothing.
 */
package com.sytevia.webengine40.clientactions;

import android.accounts.Account;

import com.sytevia.contact.EdoContactHelper;
import com.sytevia.utils.EdoReporting;

public class EdoActionClientAddContact extends EdoBaseAction {

    @Override
    protected int executeInternal() {
        try {
            Account account = EdoContactHelper.getAccount((String) params.get("accountName"), (String) params.get("accountType"));
            EdoContactHelper.addDataToContact(params, account);
        } catch (Exception ex) {
            ex.printStackTrace();
            EdoReporting.logError("EdoClientAction", ex.getMessage());
        }
        return 0;
    }

    @Override
    public void revert() {

    }

}
