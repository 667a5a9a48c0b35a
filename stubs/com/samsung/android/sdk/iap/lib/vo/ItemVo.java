// Stand-in for the Samsung IAP library's ItemVo: one item the store offers (the stand-in store offers none).
package com.samsung.android.sdk.iap.lib.vo;

public class ItemVo {
}
