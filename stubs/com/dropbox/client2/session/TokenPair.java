// Stand-in for the Dropbox Android SDK 1.x TokenPair: an access token's key and secret.
package com.dropbox.client2.session;

public class TokenPair {

    public final String key;
    public final String secret;

    public TokenPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
