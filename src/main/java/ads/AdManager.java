/*
 * Manages the ads of three SDKs (Google Mobile Ads, Facebook Audience Network, AppLovin MAX)
 * through one shared AdManager instance. loadConfig filters the provider lists stored in
 * preferences by the current protocol and saves a primary name and a comma-joined failover list
 * for each ad type. initBanners and startAds then start loading interstitials and rewarded ads.
 * The show methods walk those lists and fall over to the next provider when one has nothing ready.
 * Ad requests are spaced out using timestamps kept in preferences, and every show and request is
 * counted back into preferences. initAds must run before any Facebook interstitial load.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.facebook.ads.Ad;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.belderio.activities.MainActivity;
import com.belderio.core.ICSOpenVPNApplication;
import com.vungle.warren.Vungle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * AdManager is itself the Facebook InterstitialAdListener, so the Facebook interstitial's load,
 * error and dismissal events arrive at the shared instance through the config built in
 * createFacebookInterstitial.
 */
public class AdManager implements InterstitialAdListener {

    /**
     * Log tag for every Log call in this class; RewardedAdListener and RewardedAdLoadTask write
     * "AdModule" directly and must be kept in step with it.
     */
    private final String logTag = "AdModule";
    /**
     * Created on first use by getInstance; instance fields such as pendingInterstitialType and
     * lastShownType are shared only when every caller goes through getInstance.
     */
    private static AdManager instance;

    /**
     * Package-visible so RewardedAdListener and RewardedAdLoadTask can gate their logging;
     * initBanners sets it from the admodule_log_enable preference as its last step.
     */
    static boolean logEnabled = false;


    public static boolean adsEnabled = false;


    /**
     * Non-null means a Google interstitial is ready to show; it is cleared as soon as it shows,
     * which is how showGoogleInterstitial avoids showing the same ad twice.
     */
    private static com.google.android.gms.ads.interstitial.InterstitialAd googleInterstitialAd;
    private static MaxInterstitialAd applovinInterstitialAd;
    /**
     * Created on the first delayed Facebook request and then reused; the ten-minute invalidation
     * check in loadFacebookInterstitial sets it back to null so that the next request builds a
     * fresh one.
     */
    private static InterstitialAd fbInterstitialAd;


    /**
     * Package-visible because RewardedAdLoadTask assigns it when its delayed run fires.
     */
    static MaxRewardedAd applovinRewardedAd;
    public static RewardedAd googleRewardedAd;
    public static RewardedInterstitialAd googleRewardInterstitialAd;


    private static AdSize googleBannerSize;
    private static com.facebook.ads.AdSize fbBannerSize;
    private static AppLovinAdSize applovinBannerSize;
    private static AdView googleBannerView;
    private static com.facebook.ads.AdView fbBannerView;

    private static String googleBannerAdId;
    private static String fbBannerAdId;
    private static String applovinBannerAdId;


    /**
     * Only enableProviders sets this; the delayed Google interstitial request checks it when it
     * runs, not when it is posted.
     */
    static boolean googleInterstitialEnabled = false;
    /**
     * Built together with fbInterstitialAd and passed to every later loadAd call on that same ad
     * object.
     */
    private static InterstitialAd.InterstitialLoadAdConfig fbLoadConfig;
    private static InterstitialAdListener fbInterstitialListener;
    /**
     * Main-thread handler shared by the repeating interstitial and the Facebook invalidation loop;
     * initAds and the first Facebook load each replace it with a new Handler.
     */
    private static Handler handler;
    /**
     * repeatStarted stops a second repeating type 0 schedule, repeatIntervalMs is its period, and
     * repeatTask is kept so that stopPrimaryInterstitial can remove it.
     */
    private static boolean repeatStarted;
    private static long repeatIntervalMs;
    private static Runnable repeatTask;
    /**
     * Each Loading flag is set to true when a delayed request is posted and to false in the SDK's
     * loaded or failed callback; the show paths check these flags so that a failed show does not
     * post a second request on top of one already in flight.
     */
    boolean googleRewardedLoading;
    boolean googleRewardInterstitialLoading;
    boolean applovinRewardedLoading;
    boolean googleInterstitialLoading;
    boolean applovinInterstitialLoading;
    boolean fbInterstitialLoading;
    /**
     * The Earned flags are cleared when their ad starts showing and set in the reward callback;
     * the dismissal callback reads them to choose between granting the reward and the "watch full
     * ad" message.
     */
    boolean rewardedEarned;
    boolean applovinRewardEarned;
    boolean googleRewardInterstitialEarned;

    private int interstitialRetryCount;
    int rewardedRetryCount;
    /**
     * Failover cursors into each type's stored failover list, advanced and wrapped in
     * showInterstitial; showRewardedAd uses rewardedFailoverIndex in the same way.
     */
    private static int interstitialFailoverIndex;
    private static int disconnectedFailoverIndex;
    private static int connectedFailoverIndex;
    private static int loadingFailoverIndex;
    private static int freeTimeFailoverIndex;
    private static int rewardedFailoverIndex;
    /**
     * Set only by loadProviders when it gets a non-empty primary rewarded provider; without it,
     * showRewardedAd only shows the "not available" message.
     */
    private static boolean adConfigured;
    /**
     * Holds the name of an "I" provider ("googleI", "facebookI", "applovinI") that is showing an
     * interstitial in place of a rewarded ad; the matching dismissal callback clears it and grants
     * the reward through showRewardMessage(3).
     */
    String pendingInterstitialType = "";
    /**
     * Set only when a free-time (type 5) interstitial is shown; the matching provider's dismissal
     * callback clears it and grants the interstitial bonus through showInterstitialMessage(0).
     */
    String lastShownType = "";
    boolean bannerStarted = false;

    /**
     * Mediated network names from the AppLovin load callbacks; when not empty they are added to
     * the counted provider as "applovin:network".
     */
    String applovinRewardedNetwork = "";
    String applovinInterstitialNetwork = "";
    /**
     * Ensures the ten-minute Facebook invalidation loop is started only once per process.
     */
    static boolean fbInvalidateCheckStarted;

    /**
     * Indexed in the adProviders order used by loadConfig (google, facebook, applovin), and passed
     * to enableProviders in that same order.
     */
    public static Boolean[] adEnabledFlags = new Boolean[]{false, false, false};
    private Boolean configFlag;

    /**
     * Filled by parseAdList; saveAdProviders then removes the first entry, so after loadConfig
     * each list holds only the failover providers for its type.
     */
    public static List<String> interstitialAdIds = new ArrayList<>();
    public static List<String> loadingAdIds = new ArrayList<>();
    public static List<String> connectedAdIds = new ArrayList<>();
    public static List<String> disconnectedAdIds = new ArrayList<>();
    public static List<String> rewardedAdIds = new ArrayList<>();
    public static List<String> freeTimeAdIds = new ArrayList<>();

    /**
     * Filled once by loadConfig: the first banner entry that matches the current protocol becomes
     * the primary provider and the second becomes the failover.
     */
    public static String primaryBannerProvider = "";
    private static String bannerProvider;
    public static String failoverBannerProviderName = "";
    /**
     * Copied from loadBanner's argument; the Facebook banner error callback reads it to decide
     * which network to fall over to.
     */
    private static String failoverBannerProvider;
    private Boolean googleEnabled;
    private Boolean fbEnabled;
    private Boolean applovinEnabled;
    /**
     * Every banner view is added to this container and destroyBanner hides it on each call, so
     * loadBanner must set it before any banner is created or destroyed.
     */
    private static LinearLayout bannerContainer;
    /**
     * Default of eight minutes; loadConfig replaces it with the interstitial_Ad_Time preference,
     * which itself defaults to 720000 ms (twelve minutes).
     */
    public static int interstitialIntervalMs = 8 * 60 * 1000;

    public AdManager() {
        this.configFlag = false;
    }

    /**
     * Called after a successful show so that the next show of that type starts its failover walk
     * from the head of the list; types 4 and 6 have no cursor here, and the provider argument is
     * not read.
     */
    private void resetFailoverIndex(int adType, String provider) {
        if (adType == 0)
            interstitialFailoverIndex = 0;
        else if (adType == 3)
            loadingFailoverIndex = 0;
        else if (adType == 5)
            freeTimeFailoverIndex = 0;
        else if (adType == 1)
            connectedFailoverIndex = 0;
        else if (adType == 2)
            disconnectedFailoverIndex = 0;
    }


