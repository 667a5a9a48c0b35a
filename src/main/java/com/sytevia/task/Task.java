/*
 * Models one suggested task card. It covers the card's lifecycle states, its loading from and
 * writing to JSON, its conversion to and from database ContentValues rows, and the display maps
 * built from its recipe. Each recipe is looked up through RecipeManager by the decimal string of
 * taskType, so nearly every display method depends on that cache holding the type. Text in recipes
 * is filled from the payload map through variable substitution, and some methods (formatTitle,
 * formatSubtitle, buildPayloadParams) write back into this object's fields. Every stored timestamp
 * is in seconds since the epoch and is multiplied by 1000 wherever Date or millisecond clocks are
 * involved.
 */
package com.sytevia.task;

import android.content.ContentValues;
import android.text.TextUtils;

import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.common.Pojo;
import com.sytevia.gear.R;
import com.sytevia.recipe.Recipe;
import com.sytevia.recipe.RecipeManager;
import com.sytevia.utils.EdoExpression;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Its fields are public and are read and written directly by the loaders and writers below; the
 * transient fields hold per-display values that Java serialization skips.
 */
public class Task extends Pojo {
    public static final String TAG = "Task";

    // group
    public static final int TaskGroupNone = 0;
    /**
     * Values for the group field; TaskGroupAutoExecute and TaskGroupRecurring make isRecurring
     * return true whatever recurringCompletionCounter holds.
     */
    public static final int TaskGroupAllItems = 1;
    public static final int TaskGroupSmartlist = 2;
    public static final int TaskGroupReserved = 3;
    public static final int TaskGroupAutoExecute = 4;
    public static final int TaskGroupRecurring = 5;

    // priority
    public static final int TaskPriorityNone = 0;
    public static final int TaskPriorityLow = 1;
    public static final int TaskPriorityHigh = 2;


    // stream
    public static final int TaskStreamNo = 0;
    public static final int TaskStreamIcal = 1;
    public static final int TaskStreamFacebook = 2;
    public static final int TaskStreamFeedback = 3;
    public static final int TaskStreamGmail = 4;
    public static final int TaskStreamSample = 5;
    public static final int TaskStreamGiftCardRedeem = 6;
    public static final int TaskStreamContact = 7;
    public static final int TaskStreamEdo = 8;

    public static final int TaskStreamReminder = 12;
    public static final int TaskStreamLocation = 13;


    // reminder
    public static final int TaskReminderNone = -1;
    /**
     * Reminder values are minutes before dueDate: notifySubTitle subtracts reminder * 60 seconds
     * from dueDate, so TaskReminder15Minutes moves the notification time back by 900 seconds.
     */
    public static final int TaskReminderDayOf = 0;
    public static final int TaskReminder3Minutes = 3;
    public static final int TaskReminder5Minutes = 5;
    public static final int TaskReminder15Minutes = 15;
    public static final int TaskReminder30Minutes = 30;
    public static final int TaskReminder1Hour = 60;
    public static final int TaskReminder2Hours = 120;

    /**
     * 24 * 60 = 1440 minutes for one day and 2 * 24 * 60 = 2880 minutes for two days, in the same
     * minute unit as the other reminder values.
     */
    public static final int TaskReminder1Day = 24 * 60;
    public static final int TaskReminder2Days = 2 * 24 * 60;



    // task state
    public static final int TaskUndefinedState = 0;
    /**
     * Transitions enforced through changeState: discover goes Undefined to Proposed, accept goes
     * Proposed to Open, scheduled goes Open to Scheduled, complete goes from Open, Scheduled,
     * Proposed or Expired to Completed, unDoIt goes from Completed or Scheduled back to Open,
     * expire and discard go to Expired, and reject is accepted from any state.
     */
    public static final int TaskProposedState = 1;
    public static final int TaskRejectedState = 2;
    public static final int TaskExpiredState = 3;
    public static final int TaskOpenState = 4;
    public static final int TaskScheduledState = 5;
    public static final int TaskCompletedState = 6;


    // task action
    public static final int TaskActionNone = 0;
    /**
     * Values held in taskAction; loadFromJSONObj replaces the loaded taskAction with a non-empty
     * "taskAction" found inside the payload.
     */
    public static final int TaskActionCall = 1;
    public static final int TaskActionPostToFacebook = 2;
    public static final int TaskActionSampleLoginToFacebook = 3;
    public static final int TaskActionSampleCreateTask = 4;
    public static final int TaskActionSampleLoadCalEvents = 5;
    public static final int TaskActionSampleEmailFeedback = 6;
    public static final int TaskActionEmail = 7;
    public static final int TaskActionFoundNone = 8;
    public static final int TaskActionLocation = 9;
    public static final int TaskActionPostToFacebookWithGiftCard = 10;
    public static final int TaskActionPostToEmailGiftCard = 11;

    public static final int TaskActionEmailGiftCard = 12;
    public static final int TaskActionEventInvite = 13;
    public static final int TaskActionPostToEmail = 14;
    public static final int TaskActionAddNewContact = 15;

    public static final int TaskActionMergeContacts = 16;
    public static final int TaskActionCheckGmail = 17;
    public static final int TaskActionUpdatePhotosFromFB = 18;
    public static final int TaskActionGiftCardRedeem = 19;

    public static final int TaskActionConferenceCall = 20;

    // attachment actions
    public static final int TaskActionSaveToDevice = 21;
    public static final int TaskActionAddGiftCardToAccount = 22;


    public static final int TaskActionSMS = 23;
    public static final int TaskActionDirections = 24;
    public static final int TaskActionEnableConnection = 25;
    public static final int TaskActionEnableDO = 26;

    public static final int TaskActionDisplayCalendarEvent = 100;
    public static final int TaskActionServerExecute = 99;

    /**
     * updateSubtitle switches on these ID values, and only 55, 56 and 61 change the subtitle
     * there.
     */
    public static final int TaskActionIDPostToFacebook = 55;
    public static final int TaskActionIDPostToEmail = 56;
    public static final int TaskActionIDPostToFacebookWithGiftCard = 58;
    public static final int TaskActionIDPostToEmailGiftCard = 59;
    public static final int TaskActionIDPostToFBEmail = 61;
    public static final int TaskActionIDPostToFBEmailGiftCard = 62;

    // task type
    public static final int TaskTypeBadWeatherNotification = 500;
    public static final int TaskTypeCheckAppPermissions = 501;
    public static final int TaskTypeRemoveTwitterUnusedApps = 200;
    public static final int TaskTypeSendNotificationWhenLeaveLocation = 250;

    public static final int TaskTypeGeneric = 0;
    public static final int TaskTypeCallConference = 1;
    public static final int TaskTypeCallNumber = 2;
    public static final int TaskTypeCallContact = 3;
    public static final int TaskTypeCallBusiness = 4;
    public static final int TaskTypeEmail = 5;
    public static final int TaskTypeAddContact = 6;
    public static final int TaskTypeMergeContact = 7;
    public static final int TaskTypeUploadContactPhoto = 8;
    public static final int TaskTypeGiftCardRedeem = 9;
    public static final int TaskTypeEmailAddContact = 10;
    public static final int TaskTypeUnsubscribeEmail = 11;
    public static final int TaskTypeCalendarReminderEmailCleanup = 12;

    public static final int TaskTypeEventEvite = 13;
    public static final int TaskTypeUploadIdevicePhotos = 14;
    public static final int TaskTypeSendGifts = 15;
    public static final int TaskTypeImportmentEmailAlert = 2045;

    public static final int TaskTypeFileReceipts = 50;
    public static final int TaskTypeImportantPost = 2052;

    public static final int TaskTypeSaveBillReminder = 53;
    public static final int TaskTypeTopPhotosOfFacebook = 2071;


    /**
     * Types 1000 through 1005 are refused by both loadFromJSONObj and jsonNodeToContentValues
     * through a numeric range check, so a new type placed inside that range would be refused too.
     */
    public static final int TaskTypeSetupCal = 1000;
    public static final int TaskTypeSetupTraffic = 1001;
    public static final int TaskTypeSetupFacebook = 1002;
    public static final int TaskTypeSetupSympathy = 1003;
    public static final int TaskTypeSetupEmail = 1004;
    public static final int TaskTypeSetupEmailContact = 1005;

    public static final int TaskTypeFacebookBirthday = 100;
    public static final int TaskTypeFacebookEvent = 101;
    public static final int TaskTypeUpdateTwitterProfilePicture = 102;
    public static final int TaskTypeFacebookSympathy = 103;
    public static final int TaskTypeFacebookCongrats = 104;
    public static final int TaskTypeFacebookOffer = 105;
    /**
     * Also refused by loadFromJSONObj and jsonNodeToContentValues; the latter checks the literal
     * 106 rather than this constant.
     */
    public static final int TaskTypeFacebookEDOLike = 106;

