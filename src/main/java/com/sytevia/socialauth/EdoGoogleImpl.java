/*
 * Loads the signed-in user's Google profile from the userinfo endpoint through the inherited
 * authenticationStrategy and caches it after the first success. The response must have status 200.
 * Its UTF-8 body is parsed as JSON, and the email becomes the profile's email, validated id and
 * display name. The optional "hd" and "domain" values are collected into the profile's
 * contact-info map. A parse failure clears the cache and raises ServerDataException.
 */
package com.sytevia.socialauth;

import com.sytevia.utils.EdoLog;

import java.util.HashMap;
import java.util.Map;

import org.brickred.socialauth.Profile;
import org.brickred.socialauth.exception.ServerDataException;
import org.brickred.socialauth.exception.SocialAuthException;
import org.brickred.socialauth.util.OAuthConfig;
import org.brickred.socialauth.util.Response;
import org.json.JSONObject;

public class EdoGoogleImpl extends EdoGenericOAuth2Impl {

    private static final long serialVersionUID = 5632335217060326502L;
    /**
     * Holds the parsed profile between calls; it stays null until a parse succeeds.
     */
    private Profile userProfile;

    public EdoGoogleImpl(final OAuthConfig config) throws Exception {
        super(config);
    }

    @Override
    public Profile getUserProfile() throws Exception {
        // A cached profile short-circuits the request, so a changed Google account is not seen
        // until a new instance is made.
        if (userProfile != null) {
            return userProfile;
        }
        Response serverResponse;
        final String urlStr = "https://www.googleapis.com/oauth2/v1/userinfo";
        try {
            serverResponse = authenticationStrategy.executeFeed(urlStr);
        } catch (Exception e) {
            throw new SocialAuthException(
                "Failed to retrieve the user profile from  " + urlStr, e);
        }

        // Any status other than 200 is treated as failure, and the status is included in the
        // message.
        if (serverResponse.getStatus() != 200) {
            throw new SocialAuthException(
                "Failed to retrieve the user profile from  " + urlStr
                    + ". Staus :" + serverResponse.getStatus());
        }

        String result;
        try {
            result = serverResponse.getResponseBodyAsString("UTF-8");
            EdoLog.d("GoogleImpl", "User Profile :" + result);
        } catch (Exception e) {
            throw new SocialAuthException(
                "Failed to read response from  " + urlStr, e);
        }

        // Assigned before parsing, which is why the catch block below resets it to null.
        userProfile = new Profile();
        JSONObject resp;
        try {
            resp = new JSONObject(result);
            // Every field, including the provider id, is filled only when "email" is present. A
            // reply without it yields an empty profile that is still cached and returned.
            if (resp.has("email")) {
                String email = resp.getString("email");
                userProfile.setEmail(email);
                userProfile.setValidatedId(email);
                userProfile.setDisplayName(email);
                userProfile.setProviderId("google");

                // optString gives an empty string for a missing key, so the length test is what
                // skips an absent "hd".
                String hd = resp.optString("hd");
                if (hd != null && hd.length() > 0) {
                    Map<String, String> contactInfo = new HashMap<String, String>();
                    contactInfo.put("hd", hd);
                    userProfile.setContactInfo(contactInfo);
                }

                // The existing map is reused when "hd" created one, so both keys end up together.
                // For example, hd "a.com" and domain "b.com" give {hd=a.com, domain=b.com}, while
                // a domain alone gives {domain=b.com}.
                String domain = resp.optString("domain");
                if (domain != null && domain.length() > 0) {
                    Map<String, String> contactInfo = userProfile.getContactInfo() != null
                        ? userProfile.getContactInfo() : new HashMap<String, String>();
                    contactInfo.put("domain", domain);
                    userProfile.setContactInfo(contactInfo);
                }
            }
        } catch (Exception e) {
            // Resetting the cache means a later call retries the fetch instead of returning
            // partial data.
            userProfile = null;
            throw new ServerDataException(
                "Failed to parse the user profile json : " + result, e);
        }
        return userProfile;
    }
}
