/*
 * Keeps the activity given at construction and hands it to the shared AdManager when preload is
 * called; preload does nothing else.
 */
package ads;

import android.app.Activity;

/**
 * Starts the ad loads for the main screen (AdManager.startAds, which runs once per process).
 * MainActivity calls it before it sets ICSOpenVPNApplication.adManager, so it goes through
 * AdManager.getInstance(), the same object.
 */
public class AdPreloader {
    private final Activity activity;

    public AdPreloader(Activity activity) {
        this.activity = activity;
    }

    public void preload() {
        AdManager.getInstance().startAds(activity);
    }
}