    public static final int TaskTypeCardAnnouncement = 2064;
    public static final int TaskTypeLocalWeather = 2011;
    public static final int TaskTypeCalendar = 2012;
    /**
     * An alias with the same value, so a check against either name matches the same tasks.
     */
    public static final int TaskTypeNextCalendarEvent = TaskTypeCalendar;
    public static final int TaskTypeDailyCommute = 2062;
    /**
     * jsonNodeToContentValues refuses 2006 by literal value, while loadFromJSONObj still loads it.
     */
    public static final int TaskTypeFreeApp = 2006;

    public static final int TaskTypeCalendarAppointmentDirections = 2001;
    public static final int TaskTypeDirectionsToHome = 2002;
    public static final int TaskTypeDirectionsToWork = 2003;

    public final static int TaskTypeInvitation = 2030;
    public final static int TaskTypeTrendingPosts= 2035;
    public final static int TaskTypeAnnouncement= 2082;


    public final static int TaskTypeBoardingPass= 2015;
    public final static int TaskTypeReservation= 2016;
    public final static int TaskTypeMoreFromEmail= 2069;

    public static final int TaskTypeMergeAllContacts = 2077;
    public static final int TaskTypeTaggedPhotosOfMe = 2121;
    public static final int TaskTypeTaggedFacebookPhotosOfMe = 2073;
    public static final int TaskTypeTaggedInstagramPhotosOfMe = 5453;

    public static final int TaskTypeLocalEvents = 2079;
    public static final int TaskTypeReminders = 2083;

    public static final int TaskTypeBulkContactsInfo = 5455;
    public static final int TaskTypeEvernotePromo = 5456;

    public static final int TaskTypeTrendingInstagramPhotos = 5454;
    public static final int TaskTypeInstagramFeedTopPhotos = 5452;

    public static final int TaskTypeDeadEmail = 5461;
    /**
     * jsonNodeToContentValues refuses 5459 by literal value, and dataForSmartlist cuts this type's
     * attachments list down to three entries.
     */
    public static final int TaskTypeViewAttachments = 5459;

    public static final int TaskTypeSmartMerge = 5464;
    public static final int TaskTypeAds = 5467;
    /**
     * jsonNodeToContentValues refuses this type through a second check after the literal
     * exclusions.
     */
    public static final int TaskTypeFBAds = 5505;

    public static final int TaskTypeFlightConfirmation = 5470;
    public static final int TaskTypeHotelEmail = 5484;
    public static final int TaskTypeTrainEmail = 5486;

    public static final int TaskTypeRestaurantEmail = 5485;
    public static final int TaskTypeCarRentalEmail = 5483;

    public static final int TaskTypeSfLogEmails = 5488;
    public static final int TaskTypeSfLogMeeingNotes = 5490;
    public static final int TaskTypeSfUpdateContacts = 5491;
    public static final int TaskTypeSfAddLeads = 5494;

    public static final int TaskTypeNudgingCardEmail= 5495;
    public static final int TaskTypeNudgingCardFb= 5496;
    public static final int TaskTypeNudgingCard2ndEmail= 5500;
    public static final int TaskTypeNudgingLocation= 5501;
    public static final int TaskTypeNudgingSalesforce = 5502;




    /**
     * Keys of the map built by getShareContent; a recipe share rule supplies each key, and
     * SHAREKEY_TEXT is filled from title and subtitle when no rule gives it.
     */
    public static final String SHAREKEY_URL = "url";
    public static final String SHAREKEY_IMAGE = "image";
    public static final String SHAREKEY_SCREENSHOT = "screenshot";
    public static final String SHAREKEY_EMAILBODY = "emailBody";
    public static final String SHAREKEY_EMAILSUBJECT = "emailSubject";
    public static final String SHAREKEY_TEXT = "text";
    public static final String SHAREKEY_TEXT_SMS = "smsText";
    public static final String SHAREKEY_TEXT_COPY = "copyText";
    public static final String SHAREKEY_TEXT_TWITTER = "twitterText";


    /**
     * Read by jsonToTask before anything else and required by formatCard; a missing value becomes
     * "" in loadFromJSONObj.
     */
    public String taskId;
    public int taskType;
    /**
     * With deviceSensitive set, loadFromJSONObj and jsonNodeToContentValues accept the task only
     * when deviceId equals EdoUtilities.getDeviceId().
     */
    public String deviceId;
    public boolean deviceSensitive;

    /**
     * Seconds since the epoch; for reminder tasks isExpired compares it to now minus one hour
     * instead of using expiryDate.
     */
    public long dueDate;
    public long endDate;
    /**
     * Zero means isExpired never reports expiry; the loaders replace zero with dueDate plus 15
     * minutes, or with now plus 14 days when dueDate is also zero.
     */
    public long expiryDate;
    public long completedDate;
    public long insertDate;
    /**
     * Minutes before dueDate; 0 when absent from JSON.
     */
    public int reminder;
    public int taskAction;
    public long lastUpdateTime;
    /**
     * Compared with the TaskGroup values; stored under the column "[group]" in ContentValues.
     */
    public int group;
    public int inputStream;
    /**
     * Never null after loadFromJSONObj or contentValuesToTask; both fall back to an empty map.
     */
    public HashMap<String, Object> location;
    public boolean onSmartList;
    /**
     * Source of every ${...} substitution in titles, subtitles, markup and share rules. discover
     * and loadFromJSONObj replace it, and buildPayloadParams adds to it.
     */
    public HashMap<String, Object> payload;
    public String iconUrl;

    public int state;
    /**
     * -1 when the JSON lacks it. Any value of zero or more makes isRecurring true, and complete()
     * on a recurring task only increments it.
     */
    public int recurringCompletionCounter;

    /**
     * Taken from JSON, or from the recipe's weight when JSON omits it or discover runs.
     */
    public int weight;
    public String title;
    public String subTitle;

    /**
     * Set by scheduled() from the payload's "scheduledDate" or from the current time, and read
     * back by loadFromJSONObj from JSON.
     */
    public long scheduledDate;
    public String streamId;
    public long lastUpdateDate;
    /**
     * loadFromJSONObj resets it to an empty string on a successful load.
     */
    public String json;
    public String screenTitle;



    /**
     * Per-instance values that are not part of toJsonString or the ContentValues row.
     */
    public transient String tag;
    public transient boolean dontCompleteAfterDoit;


    /**
     * Only Task(String) initialises it, so objects built by contentValuesToTask keep it null while
     * toJsonString still writes it.
     */
    @Deprecated
    public ArrayList<HashMap<String, String>> stateHistory;

    public transient int swipeableCount;

    /**
     * Both are filled only by formatCard, and only when a recipe exists.
     */
    public transient int cardHeight;
    public transient String cardHtml;

    /**
     * Leaves every field at its Java default, including null payload and location;
     * contentValuesToTask fills both maps afterwards.
     */
    public Task() {

    }

    /**
     * Used by jsonToTask before loadFromJSONObj, which overwrites most of these defaults.
     * recurringCompletionCounter stays 0 here, so such a task is recurring until a load sets the
     * counter.
     */
    public Task(String id) {
        this.taskId = id;
        // TaskUndefinedState is the only state discover() accepts. Every timestamp in
        // this class is in seconds since the epoch.
        this.state = TaskUndefinedState;
        // Integer division drops the milliseconds, e.g. 12345678 ms becomes 12345 s; the same
        // value is reused so the three timestamps match.
        long now = System.currentTimeMillis()/1000;
        this.insertDate = now;
        this.lastUpdateDate = now;
        this.lastUpdateTime = now;
        // Empty rather than null so later get and put calls on these collections do not fail.
        this.stateHistory = new ArrayList<HashMap<String, String>>();
        this.payload = new HashMap<String, Object>();
        swipeableCount = 0;
    }

    /**
     * Sets taskType and the recipe weight and resets the payload before the state check, so these
     * writes happen even when the transition is refused.
     */
    public boolean discover(int doId) {
        boolean ok;
        int allowed[] = {TaskUndefinedState};

        this.taskType = doId;
        Recipe r = recipe();
        if (r != null)
            weight = r.weight;



        // Clears any earlier payload; buildPayloadParams or the caller fills it later.
        payload = new HashMap<String, Object>();
        ok = changeState(TaskProposedState, "propose", allowed);

        return ok;
    }

    /**
     * Only a Proposed task can be accepted; any other state leaves the task unchanged and returns
     * false.
     */
    public boolean accept() {
        boolean ok;
        int allowed[] = {TaskProposedState};

        ok = changeState(TaskOpenState, "accept", allowed);

        return ok;
    }

    /**
     * The empty allowed list makes changeState accept every current state, so this returns true
     * each time.
     */
    public boolean reject() {
        boolean ok;
        int allowed[] = {};

        ok = changeState(TaskRejectedState, "reject", allowed);

        return ok;
    }


