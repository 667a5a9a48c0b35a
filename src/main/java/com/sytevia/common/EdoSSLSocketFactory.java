/*
 * Builds an Apache HttpClient SSL socket factory whose trust store holds a single CA certificate
 * read from a raw app resource. getSyteviaSocketFactory parses the X.509 certificate, stores it in
 * an empty key store of the platform's default type and wraps that store; any failure is printed
 * and yields null, so callers must check the result.
 */
package com.sytevia.common;

import android.content.Context;

import com.androidquery.util.AQUtility;
import com.sytevia.gear.R;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class EdoSSLSocketFactory extends SSLSocketFactory {
	public EdoSSLSocketFactory(KeyStore truststore)
			throws NoSuchAlgorithmException, KeyManagementException,
			KeyStoreException, UnrecoverableKeyException {
		super(truststore);
	}

	public static SSLSocketFactory getSyteviaSocketFactory() {
		SSLSocketFactory sf = null;
		try {
			// Load CAs from an InputStream
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Context context = AQUtility.getContext();
			InputStream caInput = new BufferedInputStream(context
					.getResources().openRawResource(R.raw.geotrust_global));
			Certificate ca;
			try {
				ca = cf.generateCertificate(caInput);
			} finally {
				// The stream is closed even when parsing throws.
				caInput.close();
			}

			// Create a KeyStore containing our trusted CAs
			String keyStoreType = KeyStore.getDefaultType();
			KeyStore keyStore = KeyStore.getInstance(keyStoreType);
			// Loading with null sets up an empty store, which setCertificateEntry needs before it
			// can add an entry.
			keyStore.load(null, null);
			keyStore.setCertificateEntry("sytevia", ca);

			// Create a SocketFactory that uses our custom KeyStore
			sf = new EdoSSLSocketFactory(keyStore);
			return sf;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
