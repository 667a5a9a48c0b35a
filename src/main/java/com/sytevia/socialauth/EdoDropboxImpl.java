/*
 * Builds a minimal Dropbox profile from the current OAuth 1 access grant without any network call.
 * A new Profile is created on each call; nothing is cached.
 */
package com.sytevia.socialauth;

import org.brickred.socialauth.Profile;
import org.brickred.socialauth.provider.GenericOAuth1Provider;
import org.brickred.socialauth.util.OAuthConfig;

public class EdoDropboxImpl extends GenericOAuth1Provider {
    
	private static final long serialVersionUID = -2547359263731522052L;

    public EdoDropboxImpl(final OAuthConfig config) throws Exception {
        super(config);
    }
    
    @Override
    public Profile getUserProfile() throws Exception {
        final Profile userProfile = new Profile();
        // The "edam_userId" grant attribute becomes the validated id and must be a String, or the
        // cast throws. When it is absent, a fixed placeholder id is used.
        Object uidObj = getAccessGrant().getAttribute("edam_userId");
        if(uidObj != null)
        	userProfile.setValidatedId((String) uidObj);
        else
        	userProfile.setValidatedId("Dropbox User");
        userProfile.setProviderId("dropbox");
        return userProfile;
    }
}