    /**
     * Each protoList[i] is a comma list of protocols and adList[i] is the provider in the same
     * slot. A slot is taken when any of its protocols, prefixed with "P", equals the currentProto
     * preference, or always in testMode. For example, protoList {"1,2","3"}, adList
     * {"google","facebook"} and currentProto "P3" add only facebook.
     */
    private void parseAdList(boolean testMode, String[] protoList, String[] adList, int adType) {
        try {
            for (int i = 0; i < protoList.length; i++) {
                for (String proto : protoList[i].split(",")) {
                    if (testMode || ("P" + proto).equals(ICSOpenVPNApplication.prefs.getString("currentProto", ""))) {

                        if (adType == 0) {
                            interstitialAdIds.add(adList[i]);
                        } else if (adType == 3) {
                            loadingAdIds.add(adList[i]);
                        } else if (adType == 6) {
                            rewardedAdIds.add(adList[i]);
                        } else if (adType == 5) {
                            freeTimeAdIds.add(adList[i]);
                        } else if (adType == 1) {
                            connectedAdIds.add(adList[i]);
                        } else if (adType == 2) {
                            disconnectedAdIds.add(adList[i]);
                        }
                        // Stops after the first matching protocol, so a slot that lists the
                        // current protocol twice is still added only once.
                        break;
                    }
                }
            }
            // Saving happens only after the loop finishes; if adList is shorter than protoList,
            // the index exception jumps to the catch and nothing is saved for this type, leaving
            // the blank values written by loadConfig.
            if (adType == 0) {
                saveAdProviders(interstitialAdIds, "primaryInterstitialAd", "failOverInterstitialAd");
            } else if (adType == 3) {
                saveAdProviders(loadingAdIds, "primaryLoadingAd", "failOverLoadingAd");
            } else if (adType == 6) {
                saveAdProviders(rewardedAdIds, "primaryRewardedAd", "failOverRewardedAd");
            } else if (adType == 5) {
                saveAdProviders(freeTimeAdIds, "primaryFreeTimeAd", "failOverFreeTimeAd");
            } else if (adType == 1) {
                saveAdProviders(connectedAdIds, "primaryConnectedAd", "failOverConnectedAd");
            } else if (adType == 2) {
                saveAdProviders(disconnectedAdIds, "primaryDisconnectedAd", "failOverDisconnectedAd");
            }
        } catch (Exception e) {
            Log.e(logTag, "SetAd: " + e.getMessage());
        }

    }

    /**
     * Moves the first id into the primary key and joins the rest into the failover key. For
     * example, ["google","facebook","applovin"] is saved as primary "google" and failover
     * "facebook,applovin". An empty or single-entry list leaves the missing keys as they were,
     * which loadConfig has already blanked.
     */
    private void saveAdProviders(List<String> adIds, String primaryTag, String failoverTag) {
        if (adIds.size() != 0) {
            ICSOpenVPNApplication.prefsEditor.putString(primaryTag, adIds.get(0));
            adIds.remove(0);
        }
        if (adIds.size() != 0) {
            ICSOpenVPNApplication.prefsEditor.putString(failoverTag, TextUtils.join(",", adIds));
        }
        ICSOpenVPNApplication.prefsEditor.commit();
    }

    /**
     * Tries to show the given provider for an interstitial type, and on failure recurses through
     * tryNextProvider into the stored failover list. Each call reads its slot from the type's
     * cursor and then advances it. With failovers "facebook,applovin": primary google fails with
     * slot 0, facebook fails with slot 1, applovin fails with slot 2 and wraps the cursor to 0,
     * and tryNextProvider then stops because 2 is not less than 2.
     */
    private void showInterstitial(Activity a, final String provider, final int adType) {
        int nextIndex;
        String[] providers;
        if (adType == 0) {
            // An empty preference still splits into one empty name, so providers.length is at
            // least 1.
            providers = ICSOpenVPNApplication.prefs.getString("failOverInterstitialAd", "").split(",");
            nextIndex = interstitialFailoverIndex;
            // A cursor past the list end gives slot 0; the cursor wraps to 0 once it has gone
            // beyond the list length.
            if (nextIndex <= providers.length)
                interstitialFailoverIndex++;
            else
                nextIndex = 0;

            if (interstitialFailoverIndex > providers.length)
                interstitialFailoverIndex = 0;
        } else if (adType == 3) {
            providers = ICSOpenVPNApplication.prefs.getString("failOverLoadingAd", "").split(",");
            nextIndex = loadingFailoverIndex;
            if (nextIndex <= providers.length)
                loadingFailoverIndex++;
            else
                nextIndex = 0;

            if (loadingFailoverIndex > providers.length)
                loadingFailoverIndex = 0;
        } else if (adType == 5) {
            providers = ICSOpenVPNApplication.prefs.getString("failOverFreeTimeAd", "").split(",");
            nextIndex = freeTimeFailoverIndex;
            if (nextIndex <= providers.length)
                freeTimeFailoverIndex++;
            else
                nextIndex = 0;

            if (freeTimeFailoverIndex > providers.length)
                freeTimeFailoverIndex = 0;
        } else if (adType == 1) {
            providers = ICSOpenVPNApplication.prefs.getString("failOverConnectedAd", "").split(",");
            nextIndex = connectedFailoverIndex;
            if (nextIndex <= providers.length)
                connectedFailoverIndex++;
            else
                nextIndex = 0;

            if (connectedFailoverIndex > providers.length)
                connectedFailoverIndex = 0;
        } else if (adType == 2) {
            providers = ICSOpenVPNApplication.prefs.getString("failOverDisconnectedAd", "").split(",");
            nextIndex = disconnectedFailoverIndex;
            if (nextIndex <= providers.length)
                disconnectedFailoverIndex++;
            else
                nextIndex = 0;
            if (disconnectedFailoverIndex > providers.length)
                disconnectedFailoverIndex = 0;
        } else
            return;
        if (logEnabled)
            Log.d(logTag, "Request to Show Interstitial Ad, Type  " + AdType.values()[adType] + ": " + provider);
        if (provider.equals("google")) {
            // On failure a fresh load is requested unless one is in flight, and the same call
            // moves straight on to the next failover, since the reload is delayed and cannot help
            // this show.
            if (!showGoogleInterstitial(a)) {
                if (logEnabled)
                    Log.d(logTag, "Failed to Show Interstitial Ad, Type  " + AdType.values()[adType] + ": " + provider);
                if (!googleInterstitialLoading)
                    loadGoogleInterstitial();
                tryNextProvider(a, adType, nextIndex, providers);
            } else {
                // Only free-time shows record lastShownType, so only their dismissal grants the
                // interstitial bonus.
                if (adType == 5)
                    lastShownType = provider;
                countInterstitialShown(adType, provider);
                resetFailoverIndex(adType, provider);
            }
        } else if (provider.equals("facebook")) {
            if (!showFacebookInterstitial()) {
                if (logEnabled)
                    Log.d(logTag, "Failed to Show Interstitial Ad, Type  " + AdType.values()[adType] + ": " + provider);
                if (!fbInterstitialLoading)
                    loadFacebookInterstitial();
                tryNextProvider(a, adType, nextIndex, providers);
            } else {
                if (adType == 5)
                    lastShownType = provider;
                countInterstitialShown(adType, provider);
                resetFailoverIndex(adType, provider);
            }
        } else if (provider.equals("applovin")) {
            if (!showApplovinInterstitial()) {
                if (logEnabled)
                    Log.d(logTag, "Failed to Show Interstitial Ad, Type  " + AdType.values()[adType] + ": " + provider);
                if (!applovinInterstitialLoading)
                    loadApplovinInterstitial(a);
                tryNextProvider(a, adType, nextIndex, providers);
            } else {
                if (adType == 5)
                    lastShownType = provider;
                // Counts the mediated network too, for example "applovin:SomeNetwork" when the
                // load callback reported one.
                String providerValue = provider;
                if (applovinInterstitialNetwork.length() > 0)
                    providerValue += ":" + applovinInterstitialNetwork;
                // For type 0, an AppLovin show is counted only while MainActivity.isVisible is
                // true; either way the cursor is reset below.
                if (adType == 0) {
                    if (MainActivity.isVisible)
                        countInterstitialShown(adType, providerValue);
                    else {
                        if (logEnabled)
                            Log.d(logTag, "Failed To Display Interstitial Ad, Type  " + AdType.values()[adType] + ": " + providerValue);
                    }
                } else
                    countInterstitialShown(adType, providerValue);
                resetFailoverIndex(adType, providerValue);
            }
        }
    }

    /**
     * Show Applovin Interstitial
     *
     * @return True if Applovin Interstitial was shown, false otherwise
     */
    private boolean showApplovinInterstitial() {
        // Returns true only when the MAX ad exists and reports isReady, and then starts the show.
        boolean result = false;
        if (applovinInterstitialAd != null && applovinInterstitialAd.isReady()) {
            result = true;
            applovinInterstitialAd.showAd();
        }
        return result;
    }

