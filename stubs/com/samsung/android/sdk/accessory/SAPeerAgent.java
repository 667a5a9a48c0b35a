// Stand-in for the Samsung Accessory SDK's SAPeerAgent: the agent on the connected accessory (the watch).
package com.samsung.android.sdk.accessory;

public class SAPeerAgent {
}
