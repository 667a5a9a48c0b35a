package com.sytevia.socialauth;

import com.sytevia.utils.EdoLog;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.brickred.socialauth.AbstractProvider;
import org.brickred.socialauth.AuthProvider;
import org.brickred.socialauth.Contact;
import org.brickred.socialauth.Permission;
import org.brickred.socialauth.Profile;
import org.brickred.socialauth.exception.SocialAuthException;
import org.brickred.socialauth.oauthstrategy.OAuthStrategyBase;
import org.brickred.socialauth.util.AccessGrant;
import org.brickred.socialauth.util.OAuthConfig;
import org.brickred.socialauth.util.Response;

/**
 * Base of the OAuth 2 providers that socialauth does not know (EdoGoogleImpl, EdoBoxImpl): signs
 * in with EdoOAuth2 against the config's authentication and access token URLs, asking for the
 * config's custom permissions as scope. Subclasses load the profile through the protected
 * authenticationStrategy.
 */
public abstract class EdoGenericOAuth2Impl extends AbstractProvider implements AuthProvider, Serializable {

	private static final long serialVersionUID = 5632335217060326501L;
	static final String TAG = "GenericOAuth2";

	private final OAuthConfig config;
	private AccessGrant accessGrant;
	protected OAuthStrategyBase authenticationStrategy;

	public EdoGenericOAuth2Impl(final OAuthConfig config) throws Exception {
		this.config = config;
		Map<String, String> endpoints = new HashMap<String, String>();
		endpoints.put("authorizationURL", config.getAuthenticationUrl());
		endpoints.put("accessTokenURL", config.getAccessTokenUrl());
		authenticationStrategy = new EdoOAuth2(config, endpoints);
		if (config.getCustomPermissions() != null) {
			authenticationStrategy.setPermission(Permission.CUSTOM);
		}
		authenticationStrategy.setScope(config.getCustomPermissions());
	}

	@Override
	public String getLoginRedirectURL(final String successUrl) throws Exception {
		return authenticationStrategy.getLoginRedirectURL(successUrl);
	}

	/**
	 * Exchanges the code of the redirect for an access grant, then loads the profile.
	 */
	@Override
	public Profile verifyResponse(final Map<String, String> requestParams) throws Exception {
		accessGrant = authenticationStrategy.verifyResponse(requestParams);
		if (accessGrant == null) {
			throw new SocialAuthException("Access token not found");
		}
		EdoLog.d(TAG, "Access grant received for " + getProviderId());
		return getUserProfile();
	}

	@Override
	public void setAccessGrant(final AccessGrant accessGrant) {
		this.accessGrant = accessGrant;
		authenticationStrategy.setAccessGrant(accessGrant);
	}

	@Override
	public AccessGrant getAccessGrant() {
		return accessGrant;
	}

	@Override
	public String getProviderId() {
		return config.getId();
	}

	@Override
	public void logout() {
		accessGrant = null;
		authenticationStrategy.logout();
	}

	@Override
	public void setPermission(final Permission p) {
		authenticationStrategy.setPermission(p);
	}

	@Override
	public Response api(final String url, final String methodType, final Map<String, String> params,
			final Map<String, String> headerParams, final String body) throws Exception {
		return authenticationStrategy.executeFeed(url, methodType, params, headerParams, body);
	}

	@Override
	public Response updateStatus(final String msg) throws Exception {
		throw new SocialAuthException("Update status is not supported by " + getProviderId());
	}

	@Override
	public List<Contact> getContactList() throws Exception {
		throw new SocialAuthException("Contacts are not supported by " + getProviderId());
	}

	@Override
	public Response uploadImage(final String message, final String fileName, final InputStream inputStream)
			throws Exception {
		throw new SocialAuthException("Image upload is not supported by " + getProviderId());
	}

	@Override
	protected List<String> getPluginsList() {
		return new ArrayList<String>();
	}

	@Override
	protected OAuthStrategyBase getOauthStrategy() {
		return authenticationStrategy;
	}
}
