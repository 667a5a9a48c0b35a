/*
 * Base type for client actions started from the web host. getClientAction turns a numeric action
 * id into a concrete action and fills in its task, host, parameters and id. execute then runs the
 * subclass's executeInternal and reports the result to the host as a Message. Subclasses read
 * params, task and webHost directly, so these fields must be set, as getClientAction does, before
 * execute is called.
 */
package com.sytevia.webengine40.clientactions;

import android.os.Message;

import com.sytevia.task.Task;
import com.sytevia.utils.EdoLog;
import com.sytevia.webengine40.EdoWebHost;

import java.util.HashMap;

public abstract class EdoBaseAction {

    Task task;
    HashMap<String, Object> params;
    EdoWebHost webHost;
    String actionId;

    /**
     * Sent as the message object when executeInternal returns 0.
     */
    protected String toastMsg;

    abstract protected int executeInternal();

    public static EdoBaseAction getClientAction(EdoWebHost host, String actionId, Task task) {
        return getClientAction(host, actionId, task, null);
    }

    public static EdoBaseAction getClientAction(EdoWebHost host, String actionId, Task task, HashMap<String, Object> targsOverride) {
        EdoBaseAction action;
        int intValue = -1;

        try {
            // A null or non-numeric id throws here, is logged, and leaves -1, which falls through
            // to the default empty action.
            intValue = Integer.parseInt(actionId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Map the numeric action id to its client action; unknown ids get an empty action
        switch (intValue) {
            case 40:
                action = new EdoActionClientShowDirection();
                break;
            case 51:
                action = new EdoActionClientShowWeather();
                break;
            case 52:
                action = new EdoActionClientShowCalendarEvent();
                break;
            case 8:
                action = new EdoActionClientAddContact();
                break;
            case 24:
                action = new EdoActionClientAddToICal();
                break;
            case 53:
                action = new EdoActionClientSendEmail();
                break;
            case 12:
                action = new EdoActionClientAddReminder();
                break;
            case 31:
                action = new EdoActionClientOpenURL();
                break;
            case 19:
                action = new EdoActionClientMergeContact();
                break;
            case 39:
                action = new EdoActionClientCompleteTask();
                break;
            case 5736:
                action = new EdoActionClientAnnouncement();
                break;
            case 5713:
                action = new EdoActionClientShareImage();
                break;
            case 54:
                action = new EdoActionClientMakeCall();
                break;
            case 2123:
                action = new EdoActionClientSMS();
                break;
            case 5730:
                action = new EdoActionClientSavePhoto();
                break;
            case 5714:
                action = new EdoActionClientLikeFbObject();
                break;
            case 5715:
                action = new EdoActionClientCommentFbObject();
                break;
            default:
                action = new EdoActionEmpty();
                break;
        }

        action.task = task;
        action.webHost = host;
        action.params = targsOverride;
        action.actionId = actionId;

        // With no override the task's payload is used, so task must be non-null in that case.
        if (action.params == null)
            action.params = task.payload;

        return action;
    }


    public void execute() {

        int result;

        // With no parameters, executeInternal is skipped and the result is taken as -13.
        if (params != null) {
            result = executeInternal();
        } else
            result = -13;

        // Report the outcome to the web host; 0 shows the toast message
        if (result == -1) {
            // -1, -2 and -13 all go out as message 1002 with the code as arg1, while 0 goes out as
            // message 1203 with arg1 0.
            Message msg = Message.obtain(null, 1002, -1, 0);
            webHost.sendMessage(msg);

        } else if (result == 0) {
            Message msg = Message.obtain(null, 1203, 0, 0);
            msg.obj = toastMsg;
            webHost.sendMessage(msg);
        } else if (result == -2) {
            Message msg = Message.obtain(null, 1002, -2, 0);
            webHost.sendMessage(msg);

        } else if (result == -13) {
            Message msg = Message.obtain(null, 1002, -13, 0);
            webHost.sendMessage(msg);

        } else {
            // Any other code only logs and sends nothing to the host.
            EdoLog.e("EdoClientAction", "Should not get here");
        }
    }

    public String getActionId() {
        return actionId;
    }


    public void revert() {
        // The base version only logs the action id.
        EdoLog.i("EdoClientAction", "revert action:" + actionId);
    }

    @Override
    public String toString() {
        return "ClientAction:" + actionId;
    }
}
