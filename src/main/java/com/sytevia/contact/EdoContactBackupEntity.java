package com.sytevia.contact;

import java.util.List;
import java.util.Map;

/**
 * One raw contact as backed up: its id and version on the phone, name parts, soft-delete flag,
 * the rows needed to restore it (recoveryObject: account_name, account_type, data) and the
 * readable fields sent to the contact storage. Serialised as is, so the field names are the JSON
 * keys of the upload. version -1 marks a contact no longer on the phone.
 */
public class EdoContactBackupEntity {
	public String sourceId;
	public int version;
	public String firstName;
	public String middleName;
	public String lastName;
	public boolean softDeleted;
	public Map<String, Object> recoveryObject;
	/** [label, number] pairs. */
	public List<List<String>> phone;
	/** [label, address] pairs. */
	public List<List<String>> email;
	/** [label, id] pairs. */
	public List<List<String>> im;
	/** [label, formatted address] pairs. */
	public List<List<String>> address;
	/** [label, {street, city, state, zipcode, country}] pairs. */
	public List<List<Object>> separateAddress;
	public String organization;
	public String jobTitle;
	public String birthday;
}
