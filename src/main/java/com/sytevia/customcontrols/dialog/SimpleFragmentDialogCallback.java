package com.sytevia.customcontrols.dialog;

import android.content.DialogInterface;

/**
 * The Class SimpleFragmentDialogCallback.
 * 
 * SimpleFragmentDialogCallback implements empty methods of {@link EdoBaseDialogFragment.IFragmentDialogCallback}, you may inherit from it if you don't need to use all of the methods.
 */
public abstract class SimpleFragmentDialogCallback implements EdoBaseDialogFragment.IFragmentDialogCallback {

    /**
     * Does nothing, so a subclass only overrides the callbacks it needs.
     */
    @Override
    public void dismiss() {
    }

    /**
     * Also empty; a cancel is ignored unless a subclass overrides this.
     */
    @Override
    public void cancel() {
    }

    /**
     * Called when a view has been clicked.
     * 
     * @param dialog
     *            the dialog that received the click.
     * @param which
     *            the button that was clicked or the position.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

}
