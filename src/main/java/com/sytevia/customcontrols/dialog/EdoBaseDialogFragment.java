package com.sytevia.customcontrols.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Base of the app's dialog fragments. The fragment itself is the DialogInterface handed to the
 * callback, so a callback can tell which dialog answered (e.g. instanceof EdoInputDialogFragment).
 * Back or an outside tap reports cancel(); every close reports dismiss().
 */
public class EdoBaseDialogFragment extends DialogFragment implements DialogInterface {

    protected final String TAG = getClass().getSimpleName();

    protected IFragmentDialogCallback callback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclasses draw their own title row, so the window has none.
        setStyle(STYLE_NO_TITLE, 0);
    }

    public void setCallback(IFragmentDialogCallback callback) {
        this.callback = callback;
    }

    /**
     * Callers dismiss dialogs they may not have shown (the loading dialog after an in-screen
     * action): only a shown dialog closes.
     */
    @Override
    public void dismiss() {
        if (getFragmentManager() != null) {
            super.dismissAllowingStateLoss();
        }
    }

    /**
     * Closes the dialog as a cancel: the callback hears cancel() rather than a button.
     */
    @Override
    public void cancel() {
        dismiss();
        if (callback != null) {
            callback.cancel();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (callback != null) {
            callback.cancel();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (callback != null) {
            callback.dismiss();
        }
    }

    /**
     * Button clicks arrive through onClick with a DialogInterface.BUTTON_* code, or with the
     * chosen row's index for action sheets.
     */
    public interface IFragmentDialogCallback extends DialogInterface.OnClickListener {
        void cancel();

        void dismiss();
    }
}
