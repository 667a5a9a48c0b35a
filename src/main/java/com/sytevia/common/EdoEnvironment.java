package com.sytevia.common;

import java.util.Properties;

/**
 * Where the app's servers are and which keys it uses. Nothing is built in: the server base comes
 * from the system property "edo.server.url" (default http://localhost:18080), and every key or id
 * from "edo.key.&lt;name&gt;" with a placeholder default ("local-&lt;name&gt;").
 */
public final class EdoEnvironment {

	/**
	 * true: only the pages bundled under assets/edong; false: the downloaded copy of a page (EdoWebdoEngine.updateResource)
	 * first, the bundled one where it is missing.
	 */
	public static final boolean USE_ASSET_RES = false;

	static final String DEFAULT_SERVER_URL = "http://localhost:18080";

	private EdoEnvironment() {
	}

	private static String base() {
		return System.getProperty("edo.server.url", DEFAULT_SERVER_URL);
	}

	private static String key(String name) {
		return System.getProperty("edo.key." + name, "local-" + name);
	}

	/** Backend API base. */
	public static String getServerUrl() {
		return base();
	}

	/** Base of the mail/calendar/evernote services ("/service/..."). */
	public static String getServiceUrl() {
		return base();
	}

	/** Base of the contact storage ("/storage/contact"). */
	public static String getContactUrl() {
		return base();
	}

	/** Base the web bundle "/edong.zip" is downloaded from. */
	public static String getEdongServer() {
		return base();
	}

	/** Base of error reports ("/misc/sendAlarm"). */
	public static String getReportErrorURL() {
		return base();
	}

	/** Web site base (terms, privacy, password reset, weather images). */
	public static String getWebAppUrl() {
		return base() + "/web";
	}

	/** Full URL the first start is reported to. */
	public static String getReportAppInstallURL() {
		return base() + "/misc/reportInstall";
	}

	/** Base URL of the recipe icons. */
	public static String getTaskTypeIconUrl() {
		return base() + "/icons/";
	}

	public static String getFBAppId() {
		return key("fbAppId");
	}

	public static String getMixpanelToken() {
		return key("mixpanelToken");
	}

	/** The crash reporter accepts only 32 hex digits, so the placeholder is all zeros. */
	public static String getHockeyAppId() {
		return System.getProperty("edo.key.hockeyAppId", "00000000000000000000000000000000");
	}

	public static String getGoogleApiKey() {
		return key("googleApiKey");
	}

	public static String getGoogleClientId() {
		return key("googleClientId");
	}

	/** Salt of the "EdoRequestToken" request header. */
	public static String getEdoSecurityKey() {
		return key("edoSecurityKey");
	}

	public static String getFbAdsPlacementId() {
		return key("fbAdsPlacementId");
	}

	public static String getDropboxAppKey() {
		return key("dropboxAppKey");
	}

	public static String getDropboxAppSecret() {
		return key("dropboxAppSecret");
	}

	/** Bucket of the user data (mail attachments). */
	public static String getUserDataBudget() {
		return key("userDataBudget");
	}

	public static String getS3AccessKey() {
		return key("s3AccessKey");
	}

	public static String getS3SecretKey() {
		return key("s3SecretKey");
	}

	/**
	 * socialauth configuration for one provider id: the provider class ("socialauth.&lt;id&gt;"),
	 * "&lt;id&gt;.consumer_key" / ".consumer_secret" (settings "edo.key.&lt;id&gt;.consumer_key" /
	 * "...consumer_secret") and, for the providers socialauth does not know, their OAuth URLs.
	 */
	public static Properties getProperties(String providerId) {
		Properties props = new Properties();
		String impl = null;
		if ("facebook".equals(providerId)) {
			impl = "org.brickred.socialauth.provider.FacebookImpl";
		} else if ("twitter".equals(providerId)) {
			impl = "org.brickred.socialauth.provider.TwitterImpl";
		} else if ("linkedin".equals(providerId)) {
			impl = "org.brickred.socialauth.provider.LinkedInImpl";
		} else if ("salesforce".equals(providerId)) {
			impl = "org.brickred.socialauth.provider.SalesForceImpl";
		} else if ("instagram".equals(providerId)) {
			impl = "org.brickred.socialauth.provider.InstagramImpl";
		} else if ("googleplus".equals(providerId)) {
			impl = "org.brickred.socialauth.provider.GooglePlusImpl";
		} else if ("yahoo".equals(providerId)) {
			impl = "org.brickred.socialauth.provider.YahooImpl";
		} else if ("google".equals(providerId)) {
			impl = "com.sytevia.socialauth.EdoGoogleImpl";
			props.setProperty("google.authentication_url", "https://accounts.google.com/o/oauth2/auth");
			props.setProperty("google.access_token_url", "https://accounts.google.com/o/oauth2/token");
			props.setProperty("google.custom_permissions", "email+https://mail.google.com/");
		} else if ("box".equals(providerId)) {
			impl = "com.sytevia.socialauth.EdoBoxImpl";
			props.setProperty("box.authentication_url", "https://app.box.com/api/oauth2/authorize");
			props.setProperty("box.access_token_url", "https://app.box.com/api/oauth2/token");
		} else if ("evernote".equals(providerId)) {
			impl = "com.sytevia.socialauth.EdoEvernoteImpl";
			props.setProperty("evernote.request_token_url", "https://www.evernote.com/oauth");
			props.setProperty("evernote.authentication_url", "https://www.evernote.com/OAuth.action");
			props.setProperty("evernote.access_token_url", "https://www.evernote.com/oauth");
		} else if ("dropbox".equals(providerId)) {
			impl = "com.sytevia.socialauth.EdoDropboxImpl";
			props.setProperty("dropbox.request_token_url", "https://api.dropbox.com/1/oauth/request_token");
			props.setProperty("dropbox.authentication_url", "https://www.dropbox.com/1/oauth/authorize");
			props.setProperty("dropbox.access_token_url", "https://api.dropbox.com/1/oauth/access_token");
		}
		if (impl != null) {
			props.setProperty("socialauth." + providerId, impl);
		}
		props.setProperty(providerId + ".consumer_key", key(providerId + ".consumer_key"));
		props.setProperty(providerId + ".consumer_secret", key(providerId + ".consumer_secret"));
		return props;
	}
}