    /**
     * A recurring task keeps its state and only counts another completion. A one-off task moves to
     * Completed, and its subtitle is refreshed for the post/send actions.
     */
    public boolean complete() {
        boolean ok;

        if (isRecurring()) {
            recurringCompletionCounter++;
            // One clock read stamps completedDate and both update fields with the same second.
            completedDate = System.currentTimeMillis()/1000;
            lastUpdateDate = completedDate;
            lastUpdateTime = completedDate;
            ok = true;
        } else {
            int allowed[] = {TaskOpenState, TaskScheduledState, TaskProposedState, TaskExpiredState};
            // completedDate and the subtitle are updated even when the transition is refused, e.g.
            // from Rejected.
            ok = changeState(TaskCompletedState, "complete", allowed);
            completedDate = System.currentTimeMillis()/1000;
            updateSubtitle();
        }
        return ok;
    }

    /**
     * Same as the non-recurring branch of complete(), used whatever isRecurring reports.
     */
    public boolean complete2() {
        boolean ok;
        int allowed[] = {TaskOpenState, TaskScheduledState, TaskProposedState, TaskExpiredState};
        ok = changeState(TaskCompletedState, "complete", allowed);
        completedDate = System.currentTimeMillis()/1000;
        updateSubtitle();
        return ok;
    }

    /**
     * Moves an Open task to Scheduled and sets scheduledDate, whether or not the transition
     * succeeded.
     */
    public boolean scheduled() {
        int allowed[] = {TaskOpenState};
        boolean ok = changeState(TaskScheduledState, "doItScheduled", allowed);
        if(payload != null && payload.containsKey("scheduledDate")){
            try {
                // loadFromJSONObj stores the payload value as a long, so its text parses; a value
                // such as a Double printed in exponent form throws and falls back to the current
                // time.
                scheduledDate = Long.parseLong(payload.get("scheduledDate").toString());
            }catch (Exception e){
                e.printStackTrace();
                scheduledDate = System.currentTimeMillis()/1000;
            }
        }else{
            scheduledDate = System.currentTimeMillis()/1000;
        }
        updateSubtitle();
        return ok;
    }

    /**
     * The analytics event is logged before the state check, so it is recorded even when the task
     * was not Completed or Scheduled.
     */
    public boolean unDoIt() {
        //analytics
        EdoReporting.logEventForTaskType("4_Cnc", taskType);

        int allowed[] = {TaskCompletedState, TaskScheduledState};
        boolean ret = changeState(TaskOpenState, "unDoIt", allowed);

        return ret;

    }

    public boolean expire() {
        // An Open calendar task is completed first. If it is not recurring it becomes Completed,
        // and completedDate is stamped before the move to Expired.
        if (taskType == TaskTypeCalendar && state == TaskOpenState) {
            complete();
        }
        int allowed[] = {TaskProposedState, TaskOpenState, TaskCompletedState};
        boolean ok = changeState(TaskExpiredState, "expire", allowed);
        return ok;
    }

    /**
     * Same target state as expire, but Rejected is also an allowed starting state, and calendar
     * tasks are not completed first.
     */
    public boolean discard() {
        int allowed[] = {TaskProposedState, TaskOpenState, TaskCompletedState, TaskRejectedState};
        boolean ok = changeState(TaskExpiredState, "expire", allowed);
        return ok;
    }

    // an empty allowed list accepts any current state
    private boolean changeState(int newState, String action, int allowedFromState[]) {
        boolean ok = false;
        long now = System.currentTimeMillis()/1000;

        // Linear scan of the allowed states. Example: state Scheduled (5) with accept's list
        // {Proposed} finds no match, returns false and logs "from:5 to:4"; on a match the state
        // and both update timestamps change together.
        if (allowedFromState.length == 0) ok = true;
        for (int from : allowedFromState) {
            if (state == from) {
                ok = true;
                break;
            }
        }
        if (ok) {
            state = newState;
            lastUpdateDate = now;
            lastUpdateTime = now;
        } else {
            EdoLog.w(TAG, "Invalid state transition from:" + state + " to:" + newState );

        }
        return ok;
    }

    public int getState() {
        return state;
    }

    public String getTaskId() { return taskId; }

    /**
     * May return null when the type has no cached recipe; callers check before reading its fields.
     */
    public Recipe recipe() {
        RecipeManager rm = RecipeManager.getInstance();
        Recipe r = rm.getRecipeByType("" + taskType);
        return r;
    }

    /**
     * Never returns null, so string building and toJsonString can use it directly.
     */
    public String iconUrl() {
        return iconUrl == null ? "" : iconUrl;
    }

    public String title() {
        return title;
    }

    public String subTitle() {
        return subTitle;
    }

    public String markup() {
        RecipeManager rm = RecipeManager.getInstance();
        Recipe r = rm.getRecipeByType("" + taskType);
        return (r != null) ? r.markup : null;
    }

    /**
     * Null when there is no recipe or the recipe has no B markup.
     */
    public String markupForB() {
        RecipeManager rm = RecipeManager.getInstance();
        Recipe r = rm.getRecipeByType("" + taskType);
        return (r != null && r.markupB != null) ? r.markupB : null;
    }

    public HashMap<String, String> taskMapForB() {
        return taskMapForB(null);
    }



