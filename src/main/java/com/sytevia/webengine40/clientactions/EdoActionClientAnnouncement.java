/*
 * Handles an announcement task: when the payload's "dismissAfterTapMessage" is "true" it sends
 * message 1206 to the web host, then calls a public method of this class named by "globalFunction"
 * with the "globalArguments" values. The JS-prefixed methods are the targets, each opening a
 * screen from the host activity and doing nothing when the host is gone. The result is 0 after
 * these steps, whatever the called method does.
 */
package com.sytevia.webengine40.clientactions;

import android.content.Intent;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.sytevia.ui30.ContactsCatchupWebActivity;
import com.sytevia.ui30.EdoWebActivity;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;

public class EdoActionClientAnnouncement extends EdoBaseAction {
    private String dismissAfterTapButton = "", dismissAfterTapMessage = "";

    @Override
    protected int executeInternal() {
        if ( task == null ){
            return -1;
        }

        // Concatenation with "" turns a missing key into the string "null", so only a stored true
        // or "true" matches the check below.
        String announcementId = "" + task.payload.get("announcementId");
        String androidFunction = "" + task.payload.get("androidFunction");
        String androidParams = "" + task.payload.get("androidParams");

        dismissAfterTapMessage = "" + task.payload.get("dismissAfterTapMessage");
        dismissAfterTapButton = "" + task.payload.get("dismissAfterTapButton");

        if ( "true".equals(dismissAfterTapMessage) ){
            Message finishAnnMsg = Message.obtain(null, 1206, 0, 0);
            webHost.sendMessage(finishAnnMsg);
        }

        invokeGlobalFunction(task.payload);

        return 0;
    }

    // Calls one of this class's public methods by name, with the payload's arguments
    void invokeGlobalFunction(HashMap<String, Object> payload) {
        // Parameter types come from the runtime classes of the arguments, so lookup needs an exact
        // match: ["u", "t"] gives (String, String) and finds the two-argument JSOpenWebview, a
        // JSON boolean third value arrives as Boolean for the three-argument one, and no arguments
        // leaves both arrays null and finds JSShowCatchUpScreen. A single non-list value is
        // wrapped as one argument.
        if ( payload.containsKey("globalFunction") ) {
            String globalFunction = payload.get("globalFunction").toString();

            Object arg = payload.get("globalArguments");
            Class[] classes = null;
            Object[] params;
            if ( arg != null ) {
                if ( arg instanceof List<?> ) {
                    List<?> args = (List<?>) arg;
                    params = args.toArray();

                    int size = args.size();
                    classes = new Class[size];
                    for (int i=0;i<size;i++) {
                        classes[i] = args.get(i).getClass();
                    }
                } else {
                    params = new Object[] { arg };
                    classes = new Class[] { arg.getClass() };
                }
            } else {
                params = null;
            }

            try {

                EdoActionClientAnnouncement announcement = this;
                // getDeclaredMethod searches only this class; a found method that is not public is
                // skipped silently, and lookup or invoke errors are printed.
                Method method = announcement.getClass().getDeclaredMethod(globalFunction, classes);
                if (Modifier.isPublic(method.getModifiers())) {
                    method.invoke(announcement, params);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }


    public void JSShowCatchUpScreen(){
        FragmentActivity activity = webHost.getHost();
        if (activity != null) {
            // NEW_TASK with CLEAR_TOP reuses a catch-up screen already in the task by closing the
            // activities above it.
            activity.startActivity(new Intent(activity, ContactsCatchupWebActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }

    }


    public void JSOpenWebview(final String url) {
        FragmentActivity activity = webHost.getHost();
        if (activity != null) {
            Intent webIntent = new Intent(activity, EdoWebActivity.class);
            webIntent.putExtra("url", url);
            activity.startActivity(webIntent);
        }
    }

    public void JSOpenWebview(final String url, final String titleName) {
        FragmentActivity activity = webHost.getHost();
        if (activity != null) {
            Intent webIntent = new Intent(activity, EdoWebActivity.class);
            webIntent.putExtra("url", url);
            webIntent.putExtra("title", titleName);
            activity.startActivity(webIntent);
        }
    }

    public void JSOpenWebview(final String url, final String titleName, final Boolean isRootView) {
        FragmentActivity activity = webHost.getHost();
        if (activity != null) {
            Intent webIntent = new Intent(activity, EdoWebActivity.class);
            webIntent.putExtra("url", url);
            webIntent.putExtra("title", titleName);
            // The flag is added only for a true value; false sends just the url and title.
            if (isRootView) {
                webIntent.putExtra("backToSmartList", true);
            }
            activity.startActivity(webIntent);
        }
    }


}
