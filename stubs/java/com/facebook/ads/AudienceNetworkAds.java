// Stand-in for Facebook Audience Network's AudienceNetworkAds (com.facebook.ads). A plain
// stand-in, not the SDK: there is nothing to start.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    public static void initialize(Context context) {
    }
}