    /**
     * Builds the string map a card renderer reads: title, subTitle, footer, actions JSON, taskId
     * and taskType. Calendar tasks use the phone-call builder. Other types first refresh
     * this.title and this.subTitle through formatTitle and formatSubtitle, then override the
     * fields from the recipe's markupB JSON.
     */
    public HashMap<String, String> taskMapForB(String key) {
        HashMap<String, String> js = null;
        if (taskType == Task.TaskTypeCalendar) {
            js = buildCallTaskMap(key);
        } else {
            js = new HashMap<String, String>();
            // formatTitle picks a random recipe title and stores it in this.title, so each call
            // can change the task's title.
            formatTitle();
            String taskTitle = title;

            // add the city and state to task title for weather task
            if (taskType == Task.TaskTypeLocalWeather) {
                // City replaces the title, then ",state" is appended. City "Paris" with state "TX"
                // gives "Paris,TX"; a state without a city is appended to the recipe title.
                try {
                    Object city = payload.get("city");
                    if(city != null && city.toString().length() > 0) {
                        taskTitle = city.toString();
                    }

                    Object payloadState = payload.get("state");
                    if(payloadState != null && payloadState.toString().length() > 0) {
                        taskTitle += "," + payloadState.toString();
                    }
                }catch (Exception ex) {
                    // no-op
                }
            }

            formatSubtitle();
            String taskSubtitle = subTitle;
            String taskFooter = "";
            String taskActions = "";
            RecipeManager rm = RecipeManager.getInstance();
            Recipe r = rm.getRecipeByType("" + taskType);
            if (r != null && r.markup != null) {
                try {
                    // The B markup must be a JSON object; a parse failure lands in the catch below
                    // and keeps the values built so far.
                    JSONObject jobj = new JSONObject(r.markupB);
                    if (jobj == null) return js;

                    String v;
                    if (jobj.has("title")) {
                        // With skipIfNotFound true a null result means substitution failed, and
                        // the title from formatTitle or the weather block is kept.
                        v = substituteVars(jobj.getString("title"), true);
                        if (v == null) v = taskTitle;
                        taskTitle = v;
                    }

                    if (jobj.has("subtitle")) {
                        v = substituteVars(jobj.getString("subtitle"), true);
                        if( v != null) taskSubtitle = v;
                        taskSubtitle = substitutePayload(jobj.getString("subtitle"));
                    }




                    if (jobj.has("footer")) {
                        v = substituteVars(jobj.getString("footer"), true);
                        if (v != null) taskFooter = v;
                    }

                    // Each action is edited in place inside the parsed array. Parameter values are
                    // substituted and blank ones dropped, and options are filtered by their
                    // conditions before the whole array is turned into JSON text.
                    if (jobj.has("actions")) {
                        JSONArray actionObjs = jobj.getJSONArray("actions");
                        for (int i = 0; i < actionObjs.length(); i++) {
                            JSONObject a = actionObjs.getJSONObject(i);
                            if (a.has("parameters")) {
                                JSONObject p = a.getJSONObject("parameters");
                                Iterator<String> keys = p.keys();
                                while (keys.hasNext()) {
                                    String k = keys.next();
                                    v = substituteVars(p.getString(k), true);
                                    // A parameter whose substituted value is null or empty is
                                    // removed through the key iterator; otherwise its value is
                                    // replaced with the substituted text.
                                    if (v == null || TextUtils.isEmpty(v))
                                        keys.remove();
                                    else
                                        p.put(k, v);
                                }
                            }

                            if (a.has("options")) {
                                JSONArray optionObjs = a.getJSONArray("options");
                                // A null result means option filtering hit an exception, and the
                                // action keeps its original options.
                                JSONArray newOption = filterActionOptions(optionObjs);
                                if (newOption != null)
                                    a.put("options", newOption);

                                EdoLog.d(TAG, "oldOption = " + optionObjs);
                                EdoLog.d(TAG, "newOption = " + newOption);
                            }
                        }
                        // Concatenation calls JSONArray.toString, so the map holds the actions as
                        // JSON text.
                        taskActions = "" + actionObjs;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            js.put("title", taskTitle);
            js.put("subTitle", taskSubtitle);
            js.put("footer", taskFooter);
            js.put("actions", taskActions);
            js.put("taskId", this.taskId);
            js.put("taskType", String.valueOf(this.taskType));
        }

        return js;
    }

    /**
     * Merges the payload's "phoneNumber" list and then its "confNumber" list. One number gives a
     * Call action (action 4) carrying it as a parameter, more than one gives a Call action with a
     * select option whose first number is checked, and a View action (3) is appended in every
     * case. Example: two numbers give footer "Place a call?" and two actions.
     */
    private HashMap<String, String> buildCallTaskMap(String key) {
        String taskTitle = title;
        String taskSubtitle = subTitle;
        String taskFooter =  "";
        ArrayList<HashMap<String, Object>> actions = new ArrayList<HashMap<String, Object>>();


        // construct phone numbers
        ArrayList<String> phoneList = new ArrayList<String>();
        Object phoneNumbers = payload.get("phoneNumber");
        Object confNumbers = payload.get("confNumber");

        if (phoneNumbers != null) {
            try {
                // Only ArrayList values are read; a single string under either key adds nothing. A
                // non-string element throws inside the loop, the exception is caught, and numbers
                // added before it are kept.
                if (phoneNumbers instanceof ArrayList<?>) {
                    for (String s : (ArrayList<String>) phoneNumbers)
                        phoneList.add(s);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (confNumbers != null) {
            try {
                if (confNumbers instanceof ArrayList<?>) {
                    for (String s : (ArrayList<String>) confNumbers)
                        phoneList.add(s);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        int count = phoneList.size();
        if (count == 1) {
            String phoneNumber = phoneList.get(0);
            taskFooter = "Call " + phoneNumber + " ?";

            // call action
            HashMap<String, Object> action = new HashMap<String, Object>();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("phoneNumber", phoneNumber);
            action.put("action", 4);
            action.put("button", "Call");
            action.put("parameters", params);
            actions.add(action);
        } else if (count > 1) {
            taskFooter = "Place a call?";

            boolean firstOne = true;
            ArrayList<HashMap<String, Object>> segments = new ArrayList<HashMap<String, Object>>();
            for (String phoneNumber : phoneList) {
                HashMap<String, Object> seg = new HashMap<String, Object>();
                seg.put("text", phoneNumber);
                seg.put("value", phoneNumber);
                if (firstOne) {
                    seg.put("checked", true);
                    firstOne = false;
                }
                segments.add(seg);
            }

            HashMap<String, Object> select = new HashMap<String, Object>();
            select.put("type", "select");
            select.put("header", "Call");
            select.put("field", "phoneNumber");
            select.put("segments", segments);

            ArrayList<HashMap<String, Object>> options = new ArrayList<HashMap<String, Object>>();
            options.add(select);

            HashMap<String, Object> action = new HashMap<String, Object>();
            action.put("action", 4);
            action.put("button", "Call");
            action.put("options", options);
            actions.add(action);
        }
        // add view action
        HashMap<String, Object> viewAction = new HashMap<String, Object>();
        viewAction.put("action", 3);
        viewAction.put("button", "View");
        actions.add(viewAction);

        // The list of maps is serialized so the map can hold actions as a string, like the markup
        // path.
        String sActions = EdoUtilities.objToJsonString(actions);

        HashMap js = new HashMap<String, String>();
        js.put("title", taskTitle);
        js.put("subTitle", taskSubtitle);
        js.put("footer", taskFooter);
        js.put("actions", sActions);
        js.put("taskId", this.taskId);
        js.put("taskType", String.valueOf(this.taskType));
        return js;
    }

    /**
     * Keeps each option with no "condition", or whose substituted condition is non-null and
     * evaluates true through EdoExpression.booleanExp, and substitutes its header. Returns null
     * for null input or when any option throws, so the caller keeps the unfiltered list.
     */
    private JSONArray filterActionOptions(JSONArray optionObjs) {
        String v;
        JSONArray newOption = null;
        if (optionObjs != null) {
            newOption = new JSONArray();
            try {
                for (int j = 0; j < optionObjs.length(); j++) {
                    boolean display = true;
                    JSONObject o = optionObjs.getJSONObject(j);
                    if (o.has("condition")) {
                        String condition = substituteVars(o.getString("condition"), true);
                        // A condition whose variables cannot be substituted yields null and hides
                        // the option rather than being evaluated.
                        display = condition != null && EdoExpression.booleanExp(condition);
                    }

                    if (display) {
                        if (o.has("header")) {
                            v = substituteVars(o.getString("header"), true);
                            if (v != null)
                                o.put("header", v);
                        }
                        newOption.put(o);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return newOption;
    }

    /**
     * Example: counter -1 with group 0 gives false; counter 0, or group 4 or 5, gives true.
     */
    public boolean isRecurring() {
        return (recurringCompletionCounter >= 0) || (group == TaskGroupAutoExecute) || (group == TaskGroupRecurring);
    }

    /**
     * Returns false for the seven listed types and true for every other type.
     */
    public boolean toastOnSuccess() {
        return (!(
                this.taskType == TaskTypeLocalWeather ||
                        this.taskType == TaskTypeCalendar ||
                        this.taskType == TaskTypeImportmentEmailAlert ||
                        this.taskType == TaskTypeFacebookOffer ||
                        this.taskType == TaskTypeDirectionsToHome ||
                        this.taskType == TaskTypeDirectionsToWork ||
                        this.taskType == TaskTypeAnnouncement
        ));
    }

    /**
     * Returns false for weather and the two contact-merge types and true otherwise.
     */
    public boolean toastOnFailed() {
        return (!(
                this.taskType == TaskTypeLocalWeather ||
                        this.taskType == TaskTypeMergeContact ||
                        this.taskType == TaskTypeMergeAllContacts

        ));
    }

    /**
     * False when the type has no cached recipe.
     */
    public boolean hasDetailScreen() {
        Recipe r = recipe();
        return r == null ? false : r.hasDetailScreen();
    }

    public boolean isExpired() {
        boolean expired = false;
        // Example: dueDate equal to now minus 3601 seconds is expired, while now minus 3600 is
        // not, because the comparison is strict.
        if (this.taskType == TaskTypeReminders) {
            // reminders expire one hour after their due date
            long current = System.currentTimeMillis()/1000;
            expired = (dueDate < (current - 3600)) ? true : false;
        } else {
            // expiryDate is in seconds and is compared against milliseconds, so it is scaled
            // first; zero means never expired.
            expired = (expiryDate > 0) && (expiryDate * 1000 <= System.currentTimeMillis());
        }
        return expired;
    }


    /**
     * Only Open and Proposed count as active; Scheduled and Completed do not.
     */
    public boolean isActive(){
        return (this.state == TaskOpenState || this.state == TaskProposedState);
    }

    /**
     * Starts from the recipe subtitle and switches to the completed or scheduled variant when the
     * recipe defines a non-empty one. It then substitutes payload values and stores the result in
     * this.subTitle; with no recipe only an error is logged and subTitle is left alone.
     */
    public void formatSubtitle() {
        Recipe r = recipe();
        if (r != null) {
            String subtitleForCard = r.subTitle;
            if (state == TaskCompletedState) {
                if (!TextUtils.isEmpty(r.completeStateSubTitle))
                    subtitleForCard = r.completeStateSubTitle;
                else if (this.taskType == TaskTypeFacebookBirthday)
                    subtitleForCard = r.subTitle;

            } else if (state == TaskScheduledState) {
                if (!TextUtils.isEmpty(r.scheduleStateSubTitle))
                    subtitleForCard = r.scheduleStateSubTitle;
                else if (this.taskType == TaskTypeFacebookBirthday)
                    subtitleForCard = r.subTitle;
            }
            this.subTitle = substitutePayload(subtitleForCard);
        } else {
            EdoLog.e(TAG, "Recipe not found : doId = " + taskType);
        }
    }

    public void formatTitle() {
        Recipe r = recipe();
        if (r != null) {
            ArrayList<String> titles = r.titles;
            if (titles != null && titles.size() > 0) {
                // A new Random picks any index from 0 to size - 1, so a recipe with three titles
                // can yield a different one on each call.
                String titleForCard = titles.get(new Random().nextInt(titles.size()));
                this.title = substitutePayload(titleForCard);
            } else {
                EdoLog.e(TAG, "Titles is not defined in recipe");
            }
        } else {
            EdoLog.e(TAG, "Recipe not found : doId = " + taskType);
        }
    }

    /**
     * Calendar and reminder tasks get a time string based on when the notification fires; other
     * types return the stored subTitle unchanged.
     */
    public String notifySubTitle() {
        String v = subTitle;
        if (taskType == TaskTypeCalendar) {
            long now = System.currentTimeMillis();
            // Reminder time in milliseconds, clamped to now. Example: reminder 15 gives (dueDate -
            // 900) * 1000, and if that is already past, the current time is used as the reference.
            long t1 = (dueDate - reminder * 60) * 1000;
            long reminderDate = (t1 > now) ? t1 : now;

            String startDateStringDate = EdoUtilities.getTimeString(dueDate * 1000, reminderDate, "d");
            String startDateStringHour = EdoUtilities.getTimeString(dueDate * 1000, reminderDate, "h");
            String endDateStringDate = EdoUtilities.getTimeString(endDate * 1000, reminderDate, "d");
            String endDateStringHour = EdoUtilities.getTimeString(endDate * 1000, reminderDate, "h");
            v = "";
            // If either date part is null, v stays empty.
            if (startDateStringDate != null && endDateStringDate != null) {
                // same day: show the date only once
                if(startDateStringDate.equals(endDateStringDate)){
                    v =  startDateStringDate + " " + startDateStringHour + " - " + endDateStringHour;
                }else{
                    v =  startDateStringDate + " " + startDateStringHour + " - " + endDateStringDate + " " + endDateStringHour;
                }
            }
        } else if (taskType == TaskTypeReminders) {
            long now = System.currentTimeMillis();
            long d = (dueDate - reminder * 60) * 1000;
            long reminderDate = (d > now) ? d : now;
            // Uses the "t" format of getTimeString with the same clamped reminder reference as the
            // calendar branch.
            v = EdoUtilities.getTimeString(dueDate * 1000, reminderDate, "t");
        }
        return v;
    }
    @Deprecated
    public void formatScreenTitle() {
        // Overwrites screenTitle with its own substituted text, so a second call only changes
        // placeholders left by the first.
        if (!TextUtils.isEmpty(screenTitle))
            screenTitle = substitutePayload(screenTitle);
    }

    /**
     * Fills payload fields from the "edit" array of the recipe markup. Each entry's "data" may be
     * one object or an array of objects, and each is passed to addField. Any parse or type error
     * is caught and logged, keeping the fields added so far.
     */
    public void buildPayloadParams() {
        Recipe r = recipe();
        if (r != null && r.markup != null && r.markup.length() > 0) {
            try {

                JsonNode jsonNode = EdoUtilities.jsonMapper().readTree(r.markup);
                JsonNode display = jsonNode.get("edit");
                if (display != null) {
                    for (JsonNode field : display) {
                        JsonNode dataNode = field.get("data");
                        if (dataNode!=null){
                           if (dataNode instanceof  ObjectNode){
                               addField(dataNode);
                           }else if (dataNode instanceof ArrayNode){
                               for( JsonNode node :dataNode){
                                    addField(node);
                                }
                           }else{
                               EdoLog.d(TAG, "Unknown data section type in markup edit");
                            }
                        }
                    }

                    // important posts need a postTime_t in the payload
                    if(taskType == TaskTypeImportantPost) {
                        if (!payload.containsKey("postTime_t")) {
                            long postTime = System.currentTimeMillis() / 1000;
                            payload.put("postTime_t", postTime);
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A "text" literal always overwrites the payload field. Otherwise an existing payload value is
     * kept, or, when the field is missing, the substituted "defaultText" is stored. When neither
     * gives a value the payload is left untouched.
     */
    private void addField(JsonNode section){
        if (section.has("field")) {
            String field = section.get("field").asText();
            Object oo = null;
            if (section.has("text")) {
                oo = section.get("text").asText();
            } else {
                oo = payload.get(field);
                if (oo == null && section.has("defaultText"))
                    oo = substitutePayload(section.get("defaultText").asText());
            }
            if (oo != null)
                payload.put(field, oo);
        }
    }

    /**
     * Substitutes with skipIfNotFound false, leaving the handling of unknown variables to
     * EdoUtilities.substituteVar.
     */
    private String substitutePayload(String body) {
        return substituteVars(body, false);
    }

    private String substituteVars(String body, boolean skipIfNotFound) {
        return EdoUtilities.substituteVar(body, payload, skipIfNotFound);
    }

    /**
     * Fills this task from server JSON and returns true only if the task should be kept. Refused
     * types, a device mismatch, a calendar task without "instId" and any exception return false.
     * Fields are assigned as parsing goes, so a false return can leave the object partly updated.
     */
    public boolean loadFromJSONObj(JsonNode jsonNode) {
        boolean success = false;
        try {
            JsonNode node = jsonNode.get("taskId");
            taskId = (node == null) ? "" : node.asText();

            node = jsonNode.get("deviceId");
            deviceId = (node == null) ? "" : node.asText();

            // device sensitive tasks are only loaded on their own device

            node = jsonNode.get("deviceSensitive");
            deviceSensitive = (node == null) ? false : node.asBoolean();

            node = jsonNode.get("taskType");
            taskType = (node == null) ? 0 : node.asInt();

            //106 is edo facebook like
            if( (taskType >=1000 && taskType <= 1005) || taskType == TaskTypeFacebookEDOLike ) {
                EdoLog.v(TAG, "Task type in [1000-1005,106] : " + taskId);
                success = false;
            }else{
                String myDeviceId = EdoUtilities.getDeviceId();
                // A device-sensitive task created on another device is refused.
                if ( deviceSensitive && !deviceId.equals(myDeviceId)) {
                    success = false;
                } else {
                    node = jsonNode.get("completedDate");
                    // Dates go through stringToDateLong on the node's text, so both quoted and
                    // bare numbers in the JSON are read as text first.
                    completedDate = EdoUtilities.stringToDateLong((node == null) ? "" : node.asText());

                    node = jsonNode.get("scheduledDate");
                    scheduledDate = EdoUtilities.stringToDateLong((node == null) ? "" : node.asText());

                    node = jsonNode.get("expiryDate");
                    expiryDate = EdoUtilities.stringToDateLong((node == null) ? "" : node.asText());

                    //reminders
                    node = jsonNode.get("dueDate");
                    dueDate = EdoUtilities.stringToDateLong((node == null) ? "" : node.asText());

                    //fix of reminder exp time
                    if (expiryDate == 0) {
                        if (dueDate != 0)
                            expiryDate = dueDate + 15 * 60;
                        else
                            expiryDate = System.currentTimeMillis() / 1000 + (14 * 24 * 60 * 60); // 14 days
                    }

                    node = jsonNode.get("endDate");
                    endDate = EdoUtilities.stringToDateLong((node == null) ? "" : node.asText());

                    node = jsonNode.get("group");
                    group = (node == null) ? 0 : node.asInt();

                    node = jsonNode.get("inputStream");
                    inputStream = (node == null) ? 0 : node.asInt();

                    node = jsonNode.get("insertDate");
                    insertDate = EdoUtilities.stringToDateLong((node == null) ? "" : node.asText());

                    node = jsonNode.get("lastUpdateDate");
                    lastUpdateDate = EdoUtilities.stringToDateLong((node == null) ? "" : node.asText());

                    node = jsonNode.get("lastUpdateTime");
                    lastUpdateTime = EdoUtilities.stringToDateLong((node == null) ? "" : node.asText());

                    //location hash map
                    if (jsonNode.has("location"))
                        location = EdoUtilities.jsonMapper().convertValue(jsonNode.get("location"), new TypeReference<HashMap<String, Object>>(){});
                    else
                        location = new HashMap<String, Object>();

                    node = jsonNode.get("onSmartList");
                    onSmartList = (node == null) ? false : node.asBoolean();

                    node = jsonNode.get("taskAction");
                    taskAction = (node == null) ? 0 : node.asInt();

                    if (jsonNode.has("payload")) {

                        // Jackson converts JSON numbers to Integer or Long inside the map, which
                        // the taskAction check below relies on.
                        payload = EdoUtilities.jsonMapper().convertValue(jsonNode.get("payload"), new TypeReference<HashMap<String, Object>>(){});
                        Object payloadTaskAction = payload.get("taskAction");
                        // a payload taskAction overrides the task's action and is added to the enabled action ids
                        int payloadAction = 0;
                        // Example: payload taskAction "56" with enabledActionIds [55] sets
                        // taskAction 56 and gives [55, 56]. For birthday tasks the list is rebuilt
                        // as just [56].
                        if (payloadTaskAction != null && payloadTaskAction.toString().length() > 0) {
                            if (payloadTaskAction instanceof Integer)
                                payloadAction = (Integer)payloadTaskAction;
                            else
                                payloadAction = Integer.parseInt(payloadTaskAction.toString());
                            taskAction = payloadAction;
                            // If enabledActionIds is present but not a list, the cast throws and
                            // the outer catch makes the whole load return false.
                            ArrayList<Integer> actions = (ArrayList<Integer>) payload.get("enabledActionIds");
                            if (actions == null || jsonNode.get("taskType").asInt() == TaskTypeFacebookBirthday )
                                actions = new ArrayList<Integer>();
                            if (!actions.contains(payloadAction))
                                actions.add(payloadAction);
                            payload.put("enabledActionIds", actions);
                        }

                        // normalize scheduledDate in the payload
                        if (payload.get("scheduledDate") != null) {
                            // Stored back as a long so scheduled() can parse it with
                            // Long.parseLong.
                            long scheduledDate = EdoUtilities.stringToDateLong(payload.get("scheduledDate").toString());
                            payload.put("scheduledDate", scheduledDate);
                        }
                    } else {
                        payload = new HashMap<String, Object>();
                    }

                    // skip the event if it is a cal task and the instId is not in the payload
                    if (taskType != Task.TaskTypeCalendar || !lacksInstId(payload)) {
                        if (payload != null && payload.containsKey("taskIconURL"))
                            iconUrl = adjustIconUrl((String) payload.get("taskIconURL"));
                        else
                            iconUrl = "";

                        node = jsonNode.get("recurringCompletionCounter");
                        // -1 when absent, so the task is recurring only if its group makes it so.
                        recurringCompletionCounter = (node == null) ? -1 : node.asInt();

                        node = jsonNode.get("reminder");
                        reminder = (node == null) ? 0 : node.asInt();

                        node = jsonNode.get("state");
                        state = (node == null) ? TaskUndefinedState : node.asInt();

                        node = jsonNode.get("streamId");
                        streamId = (node == null) ? "" : node.asText();


                        node = jsonNode.get("subTitle");
                        subTitle = (node == null) ? "" : node.asText();

                        node = jsonNode.get("title");
                        title = (node == null) ? "" : node.asText();

                        node = jsonNode.get("weight");
                        // A missing weight falls back to the cached recipe, and to 0 with an error
                        // log when no recipe exists.
                        if (node == null) {
                            // search local recipe cached
                            RecipeManager rm = RecipeManager.getInstance();
                            Recipe r = rm.getRecipeByType("" + taskType);
                            if (r != null) {
                                weight = r.weight;
                            } else {
                                weight = 0;
                                EdoLog.e(TAG, "Recipe not found : doId = " + taskType);
                            }
                        } else {
                            weight = node.asInt();
                        }

                        json = "";
                        success = true;
                    }
                }
            }
        } catch (Exception e) {
            EdoLog.e(TAG, "Error parsing JSON", e);
            success = false;
        }
        return success;
    }

    /**
     * Rewrites the first "width=N&height=N" in the URL. The exact pair 640x350 becomes the screen
     * width with height scaled by 175/320 plus a week number. Example: width 1080 gives 1080 * 175
     * / 320 = 590 after integer division. Other sizes only get a trailing "&week=N" replaced, and
     * URLs without the pair come back unchanged.
     */
    public static String adjustIconUrl(String iconUrl) {
        if (iconUrl == null)
            iconUrl = "";
        else {
            Matcher m = Pattern.compile("width=\\d+&height=\\d+").matcher(iconUrl);
            if (m.find()) {
                // The week of the year in the default calendar, so the URL text changes from one
                // week to the next.
                int weekNumber = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
                if ("width=640&height=350".equals(m.group(0))) {
                    int screenWidth = EdoUtilities.getScreenWidth(null);
                    int imageHeightInNotification = (screenWidth * 175) / 320;
                    iconUrl = m.replaceFirst(String.format("width=%d&height=%d&week=%d", screenWidth, imageHeightInNotification, weekNumber));
                } else {
                    // Only a week parameter at the very end of the URL is replaced; a URL that has
                    // none is returned as is.
                    iconUrl = iconUrl.replaceFirst("&week=\\d+$", "&week=" + weekNumber);
                }
            }
        }
        return iconUrl;
    }

    /**
     * Appends one JSON object for this task to the caller's builder. title, subTitle, payload,
     * location, stateHistory and streamId go through objToJsonString. The other strings and most
     * dates are appended between quotes directly, while completedDate, weight, state and other
     * numbers are written bare.
     */
    public void toJsonString(StringBuilder sb) {
        try {
            sb.append("{");
            sb.append("\"subTitle\":");
            sb.append(EdoUtilities.objToJsonString(subTitle));
            sb.append(",\"title\":");
            sb.append(EdoUtilities.objToJsonString(title));
            sb.append(",\"weight\":").append(weight);
            sb.append(",\"deviceSensitive\":").append(deviceSensitive);
            sb.append(",\"taskType\":").append(taskType);
            sb.append(",\"state\":").append(state);
            sb.append(",\"reminder\":").append(reminder);
            sb.append(",\"insertDate\":\"").append(insertDate).append("\"");
            // insertDate is written a second time under the key "insertTime".
            sb.append(",\"insertTime\":\"").append(insertDate).append("\"");
            sb.append(",\"lastUpdateDate\":\"").append(lastUpdateDate).append("\"");
            sb.append(",\"lastUpdateTime\":\"").append(lastUpdateTime).append("\"");
            sb.append(",\"deviceId\":\"").append(deviceId).append("\"");
            sb.append(",\"payload\":").append(EdoUtilities.objToJsonString(payload));
            sb.append(",\"endDate\":\"").append(endDate).append("\"");
            sb.append(",\"recurringCompletionCounter\":").append(recurringCompletionCounter);
            sb.append(",\"expiryDate\":\"").append(expiryDate).append("\"");
            sb.append(",\"taskId\":\"").append(taskId).append("\"");
            sb.append(",\"location\":").append(EdoUtilities.objToJsonString(location));
            sb.append(",\"completedDate\":").append(completedDate);
            sb.append(",\"taskAction\":").append(taskAction);

            sb.append(",\"onSmartList\":").append(onSmartList);
            sb.append(",\"stateHistory\":").append(EdoUtilities.objToJsonString(stateHistory));

            sb.append(",\"streamId\":");
            sb.append(EdoUtilities.objToJsonString(streamId));

            sb.append(",\"dueDate\":\"").append(dueDate).append("\"");

            sb.append(",\"group\":\"").append(group).append("\"");
            // Written under "adjustedIconUrl", a key loadFromJSONObj does not read; that method
            // takes the icon from the payload's "taskIconURL" instead.
            sb.append(",\"adjustedIconUrl\":\"").append(iconUrl()).append("\"");
            sb.append(",\"inputStream\":").append(inputStream);
            sb.append("}");
        } catch (Exception e) {
            EdoLog.e(TAG, "Error parsing JSON", e);
        }
    }



    /**
     * Returns null when the text does not parse, has no "taskId" (the null node throws and is
     * caught), or when loadFromJSONObj refuses the task.
     */
    public static Task jsonToTask(String json) {
        Task task = null;
        try {
            JsonNode jsonNode = EdoUtilities.jsonMapper().readTree(json);
            String id = jsonNode.get("taskId").asText();
            task = new Task(id);
            if (!task.loadFromJSONObj(jsonNode))
                task = null;
        }catch(Exception e){
            e.printStackTrace();
        }
        return task;
    }

    /**
     * Returns null for unparseable JSON or a missing "taskId".
     */
    public static String getTaskIdFromJson(String json) {
        String id = null;
        try {
            JsonNode jsonNode = EdoUtilities.jsonMapper().readTree(json);
            id = jsonNode.get("taskId").asText();
        }catch(Exception e){
            e.printStackTrace();
        }
        return id;
    }

    /**
     * A null or empty payload counts as lacking the instance id, as does one whose "instId" value
     * is null.
     */
    private static final boolean lacksInstId(HashMap<String, Object> payload) {
        return payload == null || payload.size() == 0 || payload.get("instId") == null;
    }

    // returns null for excluded task types and for tasks bound to another device
    public final static ContentValues jsonNodeToContentValues(JsonNode jo) {
        ContentValues cv = null;

        JsonNode node;
        ContentValues cv2 = new ContentValues();

        node = jo.get("taskType");
        int tt = (node == null) ? 0 : node.asInt();

        boolean eligible = !((tt >= 1000 && tt <= 1005) || tt == 106 || tt ==2006 || tt == 5459);
        if (eligible)
            eligible = tt != Task.TaskTypeFBAds;

        if (eligible ) {
            cv2.put("taskType", tt);
            cv2.put("taskId", EdoUtilities.getJsonString(jo.get("taskId")));
            cv2.put("completedDate", EdoUtilities.stringToDateLong(EdoUtilities.getJsonString(jo.get("completedDate"))));

            String device = EdoUtilities.getJsonString(jo.get("deviceId"));
            node = jo.get("deviceSensitive");
            boolean deviceSensitive = (node == null) ? false : node.asBoolean();
            // skip the record if device conflicts
            if (!deviceSensitive || device.equals(EdoUtilities.getDeviceId())) {
                cv2.put("deviceId", device);

                cv2.put("deviceSensitive", deviceSensitive);

                long dueDate = EdoUtilities.stringToDateLong(EdoUtilities.getJsonString(jo.get("dueDate")));
                cv2.put("dueDate", dueDate);
                cv2.put("endDate", EdoUtilities.stringToDateLong(EdoUtilities.getJsonString(jo.get("endDate"))));

                long expiryDate = EdoUtilities.stringToDateLong(EdoUtilities.getJsonString(jo.get("expiryDate")));

                // Same fallback as loadFromJSONObj. Example: dueDate D gives D + 900; no dueDate
                // gives now + 1209600 seconds.
                if (expiryDate == 0) {
                    if (dueDate != 0)
                        expiryDate = dueDate + 15 * 60;
                    else
                        expiryDate = System.currentTimeMillis() / 1000 + (14 * 24 * 60 * 60); // 14 days
                }
                cv2.put("expiryDate", expiryDate);
                node = jo.get("group");
                // The brackets quote the column name because GROUP is an SQL keyword;
                // contentValuesToTask reads the same bracketed key.
                cv2.put("[group]", (node == null) ? 0 : node.asInt());

                node = jo.get("inputStream");
                cv2.put("inputStream", (node == null) ? 0 : node.asInt());

                cv2.put("insertDate", EdoUtilities.stringToDateLong(EdoUtilities.getJsonString(jo.get("insertDate"))));
                cv2.put("lastUpdateTime", EdoUtilities.stringToDateLong(EdoUtilities.getJsonString(jo.get("lastUpdateTime"))));

                node = jo.get("location");
                if (node == null)
                    cv2.put("location", "{}");
                else
                    cv2.put("location", node.toString());

                node = jo.get("onSmartList");
                cv2.put("onSmartList", (node == null) ? false : node.asBoolean());

                node = jo.get("payload");
                if (node != null)
                    cv2.put("payload", EdoUtilities.objToJsonString(node));
                else
                    cv2.put("payload", "{}");

                node = jo.get("iconUrl");
                if (node != null)
                    cv2.put("iconUrl", node.asText());
                else
                    cv2.put("iconUrl", "");

                node = jo.get("recurringCompletionCounter");
                // -1 when absent, matching loadFromJSONObj, so such rows are not recurring unless
                // their group says so.
                cv2.put("recurringCompletionCounter", (node == null) ? -1 : node.asInt());

                node = jo.get("reminder");
                cv2.put("reminder", (node == null) ? 0 : node.asInt());

                node = jo.get("state");
                cv2.put("state", (node == null) ? 0 : node.asInt());

                cv2.put("streamId", EdoUtilities.getJsonString(jo.get("streamId")));
                cv2.put("tag", EdoUtilities.getJsonString(jo.get("tag")));

                node = jo.get("taskAction");
                cv2.put("taskAction", (node == null) ? 0 : node.asInt());

                // Falls back to the recipe weight, or 0, like loadFromJSONObj but without logging.
                node = jo.get("weight");
                if (node == null) {
                    RecipeManager rm = RecipeManager.getInstance();
                    Recipe r = rm.getRecipeByType("" + tt);
                    if (r != null) {
                        cv2.put("weight", r.weight);
                    } else {
                        cv2.put("weight", 0);
                    }
                } else {
                    cv2.put("weight", jo.get("weight").asInt());
                }

                cv2.put("subTitle", EdoUtilities.getJsonString(jo.get("subTitle")));
                cv2.put("title", EdoUtilities.getJsonString(jo.get("title")));
                cv = cv2;
            }
        }
        return cv;
    }

    /**
     * Rebuilds a task from a row made by jsonNodeToContentValues. The Integer and Long getters are
     * unboxed into primitives, so every numeric and boolean column must be present.
     * lastUpdateDate, scheduledDate and stateHistory are not set and stay at their defaults.
     */
    public final static Task contentValuesToTask(ContentValues cv) {

        Task t2 = new Task();

        t2.taskId = cv.getAsString("taskId");
        t2.taskType = cv.getAsInteger("taskType");
        t2.deviceId = cv.getAsString("deviceId");
        t2.deviceSensitive = cv.getAsBoolean("deviceSensitive");
        t2.dueDate = cv.getAsLong("dueDate");
        t2.endDate = cv.getAsLong("endDate");
        t2.expiryDate = cv.getAsLong("expiryDate");
        t2.completedDate = cv.getAsLong("completedDate");
        t2.insertDate = cv.getAsLong("insertDate");
        t2.lastUpdateTime = cv.getAsLong("lastUpdateTime");
        t2.group = cv.getAsInteger("[group]");
        t2.inputStream = cv.getAsInteger("inputStream");
        //just in case this location may not be a JSON obj initially
        try {
            String str = cv.getAsString("location");

            // Strings of three characters or fewer, such as "{}", are skipped, and parse errors
            // are swallowed; either way the null check below supplies an empty map.
            if(str != null && str.length() > 3) {
                JsonNode n2 = EdoUtilities.jsonMapper().readTree(str);
                t2.location = EdoUtilities.jsonMapper().convertValue(n2, new TypeReference<HashMap<String, Object>>(){});
            }
        }catch (Exception e){

        }


        if (t2.location == null)
            t2.location = new HashMap<String, Object>();

        t2.onSmartList = cv.getAsBoolean("onSmartList");

        //payload(custom obj) may not be a JSON obj
        try {
            String str = cv.getAsString("payload");

            // Same length rule and silent fallback as location, so a malformed payload becomes an
            // empty map.
            if(str != null && str.length() > 3) {
                JsonNode n2 = EdoUtilities.jsonMapper().readTree(str);
                t2.payload = EdoUtilities.jsonMapper().convertValue(n2,new TypeReference<HashMap<String,Object>>(){});
            }
        }catch (Exception e){

        }
        if (t2.payload == null)
            t2.payload = new HashMap<String,Object>();

        t2.iconUrl = cv.getAsString("iconUrl");
        t2.recurringCompletionCounter = cv.getAsInteger("recurringCompletionCounter");
        t2.reminder = cv.getAsInteger("reminder");

        t2.state = cv.getAsInteger("state");
        t2.streamId = cv.getAsString("streamId");
        t2.taskAction = cv.getAsInteger("taskAction");
        t2.weight = cv.getAsInteger("weight");

        t2.title = cv.getAsString("title");
        t2.subTitle = cv.getAsString("subTitle");
        return t2;
    }

    /**
     * True only when both "location" and "EDOLocation" are present and the location's text is
     * non-empty; a null payload throws here.
     */
    public boolean hasLocation() {
        Object payloadLocation = payload.get("location");
        Object edoLocation = payload.get("EDOLocation");
        return ((payloadLocation != null && edoLocation != null) && payloadLocation.toString().length() > 0);
    }

    /**
     * Sets the subtitle for the three post/send action IDs from string resources chosen by state,
     * and leaves other actions untouched. In any state other than Scheduled or Completed the
     * status is empty, so the subtitle starts with a space, e.g. " via email". Needs AQUtility to
     * hold a context.
     */
    public void updateSubtitle(){
        String status = "";
        switch(taskAction){
            case Task.TaskActionIDPostToFacebook:
                if(state == Task.TaskScheduledState){
                    status = AQUtility.getContext().getString(R.string.sc_post);
                } else if (state == Task.TaskCompletedState){
                    status = AQUtility.getContext().getString(R.string.sc_posted);
                }
                subTitle = status + " to Facebook Timeline";
                break;
            case Task.TaskActionIDPostToEmail:
                if(state == Task.TaskScheduledState){
                    status = AQUtility.getContext().getString(R.string.sc_send);
                } else if (state == Task.TaskCompletedState){
                    status = AQUtility.getContext().getString(R.string.sc_sent);
                }
                subTitle = status + " via email";
                break;
            case Task.TaskActionIDPostToFBEmail:
                if(state == Task.TaskScheduledState){
                    status = AQUtility.getContext().getString(R.string.sc_send);
                } else if (state == Task.TaskCompletedState){
                    status = AQUtility.getContext().getString(R.string.sc_sent);
                }
                subTitle = status + " via Facebook Private Message";
                break;
            default:
                break;
        }
    }

    /**
     * Takes seconds and formats a date range. All-day ranges use UTC and show one date when the
     * span is at most a day. Timed ranges use the default zone with hours and zone names. A span
     * of exactly 86400 seconds counts as one day for all-day events but as multi-day for timed
     * ones, because the second test is strict.
     */
    public static String getSubtitle(long start, long end, boolean isAllday){
        String subtitle = "";
        start *= 1000;
        end *= 1000;

        if (isAllday) {
            SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd", Locale.ENGLISH);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            if((end - start) <= 24 * 60 * 60 * 1000 )
                subtitle = sdf.format(new Date(start));
            else{
                subtitle = sdf.format(new Date(start)) + " - " +  sdf.format(new Date(end));
            }
        } else {
            // Under a day the end shows only its time, e.g. "hh:mm zz"; otherwise both ends carry
            // the full date.
            if (end - start < 24 * 60 * 60 * 1000)
                subtitle = new SimpleDateFormat("EEE MMM dd, hh:mm zz", Locale.ENGLISH).format(new Date(start)) + " - " +  new SimpleDateFormat("hh:mm zz", Locale.ENGLISH).format(new Date(end));
            else {
                SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd, hh:mm zz", Locale.ENGLISH);
                subtitle = sdf.format(new Date(start)) + " - " +  sdf.format(new Date(end));
            }
        }
        return subtitle;
    }

    /**
     * Does nothing without a taskId or a cached recipe. Otherwise it copies the recipe's screen
     * title, sets a fixed card height of 70 and builds simple HTML from type, title and subtitle.
     */
    public void formatCard() {
        if (taskId == null || taskId.length() == 0) return;

        RecipeManager rm = RecipeManager.getInstance();

        Recipe r = rm.getRecipeByType(String.valueOf(taskType));
        if (r != null) {

            screenTitle = r.screenTitle;
            cardHeight = 70;
            cardHtml = "<div>" + taskType + " - " + title + " - " + subTitle + "</div>";
        }
    }

    /**
     * Replaces every ${word} placeholder in body: title and subTitle come from the task fields,
     * other names from the payload, and unknown names stay as written. Example: "Go to ${city}"
     * with payload city "Paris" gives "Go to Paris". The matcher scans the original text, while
     * String.replace edits every occurrence in the updated body.
     */
    public static String substituteVar(String body, Task task, boolean skipIfNotFound) {
        Pattern pattern = Pattern.compile("\\$\\{\\w+\\}");
        Matcher m = pattern.matcher(body);

        while (m.find()) {
            String field = null;
            String w = m.group(0);
            field = w.substring(2, w.length() - 1);
            if ("title".equals(field))
                body = body.replace(w, task.title);
            else if ("subTitle".equals(field))
                body = body.replace(w, task.subTitle);
            else if (task.payload != null && !task.payload.isEmpty()) {
                Object o = task.payload.get(field);
                if (o != null) {
                    body = body.replace(w, o.toString());
                }
            }
        }

        return body;
    }

    /**
     * Null or empty conditions pass. "nonpremium" passes only when the user's access type is 0.
     * Anything else passes only when the variable extracted from it is a payload key.
     */
    public boolean actionCondition(Object cond) {
        boolean eligible = true;
        if (cond != null && cond.toString().length() != 0) {
            if ("nonpremium".equals(cond)) {
                if (UserManager.getInstance().getAccessType() != 0)
                    eligible = false;
            } else {
                String var = EdoUtilities.extractVar(cond.toString());
                if (var == null || !payload.containsKey(var))
                    eligible = false;
            }
        }
        return eligible;
    }


    /**
     * Builds the share contents from the recipe's share rules.
     */
    public HashMap<String,String> getShareContent(String defaultApp){
        HashMap<String,String> contentsMap = new HashMap<>();
        Recipe recipe = RecipeManager.getInstance().getRecipeByType(String.valueOf(taskType));
        if (recipe != null) {
            Map shareRules = recipe.getShareRules();
            if(shareRules !=null && !shareRules.isEmpty()) {
                for (String key : (Set<String>) shareRules.keySet()) {
                    contentsMap.put(key, substitutePayload((shareRules.get(key).toString())));
                }
            }
        }
        //fall back to title and subtitle when no rule gives a text
        if(!contentsMap.containsKey(SHAREKEY_TEXT))
            contentsMap.put(SHAREKEY_TEXT,title + ". " + subTitle);
        return contentsMap;
    }

    /**
     * Returns the task's main fields plus a payload copy named "payload", with bulky or list-heavy
     * entries removed or cut by type. putAll copies only references, so the put and remove calls
     * on the copy leave this.payload unchanged, though the copied values themselves are shared.
     */
    public HashMap<String, Object> dataForSmartlist() {
        HashMap<String, Object> v = new HashMap<String, Object>();
        v.putAll(payload);
        String key1 = null, key2 = null;
        switch (taskType) {
            case Task.TaskTypeImportantPost:
            case Task.TaskTypeTrendingPosts:
                key1 = "comments";
                key2 = "attachments";
                break;
            case Task.TaskTypeTopPhotosOfFacebook:
            case Task.TaskTypeTaggedFacebookPhotosOfMe:
            case Task.TaskTypeTaggedInstagramPhotosOfMe:
            case Task.TaskTypeTrendingInstagramPhotos:
            case Task.TaskTypeInstagramFeedTopPhotos:
                //photos
                key1 = "photoIds";
                break;
            case Task.TaskTypeCalendar:
                key1 = "attendees";
                key2 = "notes";
                break;
            case Task.TaskTypeMergeContact:
            case Task.TaskTypeUploadContactPhoto:
            case Task.TaskTypeDeadEmail:
            case Task.TaskTypeBulkContactsInfo:
                key1 = "contacts";
                break;
            case 51:
                key1 = "products";
                break;
            case Task.TaskTypeMergeAllContacts:
                key1 = "duplicates";
                break;
            case Task.TaskTypeFlightConfirmation:
            case 5471:
            case 5472:
            case 5473:
            case 5474:
                key1 = "destinations";
                key2 = "flights";
                break;
            case Task.TaskTypeSmartMerge:
                // Smart-merge cards keep only these five payload keys; the others are dropped from
                // the copy.
                HashMap<String, Object> newMap = new HashMap<>();
                newMap.put("duplicateCount", v.get("duplicateCount"));
                newMap.put("title", v.get("title"));
                newMap.put("firstName", v.get("firstName"));
                newMap.put("lastName", v.get("lastName"));
                newMap.put("smartMerge", v.get("smartMerge"));
                v = newMap;
                break;
            case Task.TaskTypeViewAttachments:
                List<Map<String, String>> attachmentList = (List) v.get("attachments");
                // More than two attachments are cut to the first three; lists of two or fewer stay
                // as they are.
                if(attachmentList instanceof List && attachmentList.size() > 2 ){
                    List<Map<String, String>> list = new ArrayList<>();
                    list.add(attachmentList.get(0));
                    list.add(attachmentList.get(1));
                    list.add(attachmentList.get(2));
                    v.put("attachments", list);
                }
                break;
            case Task.TaskTypeReminders:
                break;
            case 5487:
            case Task.TaskTypeSfLogEmails:
            case 5489:
            case Task.TaskTypeSfLogMeeingNotes:
            case Task.TaskTypeSfUpdateContacts:
            case 5492:
            case 5493:
            case Task.TaskTypeSfAddLeads: {

                ArrayList<Map<String, Object>> contacts = (ArrayList<Map<String, Object>>) v.get("contacts");
                ArrayList<Map<String, Object>> opportunities = (ArrayList<Map<String, Object>>) v.get("opportunities");
                ArrayList<Map<String, Object>> accounts = (ArrayList<Map<String, Object>>) v.get("accounts");

                // Only type 5487 also drops its "threads" entry; the other sales types keep every
                // key and only shorten the lists below.
                if (taskType == 5487)
                    key1 = "threads";

                // keep only the first contact, opportunity and account
                if (contacts != null && contacts.size() > 0) {
                    ArrayList<Map<String, Object>> contact = new ArrayList<>();
                    contact.add(contacts.get(0));
                    contacts = contact;
                }
                if (opportunities != null && opportunities.size() > 0) {
                    ArrayList<Map<String, Object>> opportunites = new ArrayList<>();
                    opportunites.add(opportunities.get(0));
                    opportunities = opportunites;
                }
                if (accounts != null && accounts.size() > 0) {
                    ArrayList<Map<String, Object>> acc = new ArrayList<>();
                    acc.add(accounts.get(0));
                    accounts = acc;
                }
                if (contacts != null)
                    v.put("contacts", contacts);
                if (opportunities != null)
                    v.put("opportunities", opportunities);
                if (accounts != null)
                    v.put("accounts", accounts);

                break;
            }
            case 5468:
                key1 = "friends";
                break;
            case 5469:
                key1 = "lastPosition";
                key2 = "currentPosition";
                break;
            case 5481:
            case 5482:
            case Task.TaskTypeTrainEmail:
            case 5499:
                key1 = "trains";
                break;


        }
        // Removing a key that the payload never had does nothing, so types without that data are
        // unaffected.
        if (key1 != null)
            v.remove(key1);
        if (key2 != null)
            v.remove(key2);
        HashMap<String, Object> map = new HashMap<>();
        map.put("title", this.title);
        map.put("subTitle", this.subTitle);
        map.put("taskId", this.taskId);
        map.put("taskType",this.taskType);
        map.put("state",this.state);
        map.put("weight",this.weight);
        map.put("dueDate",this.dueDate);
        map.put("endDate",this.endDate);
        map.put("expiryDate",this.expiryDate);
        map.put("scheduledDate",this.scheduledDate);
        map.put("lastUpdateDate",this.lastUpdateDate);
        map.put("payload",v);
        return map;

    }

    /**
     * A plain holder for a task id, an event id and payload text, with no behaviour in this class.
     */
    public static class TaskPayLoad{
        public String taskId;
        public String eventId;
        public String payload;
    }
}
