/*
 * Static entry points that build the dialog fragments with argument bundles, attach a callback
 * and, for most of them, show the fragment on the activity's support FragmentManager. The bundle
 * keys written here, such as "type", "title", "msg", "selection" and "singleChoice", must match
 * what each fragment's onCreate reads. The toast and auth helpers use the context held by
 * AQUtility and turn numeric auth result codes into string resources, with a generic failure
 * string for codes not in the table. The loading factories only create and configure a fragment,
 * and the caller must show and dismiss it.
 */
package com.sytevia.customcontrols.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.SparseIntArray;
import android.widget.Toast;

import com.androidquery.util.AQUtility;
import com.sytevia.customcontrols.dialog.EdoBaseDialogFragment.IFragmentDialogCallback;
import com.sytevia.gear.R;

public final class EdoDialogHelper {

	/**
	 * Maps auth result codes to string resource ids. Lookups treat 0 as no entry, since
	 * SparseIntArray.get returns 0 for a missing key.
	 */
	private static SparseIntArray authMessages = new SparseIntArray();
	static {
		authMessages.put(0, R.string.success);
		authMessages.put(1, R.string.auth_baduser);
		authMessages.put(1, R.string.auth_badpassword);
		authMessages.put(704, R.string.auth_servererror);
		authMessages.put(705, R.string.auth_actpending);
		authMessages.put(801, R.string.auth_invalidaccount);
		authMessages.put(802, R.string.auth_invalidhost);
		authMessages.put(901, R.string.auth_accounterror);
		authMessages.put(-2, R.string.auth_usercancelled);
		authMessages.put(-4, R.string.network_error);
		authMessages.put(-5, R.string.limited_access_to_fb);
		authMessages.put(-8, R.string.account_already_exists);
	}
	
	private EdoDialogHelper() {
	}
	

	public static void toast(String msg) {
		Toast.makeText(AQUtility.getContext(), msg, Toast.LENGTH_SHORT).show();
	}

