// Stand-in for socialauth-android's SocialAuthAdapter: only its Provider enum (provider id and OAuth callback URI).
package org.brickred.socialauth.android;

public class SocialAuthAdapter {

    /** toString gives the socialauth provider id. */
    public enum Provider {
        FACEBOOK("facebook"),
        TWITTER("twitter"),
        LINKEDIN("linkedin"),
        EVERNOTE("evernote"),
        DROPBOX("dropbox"),
        BOX("box"),
        SALESFORCE("salesforce"),
        INSTAGRAM("instagram"),
        GOOGLE("google"),
        GOOGLEPLUS("googleplus"),
        YAHOO("yahoo");

        /** Where the provider sends the browser after sign-in; SocialAuthDialog catches it there. */
        private static final String CALLBACK_URI = "https://oauth-callback.example/success";

        private final String id;

        Provider(String id) {
            this.id = id;
        }

        public String getCallBackUri() {
            return CALLBACK_URI;
        }

        @Override
        public String toString() {
            return id;
        }
    }
}
