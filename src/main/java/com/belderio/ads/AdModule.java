/*
 * Shows banner and interstitial ads from five ad networks through one shared set of static state,
 * with a fallback banner network and ordered interstitial waterfalls. initializeAds stores the
 * activity, creates the handler and starts each enabled SDK; the id, size and priority setters
 * fill the static fields that later loads read; startAdLoads then requests the first interstitials
 * after a delay. scheduleAdShow posts a DelayedAdTask that calls showAdChain on the UI thread,
 * which tries one network and, when it has no ready ad, recurses to the next entry of the chosen
 * order while advancing that order's cursor. Dismiss or display callbacks reload that network's
 * interstitial and may rewind a cursor through resetPriorityIndex. showBannerAd creates and loads
 * one banner after a delay, and a load failure of the current type destroys it and loads the
 * fallback type.
 */
package com.belderio.ads;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;
import com.applovin.sdk.AppLovinSdkUtils;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.belderio.activities.MainActivity;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

/**
 * The class is itself the Google full-screen callback, the Facebook and MoPub interstitial
 * listener and the AppLovin ad and ad-view listener, so one instance receives every network's
 * interstitial events and the AppLovin banner's events; the overloaded parameter types decide
 * which handler runs.
 */
public class AdModule extends FullScreenContentCallback implements InterstitialAdListener, MaxAdListener, MaxAdViewAdListener, MoPubInterstitial.InterstitialAdListener {

    /**
     * Created in initializeAds on the calling thread; scheduleAdShow and DelayedAdTask post to it,
     * so it must exist before any show is scheduled.
     */
    static Handler sHandler;
    /**
     * Activity given to initializeAds; every view, interstitial and SDK call uses it, and
     * DelayedAdTask uses it to reach the UI thread.
     */
    static Activity sActivity;
    private static AdModule sInstance;
    /**
     * sRetryScheduled stops a second primary-order schedule from starting another repeating task;
     * sDebugLogging gates every debug log line here.
     */
    private static boolean sRetryScheduled, sDebugLogging;
    /**
     * Ad unit ids come from the setters and the two banner types from showBannerAd; only sdkKey
     * has an initial value, the rest stay null until their setter runs.
     */
    private static String googleInterstitialId, facebookInterstitialId, ironSourceInterstitialId, appLovinInterstitialId, mopubInterstitialId,
            googleBannerId, facebookBannerId, appLovinBannerId, ironSourceBannerId, mopubBannerId, sCurrentBannerType, sFallbackBannerType, sdkKey = "";
    /**
     * Network-name arrays from configureInterstitialPriority; showAdChain walks them in order when
     * a network has no ready interstitial.
     */
    private static String[] primaryAdOrder, secondaryAdOrder, secondaryAdOrderAlt, tertiaryAdOrder, tertiaryAdOrderAlt;
    /**
     * Cursors into the five orders. Each holds the index that the next showAdChain call of that
     * order takes for its recursion, and stays in the range 0 to the order's length, where a value
     * equal to the length means the order is used up.
     */
    private static int primaryInterstitialPosition = 0, secondaryInterstitialPosition = 0, tertiaryInterstitialPosition = 0, secondaryAltInterstitialPosition = 0, tertiaryAltInterstitialPosition = 0;
    /**
     * Enable flags from startAdLoads, read later by its delayed runnable; they are unboxed there,
     * so none may be null.
     */
    private Boolean googleInterstitialEnabled, facebookInterstitialEnabled, appLovinInterstitialEnabled, ironSourceEnabled, mopubInterstitialEnabled;
    /**
     * Repeat interval for the primary-order task, taken from the first primary scheduleAdShow and
     * read by DelayedAdTask after each run.
     */
    static long retryDelayMillis;
    /**
     * At most one banner view per network is held; each create method destroys the previous view
     * of its own network before building a new one.
     */
    private static AdView sGoogleBannerView;
    private static com.facebook.ads.AdView sFacebookBannerView;
    private static MoPubView sMoPubBannerView;
    private static MaxAdView sAppLovinBannerView;
    /**
     * Set by the load callback and cleared on load failure and once the ad shows, so non-null
     * means an ad that is ready to show.
     */
    private static com.google.android.gms.ads.interstitial.InterstitialAd googleInterstitial;
    /**
     * Both this and the MoPub listener are set to this instance in initializeAds; the create
     * methods attach them, so interstitials built before that call get a null listener.
     */
    private static InterstitialAdListener facebookInterstitialListener;
    /**
     * Built together with the Facebook interstitial and reused for each reload of that same
     * object.
     */
    private static InterstitialAd.InterstitialLoadAdConfig facebookInterstitialLoadConfig;
    private static InterstitialAd facebookInterstitial;
    private static IronSourceBannerLayout sIronSourceBannerView;
    private static MoPubInterstitial.InterstitialAdListener mopubInterstitialListener;
    private static MoPubInterstitial mopubInterstitial;
    /**
     * Created on first load and reused; it reports to this instance's MaxAdListener methods.
     */
    private static MaxInterstitialAd appLovinInterstitial;
    /**
     * Set in initAppLovinSdk; the AppLovin banner and interstitial constructors both take it.
     */
    private static AppLovinSdk appLovinSdk;
    // Banner Views
    private static LinearLayout bannerContainer;
    /**
     * Sizes from setBannerSizes, read only when a banner view is created.
     */
    private static AdSize googleBannerSize;
    private static com.facebook.ads.AdSize facebookBannerSize;
    private static MoPubView.MoPubAdSize mopubBannerSize;
    private static ISBannerSize ironSourceBannerSize;
    private static AppLovinAdSize appLovinAdSize;

