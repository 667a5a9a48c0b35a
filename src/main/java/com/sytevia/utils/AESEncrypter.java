/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, putting a fresh random
 * 16-byte IV in front of the ciphertext and Base64-encoding the result. The key comes from a Key,
 * raw bytes, or a string's UTF-8 bytes. The shorter encrypt and decrypt overloads default to UTF-8
 * text and to no-wrap Base64. Static helpers make a random key and build a receipt id by
 * encrypting a device id under a key derived from a user name.
 */
package com.sytevia.utils;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESEncrypter {
	
	private static String transformation = "AES/CBC/PKCS5Padding";
	
	private Key key;
	private final String charsetName = "UTF-8";

	public AESEncrypter(Key key) {
		this.key = key;
	}

	public AESEncrypter(byte[] key) {
		
		this.key = new SecretKeySpec(key, "AES");
	
	}
	
	public AESEncrypter(String key) {

		try {
			// The UTF-8 byte length must be one AES accepts (16, 24 or 32); otherwise cipher init
			// fails, and encrypt wraps that failure in a RuntimeException.
			this.key = new SecretKeySpec(key.getBytes(charsetName), "AES");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}

	}

	public String encrypt(String clearText) {
		return encrypt(clearText, charsetName);
	}

	public String encrypt(String clearText, String charsetName) {
		return encrypt(clearText, charsetName, false);
	}
	
	public String encrypt(String clearText, String charsetName,
			boolean urlSafe) {
		if (clearText == null) {
			return null;
		}
		byte[] encrypted = null;
		// A new IV per call makes identical text encrypt differently each time, and decrypt reads
		// it back from the first 16 bytes.
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		try {
			Cipher cipher = Cipher.getInstance(transformation);
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			encrypted = cipher.doFinal(clearText.getBytes(charsetName));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		// output is the IV followed by the cipher text
		byte[] toBeEncoded = Arrays.copyOf(iv, iv.length + encrypted.length);
		// For example, 5 bytes of text pad to 16 bytes of ciphertext, so this buffer holds 32
		// bytes and encodes to 44 Base64 characters.
		System.arraycopy(encrypted, 0, toBeEncoded, iv.length, encrypted.length);
		if (urlSafe) {
			return new String(Base64.encode(toBeEncoded, Base64.URL_SAFE));
		} else {
			return new String(Base64.encode(toBeEncoded, Base64.NO_WRAP));
		}
		
	}

	public String decrypt(String encrypted) {
		return decrypt(encrypted, charsetName);
	}

	public String decrypt(String encrypted, String charsetName) {
		if (encrypted == null) {
			return null;
		}
		
		byte[] toDecrypt;
		byte[] IV;
		String decrypted = null;
		
		try {
			// The two Base64 alphabets differ only in '-' and '_' versus '+' and '/', so a string
			// containing neither character decodes the same either way.
			toDecrypt= Base64.decode(encrypted.getBytes("UTF-8"),
					(encrypted.indexOf('-') >= 0 || encrypted.indexOf('_') >= 0) ? Base64.URL_SAFE : Base64.DEFAULT);
			IV = Arrays.copyOfRange(toDecrypt, 0, 16);
			// If the input is shorter than 16 bytes, this range is inverted and throws, which the
			// catch below turns into a null result.
			toDecrypt = Arrays.copyOfRange(toDecrypt, 16, toDecrypt.length);
			Cipher cipher = Cipher.getInstance(transformation);
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(IV));
			byte[] clearBytes = cipher.doFinal(toDecrypt);
			decrypted = new String(clearBytes, charsetName);
			
			// An empty result counts as a failure, so callers get null rather than "".
			if ("".equals(decrypted)) {
				throw new Exception("Decrypted text was empty");
			}
		} catch (Exception e) {
			// Any failure, such as bad Base64, a wrong key or bad padding, is logged and leaves
			// decrypted null.
			e.printStackTrace();
			Log.i("AESEncrypter", String.format("Decryption failed, falling back to legacy method: %s", e.toString()));
		}
		return decrypted;
	}
	
	public static SecretKeySpec generateSecretKey(){
		SecureRandom rnd = new SecureRandom();
		// 32 random bytes give a 256-bit key.
		byte[] key = new byte[32];
		rnd.nextBytes(key);
		return new SecretKeySpec(key, "AES");
	}
	
	public static String genReceiptId(String userName, String deviceId){
		byte[] key = null;
		try {
			key = userName.getBytes("UTF-8");
			// The user name bytes are truncated or zero-padded to 32; for example, "bob" becomes 3
			// bytes followed by 29 zeros.
			if (key.length != 32){
				key = Arrays.copyOf(key, 32);
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return new AESEncrypter(key).encrypt(deviceId);
	}
}
