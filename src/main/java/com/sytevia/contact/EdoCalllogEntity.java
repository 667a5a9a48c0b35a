package com.sytevia.contact;

/**
 * One call log row as EdoContactHelper.getCalllogs reads it: cached name, number, date (ms since
 * the epoch), duration (s) and CallLog.Calls type.
 */
public class EdoCalllogEntity {
	public String name;
	public String number;
	public long date;
	public int duration;
	public int type;
}