    public static void setDebugLogging(boolean enabled) {
        sDebugLogging = enabled;
    }

    /**
     * Attaches a fresh listener and then requests a banner into the view made by
     * createIronSourceBanner, which must run first because that view is dereferenced here.
     */
    private void loadIronSourceBanner() {
        sIronSourceBannerView.setBannerListener(new BannerListener() {
            @Override
            public void onBannerAdLoaded() {

            }

            @Override
            public void onBannerAdLoadFailed(IronSourceError error) {
                // The fallback runs only when this network is still the current banner type and a
                // non-empty fallback is set.
                if (sCurrentBannerType.equals(AdConstants.IRONSOURCE) && (!sFallbackBannerType.equals(""))) {
                    destroyBanner(AdConstants.IRONSOURCE);
                    // Example: current IRONSOURCE with fallback GOOGLE. This failure hides the
                    // IronSource view and loads a Google banner; a later Google failure goes no
                    // further, because the Google listener checks for GOOGLE and the current type
                    // is still IRONSOURCE.
                    loadBannerOfType(sFallbackBannerType);
                }
                if (sDebugLogging) {
                    Log.d("AdModule", "onErrorBannerIronSource: Code: " + error.getErrorCode());
                }
            }

            @Override
            public void onBannerAdClicked() {
            }

            @Override
            public void onBannerAdScreenPresented() {

            }

            @Override
            public void onBannerAdScreenDismissed() {

            }

            @Override
            public void onBannerAdLeftApplication() {

            }
        });
        // ironSourceBannerId is passed as the placement name.
        IronSource.loadBanner(sIronSourceBannerView, ironSourceBannerId);
        if (sDebugLogging) {
            Log.d("AdModule", "IronSourceBannerAdLoadAndShow: Sent Request");
        }
    }

    /**
     * The load takes no id; its result goes to the listener set in
     * initIronSourceInterstitialListener.
     */
    private void loadIronSourceInterstitial() {
        IronSource.loadInterstitial();
        if (sDebugLogging) {
            Log.d("AdModule", "IronSourceInterstitialAdRequest: Sent Request");
        }
    }

    /**
     * Returns false without showing when no interstitial id is set or nothing is ready, which lets
     * showAdChain move on to the next network.
     */
    private boolean showIronSourceInterstitial() {
        if (ironSourceInterstitialId != null) {
            if (IronSource.isInterstitialReady()) {
                // The interstitial id is passed as the placement name.
                IronSource.showInterstitial(ironSourceInterstitialId);
                return true;
            }
        }
        return false;
    }

    /**
     * Registered from startAdLoads before the first IronSource load; of these callbacks only
     * closing the ad does any work.
     */
    private void initIronSourceInterstitialListener() {
        IronSource.setInterstitialListener(new InterstitialListener() {
            @Override
            public void onInterstitialAdReady() {
            }

            @Override
            public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {

            }

            @Override
            public void onInterstitialAdOpened() {

            }

            @Override
            public void onInterstitialAdClosed() {
                // Reloading as soon as the ad closes lets a later chain find IronSource ready
                // again; the cursor reset follows the same pattern as the other networks.
                loadIronSourceInterstitial();
                resetPriorityIndex(AdConstants.IRONSOURCE);
            }

            @Override
            public void onInterstitialAdShowSucceeded() {

            }

            @Override
            public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {

            }

            @Override
            public void onInterstitialAdClicked() {

            }
        });
    }

