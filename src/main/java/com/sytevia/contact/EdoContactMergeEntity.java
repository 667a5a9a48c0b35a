/*
 * Holds one group of duplicate contacts: shared identity fields plus one ContentValues row per
 * data item, as read by genTrigger. getOrganization and both id getters iterate items, so it must
 * be set before they are called.
 */
package com.sytevia.contact;

import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import com.sytevia.utils.EdoUtilities;

import java.util.ArrayList;
import java.util.List;

public class EdoContactMergeEntity
{
	public String account;
	public String name;
	public String lastName;
	public String middleName;
	public String firstName;
	public String accountType;
	public List<ContentValues> items;

	public String toString()
	{
		StringBuilder str= new StringBuilder();
		str.append("account").append(":").append(account).append("\n");
		str.append("accountType").append(":").append(accountType).append("\n");
		str.append("name").append(":").append(name).append("\n");
		str.append("firstName").append(":").append(firstName).append("\n");
		str.append("middleName").append(":").append(middleName).append("\n");
		str.append("lastName").append(":").append(lastName).append("\n");
		str.append("item").append(":").append(EdoUtilities.objToJsonString2(items));
		
		return str.toString();
	}
		
	/**
	 * Looks up each row under the Organization MIME type string used as a key and returns the
	 * first non-empty value, or "" when none has one.
	 */
	public String getOrganization()
	{
		for(ContentValues v : items)
		{
			String org = v.getAsString(Organization.CONTENT_ITEM_TYPE);
			if(!TextUtils.isEmpty(org))
				return org;
		}
		return "";
	}
	
	public List<String> getIds()
	{
		ArrayList<String> tmp = new ArrayList<String>();
		for(ContentValues x : items)
		{
			tmp.add(x.getAsString(Data._ID));
		}
		return tmp;
	}

    /**
     * Same order as getIds but as Long; ContentValues.getAsLong gives null for a row without an
     * _ID or one that cannot be converted.
     */
    public List<Long> getIds2()
    {
        ArrayList<Long> tmp = new ArrayList<Long>();
        for(ContentValues x : items)
        {
            tmp.add(x.getAsLong(Data._ID));
        }
        return tmp;
    }
}
