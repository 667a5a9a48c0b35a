package com.sytevia.op;

/**
 * Shares a status with the stored LinkedIn account (type 14); see EdoPostStatus for the results.
 */
public class EdoPostOnLinkedin extends EdoPostStatus {

	public EdoPostOnLinkedin(EdoOpHelperCallback callback, String message) {
		super(callback, message, 14, "linkedin");
	}
}
