/*
 * Runs the home, work and calendar distance lookups together and reports one combined value when
 * all have finished. execute starts an EdoDirectionHelper for home (2002) and for work (2003) when
 * the current location is known, the recipe is active and a preference with a destination exists.
 * It always starts the calendar distance update. Each running flag is set before its lookup and
 * cleared in its callback, and reportTotal fires only once all three flags are clear. A call made
 * while any lookup is running reports -2 and starts nothing.
 */
package com.sytevia.op;

import com.sytevia.account.UserManager;
import com.sytevia.account.UserPreference;
import com.sytevia.calendar.EdoCalendarDiscovery;
import com.sytevia.common.EdoLocationManager;
import com.sytevia.recipe.RecipeManager;
import com.sytevia.utils.EdoLog;

import java.util.HashMap;

public class EdoDirectionsHelper {
    public static String TAG = "Directions";
    private int requestId;
    private EdoOpHelperCallback callBack;
    private EdoDirectionHelper homeHelper;
    private EdoDirectionHelper workHelper;
    /**
     * Set before each lookup starts and cleared in its callback; while any flag is set, execute
     * refuses a new run.
     */
    private boolean homeRunning = false;
    private boolean workRunning = false;
    private boolean calendarRunning = false;
    /**
     * Reset at the start of each run; only positive callback values are added.
     */
    private int distanceTotal = 0;
    public EdoDirectionsHelper(int reqId, EdoOpHelperCallback callback) {
        requestId = reqId;
        callBack = callback;
    }

    public void execute() {
        if (!homeRunning && !workRunning && !calendarRunning) {
            distanceTotal = 0;
            // verify location
            EdoLocationManager.EdoLocation edoLoc;
            edoLoc = EdoLocationManager.getInstance().getEdoLoc();
            if (edoLoc != null) {
                UserManager userManager = UserManager.getInstance();
                RecipeManager recipeManager = RecipeManager.getInstance();
                // current home is first
                if (recipeManager.isActive(2002)) {
                    UserPreference preference = userManager
                            .getPreference("" + 2002);
                    if (preference != null) {
                        EdoLocationManager.EdoLocation home = UserPreference.getDestination(preference.doSettings);
                        if (home != null) {
                            homeHelper = new EdoDirectionHelper(2002, homeCallback, edoLoc, home, 2002);
                            homeRunning = true;
                            homeHelper.execute();
                        }
                    }
                }

                if (recipeManager.isActive(2003)) {
                    UserPreference preference = userManager.getPreference("" + 2003);
                    if (preference != null) {
                        EdoLocationManager.EdoLocation work = UserPreference.getDestination(preference.doSettings);
                        if (work != null) {
                            workHelper = new EdoDirectionHelper(2003, workCallback, edoLoc, work, 2003);
                            workRunning = true;
                            workHelper.execute();
                        }
                    }
                }
            }
            // Starts even when there is no current location, so calendarRunning holds back the
            // report until the calendar update returns.
            calendarRunning = true;
            EdoCalendarDiscovery.updateDistance(calendarCallback);
        } else {
            EdoLog.w(TAG, "LocalDiscovery is on going. Skipped!");
            if (callBack != null) {
                callBack.callback(requestId, -2, null, null);
            }
        }
    }

    /**
     * Does nothing until all three flags are clear, so the callback that clears the last flag is
     * the one that reports.
     */
    private void reportTotal(int distance) {
        if (!homeRunning && !workRunning && !calendarRunning) {
            if (callBack != null) {
                callBack.callback(requestId, distance, null, null);
            }
        }
    }

    private EdoOpHelperCallback homeCallback = new EdoOpHelperCallback() {
        @Override
        public void callback(int reqId, int distance, String eta, HashMap<String, Object> result) {
            homeRunning = false;

            // Zero and negative values, such as error codes, are left out of the total.
            if (distance > 0) {
                distanceTotal += distance;
            }

            reportTotal(distanceTotal);
            // The helper is dropped after reporting so the next run creates a fresh one.
            homeHelper = null;
        }
    };
    private EdoOpHelperCallback workCallback = new EdoOpHelperCallback() {
        @Override
        public void callback(int reqId, int distance, String eta, HashMap<String, Object> result) {
            workRunning = false;

            if (distance > 0) {
                distanceTotal += distance;
            }

            reportTotal(distanceTotal);
            workHelper = null;
        }
    };
    private EdoOpHelperCallback calendarCallback = new EdoOpHelperCallback() {
        @Override
        public void callback(int reqId, int distance, String eta, HashMap<String, Object> result) {
            calendarRunning = false;

            if (distance > 0) {
                distanceTotal += distance;
            }

            reportTotal(distanceTotal);
        }
    };
}
