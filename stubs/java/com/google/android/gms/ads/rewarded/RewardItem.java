// Stand-in for Google Mobile Ads' RewardItem (play-services-ads). A plain stand-in, not the SDK.
package com.google.android.gms.ads.rewarded;

/**
 * Has no getAmount or getType, unlike the SDK's RewardItem.
 */
public interface RewardItem {
}
