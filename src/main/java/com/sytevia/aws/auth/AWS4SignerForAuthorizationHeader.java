package com.sytevia.aws.auth;

import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sytevia.utils.EdoUtilities;

/**
 * Signs one request for an "Authorization" header with AWS Signature Version 4 (HMAC-SHA256),
 * as AWS documents it: canonical request, string to sign, key derived from the secret, date,
 * region, service.
 */
public class AWS4SignerForAuthorizationHeader {
	static final String SCHEME = "AWS4";
	static final String ALGORITHM = "HMAC-SHA256";
	static final String TERMINATOR = "aws4_request";

	private final URL endpointUrl;
	private final String httpMethod;
	private final String serviceName;
	private final String regionName;

	public AWS4SignerForAuthorizationHeader(URL endpointUrl, String httpMethod, String serviceName, String regionName) {
		this.endpointUrl = endpointUrl;
		this.httpMethod = httpMethod;
		this.serviceName = serviceName;
		this.regionName = regionName;
	}

	/**
	 * Adds the "x-amz-date" and "Host" headers to headers (all of which the request must send)
	 * and returns the value of the "Authorization" header.
	 *
	 * @param queryParameters the request's query parameters, or null
	 * @param bodyHash        hex SHA-256 of the request body
	 */
	public String computeSignature(Map<String, String> headers, Map<String, String> queryParameters,
			String bodyHash, String awsAccessKey, String awsSecretKey) {
		Date now = new Date();
		String dateTimeStamp = utcFormat("yyyyMMdd'T'HHmmss'Z'").format(now);
		String dateStamp = utcFormat("yyyyMMdd").format(now);
		headers.put("x-amz-date", dateTimeStamp);
		String host = endpointUrl.getHost();
		if (endpointUrl.getPort() != -1) {
			host = host + ":" + endpointUrl.getPort();
		}
		headers.put("Host", host);

		Map<String, String> canon = new TreeMap<String, String>();
		for (Map.Entry<String, String> e : headers.entrySet()) {
			canon.put(e.getKey().toLowerCase(Locale.US), e.getValue());
		}
		StringBuilder canonicalHeaders = new StringBuilder();
		StringBuilder signedHeaders = new StringBuilder();
		for (Map.Entry<String, String> e : canon.entrySet()) {
			canonicalHeaders.append(e.getKey()).append(':').append(e.getValue().trim()).append('\n');
			if (signedHeaders.length() > 0) {
				signedHeaders.append(';');
			}
			signedHeaders.append(e.getKey());
		}

		String canonicalRequest = httpMethod + "\n"
				+ canonicalUri() + "\n"
				+ canonicalQuery(queryParameters) + "\n"
				+ canonicalHeaders + "\n"
				+ signedHeaders + "\n"
				+ bodyHash;

		String scope = dateStamp + "/" + regionName + "/" + serviceName + "/" + TERMINATOR;
		String stringToSign = SCHEME + "-" + ALGORITHM + "\n" + dateTimeStamp + "\n" + scope + "\n"
				+ hex(sha256(canonicalRequest));

		byte[] key = hmac((SCHEME + awsSecretKey).getBytes(), dateStamp);
		key = hmac(key, regionName);
		key = hmac(key, serviceName);
		key = hmac(key, TERMINATOR);
		String signature = hex(hmac(key, stringToSign));

		return SCHEME + "-" + ALGORITHM + " Credential=" + awsAccessKey + "/" + scope
				+ ", SignedHeaders=" + signedHeaders + ", Signature=" + signature;
	}

	private static SimpleDateFormat utcFormat(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(new SimpleTimeZone(0, "UTC"));
		return format;
	}

	private String canonicalUri() {
		String path = endpointUrl.getPath();
		if (path == null || path.length() == 0) {
			return "/";
		}
		return encode(path).replace("%2F", "/");
	}

	private static String canonicalQuery(Map<String, String> parameters) {
		if (parameters == null || parameters.isEmpty()) {
			return "";
		}
		List<String> pairs = new ArrayList<String>();
		for (Map.Entry<String, String> e : parameters.entrySet()) {
			pairs.add(encode(e.getKey()) + "=" + encode(e.getValue()));
		}
		Collections.sort(pairs);
		StringBuilder sb = new StringBuilder();
		for (String pair : pairs) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(pair);
		}
		return sb.toString();
	}

	/** RFC 3986 percent-encoding: only A-Z a-z 0-9 - _ . ~ stay. */
	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static byte[] sha256(String text) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static byte[] hmac(byte[] key, String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			return mac.doFinal(data.getBytes("UTF-8"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String hex(byte[] bytes) {
		return EdoUtilities.bytes2HexString(bytes).toLowerCase(Locale.US);
	}
}