	public static void toast(int msgId) {
		Toast.makeText(AQUtility.getContext(), msgId, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * For example, code 705 gives the auth_actpending text, while a code with no entry, such as 3,
	 * gets 0 from get and falls back to authentication_failed.
	 */
	public static String getAuthString(int resultCode) {
		String str = null;
		int msgId = authMessages.get(resultCode);
		if (msgId == 0)
			msgId = R.string.authentication_failed;
		
		Context context = AQUtility.getContext();
		str = context.getString(msgId);
		return str;
	}

	public static void toastForAuth(int resultCode) {
		int msgId = authMessages.get(resultCode);
		if (msgId == 0)
			msgId = R.string.authentication_failed;

		Toast.makeText(AQUtility.getContext(), msgId, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Shows the resolved auth text as a one-button alert with no callback. The text is passed as
	 * the title, so it ends up in the message view because msg is null.
	 */
	public static void alertForAuth(FragmentActivity ctx, int resultCode) {
		int msgId = authMessages.get(resultCode);
		if (msgId == 0)
			msgId = R.string.authentication_failed;

		alert(ctx, ctx.getString(msgId),null,null);
	}

    /**
     * Returns a cancelable loading dialog with no text; the returned fragment is not shown yet.
     */
    public static EdoLoadingDialogFragment loading() {
        EdoLoadingDialogFragment fragment = loading(null,null);;
        fragment.setCancelable(true);
        return fragment;
    }
    
    public static EdoLoadingDialogFragment loading(String msg) {
        EdoLoadingDialogFragment fragment = loading(msg,null);;
        fragment.setCancelable(true);
        return fragment;
    }
    
    /**
     * The message goes in as an argument so it survives recreation. A non-null callback also makes
     * the dialog cancelable, while a null one leaves the fragment's cancelable setting as it was.
     */
    public static EdoLoadingDialogFragment loading(String msg,IFragmentDialogCallback callback) {
        EdoLoadingDialogFragment frag = new EdoLoadingDialogFragment();

        Bundle args = new Bundle();
        args.putString("msg", msg);
        frag.setArguments(args);
        if (callback != null) {
            frag.setCallback(callback);
            frag.setCancelable(true);
        }
        
        return frag;
    }

	
    /**
     * These overloads pass the text as the title with a null message, so EdoAlertDialogFragment
     * shows it alone in its message view.
     */
    public static void alert(FragmentActivity ctx, int msgId) {
        alert(ctx, ctx.getString(msgId),null,null);
    }
    
    public static void alert(FragmentActivity ctx, String msg) {
        alert(ctx, msg,null,null);
    }
    
    public static void alert(FragmentActivity ctx, String title, String msg) {
        alert(ctx, title, msg, null);
    }
    
	public static void alert(FragmentActivity ctx, String title, 
            String msg,IFragmentDialogCallback callback) {

		// DIALOG_TYPE_CONFIRM1 gives a single button; with a null callback a tap only dismisses
		// the dialog.
		EdoAlertDialogFragment frag = new EdoAlertDialogFragment();
		Bundle args = new Bundle();
		args.putInt("type", EdoAlertDialogFragment.DIALOG_TYPE_CONFIRM1);
		args.putString("title", title);
		args.putString("msg", msg);
		frag.setArguments(args);
		frag.setCallback(callback);

		frag.show(ctx.getSupportFragmentManager(), "alert");
	}

    /**
     * Shows an input dialog under the tag "alert". An inputType of 0 keeps the layout's own input
     * type, and after BUTTON_POSITIVE the entered text is available through getInputString.
     */
    public static void input(FragmentActivity ctx, String title, String defaultStr,String hint, int inputType,
            IFragmentDialogCallback callback) {

        EdoInputDialogFragment frag = new EdoInputDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("defaultStr", defaultStr);
        args.putString("hint", hint);
        args.putInt("inputType", inputType);
        frag.setArguments(args);
        frag.setCallback(callback);

        frag.show(ctx.getSupportFragmentManager(), "alert");
    }

	/**
	 * As with alert, the single-string confirm overloads pass the text as the title, so it shows
	 * alone in the message view above two buttons.
	 */
	public static void confirm(FragmentActivity ctx, int msgId,
			IFragmentDialogCallback callback) {
	    confirm(ctx, ctx.getString(msgId),null,callback);
	}
	
    public static void confirm(FragmentActivity ctx, String msg,
            IFragmentDialogCallback callback) {
        confirm(ctx, msg,null,callback);
    }

	public static void confirm(FragmentActivity ctx, String title, 
		            String msg, IFragmentDialogCallback callback) {

		EdoAlertDialogFragment frag = new EdoAlertDialogFragment();
		Bundle args = new Bundle();
		args.putInt("type", EdoAlertDialogFragment.DIALOG_TYPE_CONFIRM2);
		args.putString("title", title);
		args.putString("msg", msg);
		frag.setArguments(args);
		frag.setCallback(callback);

		frag.show(ctx.getSupportFragmentManager(), "confirm");
	}

    /**
     * Sets custom labels for the two buttons, with the positive one in bold.
     */
    public static void confirm(FragmentActivity ctx, String title, 
            String msg, String positiveStr, String negativeStr, IFragmentDialogCallback callback) {

        EdoAlertDialogFragment dlg = new EdoAlertDialogFragment();

        Bundle args = new Bundle();
        args.putInt("type", EdoAlertDialogFragment.DIALOG_TYPE_CONFIRM2);
        args.putString("title", title);
        args.putString("msg", msg);
        args.putString("positiveStr", positiveStr);
        args.putString("negativeStr", negativeStr);
        args.putBoolean("positiveBold", true);
        dlg.setArguments(args);
        dlg.setCallback(callback);
        dlg.show(ctx.getSupportFragmentManager(), "confirm");
    }
    
    /**
     * Three-button form; a label left null keeps the layout's text, and no button is bold.
     */
    public static void confirm3(FragmentActivity ctx, String title, 
            String msg, String positiveStr, String negativeStr, 
            String neutralStr,IFragmentDialogCallback callback) {
        EdoAlertDialogFragment dlg = new EdoAlertDialogFragment();
        
        Bundle args = new Bundle();
        args.putInt("type", EdoAlertDialogFragment.DIALOG_TYPE_CONFIRM3);
        args.putString("title", title);
        args.putString("msg", msg);
        args.putString("positiveStr", positiveStr);
        args.putString("negativeStr", negativeStr);
        args.putString("neutralStr", neutralStr);
        dlg.setArguments(args);
        dlg.setCallback(callback);
        dlg.show(ctx.getSupportFragmentManager(), "confirm");
    }

    /**
     * Single-choice sheet: onCreate reads the int selection back as one position, singleChoice
     * defaults to true and no positive button is set, so a row tap itself reports the index. A
     * selection of -1 checks no row.
     */
    public static void actionSheet(FragmentActivity ctx, 
            String title, String[] options, int selection, IFragmentDialogCallback callback) {
        EdoActionSheetDialogFragment dlg = new EdoActionSheetDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putStringArray("options", options);
        args.putInt("selection", selection); 
        dlg.setArguments(args);
        dlg.setCallback(callback);
        dlg.show(ctx.getSupportFragmentManager(), "actionSheet");
    }
    
    /**
     * Multi-choice sheet with OK and Cancel buttons; after BUTTON_POSITIVE the checked rows are
     * available through getSelections.
     */
    public static void actionSheetMulti(FragmentActivity ctx, 
            String title, String[] options, int[] selection, IFragmentDialogCallback callback) {
        EdoActionSheetDialogFragment dlg = new EdoActionSheetDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putStringArray("options", options);
        args.putIntArray("selection", selection); 
        args.putBoolean("singleChoice", false);
        args.putInt("resourceId", android.R.layout.simple_list_item_multiple_choice);
        args.putString("positiveStr", ctx.getString(android.R.string.ok));
        args.putString("negativeStr", ctx.getString(android.R.string.cancel));
        dlg.setArguments(args);
        dlg.setCallback(callback);
        dlg.show(ctx.getSupportFragmentManager(), "actionSheet");
    }

}
