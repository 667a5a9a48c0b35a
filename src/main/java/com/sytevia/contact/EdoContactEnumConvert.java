/*
 * Maps contact type names to Android ContactsContract type codes, and data-row MIME item types to
 * display labels. Every method compares a literal or constant against the argument, so a null
 * argument is accepted and, like any unmatched value, yields that method's default.
 */
package com.sytevia.contact;

import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;

public final class EdoContactEnumConvert
{
	/**
	 * Case-insensitive match of phone type names; unknown names fall back to TYPE_WORK, so "pager"
	 * becomes TYPE_WORK. The explicit "WORK" branch gives the same code as the default.
	 */
	public static final int getPhoneType(String name)
    {
        int code = Phone.TYPE_WORK;
        if("ASSISTANT".equalsIgnoreCase(name))
            code = Phone.TYPE_ASSISTANT;
        else if("CALLBACK".equalsIgnoreCase(name))
            code = Phone.TYPE_CALLBACK;
        else if("CAR".equalsIgnoreCase(name))
            code = Phone.TYPE_CAR;
        else if("COMPANY_MAIN".equalsIgnoreCase(name))
            code = Phone.TYPE_COMPANY_MAIN;
        else if("FAX_HOME".equalsIgnoreCase(name))
            code = Phone.TYPE_FAX_HOME;
        else if("HOME".equalsIgnoreCase(name))
            code = Phone.TYPE_HOME;
        else if("ISDN".equalsIgnoreCase(name))
            code = Phone.TYPE_ISDN;
        else if("MAIN".equalsIgnoreCase(name))
            code = Phone.TYPE_MAIN;
        else if("MMS".equalsIgnoreCase(name))
            code = Phone.TYPE_MMS;
        else if("MOBILE".equalsIgnoreCase(name))
            code = Phone.TYPE_MOBILE;
        else if("OTHER".equalsIgnoreCase(name))
            code = Phone.TYPE_OTHER;
        else if("OTHER_FAX".equalsIgnoreCase(name))
            code = Phone.TYPE_OTHER_FAX;
        else if("WORK".equalsIgnoreCase(name))
            code = Phone.TYPE_WORK;
        else if("WORK_MOBILE".equalsIgnoreCase(name))
        	code = Phone.TYPE_WORK_MOBILE;
        else if("WORK_PAGER".equalsIgnoreCase(name))
        	code = Phone.TYPE_WORK_PAGER;
        return code;
    }

    /**
     * Only home, mobile and work are recognized; anything else, including "other", becomes
     * TYPE_WORK.
     */
    public static final int getEmailType(String name)
    {
        int code = Email.TYPE_WORK;
        if("home".equalsIgnoreCase(name))
            code = Email.TYPE_HOME;
        else if("mobile".equalsIgnoreCase(name))
            code = Email.TYPE_MOBILE;
        else if("work".equalsIgnoreCase(name))
            code = Email.TYPE_WORK;
        return code;
    }

    /**
     * Unmatched names give TYPE_OTHER rather than work; "custom" selects TYPE_CUSTOM without any
     * label being set here.
     */
    public static final int getImType(String name)
    {
        int type = Im.TYPE_OTHER;
        if("home".equalsIgnoreCase(name))
            type = Im.TYPE_HOME;
        else if("custom".equalsIgnoreCase(name))
            type = Im.TYPE_CUSTOM;
        else if("work".equalsIgnoreCase(name))
            type = Im.TYPE_WORK;
        return type;
    }

    /**
     * Same shape as getImType, using StructuredPostal codes with TYPE_OTHER as the default.
     */
    public static final int getStructuredPostalType(String name)
    {
        int type = StructuredPostal.TYPE_OTHER;
        if("home".equalsIgnoreCase(name))
            type = StructuredPostal.TYPE_HOME;
        else if("custom".equalsIgnoreCase(name))
            type = StructuredPostal.TYPE_CUSTOM;
        else if("work".equalsIgnoreCase(name))
            type = StructuredPostal.TYPE_WORK;
        return type;
    }

    /**
     * Matching is exact and case-sensitive against each CONTENT_ITEM_TYPE string; unlisted kinds
     * and null give "Other". Labels are returned as written, such as "Organisation" and "Events".
     */
    public static final String getMineTypeName(String mineType)
    {
        String typeName = "Other";
        if(Nickname.CONTENT_ITEM_TYPE.equals(mineType))
            typeName = "Nickname";
        else if(Phone.CONTENT_ITEM_TYPE.equals(mineType))
            typeName = "Phone";
        else if(Email.CONTENT_ITEM_TYPE.equals(mineType))
        	 typeName = "Email";
        else if(Organization.CONTENT_ITEM_TYPE.equals(mineType))
        	typeName = "Organisation";
        else if(Im.CONTENT_ITEM_TYPE.equals(mineType))
        	typeName = "IM";
        else if(Website.CONTENT_ITEM_TYPE.equals(mineType))
        	typeName = "Website";
        else if(Relation.CONTENT_ITEM_TYPE.equals(mineType))
        	typeName = "Relationship";
        else if(Event.CONTENT_ITEM_TYPE.equals(mineType))
        	typeName = "Events";
        else if(StructuredPostal.CONTENT_ITEM_TYPE.equals(mineType))
        	typeName = "Address";
        else if(Note.CONTENT_ITEM_TYPE.equals(mineType))
        	typeName = "Notes";
        return typeName;
    }

}
