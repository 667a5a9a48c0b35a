package com.sytevia.op;

/**
 * Tweets a status with the stored Twitter account (type 5); see EdoPostStatus for the results.
 */
public class EdoPostOnTwitter extends EdoPostStatus {

	public EdoPostOnTwitter(EdoOpHelperCallback callback, String message) {
		super(callback, message, 5, "twitter");
	}
}
