package com.sytevia.billing.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.sytevia.utils.EdoLog;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's signature against the store's public key (RSA, SHA1withRSA, keys and
 * signatures in Base64).
 */
public class Security
{
	private static final String TAG = "EdoPurchase";

	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	/**
	 * The store's public key, Base64 of its X.509 encoding. No key is kept in the app: it is read
	 * from the system property "edo.key.billingPubKey", and without it the key is empty, so every
	 * signature check fails.
	 */
	public static String getPubKey(Context context)
	{
		return System.getProperty("edo.key.billingPubKey", "");
	}

	/**
	 * True only when signature is a valid SHA1withRSA signature of signedData under the key.
	 * An empty key, data or signature, or a key or signature that cannot be read, gives false.
	 */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
	{
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
		{
			EdoLog.e(TAG, "Purchase verification failed: missing key, data or signature.");
			return false;
		}
		try
		{
			byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(decodedKey));
			Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			if (!sig.verify(Base64.decode(signature, Base64.DEFAULT)))
			{
				EdoLog.e(TAG, "Signature verification failed.");
				return false;
			}
			return true;
		}
		catch (Exception e)
		{
			EdoLog.e(TAG, "Signature verification failed: %s", e.toString());
			return false;
		}
	}
}
