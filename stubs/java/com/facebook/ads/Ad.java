// Stand-in for Facebook Audience Network's Ad (com.facebook.ads). A plain stand-in, not the SDK.
package com.facebook.ads;

public interface Ad {
}
