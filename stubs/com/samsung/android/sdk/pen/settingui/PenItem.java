// Stand-in for the Samsung Pen SDK's internal PenItem: one pen plug-in of the setting panel (name, icons, enabled and preset state, and the plug-in itself).
package com.samsung.android.sdk.pen.settingui;

class PenItem {
	static class Info {
		String iconImageUri;
		String selectedIconImageUri;
		String focusedIconImageUri;
		String canonicalClassName;
	}

	private final String name;
	private final int penId;
	private final Info info = new Info();
	private final PenPlugin plugin = new PenPlugin();
	private boolean enabled = true;
	private boolean presetApplied;

	PenItem(String name, int penId) {
		this.name = name;
		this.penId = penId;
		info.canonicalClassName = name;
	}

	String getName() {
		return name;
	}

	String getClassName() {
		return name;
	}

	String getPenName() {
		return name.substring(name.lastIndexOf('.') + 1);
	}

	int getPenId() {
		return penId;
	}

	Info getInfo() {
		return info;
	}

	boolean isEnabled() {
		return enabled;
	}

	void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	boolean isPresetApplied() {
		return presetApplied;
	}

	void setPresetApplied(boolean presetApplied) {
		this.presetApplied = presetApplied;
	}

	/** The plug-in, under the three names the panel uses. */
	PenPlugin getPen() {
		return plugin;
	}

	PenPlugin getPenPlugin() {
		return plugin;
	}

	PenPlugin getPlugin() {
		return plugin;
	}
}
