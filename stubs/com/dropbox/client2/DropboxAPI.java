// Stand-in for the Dropbox Android SDK 1.x DropboxAPI (sign-in service, not rebuilt): holds its session.
package com.dropbox.client2;

import com.dropbox.client2.session.Session;

public class DropboxAPI<SESS_T extends Session> {

    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }
}
