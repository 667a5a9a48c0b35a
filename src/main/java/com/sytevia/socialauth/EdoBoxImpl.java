/*
 * Loads the signed-in user's Box profile through the inherited authenticationStrategy and caches
 * it in this object after the first successful call. The call fetches the current-user endpoint
 * and fails unless the status is 200. It reads the body as UTF-8 and maps the JSON "login" and
 * "name" fields onto a Profile. Fetch, read and parse failures are each raised as a different
 * exception type.
 */
package com.sytevia.socialauth;

import com.sytevia.utils.EdoLog;

import org.brickred.socialauth.Profile;
import org.brickred.socialauth.exception.ServerDataException;
import org.brickred.socialauth.exception.SocialAuthException;
import org.brickred.socialauth.util.OAuthConfig;
import org.brickred.socialauth.util.Response;
import org.json.JSONObject;

public class EdoBoxImpl extends EdoGenericOAuth2Impl {

    private static final long serialVersionUID = 5632335217060326503L;
    /**
     * Cache for the parsed profile; once set, every later call returns it without any network
     * request.
     */
    private Profile userProfile;

    public EdoBoxImpl(final OAuthConfig config) throws Exception {
        super(config);
    }

    @Override
    public Profile getUserProfile() throws Exception {
        if (userProfile != null) {
            return userProfile;
        }
        Response serverResponse;
        final String urlStr = "https://api.box.com/2.0/users/me";
        try {
            serverResponse = authenticationStrategy.executeFeed(urlStr);
        } catch (Exception e) {
            throw new SocialAuthException(
                "Failed to retrieve the user profile from  " + urlStr, e);
        }

        // Only an exact 200 is accepted, so any other status, even 201 or 204, is raised as an
        // error before the body is read.
        if (serverResponse.getStatus() != 200) {
            throw new SocialAuthException(
                "Failed to retrieve the user profile from  " + urlStr
                    + ". Staus :" + serverResponse.getStatus());
        }

        String result;
        try {
            result = serverResponse.getResponseBodyAsString("UTF-8");
            EdoLog.d("EdoBoxImpl", "User Profile :" + result);
        } catch (Exception e) {
            throw new SocialAuthException(
                "Failed to read response from  " + urlStr, e);
        }

        // The field is assigned before parsing, so the catch below must reset it; without that
        // reset, a half-filled profile would be cached.
        userProfile = new Profile();
        JSONObject resp;
        try {
            resp = new JSONObject(result);
            // The login value is used as both validated id and display name, and the provider id
            // is set only here. A reply without "login" still yields and caches a profile with no
            // provider id.
            if (resp.has("login")) {
                userProfile.setValidatedId(resp.getString("login"));
                userProfile.setDisplayName(resp.getString("login"));
                userProfile.setProviderId("box");
            }
            if (resp.has("name")) {
                userProfile.setFullName(resp.getString("name"));
            }
        } catch (Exception e) {
            // Clearing the cache lets the next call retry the request instead of returning a
            // broken profile.
            userProfile = null;
            throw new ServerDataException(
                "Failed to parse the user profile json : " + result, e);
        }
        return userProfile;
    }

}
