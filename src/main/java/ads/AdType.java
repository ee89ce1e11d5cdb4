/*
 * The order of the constants sets the int codes, so reordering or inserting a constant changes
 * what each int means.
 */
package ads;

/**
 * The kinds of ad; AdManager passes them as int, which is the index here (AdType.values()[type]).
 */
public enum AdType {
    INTERSTITIAL,
    CONNECTED,
    DISCONNECTED,
    LOADING,
    TRANSITION,
    FREE_TIME,
    REWARDED
}
