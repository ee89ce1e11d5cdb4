// Stand-in for Vungle's Vungle (com.vungle.warren). A plain stand-in, not the SDK: it serves no
// ads, so the COPPA status has no effect.
package com.vungle.warren;

public class Vungle {
    public static void updateUserCoppaStatus(boolean isUserCoppa) {
    }
}
