// Stand-in for the Samsung IAP library's InboxVo: one item the user has bought (the stand-in store records none).
package com.samsung.android.sdk.iap.lib.vo;

public class InboxVo {
}
