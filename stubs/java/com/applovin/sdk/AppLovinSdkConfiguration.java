// Stand-in for AppLovin's AppLovinSdkConfiguration (com.applovin.sdk). A plain stand-in, not the
// SDK.
package com.applovin.sdk;

/**
 * Has no members here, unlike the SDK's configuration, which reports values such as the country
 * code.
 */
public interface AppLovinSdkConfiguration {
}
