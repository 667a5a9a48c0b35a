/*
 * Pushes open tasks of type 5488 toward an end state by running server action 100 on each one, and
 * records each outcome on the task through the task DAL. A task whose payload flag _doneOnServer
 * is true is expired at once, with no server call. If any task was expired that way, a store-data
 * helper runs once after the loop. For every other task, the callback marks it completed on result
 * 0. On a failure it counts retries in the payload, and it expires the task once the stored count
 * exceeds 3.
 */
package com.sytevia.op;

import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.task.Task;
import com.sytevia.utils.EdoLog;
import com.sytevia.webengine40.EdoDoServerAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EdoAutoLogEmailHelper {

    public static void execute() {
        boolean needToStoreData = false;
        final EdoSmartTaskDAL taskDal = EdoSmartTaskDAL.getInstance();
        List<Task> items = taskDal.getOpenTasksByType(5488);
        for (final Task task : items) {
            // The cast requires _doneOnServer to be a Boolean or absent, and an absent flag counts
            // as not done.
            Boolean doneOnServer = (Boolean) task.payload.get("_doneOnServer");
            if (doneOnServer != null && doneOnServer) {
                task.state = Task.TaskExpiredState;
                // Timestamps here and in the callback are whole seconds since the epoch.
                long now = System.currentTimeMillis() / 1000;
                task.lastUpdateDate = now;
                task.lastUpdateTime = now;
                task.expiryDate = now;
                taskDal.updateTask(task);

                // Only this path sets the flag, so the store-data run happens only when at least
                // one task was expired here, never for server-action outcomes.
                needToStoreData = true;
                continue;
            }
            ArrayList<Integer> actionIds = new ArrayList<Integer>();
            actionIds.add(5772);
            // The payload limits the server action to action id 5772, and this list is written
            // into the task before the action is built.
            task.payload.put("enabledActionIds", actionIds);
            new EdoDoServerAction(100, task, null, new EdoOpHelperCallback() {

                @Override
                public void callback(int request,
                        int resultCode,
                        String resultObject,
                        HashMap<String, Object> result) {
                    if (resultCode == 0) {
                        task.state = Task.TaskCompletedState;
                        long now = System.currentTimeMillis() / 1000;
                        task.lastUpdateDate = now;
                        task.lastUpdateTime = now;
                        task.expiryDate = now;
                        taskDal.updateTask(task);
                    } else {
                        long now = System.currentTimeMillis() / 1000;
                        int retryTime = 0;
                        // A missing retry_time counts as 0. A value that is present must be an
                        // Integer for the cast.
                        Object timesObj = task.payload.get("retry_time");
                        if (timesObj == null) {
                            retryTime = 0;
                        } else {
                            retryTime = (Integer) timesObj;
                        }
                        // Stored counts 0 to 3 are each bumped by one, so a task is expired on its
                        // fifth failed callback, when the stored count is 4.
                        if (retryTime > 3) {
                            task.state = Task.TaskExpiredState;
                            long nowClosed = System.currentTimeMillis() / 1000;
                            task.lastUpdateDate = nowClosed;
                            task.lastUpdateTime = nowClosed;
                            task.expiryDate = nowClosed;
                            taskDal.updateTask(task);
                        } else {
                            EdoSmartTaskDAL taskDal1 = EdoSmartTaskDAL.getInstance();
                            task.payload.put("retry_time", retryTime + 1);
                            // A retried task keeps its state and expiryDate, and only the count
                            // and update times change, so a later pass can pick it up again.
                            task.lastUpdateDate = now;
                            task.lastUpdateTime = now;
                            taskDal1.updateTask(task);
                        }
                    }
                }
            }).execute();

        }
        if (needToStoreData) {
            EdoOpHelperCallback storeDataCallback = new EdoOpHelperCallback() {
                public void callback(int request,
                        int resultCode,
                        String resultObj,
                        HashMap<String, Object> result) {
                    EdoLog.d("EdoAutoLogEmailHelper", "storeDataCallback result = " + resultCode);
                }
            };
            new EdoStoreDataHelper(storeDataCallback).execute();
        }
    }

}
