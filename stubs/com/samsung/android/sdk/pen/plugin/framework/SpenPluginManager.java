// Stand-in for the Samsung Pen SDK's SpenPluginManager: the loader of pen plug-ins (none on this device).
package com.samsung.android.sdk.pen.plugin.framework;

public class SpenPluginManager {
}
