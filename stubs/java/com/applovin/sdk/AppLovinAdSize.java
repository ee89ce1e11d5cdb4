// Stand-in for AppLovin's AppLovinAdSize (com.applovin.sdk). A plain stand-in, not the SDK.
package com.applovin.sdk;

public class AppLovinAdSize {
    public static final AppLovinAdSize MREC = new AppLovinAdSize(300, 250);

    private final int width;
    private final int height;

    public AppLovinAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
