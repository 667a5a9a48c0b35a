/*
 * Holds the outcome of an authentication request and builds it from an HTTP status code plus a
 * response body. parse maps the transport codes -101, -102 and -103 to code -4. On status 200 it
 * copies code, userName, accessToken and errorMessage from a JSON body, and for any other status
 * it stores the raw status as the code. toString renders the four fields as a JSON-style string.
 */
package com.sytevia.op;

import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.databind.JsonNode;

public class EdoAuthResult {
	public int code;
	public String userName;
	public String accessToken;
	public String errorMessage;
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"code\":").append(code).append(",");
		sb.append("\"userName\":").append("\"").append(userName)
				.append("\",");
		sb.append("\"accessToken\":").append("\"").append(accessToken)
				.append("\",");
		sb.append("\"errorMessage\":").append("\"").append(errorMessage)
				.append("\"");
		sb.append("}");

		return sb.toString();
	}
	
	/**
	 * On 200 only keys present in the JSON are copied, so missing keys keep their defaults (code
	 * 0, strings null). A null body or a parse exception leaves the 200 block and reaches the
	 * break, so the result has all defaults with code 0.
	 */
	public static EdoAuthResult parse(int ajaxStatusCode, String responseBody) {
		EdoAuthResult res = new EdoAuthResult();
		switch (ajaxStatusCode) {
		case -101:
		case -102:
		case -103:
			res.code = -4;
			res.accessToken = null;
			res.errorMessage = null;
			break;

		case 200: {
			if (responseBody != null) {
				try {
					JsonNode rootNode = EdoUtilities.jsonMapper().readTree(
							responseBody);
					if (rootNode.has("code")) {
						res.code = rootNode.get("code").asInt();
					}
					if (rootNode.has("userName")) {
						res.userName = rootNode.get("userName").asText();
					}
					if (rootNode.has("accessToken")) {
						res.accessToken = rootNode.get("accessToken")
								.asText();
					}
					if (rootNode.has("errorMessage")) {
						res.errorMessage = rootNode.get("errorMessage")
								.asText();
					}
					return res;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
			break;

		default:
			res.code = ajaxStatusCode;
			res.accessToken = null;
			res.errorMessage = null;
			break;
		}
		return res;
	}
}
