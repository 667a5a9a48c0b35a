package com.sytevia.aws;

import android.content.Context;
import android.net.Uri;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.androidquery.util.Constants;
import com.sytevia.account.UserManager;
import com.sytevia.aws.auth.AWS4SignerForAuthorizationHeader;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;

import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.entity.ByteArrayEntity;

/**
 * Uploads an image to the user data bucket (https://s3.amazonaws.com/{bucket}/{userName}/images/
 * {fileName}) with a SigV4-signed, publicly readable PUT. The callback gets 0 and the image's URL,
 * -4 on a network error, or -1 (null data) when the file cannot be read or S3 refuses it.
 * The credentials are the settings "edo.key.s3AccessKey" / "edo.key.s3SecretKey" (the
 * EdoEnvironment convention); none is built in.
 */
public class AWSS3Helper {
	static final String TAG = "AWSS3Helper";
	static final String UPLOAD_URL = "https://s3.amazonaws.com/%s/%s/images/%s";

	private final Context context;
	private final IEdoDataCallback callback;

	public AWSS3Helper(Context context, IEdoDataCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	public void start(Uri imageUri, String fileName) {
		final String imageUrl = String.format(UPLOAD_URL, EdoEnvironment.getUserDataBudget(),
				UserManager.getInstance().getUserName(), fileName);
		byte[] data;
		String sha256;
		URL url;
		try {
			data = AQUtility.toBytes(context.getContentResolver().openInputStream(imageUri));
			sha256 = EdoUtilities.bytes2HexString(MessageDigest.getInstance("SHA-256").digest(data)).toLowerCase(Locale.US);
			url = new URL(imageUrl);
		} catch (Exception e) {
			EdoLog.e(TAG, "Cannot read " + imageUri, e);
			callback.callback(-1, null);
			return;
		}

		AWS4SignerForAuthorizationHeader signer = new AWS4SignerForAuthorizationHeader(url, "PUT", "s3", "us-east-1");
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("x-amz-content-sha256", sha256);
		headers.put("x-amz-acl", "public-read");
		String authorization = signer.computeSignature(headers, null, sha256,
				EdoEnvironment.getS3AccessKey(), EdoEnvironment.getS3SecretKey());

		AjaxCallback<String> ajaxCallback = new AjaxCallback<String>() {
			@Override
			public void callback(String url, String object, AjaxStatus status) {
				int code = status.getCode();
				EdoLog.i(TAG, "Upload " + imageUrl + ": " + code);
				if (code == 200) {
					callback.callback(0, imageUrl);
				} else if (code == AjaxStatus.NETWORK_ERROR || code == AjaxStatus.AUTH_ERROR
						|| code == AjaxStatus.TRANSFORM_ERROR) {
					callback.callback(-4, null);
				} else {
					callback.callback(-1, null);
				}
			}
		};
		ajaxCallback.header("Authorization", authorization);
		for (String key : headers.keySet()) {
			ajaxCallback.header(key, headers.get(key));
		}
		ByteArrayEntity entity = new ByteArrayEntity(data);
		entity.setContentType("image/jpeg");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("%entity", entity);
		ajaxCallback.url(imageUrl).type(String.class).method(Constants.METHOD_PUT).params(params).uiCallback(true);
		ajaxCallback.async(context);
	}
}