    /**
     * Same fallback pattern as the other banners; needs the view from createMoPubBanner to exist.
     */
    private void loadMoPubBanner() {
        sMoPubBannerView.setBannerAdListener(new MoPubView.BannerAdListener() {
            @Override
            public void onBannerLoaded(MoPubView banner) {

            }

            @Override
            public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                if (sCurrentBannerType.equals(AdConstants.MOPUB) && (!sFallbackBannerType.equals(""))) {
                    destroyBanner(AdConstants.MOPUB);
                    loadBannerOfType(sFallbackBannerType);
                }
                if (sDebugLogging) {
                    Log.d("AdModule", "onErrorBannerMoPub: Code: " + errorCode.getIntCode());
                }
            }

            @Override
            public void onBannerClicked(MoPubView banner) {

            }

            @Override
            public void onBannerExpanded(MoPubView banner) {

            }

            @Override
            public void onBannerCollapsed(MoPubView banner) {

            }
        });
        sMoPubBannerView.loadAd();
        if (sDebugLogging) {
            Log.d("AdModule", "MoPubBannerAdRequest: Sent Request");
        }
    }

    /**
     * Creates the interstitial on first use, then loads it; load results go to this instance's
     * MoPub callbacks.
     */
    private void loadMoPubInterstitial() {
        if (mopubInterstitial == null) {
            createMoPubInterstitial();
        }
        mopubInterstitial.load();
        if (sDebugLogging) {
            Log.d("AdModule", "MoPubInterstitialAdRequest: Sent Request");
        }
    }

    /**
     * The ready check keeps show from running on an unloaded ad and lets the chain fall through to
     * the next network instead.
     */
    private boolean showMoPubInterstitial() {
        if ((mopubInterstitial != null) && (mopubInterstitial.isReady())) {
            mopubInterstitial.show();
            return true;
        }
        return false;
    }

    /**
     * Reads mopubInterstitialListener, which initializeAds sets, and mopubInterstitialId, which
     * the interstitial keeps for its lifetime.
     */
    private void createMoPubInterstitial() {
        mopubInterstitial = new MoPubInterstitial(sActivity, mopubInterstitialId);
        mopubInterstitial.setInterstitialAdListener(mopubInterstitialListener);
    }

    /**
     * Looks at the entry just before each cursor, which is the slot the last chain call of that
     * order took as its next index, and sets the first cursor whose entry equals loadedAdType back
     * to 0. Orders are checked primary, secondary, tertiary, secondary alt, tertiary alt, and at
     * most one cursor is reset. A cursor at 0 is skipped, so index -1 is never read and the arrays
     * are not touched before configureInterstitialPriority. Example: primary order [A, B, C],
     * cursor 2, loadedAdType B gives entry [1] = B, so the cursor goes to 0.
     */
    private void resetPriorityIndex(String loadedAdType) {
        if (primaryInterstitialPosition > 0 && primaryAdOrder[primaryInterstitialPosition - 1].equals(loadedAdType)) {
            primaryInterstitialPosition = 0;
        } else if (secondaryInterstitialPosition > 0 && secondaryAdOrder[secondaryInterstitialPosition - 1].equals(loadedAdType)) {
            secondaryInterstitialPosition = 0;
        } else if (tertiaryInterstitialPosition > 0 && tertiaryAdOrder[tertiaryInterstitialPosition - 1].equals(loadedAdType)) {
            tertiaryInterstitialPosition = 0;
        } else if (secondaryAltInterstitialPosition > 0 && secondaryAdOrderAlt[secondaryAltInterstitialPosition - 1].equals(loadedAdType)) {
            secondaryAltInterstitialPosition = 0;
        } else if (tertiaryAltInterstitialPosition > 0 && tertiaryAdOrderAlt[tertiaryAltInterstitialPosition - 1].equals(loadedAdType)) {
            tertiaryAltInterstitialPosition = 0;
        }
    }

    // adOrderWaterfallType 0 walks the main order, 1 the alternate order
    final void showAdChain(String currentAdId, int adOrderType, int adOrderWaterfallType) {
        // Secondary orders are the defaults. The primary and tertiary branches swap in their own
        // arrays so the shared fallback code below can use one pair of names.
        String[] mSecondaryAdOrder = secondaryAdOrder;
        String[] mSecondaryAdOrderAlt = secondaryAdOrderAlt;
        // Index used for the recursion below; it stays 0 when no cursor is advanced, as for a
        // secondary or tertiary call with a waterfall type other than 0 or 1, and then no fallback
        // branch matches either.
        int currentPriorityIndex = 0;

        // Each call first takes its order's cursor as the next index and advances it, then tries
        // currentAdId; only on failure does it recurse with the entry at that index. One chain
        // therefore walks the order from the cursor until a network shows an ad or the order ends,
        // and because the cursor persists, the next chain starts where the last one stopped.
        if (adOrderType == AdConstants.PRIMARY_ORDER) {
            mSecondaryAdOrder = primaryAdOrder;
            mSecondaryAdOrderAlt = primaryAdOrder;
            // Primary ignores adOrderWaterfallType. Example with three entries: cursors 0, 1 and 2
            // give indexes 0, 1 and 2; at cursor 3 the index is 3, the cursor becomes 4 and wraps
            // to 0, and index 3 is past the end, so the chain stops after that call.
            if (primaryInterstitialPosition <= primaryAdOrder.length) {
                currentPriorityIndex = primaryInterstitialPosition;
                primaryInterstitialPosition++;
            }
            if (primaryInterstitialPosition > primaryAdOrder.length) {
                primaryInterstitialPosition = 0;
            }
        } else if (adOrderType == AdConstants.SECONDARY_ORDER) {
            // Waterfall type 0 advances the secondary cursor and type 1 the secondary alt cursor;
            // the other cursor is left as it was.
            if (adOrderWaterfallType == 0 && secondaryInterstitialPosition <= secondaryAdOrder.length) {
                currentPriorityIndex = secondaryInterstitialPosition;
                secondaryInterstitialPosition++;
            } else if (adOrderWaterfallType == 1 && secondaryAltInterstitialPosition <= secondaryAdOrderAlt.length) {
                currentPriorityIndex = secondaryAltInterstitialPosition;
                secondaryAltInterstitialPosition++;
            }

            // Wraps only the cursor that was just advanced, once it passes its order's length,
            // keeping it within 0 to length.
            if (adOrderWaterfallType == 0 && secondaryInterstitialPosition > secondaryAdOrder.length) {
                secondaryInterstitialPosition = 0;
            } else if (adOrderWaterfallType == 1 && secondaryAltInterstitialPosition > secondaryAdOrderAlt.length) {
                secondaryAltInterstitialPosition = 0;
            }
        } else if (adOrderType == AdConstants.TERTIARY_ORDER) {
            // The tertiary pair replaces the defaults so the shared fallback code below reads the
            // tertiary arrays.
            mSecondaryAdOrder = tertiaryAdOrder;
            mSecondaryAdOrderAlt = tertiaryAdOrderAlt;
            if (adOrderWaterfallType == 0 && tertiaryInterstitialPosition <= mSecondaryAdOrder.length) {
                currentPriorityIndex = tertiaryInterstitialPosition;
                tertiaryInterstitialPosition++;
            } else if (adOrderWaterfallType == 1 && tertiaryAltInterstitialPosition <= mSecondaryAdOrderAlt.length) {
                currentPriorityIndex = tertiaryAltInterstitialPosition;
                tertiaryAltInterstitialPosition++;
            }

            if (adOrderWaterfallType == 0 && tertiaryInterstitialPosition > mSecondaryAdOrder.length) {
                tertiaryInterstitialPosition = 0;
            } else if (adOrderWaterfallType == 1 && tertiaryAltInterstitialPosition > mSecondaryAdOrderAlt.length) {
                tertiaryAltInterstitialPosition = 0;
            }
        }

        // When this network has no ready ad, the chain recurses first and only then requests a new
        // ad for it, so the reload is sent after the rest of the chain has been tried. A network
        // that does show ends the chain and is reloaded by its own dismiss or display callback. An
        // id that matches no branch still advances the cursor but shows and loads nothing.
        if (currentAdId.equals(AdConstants.GOOGLE)) {
            if (!showGoogleInterstitial()) {
                // The primary check comes first because it bounds the index by primaryAdOrder; for
                // primary the other two branches read the same array, since both local names point
                // to it.
                if (adOrderType == AdConstants.PRIMARY_ORDER && currentPriorityIndex < primaryAdOrder.length) {
                    showAdChain(primaryAdOrder[currentPriorityIndex], adOrderType, adOrderWaterfallType);
                } else if (currentPriorityIndex < mSecondaryAdOrder.length && adOrderWaterfallType == 0) {
                    showAdChain(mSecondaryAdOrder[currentPriorityIndex], adOrderType, adOrderWaterfallType);
                } else if (currentPriorityIndex < mSecondaryAdOrderAlt.length && adOrderWaterfallType == 1) {
                    showAdChain(mSecondaryAdOrderAlt[currentPriorityIndex], adOrderType, adOrderWaterfallType);
                }
                loadGoogleInterstitial();
            }
        } else if (currentAdId.equals(AdConstants.FACEBOOK)) {
            if (!showFacebookInterstitial()) {
                if (adOrderType == AdConstants.PRIMARY_ORDER && currentPriorityIndex < primaryAdOrder.length) {
                    showAdChain(primaryAdOrder[currentPriorityIndex], adOrderType, adOrderWaterfallType);
                    // Facebook alone bumps the primary cursor again after recursing, which skips
                    // one extra slot in the primary order. It wraps like the advance above.
                    primaryInterstitialPosition = (primaryInterstitialPosition + 1) % (primaryAdOrder.length + 1);
                } else if (currentPriorityIndex < mSecondaryAdOrder.length && adOrderWaterfallType == 0) {
                    showAdChain(mSecondaryAdOrder[currentPriorityIndex], adOrderType, adOrderWaterfallType);
                } else if (currentPriorityIndex < mSecondaryAdOrderAlt.length && adOrderWaterfallType == 1) {
                    showAdChain(mSecondaryAdOrderAlt[currentPriorityIndex], adOrderType, adOrderWaterfallType);
                }
                loadFacebookInterstitial();
            }
        } else if (currentAdId.equals(AdConstants.MOPUB)) {
            if (!showMoPubInterstitial()) {
                if (adOrderType == AdConstants.PRIMARY_ORDER && currentPriorityIndex < primaryAdOrder.length) {
                    showAdChain(primaryAdOrder[currentPriorityIndex], adOrderType, adOrderWaterfallType);
                } else if (currentPriorityIndex < mSecondaryAdOrder.length && adOrderWaterfallType == 0) {
                    showAdChain(mSecondaryAdOrder[currentPriorityIndex], adOrderType, adOrderWaterfallType);
                } else if (currentPriorityIndex < mSecondaryAdOrderAlt.length && adOrderWaterfallType == 1) {
                    showAdChain(mSecondaryAdOrderAlt[currentPriorityIndex], adOrderType, adOrderWaterfallType);
                }
                loadMoPubInterstitial();
            }
        } else if (currentAdId.equals(AdConstants.IRONSOURCE)) {
            if (!showIronSourceInterstitial()) {
                if (adOrderType == AdConstants.PRIMARY_ORDER && currentPriorityIndex < primaryAdOrder.length) {
                    showAdChain(primaryAdOrder[currentPriorityIndex], adOrderType, adOrderWaterfallType);
                } else if (currentPriorityIndex < mSecondaryAdOrder.length && adOrderWaterfallType == 0) {
                    showAdChain(mSecondaryAdOrder[currentPriorityIndex], adOrderType, adOrderWaterfallType);
                } else if (currentPriorityIndex < mSecondaryAdOrderAlt.length && adOrderWaterfallType == 1) {
                    showAdChain(mSecondaryAdOrderAlt[currentPriorityIndex], adOrderType, adOrderWaterfallType);
                }
                loadIronSourceInterstitial();
            }
        } else if (currentAdId.equals(AdConstants.APPLOVIN)) {
            if (!showAppLovinInterstitial()) {
                if (adOrderType == AdConstants.PRIMARY_ORDER && currentPriorityIndex < primaryAdOrder.length) {
                    showAdChain(primaryAdOrder[currentPriorityIndex], adOrderType, adOrderWaterfallType);
                } else if (currentPriorityIndex < mSecondaryAdOrder.length && adOrderWaterfallType == 0) {
                    showAdChain(mSecondaryAdOrder[currentPriorityIndex], adOrderType, adOrderWaterfallType);
                } else if (currentPriorityIndex < mSecondaryAdOrderAlt.length && adOrderWaterfallType == 1) {
                    showAdChain(mSecondaryAdOrderAlt[currentPriorityIndex], adOrderType, adOrderWaterfallType);
                }
                loadAppLovinInterstitial();
            }
        }
    }

    /**
     * This instance receives the banner's load, display and failure events through the MaxAd
     * listener methods below.
     */
    private void loadAppLovinBanner() {
        sAppLovinBannerView.setListener(this);
        sAppLovinBannerView.loadAd();
        if (sDebugLogging) {
            Log.d("AdModule", "AppLovinBannerAdLoadAndShow: Sent Request");
        }
    }

    /**
     * Created once and reused; each later load requests a new ad on the same object.
     */
    private void loadAppLovinInterstitial() {
        if (appLovinInterstitial == null) {
            appLovinInterstitial = new MaxInterstitialAd(appLovinInterstitialId, appLovinSdk, sActivity);
            appLovinInterstitial.setListener(this);
        }
        appLovinInterstitial.loadAd();
        if (sDebugLogging) {
            Log.d("AdModule", "AppLovinInterstitialAdRequest: Sent Request");
        }
    }

    /**
     * Readiness comes from the SDK's own check, so a false result lets the chain move on.
     */
    private boolean showAppLovinInterstitial() {
        if ((appLovinInterstitial != null) && (appLovinInterstitial.isReady())) {
            appLovinInterstitial.showAd();
            return true;
        }
        return false;
    }

    /**
     * Builds the SDK instance and its settings from the application context and selects the max
     * mediation provider before initializing; the completion callback does nothing, so nothing
     * here waits for it.
     */
    private void initAppLovinSdk(String sdkKey) {
        appLovinSdk = AppLovinSdk.getInstance(sdkKey, new AppLovinSdkSettings(sActivity.getApplicationContext()), sActivity.getApplicationContext());
        appLovinSdk.setMediationProvider("max");
        appLovinSdk.initializeSdk(new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
            }
        });
    }

    /**
     * Used for fallbacks.
     */
    private void loadBannerOfType(String bannerType) {
        // Uses the same create-then-load pairs as showBannerAd; a name that matches no network
        // creates nothing, and the container stays hidden after the destroy that preceded this
        // call.
        if (bannerType.equals(AdConstants.GOOGLE)) {
            createGoogleBanner();
            loadGoogleBanner();
        } else if (bannerType.equals(AdConstants.FACEBOOK)) {
            createFacebookBanner();
            loadFacebookBanner();
        } else if (bannerType.equals(AdConstants.MOPUB)) {
            createMoPubBanner();
            loadMoPubBanner();
        } else if (bannerType.equals(AdConstants.IRONSOURCE)) {
            createIronSourceBanner();
            loadIronSourceBanner();
        } else if (bannerType.equals(AdConstants.APPLOVIN)) {
            createAppLovinBanner();
            loadAppLovinBanner();
        }
    }

    private void createAppLovinBanner() {
        destroyBanner(AdConstants.APPLOVIN);
        // The view is built with the MREC format whatever appLovinAdSize holds; only its pixel
        // size comes from appLovinAdSize below.
        sAppLovinBannerView = new MaxAdView(appLovinBannerId, MaxAdFormat.MREC, appLovinSdk, sActivity);
        // Size the view to the configured AppLovin ad size
        int adWidth = AppLovinSdkUtils.dpToPx(sActivity.getApplicationContext(), appLovinAdSize.getWidth());
        // dpToPx scales by screen density, so for example a 300 by 250 dp size on a density 2.0
        // screen becomes 600 by 500 px.
        int adHeight = AppLovinSdkUtils.dpToPx(sActivity.getApplicationContext(), appLovinAdSize.getHeight());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(adWidth, adHeight);
        sAppLovinBannerView.setLayoutParams(layoutParams);
        // The container is shown again here because destroyBanner, called at the top, always
        // leaves it hidden.
        bannerContainer.addView(sAppLovinBannerView);
        bannerContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Same steps as the other create methods: destroy this network's old view, build a new one
     * with the configured id and size, add it and show the container.
     */
    private void createFacebookBanner() {
        destroyBanner(AdConstants.FACEBOOK);
        sFacebookBannerView = new com.facebook.ads.AdView(sActivity, facebookBannerId, facebookBannerSize);
        bannerContainer.addView(sFacebookBannerView);
        bannerContainer.setVisibility(View.VISIBLE);
    }

    private void createGoogleBanner() {
        destroyBanner(AdConstants.GOOGLE);
        sGoogleBannerView = new AdView(sActivity);
        sGoogleBannerView.setAdSize(googleBannerSize);
        sGoogleBannerView.setAdUnitId(googleBannerId);
        bannerContainer.addView(sGoogleBannerView);
        bannerContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The view comes from IronSource.createBanner with ironSourceBannerSize, so setBannerSizes
     * must have run.
     */
    private void createIronSourceBanner() {
        destroyBanner(AdConstants.IRONSOURCE);
        sIronSourceBannerView = IronSource.createBanner(sActivity, ironSourceBannerSize);
        bannerContainer.addView(sIronSourceBannerView);
        bannerContainer.setVisibility(View.VISIBLE);
    }

    private void createMoPubBanner() {
        destroyBanner(AdConstants.MOPUB);
        sMoPubBannerView = new MoPubView(sActivity);
        sMoPubBannerView.setAdUnitId(mopubBannerId);
        sMoPubBannerView.setAdSize(mopubBannerSize);
        bannerContainer.addView(sMoPubBannerView);
        bannerContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Destroys, hides and drops the view of the named network only; the view is hidden rather than
     * removed from bannerContainer.
     */
    private void destroyBanner(String tag) {
        if (tag.equals(AdConstants.GOOGLE) && sGoogleBannerView != null) {
            sGoogleBannerView.destroy();
            sGoogleBannerView.setVisibility(View.GONE);
            sGoogleBannerView = null;
            if (sDebugLogging) {
                Log.d("AdModule", "DestroyGoogleBannerAd");
            }
        } else if (tag.equals(AdConstants.FACEBOOK) && sFacebookBannerView != null) {
            sFacebookBannerView.destroy();
            sFacebookBannerView.setVisibility(View.GONE);
            sFacebookBannerView = null;
            if (sDebugLogging) {
                Log.d("AdModule", "DestroyFBBannerAd");
            }
        } else if (tag.equals(AdConstants.MOPUB) && sMoPubBannerView != null) {
            sMoPubBannerView.destroy();
            sMoPubBannerView.setVisibility(View.GONE);
            sMoPubBannerView = null;
            if (sDebugLogging) {
                Log.d("AdModule", "DestroyMoPubBannerAd");
            }
        } else if (tag.equals(AdConstants.IRONSOURCE) && sIronSourceBannerView != null) {
            // runOnUiThread runs the destroy at once when called on the UI thread and queues it
            // otherwise, while hiding the view and clearing the field happen right away on the
            // calling thread.
            sActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IronSource.destroyBanner(sIronSourceBannerView);
                }
            });

            sIronSourceBannerView.setVisibility(View.GONE);
            sIronSourceBannerView = null;
            if (sDebugLogging) {
                Log.d("AdModule", "DestroyIronSourceBannerAd");
            }
        } else if (tag.equals(AdConstants.APPLOVIN) && sAppLovinBannerView != null) {
            sActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sAppLovinBannerView.destroy();
                }
            });

            sAppLovinBannerView.setVisibility(View.GONE);
            sAppLovinBannerView = null;
            if (sDebugLogging) {
                Log.d("AdModule", "DestroyAppLovinBannerAd");
            }
        }

        // Every destroy call hides the whole container, even if the tag matched nothing. The
        // create methods show it again once they have added the new view.
        bannerContainer.setVisibility(View.GONE);
    }

    /**
     * The listener is passed through the load config rather than set on the view; a failure while
     * FACEBOOK is the current type switches to the fallback.
     */
    private void loadFacebookBanner() {
        AdListener adListener = new AdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
                if (sCurrentBannerType.equals(AdConstants.FACEBOOK) && (!sFallbackBannerType.equals(""))) {
                    destroyBanner(AdConstants.FACEBOOK);
                    loadBannerOfType(sFallbackBannerType);
                }
                if (sDebugLogging) {
                    Log.d("AdModule", "onErrorBannerFaceBook: " + "Code: " + error.getErrorCode() + " Message: " + error.getErrorMessage());
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        };

        com.facebook.ads.AdView.AdViewLoadConfig loadConfig = sFacebookBannerView.buildLoadAdConfig().withAdListener(adListener).build();
        sFacebookBannerView.loadAd(loadConfig);
        if (sDebugLogging) {
            Log.d("AdModule", "FBBannerAdRequest: Sent Request");
        }
    }

    /**
     * Creates the interstitial and its load config on first use; later loads reuse both.
     */
    private void loadFacebookInterstitial() {
        if (facebookInterstitial == null) {
            createFacebookInterstitial();
        }

        facebookInterstitial.loadAd(facebookInterstitialLoadConfig);
        if (sDebugLogging) {
            Log.d("AdModule", "FBInterstitialAdRequest: Sent Request");
        }
    }

    /**
     * An ad counts as ready only when it is loaded and not invalidated; either false result lets
     * the chain move on.
     */
    private boolean showFacebookInterstitial() {
        if ((facebookInterstitial != null) && (facebookInterstitial.isAdLoaded())) {
            if (!facebookInterstitial.isAdInvalidated()) {
                facebookInterstitial.show();
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * The load config carries facebookInterstitialListener, so initializeAds must have set it
     * before the first load.
     */
    private void createFacebookInterstitial() {
        facebookInterstitial = new InterstitialAd(sActivity, facebookInterstitialId);
        facebookInterstitialLoadConfig = facebookInterstitial.buildLoadAdConfig().withAdListener(facebookInterstitialListener).build();
    }

    /**
     * Returns the cached instance, creating it on the first call; most of the state it works on is
     * static, so it is shared by any instance.
     */
    public static AdModule getInstance() {
        if (sInstance == null) {
            sInstance = new AdModule();
        }
        return sInstance;
    }

    /**
     * Attaches the fallback listener before requesting; needs the view from createGoogleBanner.
     */
    private void loadGoogleBanner() {
        sGoogleBannerView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                if (sCurrentBannerType.equals(AdConstants.GOOGLE) && (!sFallbackBannerType.equals(""))) {
                    destroyBanner(AdConstants.GOOGLE);
                    loadBannerOfType(sFallbackBannerType);
                }
                if (sDebugLogging) {
                    Log.d("AdModule", "onAdFailedToLoadBannerGoogle: " + "Code: " + loadAdError.getCode() + " Message: " + loadAdError.getMessage());
                }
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
        sGoogleBannerView.loadAd(adRequest);
        if (sDebugLogging) {
            Log.d("AdModule", "GoogleBannerAdRequest: Sent Request");
        }
    }

    /**
     * The load is asynchronous: googleInterstitial is set only when the callback reports success,
     * so showGoogleInterstitial keeps returning false until then.
     */
    private void loadGoogleInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        com.google.android.gms.ads.interstitial.InterstitialAd.load(sActivity, googleInterstitialId, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd) {
                        googleInterstitial = interstitialAd;
                        // Routing full-screen events to this instance lets the dismiss callback
                        // reload and reset the cursor.
                        googleInterstitial.setFullScreenContentCallback(AdModule.this);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Cleared on failure so showGoogleInterstitial reports that no ad is
                        // ready.
                        googleInterstitial = null;
                    }
                });
        if (sDebugLogging) {
            Log.d("AdModule", "GoogleInterstitialAdRequest: Sent Request");
        }
    }

    /**
     * Non-null is the only readiness test, which holds because the field is cleared as soon as an
     * ad shows.
     */
    private boolean showGoogleInterstitial() {
        if (googleInterstitial != null) {
            googleInterstitial.show(sActivity);
            return true;
        }
        return false;
    }

    /**
     * Stores the five orders by reference and rewinds every cursor to 0, so the next chain of each
     * order starts at its first entry.
     */
    public void configureInterstitialPriority(String googleAd, String facebookAd, String mopubAd, String ironsourceAd, String applovinAd, String[] primaryAdOrder, String[] secondaryAdOrder, String[] secondaryAdOrderAlt, String[] tertiaryAdOrder, String[] tertiaryAdOrderAlt) {
        AdModule.primaryAdOrder = primaryAdOrder;
        AdModule.secondaryAdOrder = secondaryAdOrder;
        AdModule.secondaryAdOrderAlt = secondaryAdOrderAlt;
        AdModule.tertiaryAdOrder = tertiaryAdOrder;
        AdModule.tertiaryAdOrderAlt = tertiaryAdOrderAlt;
        primaryInterstitialPosition = 0;
        secondaryInterstitialPosition = 0;
        tertiaryInterstitialPosition = 0;
        secondaryAltInterstitialPosition = 0;
        tertiaryAltInterstitialPosition = 0;
        Log.i("AdModule", "SetAdInterstitialPriority: " + primaryAdOrder + secondaryAdOrder + mopubAd + tertiaryAdOrder + applovinAd);
    }

    /**
     * Sizes are read when a banner view is created, so this must run before showBannerAd.
     */
    public void setBannerSizes(AdSize google, com.facebook.ads.AdSize facebook, MoPubView.MoPubAdSize mopub, ISBannerSize ironsource, AppLovinAdSize applovin) {
        googleBannerSize = google;
        facebookBannerSize = facebook;
        mopubBannerSize = mopub;
        ironSourceBannerSize = ironsource;
        appLovinAdSize = applovin;
    }

    /**
     * Ids are read when a banner view is created or loaded, so this must run before showBannerAd.
     */
    public void setBannerIds(String google, String facebook, String mopub, String ironsource, String applovin) {
        googleBannerId = google;
        facebookBannerId = facebook;
        mopubBannerId = mopub;
        ironSourceBannerId = ironsource;
        appLovinBannerId = applovin;
    }

    /**
     * Ids are read when each interstitial is first created or loaded; the Facebook, MoPub and
     * AppLovin objects keep the id they were built with.
     */
    public void setInterstitialIds(String google, String facebook, String mopub, String ironsource, String applovin) {
        googleInterstitialId = google;
        facebookInterstitialId = facebook;
        mopubInterstitialId = mopub;
        ironSourceInterstitialId = ironsource;
        appLovinInterstitialId = applovin;

    }

    /**
     * Primary requests repeat: the first sets sRetryScheduled and stores delayMillis as the repeat
     * interval, and later primary requests return at once while the flag is set. Other orders post
     * a single run after delayMillis. Example: a primary call with 30000 runs a chain after 30 s
     * and then every 30 s.
     */
    public void scheduleAdShow(String adNetwork, int adOrderType, int adOrderWaterfallType, int delayMillis) {
        if (adOrderType == AdConstants.PRIMARY_ORDER) {
            if (sRetryScheduled) {
                return;
            }
            sRetryScheduled = true;
            retryDelayMillis = delayMillis;
        }
        sHandler.postDelayed(new DelayedAdTask(this, adNetwork, adOrderType, adOrderWaterfallType), delayMillis);
    }

    /**
     * Stores the current and fallback types and the container, then after bannerDelayMillis
     * creates and loads the current type on the calling thread, through a new Handler bound to its
     * looper. The type is read when the delayed task runs, so a second call before then changes
     * what the first task loads.
     */
    public void showBannerAd(String adNetworkType, String fallbackType, int bannerDelayMillis, LinearLayout bannerContainerView) {
        sCurrentBannerType = adNetworkType;
        sFallbackBannerType = fallbackType;
        bannerContainer = bannerContainerView;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (sCurrentBannerType.equals(AdConstants.GOOGLE)) {
                    createGoogleBanner();
                    loadGoogleBanner();
                } else if (sCurrentBannerType.equals(AdConstants.FACEBOOK)) {
                    createFacebookBanner();
                    loadFacebookBanner();
                } else if (sCurrentBannerType.equals(AdConstants.MOPUB)) {
                    createMoPubBanner();
                    loadMoPubBanner();
                } else if (sCurrentBannerType.equals(AdConstants.IRONSOURCE)) {
                    createIronSourceBanner();
                    loadIronSourceBanner();
                } else if (sCurrentBannerType.equals(AdConstants.APPLOVIN)) {
                    createAppLovinBanner();
                    loadAppLovinBanner();
                }
            }
        }, bannerDelayMillis);
    }

    /**
     * Stores the enable flags, then after initDelayMillis sends the first interstitial load for
     * each enabled network and sets MainActivity.connectedAdsEnabled.
     */
    public void startAdLoads(Boolean loadAdmob, Boolean loadFacebook, Boolean loadMopub, Boolean loadIronSource, Boolean loadAppLovin, int initDelayMillis) {
        googleInterstitialEnabled = loadAdmob;
        facebookInterstitialEnabled = loadFacebook;
        mopubInterstitialEnabled = loadMopub;
        ironSourceEnabled = loadIronSource;
        appLovinInterstitialEnabled = loadAppLovin;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (googleInterstitialEnabled) {
                    loadGoogleInterstitial();
                }
                if (facebookInterstitialEnabled) {
                    loadFacebookInterstitial();
                }
                if (mopubInterstitialEnabled) {
                    loadMoPubInterstitial();
                }
                if (ironSourceEnabled) {
                    // The listener is registered before the first load so the close callback is in
                    // place for the first ad.
                    initIronSourceInterstitialListener();
                    loadIronSourceInterstitial();
                }
                if (appLovinInterstitialEnabled) {
                    loadAppLovinInterstitial();
                }
                MainActivity.connectedAdsEnabled = true;
            }
        }, initDelayMillis);
    }

    /**
     * Must run before the other calls here: it sets the activity, the handler and the two
     * listeners that interstitial creation reads. Each enabled SDK is started without waiting for
     * completion, and every Boolean flag is unboxed, so none may be null.
     */
    public void initializeAds(Activity activity, Boolean admobEnabled, Boolean facebookAudienceEnabled, Boolean mopubEnabled, String mopubId, Boolean ironsourceEnabled, String ironsourceId, Boolean applovinEnabled, String applovinId) {
        sActivity = activity;
        sHandler = new Handler();
        mopubInterstitialListener = this;
        facebookInterstitialListener = this;
        // applovinId is used as the AppLovin SDK key.
        sdkKey = applovinId;
        if (admobEnabled) {
            MobileAds.initialize(sActivity, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
        }

        if (facebookAudienceEnabled) {
            AudienceNetworkAds.initialize(sActivity);
        }

        if (mopubEnabled) {
            SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(mopubId).build();
            MoPub.initializeSdk(sActivity, sdkConfiguration, new SdkInitializationListener() {
                @Override
                public void onInitializationFinished() {
                }
            });
        }

        if (ironsourceEnabled) {
            // IronSource is initialized for both the interstitial and the banner unit.
            IronSource.init(sActivity, ironsourceId, IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.BANNER);
        }

        if (applovinEnabled) {
            initAppLovinSdk(sdkKey);
        }
    }

    @Override
    public void onAdClicked(MaxAd ad) {

    }

    @Override
    public void onAdCollapsed(MaxAd ad) {

    }

    /**
     * Google interstitial closed: request the next one and call resetPriorityIndex for GOOGLE.
     */
    @Override
    public void onAdDismissedFullScreenContent() {
        super.onAdDismissedFullScreenContent();
        loadGoogleInterstitial();
        resetPriorityIndex(AdConstants.GOOGLE);
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {

    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {

    }

    /**
     * AppLovin reloads on display rather than on hide. Only the interstitial's unit id triggers a
     * reload, but resetPriorityIndex runs for any AppLovin ad, banner included, because the banner
     * view also reports here.
     */
    @Override
    public void onAdDisplayed(MaxAd ad) {
        if (ad.getAdUnitId().equals(appLovinInterstitialId)) {
            loadAppLovinInterstitial();
        }
        resetPriorityIndex(AdConstants.APPLOVIN);
    }

    @Override
    public void onAdHidden(MaxAd ad) {
    }

    @Override
    public void onAdExpanded(MaxAd ad) {
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        // Shared by the AppLovin banner and interstitial. Only a failed banner load triggers the
        // banner fallback.
        if (adUnitId.equals(appLovinBannerId) && sCurrentBannerType.equals(AdConstants.APPLOVIN) && (!sFallbackBannerType.equals(""))) {
            destroyBanner(AdConstants.APPLOVIN);
            loadBannerOfType(sFallbackBannerType);
        }
        if (sDebugLogging) {
            Log.d("AdModule", "onErrorBannerAppLovin: Code: " + error.getCode());
        }
    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    @Override
    public void onAdLoaded(MaxAd ad) {
    }

    /**
     * Clearing the shown ad makes showGoogleInterstitial return false until the reload sent on
     * dismiss succeeds.
     */
    @Override
    public void onAdShowedFullScreenContent() {
        super.onAdShowedFullScreenContent();
        googleInterstitial = null;
    }

    @Override
    public void onError(Ad ad, AdError adError) {

    }

    /**
     * Facebook interstitial closed: reload on the same object with the stored config, then call
     * resetPriorityIndex for FACEBOOK.
     */
    @Override
    public void onInterstitialDismissed(Ad ad) {
        loadFacebookInterstitial();
        resetPriorityIndex(AdConstants.FACEBOOK);
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial mopubInterstitial) {

    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial mopubInterstitial, MoPubErrorCode errorCode) {

    }

    @Override
    public void onAdLoaded(Ad ad) {

    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {

    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }

    /**
     * MoPub interstitial closed: load again on the existing object, then call resetPriorityIndex
     * for MOPUB.
     */
    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitialAd) {
        loadMoPubInterstitial();
        resetPriorityIndex(AdConstants.MOPUB);
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitialAd) {

    }
}