    /**
     * The AppLovin interstitial object is created once with its listener, and every call posts a
     * delayed loadAd on it. The delay comes from getRequestDelay with the otherAd_interval
     * preference, and the listener reloads after each hide or failed display.
     */
    private void loadApplovinInterstitial(final Activity a) {
        final String adId = ICSOpenVPNApplication.prefs.getString("applovin_interstitial_ad_id", "");
        long delay = getRequestDelay("applovinInterstitialAdRequestTime", "otherAd_interval");
        // Set before the delay so that show paths waiting for the delayed request do not post
        // another one.
        applovinInterstitialLoading = true;
        // Only the first call with a non-empty id creates the ad, so the Activity captured by this
        // listener is the one passed on that first call.
        if (!adId.equals("") && applovinInterstitialAd == null) {
            applovinInterstitialAd = new MaxInterstitialAd(adId, a);
            applovinInterstitialAd.setListener(new MaxAdListener() {
                @Override
                public void onAdLoaded(MaxAd maxAd) {
                    applovinInterstitialLoading = false;
                    applovinInterstitialNetwork = maxAd.getNetworkName();
                    interstitialRetryCount = 0;
                    if (logEnabled)
                        Log.d(logTag, "InterstitialAd AppLovin: Loaded");

                }

                @Override
                public void onAdDisplayed(MaxAd maxAd) {

                }

                @Override
                public void onAdHidden(MaxAd maxAd) {
                    // An interstitial shown through the "applovinI" rewarded path grants the
                    // reward; a free-time interstitial grants the interstitial bonus instead. The
                    // pending rewarded case is checked first.
                    if (pendingInterstitialType.equals("applovinI")) {
                        pendingInterstitialType = "";
                        showRewardMessage(3);
                    } else if (lastShownType.equals("applovin")) {
                        lastShownType = "";
                        showInterstitialMessage(0);
                    }
                    // A reload is requested right after hiding; it still waits out the request
                    // interval.
                    loadApplovinInterstitial(a);
                }

                @Override
                public void onAdClicked(MaxAd maxAd) {

                }

                @Override
                public void onAdLoadFailed(String adUnitId, MaxError maxError) {
                    // A load failure clears the flag without retrying; the next failed show
                    // attempt is what starts a new load.
                    applovinInterstitialLoading = false;
                    applovinInterstitialNetwork = "";

                    if (logEnabled)
                        Log.d(logTag, "InterstitialAd AppLovin: Failed " + maxError.getMessage());
                }

                @Override
                public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
                    if (logEnabled)
                        Log.d(logTag, "InterstitialAd AppLovin On  : DisplayFailed");
                    loadApplovinInterstitial(a);
                }
            });
        }
        // The ad is created above only when adId is not empty, so the guard on the same adId below
        // keeps loadAd off a null object.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!adId.equals("")) {
                    applovinInterstitialNetwork = "";
                    applovinInterstitialAd.loadAd();
                    if (logEnabled)
                        Log.d(logTag, "InterstitialAd AppLovin: Sent Request");
                }
                // The request time is written even when adId is empty, so the spacing still
                // applies to the next call.
                ICSOpenVPNApplication.prefsEditor.putString("applovinInterstitialAdRequestTime", currentTimestamp());
                ICSOpenVPNApplication.prefsEditor.commit();
            }
        }, delay);
    }

    /**
     * Show Applovin Rewarded Ad
     *
     * @return True if ad was shown, false otherwise
     */
    private boolean showApplovinRewardedAd() {
        boolean result = false;
        if (applovinRewardedAd != null && applovinRewardedAd.isReady()) {
            result = true;
            applovinRewardedAd.showAd();
        }
        return result;
    }

    /**
     * Show Google Rewarded Ad
     *
     * @param a : Activity
     * @return True if ad was shown, false otherwise
     */
    private boolean showGoogleRewardedAd(Activity a) {
        // Returns true once show has been called, not once the ad has actually displayed; a
        // failure to display arrives later through onAdFailedToShowFullScreenContent.
        boolean showed = false;
        if (googleRewardedAd != null) {
            showed = true;
            // The callback is attached before show so that the showed and dismissed events are
            // received.
            googleRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    rewardedEarned = false;
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Don't forget to set the ad reference to null so you
                    // don't show the ad a second time.
                    googleRewardedAd = null;
                    if (!googleRewardedLoading)
                        loadGoogleRewarded();
                    // rewardedEarned is set by the reward listener below between show and
                    // dismissal: if it is set, type 3 grants free time; otherwise type 2 shows the
                    // "watch full ad" message.
                    if (!rewardedEarned)
                        showRewardMessage(2);
                    else
                        showRewardMessage(3);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Drops the ad without reloading; the next failed showRewardedAd attempt
                    // triggers the load.
                    googleRewardedAd = null;
                }
            });
            googleRewardedAd.show(a, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    rewardedEarned = true;
                }
            });
        } else {
            Log.d("TAG", "The rewarded ad wasn't ready yet.");
        }
        return showed;
    }

    /**
     * No in-flight or existing-ad check is made: each call posts another RewardedAdLoadTask after
     * the delay, and that task creates and loads the MAX rewarded ad.
     */
    final void loadApplovinRewarded(final Activity a) {
        final String adId = ICSOpenVPNApplication.prefs.getString("applovinRewardedAdID", "");
        // Its interval comes from other_rewarded_ad_request_time, while its timestamp key
        // applovinRewardedAdRequestTime is written by RewardedAdLoadTask.
        long delay = getRequestDelay("applovinRewardedAdRequestTime", "other_rewarded_ad_request_time");
        applovinRewardedLoading = true;
        new Handler(Looper.getMainLooper()).postDelayed(new RewardedAdLoadTask(this, adId, a), delay);
    }


    /**
     * Returns how many milliseconds remain before the interval since the last stored request has
     * passed. For example, an interval of 60000 with the last request 20000 ms ago returns 40000,
     * and a last request 90000 ms ago returns 0.
     */
    long getRequestDelay(String adLastRequestTimeStr, String intervalStr) {
        long result = 0;
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        long interval = 0;
        // An empty interval preference means 0, so there is no delay; this parse sits outside the
        // try, so only timestamp parse failures fall back to 0.
        if (!ICSOpenVPNApplication.prefs.getString(intervalStr, "").isEmpty())
            interval = Integer.parseInt(ICSOpenVPNApplication.prefs.getString(intervalStr, "0"));
        try {
            Date now = formatter.parse(currentTimestamp());
            // With no stored time, the default date lies far in the past, so the first request is
            // never delayed.
            Date lastRequest = formatter.parse(ICSOpenVPNApplication.prefs.getString(adLastRequestTimeStr, "01/01/2000 00:00:00"));
            long diff = elapsedTime(lastRequest, now, TimeUnit.MILLISECONDS);
            if (diff < interval)
                result = interval - diff;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Load Google Banner
     */
    private void loadGoogleBanner() {

        // The listener is attached before loadAd so that no callback is missed, and
        // googleBannerView must already exist from createGoogleBanner. A failed Google banner only
        // logs; unlike the Facebook banner, it has no failover.
        googleBannerView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                // The container stays hidden (destroyBanner hides it) until a banner actually
                // loads.
                bannerContainer.setVisibility(View.VISIBLE);
                googleBannerView.setVisibility(View.VISIBLE);
                if (logEnabled)
                    Log.d(logTag, "BannerAdLoadAndShow Google: Loaded");

            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                if (logEnabled)
                    Log.d(logTag, "BannerAdLoadAndShow Google: Failed " + loadAdError.getMessage());
            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdClicked() {

            }

            @Override
            public void onAdClosed() {

            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        googleBannerView.loadAd(adRequest);

        // bannerTime is what loadBannerAd reads to space out the next Google banner.
        ICSOpenVPNApplication.prefsEditor.putString("bannerTime", currentTimestamp());
        ICSOpenVPNApplication.prefsEditor.commit();
        if (logEnabled)
            Log.d(logTag, "BannerAdLoadAndShow Google: Sent Request");

    }

    /**
     * Load Google Interstitial
     */
    private void loadGoogleInterstitial() {
        // Posts a Google interstitial request after the googleAd_interval spacing; once loaded,
        // the ad gets a full-screen callback that clears it on show and reloads it after
        // dismissal.
        long delay = getRequestDelay("interstitialAdTime", "googleAd_interval");
        googleInterstitialLoading = true;

        final String adId = ICSOpenVPNApplication.prefs.getString("google_interstitial_ad_id", "");
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // googleInterstitialEnabled is checked when the delayed run fires, so
                // enableProviders must have run by then for the request to be sent.
                if (!adId.equals("") && googleInterstitialEnabled) {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    com.google.android.gms.ads.interstitial.InterstitialAd.load(ICSOpenVPNApplication.getAppContext(), adId, adRequest, new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd) {
                            if (logEnabled)
                                Log.d(logTag, "InterstitialAd Google: Loaded");
                            googleInterstitialLoading = false;
                            googleInterstitialAd = interstitialAd;
                            googleInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdShowedFullScreenContent() {
                                    // Cleared as soon as the ad shows, so showGoogleInterstitial
                                    // returns false until the next load completes.
                                    googleInterstitialAd = null;
                                }

                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    // A pending "googleI" rewarded substitute takes priority and
                                    // grants the reward; otherwise a free-time show by Google
                                    // grants the interstitial bonus.
                                    if (pendingInterstitialType.equals("googleI")) {
                                        pendingInterstitialType = "";
                                        showRewardMessage(3);
                                    } else if (lastShownType.equals("google")) {
                                        lastShownType = "";
                                        showInterstitialMessage(0);
                                    }
                                    if (!googleInterstitialLoading)
                                        loadGoogleInterstitial();
                                }
                            });
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            googleInterstitialLoading = false;
                            googleInterstitialAd = null;
                            if (logEnabled)
                                Log.d(logTag, "InterstitialAd Google: Failed " + loadAdError.getMessage());
                        }
                    });
                    // Unlike the AppLovin and Facebook loaders, the timestamp here is written only
                    // when a request was actually sent.
                    ICSOpenVPNApplication.prefsEditor.putString("interstitialAdTime", currentTimestamp());
                    ICSOpenVPNApplication.prefsEditor.commit();
                    if (logEnabled)
                        Log.d(logTag, "InterstitialAd Google: Sent Request");
                }
            }
        }, delay);
    }

    /**
     * Show Google Interstitial
     *
     * @param a : Activity
     * @return True if ad was shown, false otherwise
     */
    private boolean showGoogleInterstitial(Activity a) {
        // Returns true as soon as a loaded ad is held and show has been called.
        boolean shown = false;
        if (googleInterstitialAd != null) {
            shown = true;
            googleInterstitialAd.show(a);
        }
        return shown;
    }

    /**
     * Load Google Rewarded Ad
     */
    private void loadGoogleRewarded() {
        // Requests a Google rewarded ad after the spacing delay, unless one is already held when
        // the delayed run fires.
        final String adId = ICSOpenVPNApplication.prefs.getString("googleRewardedAdID", "");
        long delay = getRequestDelay("googleRewardAdRequestTime", "google_rewarded_ad_request_time");
        googleRewardedLoading = true;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // When an ad is already held, nothing is sent and googleRewardedLoading stays
                // true, so callers that check the flag will not post another load.
                if (!adId.equals("") && googleRewardedAd == null) {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    RewardedAd.load(ICSOpenVPNApplication.getAppContext(), adId,
                            adRequest, new RewardedAdLoadCallback() {
                                @Override
                                public void onAdLoaded(@NonNull RewardedAd ad) {
                                    googleRewardedAd = ad;
                                    googleRewardedLoading = false;
                                    if (logEnabled)
                                        Log.d(logTag, "RewardedAd Google: Loaded");
                                }

                                @Override
                                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                    googleRewardedAd = null;
                                    googleRewardedLoading = false;
                                    if (logEnabled)
                                        Log.d(logTag, "RewardedAd Google: Failed " + loadAdError.getMessage());
                                }
                            });
                    if (logEnabled)
                        Log.d(logTag, "RewardedAd Google: Sent Request");
                    ICSOpenVPNApplication.prefsEditor.putString("googleRewardAdRequestTime", currentTimestamp());
                    ICSOpenVPNApplication.prefsEditor.commit();
                }
            }
        }, delay);

    }

    /**
     * Load Google RewardedInterstitial Ad
     */
    public void loadGoogleRewardInterstitial() {
        // Shares the google_rewarded_ad_request_time interval with the Google rewarded ad but
        // keeps its own timestamp key, so the two are spaced independently.
        long delay = getRequestDelay("googleRewardInterstitialAdRequestTime", "google_rewarded_ad_request_time");
        googleRewardInterstitialLoading = true;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The ad id is read again from preferences when the delayed run fires, so a change
                // made during the delay is picked up.
                if (!ICSOpenVPNApplication.prefs.getString("google_reward_interstitial_ad_id", "").equals("") && googleRewardInterstitialAd == null) {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    RewardedInterstitialAd.load(ICSOpenVPNApplication.getAppContext(), ICSOpenVPNApplication.prefs.getString("google_reward_interstitial_ad_id", ""),
                            adRequest, new RewardedInterstitialAdLoadCallback() {
                                @Override
                                public void onAdLoaded(@NonNull RewardedInterstitialAd ad) {
                                    googleRewardInterstitialLoading = false;
                                    googleRewardInterstitialAd = ad;

                                    if (logEnabled)
                                        Log.d(logTag, "RewardedAd GoogleRewardInterstitial: Loaded");
                                }

                                @Override
                                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {

                                    if (logEnabled)
                                        Log.d(logTag, "RewardedAd GoogleRewardInterstitial: Failed " + loadAdError.getMessage());
                                    googleRewardInterstitialAd = null;
                                    googleRewardInterstitialLoading = false;
                                }
                            });

                    if (logEnabled)
                        Log.d(logTag, "RewardedAd GoogleRewardInterstitial: Sent Request");
                    ICSOpenVPNApplication.prefsEditor.putString("googleRewardInterstitialAdRequestTime", currentTimestamp());
                    ICSOpenVPNApplication.prefsEditor.commit();
                }
            }
        }, delay);
    }


    /**
     * @return The elapsed time in milliseconds
     */
    public static long elapsedTime(Date earlierTime, Date laterTime, TimeUnit unit) {
        // Returns laterTime minus earlierTime in milliseconds; convert from the given unit to the
        // same unit leaves the value unchanged, and every caller here passes MILLISECONDS. If the
        // stored time lies in the future, the difference is negative and getRequestDelay waits
        // longer than the full interval.
        long diff = laterTime.getTime() - earlierTime.getTime();
        return unit.convert(diff, unit);
    }

    /**
     * Enable Ad Networks
     *
     * @param a           : Activity
     * @param googleflag  : True if Google is enabled, false otherwise
     * @param fbflag      : True if Facebook is enabled
     * @param applovinflg : True if Applovin is enabled
     */
    public void enableProviders(Activity a, Boolean googleflag, Boolean fbflag, Boolean applovinflg) {
        // The Boolean flags are unboxed below, so they must not be null; startAds passes
        // adEnabledFlags, which starts out all false.
        googleEnabled = googleflag;
        fbEnabled = fbflag;
        applovinEnabled = applovinflg;
        // The Facebook load is posted without checking fbInterstitialLoading, while the Google
        // load checks its flag.
        if (fbEnabled)
            loadFacebookInterstitial();
        // adsEnabled becomes true whenever this runs, even if all three flags are false.
        adsEnabled = true;
        if (googleEnabled) {
            googleInterstitialEnabled = true;
            if (!googleInterstitialLoading)
                loadGoogleInterstitial();
        }
        if (applovinEnabled) {
            loadApplovinInterstitial(a);
        }
    }


    /**
     * Load providers for Rewarded Ads
     *
     * @param a         : Activity
     * @param primary   : Primary Ad Network
     * @param failovers : Array of Failover ad networks. The priority of failovers decided by order, the first failover will be loaded first
     */
    public void loadProviders(Activity a, String primary, String[] failovers) {
        // adConfigured depends only on the primary provider, so failovers alone do not make
        // showRewardedAd try any provider.
        if (!primary.equals(""))
            adConfigured = true;

        if (primary.equals("google")) {
            if (!googleRewardedLoading)
                loadGoogleRewarded();
        } else if (primary.equals("googleRI")) {
            if (!googleRewardInterstitialLoading)
                loadGoogleRewardInterstitial();
        } else if (primary.equals("applovin"))
            loadApplovinRewarded(a);

        // The Loading checks stop a provider listed as both primary and failover from being
        // requested twice; "applovin" has no such check, so each listing posts its own load task.
        for (String failover : failovers) {
            if (failover.equals("google")) {
                if (!googleRewardedLoading)
                    loadGoogleRewarded();
            } else if (failover.equals("googleRI")) {
                if (!googleRewardInterstitialLoading)
                    loadGoogleRewardInterstitial();
            } else if (failover.equals("applovin"))
                loadApplovinRewarded(a);
        }
    }

    /**
     * Static, so startAds does its work once per process even if initBanners runs again.
     */
    static boolean rewardedInitDone = false;

    /**
     * Start Ads Load
     *
     * @param a: Activity
     */
    public void startAds(Activity a) {
        if (!rewardedInitDone) {
            rewardedInitDone = true;
            enableProviders(a, adEnabledFlags[0], adEnabledFlags[1], adEnabledFlags[2]);
            // The stored failover string is split again here, so an empty value gives one empty
            // name, which matches no provider in loadProviders.
            String failOverRewardedAd = ICSOpenVPNApplication.prefs.getString("failOverRewardedAd", "");
            loadProviders(a, ICSOpenVPNApplication.prefs.getString("primaryRewardedAd", ""), failOverRewardedAd.split(","));
        }
    }

    /**
     * Show Rewarded Ad Status
     *
     * @param type
     */
    void showRewardMessage(int type) {

        // Codes: 1 means still loading, 2 means the ad was not watched to the end, -1 means
        // unavailable, and 3 grants the reward through MainActivity.addFreeTime(6). Any other code
        // shows a generic message; that Toast uses the application context, while the others use
        // MainActivity.currentActivity.
        if (type == 1)
            Toast.makeText(MainActivity.currentActivity, "Reward ad is loading, please try again later", Toast.LENGTH_LONG).show();
        else if (type == 2)
            Toast.makeText(MainActivity.currentActivity, "You need to watch full ad to get reward.", Toast.LENGTH_LONG).show();
        else if (type == -1)
            Toast.makeText(MainActivity.currentActivity, "Reward ad is not available right now, please try again later", Toast.LENGTH_LONG).show();
        else if (type == 3)
            MainActivity.addFreeTime(6);
        else
            Toast.makeText(ICSOpenVPNApplication.getAppContext(), "Something went wrong, please try again later", Toast.LENGTH_LONG).show();
    }


    /**
     * Set Banner Size
     *
     * @param gbs : Google banner size
     * @param fbs : Facebook banner size
     */
    public void setBannerSizes(AdSize gbs, com.facebook.ads.AdSize fbs, AppLovinAdSize alas) {
        googleBannerSize = gbs;
        fbBannerSize = fbs;
        applovinBannerSize = alas;
    }

    /**
     * Set Banner IDs
     *
     * @param gba    : Google banner ID
     * @param fba    : Facebook banner ID
     * @param applvn : Applovin banner ID
     */
    public void setBannerIds(String gba, String fba, String ironSource, String applvn) {
        // The banner code here uses only googleBannerAdId and fbBannerAdId; the ironSource
        // argument is not stored.
        googleBannerAdId = gba;
        fbBannerAdId = fba;
        applovinBannerAdId = applvn;
    }

    /**
     * Start Interstitial Scheduler
     *
     * @param a         : Activity
     * @param network   : Interstitial provider
     * @param type      : Interstitial type
     * @param intervalMs : Repeat interval
     */
    public void scheduleInterstitial(final Activity a, final String network, final int type, int intervalMs) {
        // Type 0 is the repeating primary interstitial: its first run comes after intervalMs and
        // it reposts itself at that same period, while a second type 0 request is ignored until
        // stopPrimaryInterstitial runs. Every other type runs once after intervalMs.
        int delayMillis;
        if (type == 0) {
            if (repeatStarted)
                return;
            repeatStarted = true;
            delayMillis = intervalMs;
            repeatIntervalMs = delayMillis;
        } else
            delayMillis = intervalMs;
        if (handler == null)
            handler = new Handler(Looper.getMainLooper());
        // The repost period is read from the static repeatIntervalMs when the task is built; only
        // type 0 reposts, so for other types this value is not used.
        final long finalDelayMillis = repeatIntervalMs;
        Runnable task = new Runnable() {
            public void run() {
                if (type == 0)
                    showInterstitial(a, network, type);
                else
                    showInterstitial(a, network, type);
                // The request is counted on every run, whether or not any provider managed to
                // show.
                countAdRequest(type, false);
                if (type == 0) {
                    handler.postDelayed(this, finalDelayMillis);
                }
            }
        };
        // Only the repeating task is kept, so stopPrimaryInterstitial cannot cancel a one-shot
        // schedule.
        if (type == 0)
            repeatTask = task;
        handler.postDelayed(task, delayMillis);
    }

    /**
     * Remove the repeating primary interstitial with the screen it shows on, so that the next
     * main screen schedules it again
     */
    public void stopPrimaryInterstitial() {
        // The task is removed through the current shared handler, which is the one it was posted
        // on unless initAds or the first Facebook load has replaced it since.
        if (repeatTask != null)
            handler.removeCallbacks(repeatTask);
        repeatTask = null;
        repeatStarted = false;
        // Clearing loadingAdPending lets the next showPrimaryInterstitial call schedule the repeat
        // again.
        MainActivity.loadingAdPending = false;
    }

    /**
     * Start next provider in list of failover providers
     *
     * @param a         : Activity
     * @param adType    : Interstitial type
     * @param nextIndex : Index of next provider in array
     * @param providers : Array of providers
     */
    void tryNextProvider(Activity a, int adType, int nextIndex, String[] providers) {
        // Moves on only while the slot is inside the failover list; once the list is exhausted,
        // only free-time (type 5) shows the "not available" message, and the other types give up
        // silently.
        if (adType == 0 && nextIndex < providers.length) {
            showInterstitial(a, providers[nextIndex], adType);
        } else if (adType == 3 && nextIndex < providers.length) {
            showInterstitial(a, providers[nextIndex], adType);
        } else if (adType == 4 && nextIndex < providers.length) {
            showInterstitial(a, providers[nextIndex], adType);
        } else if (adType == 5 && nextIndex < providers.length) {
            showInterstitial(a, providers[nextIndex], adType);
        } else if (adType == 1 && nextIndex < providers.length) {
            showInterstitial(a, providers[nextIndex], adType);
        } else if (adType == 2 && nextIndex < providers.length) {
            showInterstitial(a, providers[nextIndex], adType);
        } else if (adType == 5) {
            showInterstitialMessage(-1);
        }
    }


    /**
     * Show Facebook Interstitial Ad
     *
     * @return True if ad was shown, false otherwise
     */
    private boolean showFacebookInterstitial() {
        boolean result = false;
        // Besides being loaded, the ad must not be invalidated; invalidated ads are also swept
        // every ten minutes by loadFacebookInterstitial.
        if (fbInterstitialAd != null && fbInterstitialAd.isAdLoaded() && !fbInterstitialAd.isAdInvalidated()) {
            result = true;
            fbInterstitialAd.show();
        }
        return result;
    }


    @Override
    public void onAdLoaded(Ad ad) {
        // Reached through fbLoadConfig, because initAds registers this instance as
        // fbInterstitialListener.
        fbInterstitialLoading = false;
        if (logEnabled)
            Log.d(logTag, "InterstitialAd Facebook: Loaded");
    }

    @Override
    public void onError(Ad ad, com.facebook.ads.AdError adError) {
        fbInterstitialLoading = false;
        if (logEnabled)
            Log.d(logTag, "InterstitialAd Facebook: Failed " + adError.getErrorMessage());
    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {

    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        // A reload is requested before the pending state is consumed; as with the other providers,
        // the rewarded substitute is checked before the free-time bonus.
        loadFacebookInterstitial();
        if (pendingInterstitialType.equals("facebookI")) {
            pendingInterstitialType = "";
            showRewardMessage(3);
        } else if (lastShownType.equals("facebook")) {
            lastShownType = "";
            showInterstitialMessage(0);
        }
    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }

    /**
     * Load Facebook Interstitial
     */
    private void loadFacebookInterstitial() {
        // Posts the Facebook request after the otherAd_interval spacing, and creates the ad object
        // on the first run; on the first call it also starts a ten-minute loop that discards an
        // invalidated ad and loads a new one.
        final String adId = ICSOpenVPNApplication.prefs.getString("facebookInterstitialAdID", "");
        long delay = getRequestDelay("facebookInterstitialAdRequestTime", "otherAd_interval");
        fbInterstitialLoading = true;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!adId.equals("")) {
                    // Creating the ad when the request is sent lets the invalidation check drop
                    // fbInterstitialAd and have it rebuilt here with a fresh config.
                    if (fbInterstitialAd == null)
                        createFacebookInterstitial(adId);
                    fbInterstitialAd.loadAd(fbLoadConfig);
                    if (logEnabled)
                        Log.d(logTag, "InterstitialAd Facebook: Sent Request");
                }
                ICSOpenVPNApplication.prefsEditor.putString("facebookInterstitialAdRequestTime", currentTimestamp());
                ICSOpenVPNApplication.prefsEditor.commit();
            }
        }, delay);

        // This loop runs for the rest of the process; it replaces the shared handler, which is
        // also used by the repeating interstitial.
        if (!fbInvalidateCheckStarted) {
            fbInvalidateCheckStarted = true;
            handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                public void run() {

                    if (fbInterstitialAd != null) {
                        if (logEnabled)
                            Log.d(logTag, "Check Invalidate Ad : Facebook");
                        // Dropping the invalidated ad makes the next delayed run build a new one
                        // before calling loadAd.
                        if (fbInterstitialAd.isAdInvalidated()) {
                            fbInterstitialAd = null;
                            loadFacebookInterstitial();
                        }
                    }
                    handler.postDelayed(this, 10 * 60 * 1000);
                }
            }, 10 * 60 * 1000);
        }
    }

    /**
     * Create the Facebook interstitial and its load config
     *
     * @param adId: The Facebook ad unit ID
     */
    private void createFacebookInterstitial(String adId) {
        // fbInterstitialListener must already be set by initAds, or the config will not route
        // callbacks to this instance.
        fbInterstitialAd = new InterstitialAd(ICSOpenVPNApplication.getAppContext(), adId);
        fbLoadConfig = fbInterstitialAd.buildLoadAdConfig().withAdListener(fbInterstitialListener).build();
    }

    /**
     * Creates the shared instance on first call; it is built with the no-argument constructor,
     * which only clears configFlag.
     */
    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }

        return instance;
    }

    /**
     * Schedule Banner
     *
     * @param activity
     */
    private void loadBannerAd(final Activity activity, final String network) {
        // For Google, waits until bannerIntervalMillis has passed since bannerTime before creating
        // and loading the view. For example, with an interval of 720000 and the last banner
        // requested 300000 ms ago, the wait is 420000 ms; a gap of 720000 or more gives no wait.
        // Facebook loads at once.
        if (network.equals("google")) {
            SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
            Date lastTime = null;
            Date now = null;
            try {
                now = formatter.parse(currentTimestamp());
                lastTime = formatter.parse(ICSOpenVPNApplication.prefs.getString("bannerTime", "01/01/2000 00:00:00"));
                MainActivity.bannerDelayMillis = elapsedTime(lastTime, now, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                // If the timestamps cannot be parsed, the elapsed time counts as 0, so the banner
                // waits the full interval.
                MainActivity.bannerDelayMillis = 0;
            }

            // Remaining wait until the banner interval has passed since the last banner request
            if (MainActivity.bannerDelayMillis >= MainActivity.bannerIntervalMillis)
                MainActivity.bannerDelayMillis = 0;
            else
                MainActivity.bannerDelayMillis = MainActivity.bannerIntervalMillis - MainActivity.bannerDelayMillis;
            // new Handler() with no argument binds to the looper of the calling thread, so this
            // must be called from a thread that has one, normally the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    createGoogleBanner(activity);
                    loadGoogleBanner();
                }
            }, MainActivity.bannerDelayMillis);
        } else if (network.equals("facebook")) {
            createFacebookBanner(activity);
            loadFacebookBanner(activity);
        }
    }

    /**
     * Create Google Banner
     *
     * @param activity
     */
    private void createGoogleBanner(Activity activity) {
        // Replaces only an earlier Google view; a Facebook view already in the container is left
        // in place.
        destroyBanner("google");
        googleBannerView = new AdView(activity);

        googleBannerView.setAdSize(googleBannerSize);
        googleBannerView.setAdUnitId(googleBannerAdId);
        // The view is added while the container is hidden by destroyBanner; the load callback
        // makes it visible.
        bannerContainer.addView(googleBannerView);
    }

    /**
     * Create Facebook Banner
     *
     * @param activity
     */
    private void createFacebookBanner(Activity activity) {
        // Builds the view with the size and id stored by setBannerSizes and setBannerIds, so those
        // calls must come first, as initBanners arranges.
        destroyBanner("facebook");
        fbBannerView = new com.facebook.ads.AdView(activity, fbBannerAdId, fbBannerSize);
        bannerContainer.addView(fbBannerView);
    }

    /**
     * Destroy Banner
     *
     * @param network
     */
    private void destroyBanner(String network) {
        if (network.equals("google")) {
            if (googleBannerView != null) {
                googleBannerView.destroy();
                googleBannerView.setVisibility(View.GONE);
                googleBannerView = null;
                if (logEnabled)
                    Log.d(logTag, "DestroyGoogleBannerAd");
            }
        } else if (network.equals("facebook")) {

            if (fbBannerView != null) {
                fbBannerView.destroy();
                fbBannerView.setVisibility(View.GONE);
                fbBannerView = null;
                if (logEnabled)
                    Log.d(logTag, "DestroyFBBannerAd");
            }
        }
        // The container is hidden on every call, even when no view was there to destroy.
        bannerContainer.setVisibility(View.GONE);
    }
    /**
     * Load Facebook Banner
     */
    private void loadFacebookBanner(Activity activity) {
        // The listener is built per load so that its error path can call loadBannerAd with the
        // same activity for the failover network.
        AdListener fbBannerLoadListener = new AdListener() {
            @Override
            public void onError(Ad ad, com.facebook.ads.AdError adError) {
                // Falling over to "facebook" again, or to an empty name, is skipped so the error
                // path cannot loop back onto itself.
                if (!failoverBannerProvider.equals("facebook") && !failoverBannerProvider.equals("")) {
                    destroyBanner("facebook");
                    loadBannerAd(activity, failoverBannerProvider);
                }
                if (logEnabled)
                    Log.d(logTag, "BannerAdLoadAndShow Facebook: Failed " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                bannerContainer.setVisibility(View.VISIBLE);
                fbBannerView.setVisibility(View.VISIBLE);
                if (logEnabled)
                    Log.d(logTag, "BannerAdLoadAndShow Facebook: Loaded");
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        };
        com.facebook.ads.AdView.AdViewLoadConfig bannerLoadConfig = fbBannerView.buildLoadAdConfig().withAdListener(fbBannerLoadListener).build();
        fbBannerView.loadAd(bannerLoadConfig);
        if (logEnabled)
            Log.d(logTag, "BannerAdLoadAndShow Facebook: Sent Request");
    }

    /**
     * Schedule Banner
     *
     * @param activity
     * @param provider
     * @param failoverProvider
     * @param container
     */
    public void loadBanner(Activity activity, String provider, String failoverProvider, LinearLayout container) {
        // Stores the provider, the failover provider and the container before loading, because the
        // Facebook error callback and destroyBanner read them later.
        bannerProvider = provider;
        failoverBannerProvider = failoverProvider;
        bannerContainer = container;
        loadBannerAd(activity, bannerProvider);
    }

    /**
     * The Facebook data processing options and the Vungle COPPA flag are set before the MAX SDK
     * starts, with "max" as the mediation provider; nothing is done when mediation is disabled.
     */
    public void initApplovin(Activity a, Boolean mediationEnabled) {
        if (mediationEnabled) {
            AdSettings.setDataProcessingOptions(new String[]{});
            Vungle.updateUserCoppaStatus(false);
            AppLovinSdk.getInstance(a).setMediationProvider("max");
            AppLovinSdk.initializeSdk(a, new AppLovinSdk.SdkInitializationListener() {
                @Override
                public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                }
            });
        }
    }

    /**
     * Start Ad Network SDKs
     *
     * @param context
     * @param adMobEnabled
     * @param fbaudiencenetwork
     */
    public void initAds(Context context, Boolean adMobEnabled, Boolean fbaudiencenetwork) {
        // Binds the shared handler to the calling thread's looper, and registers this instance as
        // the Facebook interstitial listener that createFacebookInterstitial needs.
        handler = new Handler();
        fbInterstitialListener = this;
        if (adMobEnabled) {
            MobileAds.initialize(context, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
        }
        if (fbaudiencenetwork) {
            AudienceNetworkAds.initialize(context);
        }

    }

    /**
     * Set Log Messages Enabled / Disabled
     *
     * @param flag : True to enable logs, false otherwise
     */
    public static void setLogEnabled(boolean flag) {
        logEnabled = flag;
    }

    /**
     * Code 0 grants the interstitial bonus through MainActivity.addFreeTime(5); codes 1 and -1 and
     * any other code show loading, unavailable and generic messages.
     */
    void showInterstitialMessage(int type) {
        if (type == 0)
            MainActivity.addFreeTime(5);
        else if (type == 1)
            Toast.makeText(MainActivity.currentActivity, "Interstitial ad is loading, please try again later", Toast.LENGTH_LONG).show();
        else if (type == -1)
            Toast.makeText(MainActivity.currentActivity, "Interstitial ad is not available right now, please try again later", Toast.LENGTH_LONG).show();
        else
            Toast.makeText(MainActivity.currentActivity, "Something went wrong, please try again later", Toast.LENGTH_LONG).show();
    }

    /**
     * Static guard so that the provider lists are built and persisted only once per process; the
     * static lists are never cleared, so a second run would add duplicates.
     */
    public static boolean configLoaded = false;

    /**
     * Load Config
     *
     * @param testMode
     */
    public void loadConfig(boolean testMode) {
        // Both intervals default to 720000 ms (twelve minutes); a non-numeric preference throws
        // NumberFormatException out of this method.
        MainActivity.bannerIntervalMillis = Integer.parseInt(ICSOpenVPNApplication.prefs.getString("bannerAdTime", "720000"));
        interstitialIntervalMs = Integer.parseInt(ICSOpenVPNApplication.prefs.getString("interstitial_Ad_Time", "720000"));

        String[] adProviders = new String[]{"google", "facebook", "applovin"};
        MainActivity.analyticsEnabled = true;

        // Each list is split by "/" into slots, and each provider slot lines up by index with the
        // slot of the matching protocol list below.
        String[] conenctedAdList = ICSOpenVPNApplication.prefs.getString("connected_ad_list", "").split("/");
        String[] disconnectedAdList = ICSOpenVPNApplication.prefs.getString("disconnected_ad_list", "").split("/");
        String[] freeTimeAdList = ICSOpenVPNApplication.prefs.getString("freetimeInterstitialAdList", "").split("/");
        String[] transitionAdList = ICSOpenVPNApplication.prefs.getString("transitionAdList", "").split("/");
        String[] rewardedAdList = ICSOpenVPNApplication.prefs.getString("rewardedAdList", "").split("/");

        String[] bannerAdList = ICSOpenVPNApplication.prefs.getString("banner_ad_list", "").split("/");
        String[] interstitialAdList = ICSOpenVPNApplication.prefs.getString("interstitial_ad_list", "").split("/");
        String[] loadingAdList = ICSOpenVPNApplication.prefs.getString("loading_ad_list", "").split("/");

        String[] interstitialProtoList = ICSOpenVPNApplication.prefs.getString("interstitial_proto_list", "").split("/");
        String[] conenctedProtoList = ICSOpenVPNApplication.prefs.getString("connected_ad_proto_list", "").split("/");
        String[] disconnectedProtoList = ICSOpenVPNApplication.prefs.getString("disconnected_ad_proto_list", "").split("/");
        String[] transitionProtoList = ICSOpenVPNApplication.prefs.getString("transition_ad_proto_list", "").split("/");
        String[] rewardedProtoList = ICSOpenVPNApplication.prefs.getString("rewarded_ad_proto_list", "").split("/");
        String[] loadingProtoList = ICSOpenVPNApplication.prefs.getString("loading_ad_proto_list", "").split("/");
        String[] freeTimeProtoList = ICSOpenVPNApplication.prefs.getString("freetimeInterstitialAdProtoList", "").split("/");
        String[] bannerProtoList = ICSOpenVPNApplication.prefs.getString("banner_proto_list", "").split("/");
        if (!configLoaded) {
            try {
                // Slots are taken in list order, so the first protocol-matching banner is the
                // primary and the second is the failover; later matches are ignored. An index
                // mismatch jumps to the empty catch and keeps whatever was chosen so far.
                for (int i = 0; i < bannerProtoList.length; i++) {
                    for (String proto : bannerProtoList[i].split(",")) {
                        if (testMode || ("P" + proto).equals(ICSOpenVPNApplication.prefs.getString("currentProto", ""))) {
                            if (primaryBannerProvider.equals(""))
                                primaryBannerProvider = bannerAdList[i];
                            else if (failoverBannerProviderName.equals(""))
                                failoverBannerProviderName = bannerAdList[i];
                            break;
                        }
                    }
                }
            } catch (Exception e) {
            }

            // Stored choices are blanked first, so a provider from an earlier configuration does
            // not survive when no slot matches this time.
            ICSOpenVPNApplication.prefsEditor.putString("primaryDisconnectedAd", "");
            ICSOpenVPNApplication.prefsEditor.putString("failOverDisconnectedAd", "");
            ICSOpenVPNApplication.prefsEditor.putString("primaryConnectedAd", "");
            ICSOpenVPNApplication.prefsEditor.putString("failOverConnectedAd", "");

            ICSOpenVPNApplication.prefsEditor.putString("primaryInterstitialAd", "");
            ICSOpenVPNApplication.prefsEditor.putString("failOverInterstitialAd", "");

            ICSOpenVPNApplication.prefsEditor.putString("primaryFreeTimeAd", "");
            ICSOpenVPNApplication.prefsEditor.putString("failOverFreeTimeAd", "");

            ICSOpenVPNApplication.prefsEditor.putString("primaryLoadingAd", "");
            ICSOpenVPNApplication.prefsEditor.putString("failOverLoadingAd", "");

            ICSOpenVPNApplication.prefsEditor.putString("primaryRewardedAd", "");
            ICSOpenVPNApplication.prefsEditor.putString("failOverRewardedAd", "");
            ICSOpenVPNApplication.prefsEditor.commit();


            // Type codes follow the preference keys: 0 interstitial, 3 loading, 6 rewarded, 5 free
            // time, 1 connected and 2 disconnected.
            parseAdList(testMode, interstitialProtoList, interstitialAdList, 0);
            parseAdList(testMode, loadingProtoList, loadingAdList, 3);
            parseAdList(testMode, rewardedProtoList, rewardedAdList, 6);
            parseAdList(testMode, freeTimeProtoList, freeTimeAdList, 5);
            parseAdList(testMode, conenctedProtoList, conenctedAdList, 1);
            parseAdList(testMode, disconnectedProtoList, disconnectedAdList, 2);


            // The match is a plain substring test, so names such as "googleRI", "facebookI" and
            // "applovinI" also enable their base SDK; it also scans the raw lists without the
            // protocol filter, so an SDK is enabled even if only another protocol uses it.
            for (int i = 0; i < 3; i++) {
                if (ICSOpenVPNApplication.prefs.getString("connected_ad_list", "").contains(adProviders[i])
                        || ICSOpenVPNApplication.prefs.getString("disconnected_ad_list", "").contains(adProviders[i])
                        || ICSOpenVPNApplication.prefs.getString("freetimeInterstitialAdList", "").contains(adProviders[i])
                        || ICSOpenVPNApplication.prefs.getString("transitionAdList", "").contains(adProviders[i])
                        || ICSOpenVPNApplication.prefs.getString("rewardedAdList", "").contains(adProviders[i])
                        || ICSOpenVPNApplication.prefs.getString("banner_ad_list", "").contains(adProviders[i])
                        || ICSOpenVPNApplication.prefs.getString("interstitial_ad_list", "").contains(adProviders[i])
                        || ICSOpenVPNApplication.prefs.getString("loading_ad_list", "").contains(adProviders[i])) {
                    adEnabledFlags[i] = true;
                }

            }
            configLoaded = true;
        }
    }

    /**
     * Initialize Banners
     *
     * @param testMode
     * @param a
     */
    public void initBanners(boolean testMode, Activity a) {
        // The order matters: loadConfig fills the provider keys that startAds reads, the ids and
        // sizes must be set before any banner is built, and the cursors are reset before the first
        // show.
        loadConfig(testMode);

        setBannerIds(ICSOpenVPNApplication.prefs.getString("google_banner_ad_id", ""),
                     ICSOpenVPNApplication.prefs.getString("facebookBannerAdID", ""),
                     ICSOpenVPNApplication.prefs.getString("ironsource_banner_ad_id", ""),
                     ICSOpenVPNApplication.prefs.getString("applovin_banner_ad_id", ""));
        setBannerSizes(AdSize.MEDIUM_RECTANGLE, com.facebook.ads.AdSize.RECTANGLE_HEIGHT_250, AppLovinAdSize.MREC);

        // rewardedFailoverIndex is not reset here; showRewardedAd resets it after a successful
        // show or when it wraps.
        interstitialFailoverIndex = 0;
        loadingFailoverIndex = 0;
        connectedFailoverIndex = 0;
        disconnectedFailoverIndex = 0;
        freeTimeFailoverIndex = 0;

        startAds(a);
        // Logging is switched on last, so the loads started by startAds above still use the
        // earlier logEnabled value.
        AdManager.setLogEnabled(ICSOpenVPNApplication.prefs.getBoolean("admodule_log_enable", false));
    }


    /**
     * Local time at second resolution, in the same format that getRequestDelay and loadBannerAd
     * parse back.
     */
    String currentTimestamp() {
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        Calendar cal = Calendar.getInstance();
        return formatter.format(cal.getTime());
    }

    /**
     * Adds one to the type's show counter and appends the provider to its comma list. For example,
     * list "google" with provider "applovin:X" becomes "google,applovin:X". Types outside 0 to 5
     * map to no key, so nothing is written.
     */
    void countInterstitialShown(int adType, String provider) {
        if (logEnabled)
            Log.d(logTag, "Success to Show Interstitial Ad, Type  " + AdType.values()[adType] + ": " + provider);

        String countTag = "";
        String listTag = "";
        if (adType == 0) {
            countTag = "countInterstitialAd";
            listTag = "listInterstitialAdProvider";
        } else if (adType == 3) {
            countTag = "countLoadingInterstitial";
            listTag = "listLoadingAdProvider";
        } else if (adType == 4) {
            countTag = "countTransitionInterstitial";
            listTag = "listTransitionAdProvider";
        } else if (adType == 5) {
            countTag = "countFreeTimeInterstitialAd";
            listTag = "listFreeTimeInterstitialAdProvider";
        } else if (adType == 1) {
            countTag = "countConnectedInterstitial";
            listTag = "listConnectedAdProvider";
        } else if (adType == 2) {
            countTag = "countDisconnectedInterstitial";
            listTag = "listDisconnectedAdProvider";
        }
        if (!countTag.equals("")) {
            int interstitialCount = ICSOpenVPNApplication.prefs.getInt(countTag, 0);
            interstitialCount++;
            ICSOpenVPNApplication.prefsEditor.putInt(countTag, interstitialCount);

            String listStr = ICSOpenVPNApplication.prefs.getString(listTag, "");
            String[] listProvider = listStr.split(",");
            // An empty stored list splits into a single empty name, which is caught here so that
            // the new list does not start with a comma.
            if (listProvider.length == 0 || (listProvider.length == 1 && listProvider[0].equals(""))) {
                ICSOpenVPNApplication.prefsEditor.putString(listTag, provider);
            } else {
                String mergedList = TextUtils.join(",", listProvider);
                mergedList += "," + provider;
                ICSOpenVPNApplication.prefsEditor.putString(listTag, mergedList);
            }

            ICSOpenVPNApplication.prefsEditor.commit();
        }
    }

    /**
     * Works like countInterstitialShown, but for all rewarded shows, including interstitials shown
     * in place of a rewarded ad, under one counter and one list.
     */
    void countRewardShown(String provider) {
        if (logEnabled)
            Log.d(logTag, "Success to Show Rewarded Ad: " + provider);

        int rewardCount = ICSOpenVPNApplication.prefs.getInt("countRewardAdCount", 0);
        rewardCount++;
        ICSOpenVPNApplication.prefsEditor.putInt("countRewardAdCount", rewardCount);

        String listStr = ICSOpenVPNApplication.prefs.getString("listRewardedAdProvider", "");
        String[] listProvider = listStr.split(",");
        if (listProvider.length == 0 || (listProvider.length == 1 && listProvider[0].equals(""))) {
            ICSOpenVPNApplication.prefsEditor.putString("listRewardedAdProvider", provider);
        } else {
            String mergedList = TextUtils.join(",", listProvider);
            mergedList += "," + provider;
            ICSOpenVPNApplication.prefsEditor.putString("listRewardedAdProvider", mergedList);
        }

        ICSOpenVPNApplication.prefsEditor.commit();
    }

    /**
     * Count Ad Request
     *
     * @param adType       : Ad type
     * @param isRewardedAd : True if the request is for a rewarded ad
     */
    public void countAdRequest(int adType, boolean isRewardedAd) {
        // Rewarded requests are counted only for type 6; interstitial requests are counted for
        // types 0, 1, 2, 3 and 5, and type 4 is not counted.
        if (isRewardedAd) {
            if (adType == 6) {
                int countFreeTimeRewarded = ICSOpenVPNApplication.prefs.getInt("countFreeTimeRewardedAdRequest", 0);
                countFreeTimeRewarded++;
                ICSOpenVPNApplication.prefsEditor.putInt("countFreeTimeRewardedAdRequest", countFreeTimeRewarded);
                ICSOpenVPNApplication.prefsEditor.commit();
            }
        } else {
            if (adType == 5) {
                int countFreeTimeInterstitial = ICSOpenVPNApplication.prefs.getInt("countFreeTimeInterstitialAdRequest", 0);
                countFreeTimeInterstitial++;
                ICSOpenVPNApplication.prefsEditor.putInt("countFreeTimeInterstitialAdRequest", countFreeTimeInterstitial);
                ICSOpenVPNApplication.prefsEditor.commit();
            } else if (adType == 1) {
                int countConnectedAd = ICSOpenVPNApplication.prefs.getInt("countConnectedAdRequest", 0);
                countConnectedAd++;
                ICSOpenVPNApplication.prefsEditor.putInt("countConnectedAdRequest", countConnectedAd);
                ICSOpenVPNApplication.prefsEditor.commit();
            } else if (adType == 2) {
                int countDisconnectedAd = ICSOpenVPNApplication.prefs.getInt("countDisconnectedAdRequest", 0);
                countDisconnectedAd++;
                ICSOpenVPNApplication.prefsEditor.putInt("countDisconnectedAdRequest", countDisconnectedAd);
                ICSOpenVPNApplication.prefsEditor.commit();
            } else if (adType == 0) {

                int countInterstitialAd = ICSOpenVPNApplication.prefs.getInt("countInterstitialAdRequest", 0);
                countInterstitialAd++;
                ICSOpenVPNApplication.prefsEditor.putInt("countInterstitialAdRequest", countInterstitialAd);
                ICSOpenVPNApplication.prefsEditor.commit();
            } else if (adType == 3) {

                int countLoadingAd = ICSOpenVPNApplication.prefs.getInt("countLoadingAdRequest", 0);
                countLoadingAd++;
                ICSOpenVPNApplication.prefsEditor.putInt("countLoadingAdRequest", countLoadingAd);
                ICSOpenVPNApplication.prefsEditor.commit();
            }
        }
    }


    /**
     * Follows the same pattern as showGoogleRewardedAd: the reward flag is cleared on show, set in
     * the earn listener, and read on dismissal to grant free time or show the "watch full ad"
     * message; a failure to show drops the ad without reloading.
     */
    boolean showGoogleRewardInterstitial(Activity a) {
        boolean showed = false;
        if (googleRewardInterstitialAd != null) {
            showed = true;
            googleRewardInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    Log.i(logTag, "onAdShowedFullScreenContent");
                    googleRewardInterstitialEarned = false;
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Don't forget to set the ad reference to null so you
                    // don't show the ad a second time.
                    Log.i(logTag, "onAdDismissedFullScreenContent");
                    googleRewardInterstitialAd = null;

                    if (!googleRewardInterstitialLoading)
                        loadGoogleRewardInterstitial();
                    if (!googleRewardInterstitialEarned)
                        showRewardMessage(2);
                    else
                        showRewardMessage(3);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Don't forget to set the ad reference to null so you
                    // don't show the ad a second time.
                    Log.i(logTag, "onAdFailedToShowFullScreenContent");
                    googleRewardInterstitialAd = null;
                }
            });
            googleRewardInterstitialAd.show(a, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    // Handle the reward.

                    googleRewardInterstitialEarned = true;

                }
            });
        } else {
            Log.d("TAG", "The rewarded ad wasn't ready yet.");
        }

        return showed;
    }

    /**
     * loadingAdPending prevents stacked schedules; the first primary interstitial appears only
     * after interstitialIntervalMs, not at once. loadingAdPending stays set even when no primary
     * provider is stored.
     */
    public void showPrimaryInterstitial(Activity a) {
        if (!MainActivity.loadingAdPending) {
            MainActivity.loadingAdPending = true;
            if (!ICSOpenVPNApplication.prefs.getString("primaryInterstitialAd", "").equals(""))
                scheduleInterstitial(a, ICSOpenVPNApplication.prefs.getString("primaryInterstitialAd", ""), 0, interstitialIntervalMs);
        }
    }


    /**
     * Uses the same cursor scheme as showInterstitial, with rewardedFailoverIndex over
     * failOverRewardedAd. With no failovers, the split gives one empty name: a failed primary
     * recurses with an empty provider, which matches no branch but pushes the cursor past the
     * list, so it wraps and shows the "loading" message.
     */
    public void showRewardedAd(Activity a, String provider) {
        boolean showed;
        String failOverRewardedAd = ICSOpenVPNApplication.prefs.getString("failOverRewardedAd", "");
        int nextIndex;
        String[] providers = failOverRewardedAd.split(",");
        // Cleared on every attempt so that a rewarded substitute from an earlier attempt does not
        // grant a reward on a later, unrelated dismissal.
        pendingInterstitialType = "";
        if (adConfigured) {
            nextIndex = rewardedFailoverIndex;
            if (nextIndex <= providers.length)
                rewardedFailoverIndex++;
            else
                nextIndex = 0;
            if (rewardedFailoverIndex > providers.length) {
                rewardedFailoverIndex = 0;
                // The "loading" message comes from the wrap itself, before the provider is tried,
                // on the call that uses the last slot.
                if (providers.length != 0)
                    showRewardMessage(1);
            }
            if (logEnabled)
                Log.d(logTag, "Request to Show Rewarded Ad: " + provider);
            if (provider.equals("google")) {
                showed = showGoogleRewardedAd(a);
                if (!showed) {
                    if (logEnabled)
                        Log.d(logTag, "Failed to Show Rewarded Ad: " + provider);
                    if (!googleRewardedLoading)
                        loadGoogleRewarded();
                    if (nextIndex < providers.length)
                        showRewardedAd(a, providers[nextIndex]);
                    else if (providers.length == 0)
                        showRewardMessage(1);
                } else {
                    countRewardShown(provider);
                    rewardedFailoverIndex = 0;
                }
            } else if (provider.equals("applovin")) {
                showed = showApplovinRewardedAd();
                if (!showed) {
                    if (logEnabled)
                        Log.d(logTag, "Failed to Show Rewarded Ad: " + provider);
                    if (!applovinRewardedLoading)
                        loadApplovinRewarded(a);
                    if (nextIndex < providers.length)
                        showRewardedAd(a, providers[nextIndex]);
                    else if (providers.length == 0)
                        showRewardMessage(1);
                } else {
                    String providerValue = provider;
                    if (applovinRewardedNetwork.length() > 0)
                        providerValue += ":" + applovinRewardedNetwork;
                    countRewardShown(providerValue);
                    rewardedFailoverIndex = 0;
                }
            } else if (provider.equals("googleRI")) {
                showed = showGoogleRewardInterstitial(a);
                if (!showed) {
                    if (logEnabled)
                        Log.d(logTag, "Failed to Show Rewarded Ad: " + provider);
                    if (!googleRewardInterstitialLoading)
                        loadGoogleRewardInterstitial();
                    if (nextIndex < providers.length)
                        showRewardedAd(a, providers[nextIndex]);
                    else if (providers.length == 0)
                        showRewardMessage(1);
                } else {
                    countRewardShown(provider);
                    rewardedFailoverIndex = 0;
                }
            } else if (provider.equals("googleI")) {
                showed = showGoogleInterstitial(a);
                if (!showed) {
                    if (logEnabled)
                        Log.d(logTag, "Failed to Show Rewarded Ad: " + provider);
                    if (!googleInterstitialLoading)
                        loadGoogleInterstitial();
                    if (nextIndex < providers.length)
                        showRewardedAd(a, providers[nextIndex]);
                    else if (providers.length == 0)
                        showRewardMessage(1);
                } else {
                    // An interstitial shown in place of a rewarded ad is counted as a reward show
                    // at once, but the reward itself is granted only in its dismissal callback,
                    // through pendingInterstitialType.
                    pendingInterstitialType = provider;
                    countRewardShown(provider);
                    rewardedFailoverIndex = 0;
                }
            } else if (provider.equals("facebookI")) {
                showed = showFacebookInterstitial();
                if (!showed) {
                    if (logEnabled)
                        Log.d(logTag, "Failed to Show Rewarded Ad: " + provider);
                    if (!fbInterstitialLoading)
                        loadFacebookInterstitial();
                    if (nextIndex < providers.length)
                        showRewardedAd(a, providers[nextIndex]);
                    else if (providers.length == 0)
                        showRewardMessage(1);
                } else {
                    pendingInterstitialType = provider;
                    countRewardShown(provider);
                    rewardedFailoverIndex = 0;
                }
            } else if (provider.equals("applovinI")) {
                showed = showApplovinInterstitial();
                if (!showed) {
                    if (logEnabled)
                        Log.d(logTag, "Failed to Show Rewarded Ad: " + provider);
                    if (!applovinInterstitialLoading)
                        loadApplovinInterstitial(a);
                    if (nextIndex < providers.length)
                        showRewardedAd(a, providers[nextIndex]);
                    else if (providers.length == 0)
                        showRewardMessage(1);
                } else {
                    // As for interstitials, the mediated AppLovin network is added to the counted
                    // provider when one was reported.
                    String providerValue = provider;
                    if (applovinInterstitialNetwork.length() > 0)
                        providerValue += ":" + applovinInterstitialNetwork;
                    pendingInterstitialType = provider;
                    countRewardShown(providerValue);
                    rewardedFailoverIndex = 0;
                }
            }
        } else
            showRewardMessage(-1);

    }

    /**
     * Start the banner once with the configured providers
     *
     * @param activity
     */
    public void startBanner(Activity activity) {
        // The guard is per instance, so repeated calls on the shared instance start the banner
        // only once, using the providers that loadConfig chose.
        if (!bannerStarted) {
            bannerStarted = true;
            loadBanner(activity, primaryBannerProvider, failoverBannerProviderName, MainActivity.bannerContainer);
        }
    }

}
