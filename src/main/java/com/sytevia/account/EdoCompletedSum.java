/*
 * Holds a per-item completion count and saved time, and turns saved seconds into readable text in
 * three styles: a single coarse "over N ..." phrase, an upper-case breakdown and a lower-case
 * summary. All three split the seconds into days, hours, minutes and seconds in the same way.
 */
package com.sytevia.account;

import java.util.Locale;

public class EdoCompletedSum {
	public static String TAG = "EdoCompletedSum";
	public int doid;
	public int completedCount;
	public int timeSaved;
	public String title;
	
	/**
	 * Writes the fields as a JSON-style object, e.g.
	 * {"doid":3,"title":"x","completedCount":2,"timeSaved":60}.
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"doid\":").append(this.doid).append(",");
		sb.append("\"title\":").append("\"").append(this.title).append("\",");
		sb.append("\"completedCount\":").append(this.completedCount).append(",");
		sb.append("\"timeSaved\":").append(this.timeSaved);
		sb.append("}");
		return sb.toString();
	}
	
	/**
	 * Reports only the largest non-zero unit: 90061 seconds gives days 1 and "over 1 day(s)", 3700
	 * gives "over 1 hour(s)", and anything under 60 gives an empty string.
	 */
	public static final String getSavedTimeString(int timeSavedInSecs) {
		String saved = "";
		int days = timeSavedInSecs / (3600 * 24);
		int hors = timeSavedInSecs % (3600 * 24) / 3600;
		int min = (timeSavedInSecs % 3600) / 60;
		if (days > 0)
			saved = String.format(Locale.getDefault(), "over %d day(s)", days);
		else if (hors > 0)
			saved = String.format(Locale.getDefault(), "over %d hour(s)", hors);
		else if (min > 0)
			saved = String.format(Locale.getDefault(), "over %d minute(s)", min);
		return saved;
	}

	public static final String getSavedTimeStringLong(int timeSavedInSecs) {
		int days = timeSavedInSecs / (3600 * 24);
		int hors = timeSavedInSecs % (3600 * 24) / 3600;
		int min = (timeSavedInSecs % 3600) / 60;
		int sec = timeSavedInSecs % 60;
		StringBuilder sb = new StringBuilder();
		if (days > 1)
			sb.append(days).append(" DAYS ");
		else if (days == 1)
			sb.append(days).append(" DAY ");
		
		if (hors > 1)
			sb.append(hors).append(" HORS ");
		else if (hors == 1)
			sb.append(hors).append(" HOR ");
		
		if (min > 1)
			sb.append(min).append(" MINS");
		else if (min == 1)
			sb.append(min).append(" MIN");
		
		// Seconds appear only when there are no days or hours: 125 gives "2 MINS 5 SECS", while
		// 3725 gives "1 HOR 2 MINS".
		if (days == 0 && hors == 0 && sec > 0)
		{
			// separate the seconds from a preceding minutes part
			if (sb.length() > 0)
				sb.append(' ');
			sb.append(sec).append(" SECS");
		}
		return sb.toString();
	}
	

	/**
	 * Each part ends with a space, so the text has a trailing space, e.g. 61 gives "1 min 1 sec ";
	 * zero gives an empty string.
	 */
	public static String timeSavedSummaryString(int timeSavedInSecs) {
		int days = timeSavedInSecs / (3600 * 24);
		int hors = timeSavedInSecs % (3600 * 24) / 3600;
		int min = (timeSavedInSecs % 3600) / 60;
		int sec = timeSavedInSecs % 60;
		StringBuilder sb = new StringBuilder();
		if (days > 1)
			sb.append(days).append(" days ");
		else if (days == 1)
			sb.append(days).append(" day ");
		if (hors > 1)
			sb.append(hors).append(" hrs ");
		else if (hors == 1)
			sb.append(hors).append(" hr ");
		if (min > 1)
			sb.append(min).append(" mins ");
		else if (min == 1)
			sb.append(min).append(" min ");
		if (days == 0 && hors == 0 && sec > 0)
		{
			if (sec == 1)
				sb.append(sec).append(" sec ");
			else if (sec > 1)
				sb.append(sec).append(" secs ");
		}
		return sb.toString();
 	}

}
