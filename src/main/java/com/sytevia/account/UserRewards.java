package com.sytevia.account;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The user's rewards: friends invited and friends who accepted (reward transactions, fetched
 * from /rewards/getUserRewardsTransactions since the last update time) and the free premium
 * months still to redeem (/rewards/getUserRewards). Kept in the app preferences.
 */
public class UserRewards {
	static final String TAG = "UserRewards";
	static final String PREF_KEY = "userRewards";

	private static UserRewards instance;

	private long updateTime;
	private ArrayList<HashMap<String, Object>> invitedFriends = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> acceptedFriends = new ArrayList<HashMap<String, Object>>();
	private int oneMonthPremium;

	public static synchronized UserRewards getInstance() {
		if (instance == null) {
			instance = new UserRewards();
			instance.load();
		}
		return instance;
	}

	/**
	 * Transactions reply: {"transactions":[{"featureId":..., ...}], "staleTime":secs}. New
	 * INVITE_FRIEND and ACCEPT_FRIEND transactions are added to the lists; staleTime becomes the
	 * update time of the next request. False when the reply cannot be read.
	 */
	public synchronized boolean updateRewards(String json) {
		try {
			JsonNode root = EdoUtilities.jsonMapper().readTree(json);
			JsonNode list = root.get("transactions");
			if (list == null || !list.isArray()) {
				return false;
			}
			for (JsonNode t : list) {
				HashMap<String, Object> item = EdoUtilities.jsonMapper().convertValue(t,
						new TypeReference<HashMap<String, Object>>() {
						});
				String featureId = EdoUtilities.getJsonString(t.get("featureId"));
				if ("INVITE_FRIEND".equals(featureId) && !invitedFriends.contains(item)) {
					invitedFriends.add(item);
				} else if ("ACCEPT_FRIEND".equals(featureId) && !acceptedFriends.contains(item)) {
					acceptedFriends.add(item);
				}
			}
			JsonNode stale = root.get("staleTime");
			updateTime = stale == null ? System.currentTimeMillis() / 1000 : stale.asLong();
			save();
			return true;
		} catch (Exception e) {
			EdoLog.e(TAG, "updateRewards", e);
			return false;
		}
	}

	/**
	 * Points reply: {"ONE_MONTH_PREMIUM_FREE":n, ...}, the rewards left per feature.
	 */
	public synchronized void updatePoints(String json) {
		try {
			JsonNode root = EdoUtilities.jsonMapper().readTree(json);
			JsonNode n = root.get("ONE_MONTH_PREMIUM_FREE");
			oneMonthPremium = n == null ? 0 : n.asInt();
			save();
		} catch (Exception e) {
			EdoLog.e(TAG, "updatePoints", e);
		}
	}

	/** Seconds of the last transactions reply; 0 = never. */
	public synchronized long getUpdateTime() {
		return updateTime;
	}

	public synchronized List<HashMap<String, Object>> getInvitedFriends() {
		return new ArrayList<HashMap<String, Object>>(invitedFriends);
	}

	public synchronized List<HashMap<String, Object>> getAcceptedFriends() {
		return new ArrayList<HashMap<String, Object>>(acceptedFriends);
	}

	/** Free premium months not yet redeemed. */
	public synchronized int getOneMonthPremium() {
		return oneMonthPremium;
	}

	/** The server accepted redeeming this many free months. */
	public synchronized void redeemOneMonthFree(int months) {
		oneMonthPremium = Math.max(0, oneMonthPremium - months);
		save();
	}

	/** Forgets everything (logout, new login). */
	public synchronized void clear() {
		updateTime = 0;
		invitedFriends = new ArrayList<HashMap<String, Object>>();
		acceptedFriends = new ArrayList<HashMap<String, Object>>();
		oneMonthPremium = 0;
		EdoUtilities.removePref(PREF_KEY);
	}

	private void save() {
		HashMap<String, Object> state = new HashMap<String, Object>();
		state.put("updateTime", updateTime);
		state.put("invitedFriends", invitedFriends);
		state.put("acceptedFriends", acceptedFriends);
		state.put("oneMonthPremium", oneMonthPremium);
		EdoUtilities.setPref(PREF_KEY, EdoUtilities.objToJsonString(state));
	}

	private void load() {
		String json = EdoUtilities.getPref(PREF_KEY);
		if (json == null || json.length() == 0) {
			return;
		}
		try {
			JsonNode root = EdoUtilities.jsonMapper().readTree(json);
			TypeReference<ArrayList<HashMap<String, Object>>> listType =
					new TypeReference<ArrayList<HashMap<String, Object>>>() {
					};
			updateTime = root.path("updateTime").asLong();
			invitedFriends = EdoUtilities.jsonMapper().convertValue(root.get("invitedFriends"), listType);
			acceptedFriends = EdoUtilities.jsonMapper().convertValue(root.get("acceptedFriends"), listType);
			oneMonthPremium = root.path("oneMonthPremium").asInt();
		} catch (Exception e) {
			EdoLog.e(TAG, "load", e);
		}
	}
}
