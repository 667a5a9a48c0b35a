/*
 * Holds one calendar's id, names and account fields, and toString renders them as JSON-like text.
 */
package com.sytevia.calendar;

public class EdoCalendar {
	public long id;
	public String name;
	public String account_name;
	public String account_type;
	public String ownerAccount;
	public String calendar_displayName;
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("{");
		
		builder.append("\"id\":").append(id).append(",");
		// String values are wrapped in quotes without escaping, so a null field prints as the
		// quoted text null.
		builder.append(" \"name\":").append("\"").append(name).append("\",");
		builder.append(" \"account_name\":").append("\"").append(account_name).append("\",");
		builder.append(" \"account_type\":").append("\"").append(account_type).append("\",");
		builder.append(" \"ownerAccount\":").append("\"").append(ownerAccount).append("\",");
		builder.append(" \"calendar_displayName\":").append("\"").append(calendar_displayName).append("\"");

		builder.append("}");

		return builder.toString();
	}
}
