// Stand-in for the Samsung Pen SDK's internal PenInfoStore: the saved pen settings, presets and current pen name (kept in memory here).
package com.samsung.android.sdk.pen.settingui;

import android.content.Context;

import com.samsung.android.sdk.pen.SpenSettingPenInfo;

import java.util.ArrayList;
import java.util.List;

class PenInfoStore {
	private final ArrayList<PenItem> penItems;
	private static ArrayList<SpenSettingPenInfo> savedInfos;
	private static List<PresetItem> savedPresets;
	private static String currentPenName;

	PenInfoStore(Context context, ArrayList<PenItem> penItems, float scale) {
		this.penItems = penItems;
	}

	/** One setting per pen: the saved ones, else each pen's defaults. */
	ArrayList<SpenSettingPenInfo> loadPenInfos() {
		if (savedInfos == null) {
			savedInfos = new ArrayList<SpenSettingPenInfo>();
			for (PenItem item : penItems) {
				SpenSettingPenInfo info = new SpenSettingPenInfo();
				info.name = item.getName();
				info.size = item.getPen().getSize();
				info.color = item.getPen().getColor();
				info.advancedSetting = item.getPen().getAdvancedSetting();
				savedInfos.add(info);
			}
		}
		return savedInfos;
	}

	void savePenInfos(ArrayList<SpenSettingPenInfo> infos) {
		savedInfos = infos;
	}

	List<PresetItem> loadPresetItems() {
		return savedPresets != null ? savedPresets : new ArrayList<PresetItem>();
	}

	void savePresetItems(List<PresetItem> presets) {
		savedPresets = presets;
	}

	String getCurrentPenName() {
		return currentPenName;
	}

	void saveCurrentPenName(String name) {
		currentPenName = name;
	}

	void resetCurrentPenName() {
		currentPenName = null;
	}

	void close() {
	}
}
