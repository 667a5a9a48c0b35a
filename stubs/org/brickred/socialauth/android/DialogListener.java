// Stand-in for socialauth-android's DialogListener: the outcome of a SocialAuthDialog.
package org.brickred.socialauth.android;

import android.os.Bundle;

public interface DialogListener {

    void onComplete(Bundle values);

    void onError(SocialAuthError error);

    void onCancel();

    void onBack();
}
