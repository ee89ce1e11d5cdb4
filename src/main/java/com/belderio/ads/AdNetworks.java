/*
 * Holds network name strings, a sequence counter and two state values, all as public static
 * non-final fields, so any code can read or change them.
 */
package com.belderio.ads;

//Ad networks Integration 
public class AdNetworks {
    public static String GOOGLE= "google";
    public static String FACEBOOK = "facebook";
    public static String MOPUB = "mopub";
    public static String IRONSOURCE = "ironsource";
    public static String APPLOVIN = "applovin";
    public static int sequence;
    public static int STATE_ONE = 1;
    public static int STATE_TWO = 2;

}
