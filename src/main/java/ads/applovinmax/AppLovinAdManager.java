/*
 * Loads and shows AppLovin MAX ads for one activity: two interstitials, two native bottom banners
 * and two rewarded videos, all through one shared instance from getInstance. createAppLovinAds
 * must run first, because it stores the activity, the caller interface and the banner, divider and
 * dimming views that every later call uses. The same object is the listener for every full-screen
 * ad, and each callback finds its ad by comparing ad.getAdUnitId() with the stored unit strings.
 * Each show call tries the first unit and falls back to the second. Load failures schedule timed
 * retries, and a true value on connectionFlag after the first delivery reloads everything.
 */
package ads.applovinmax;

import ads.AdManager;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;
import com.gardavan.gunsweaponsimulator.R;

import java.util.HashMap;
import java.util.Map;

public class AppLovinAdManager implements MaxAdListener, MaxAdViewAdListener, MaxRewardedAdListener, MaxAdRevenueListener {

    boolean analyticsSent = false;

    /**
     * Observed in refresh() on the activity's lifecycle. The first value delivered to the observer
     * is only used to clear firstInit. Each later true value calls loadAllAds(), and false values
     * do nothing.
     */
    public static MutableLiveData<Boolean> connectionFlag = new MutableLiveData<>();


    private static AppLovinAdManager singleton = null;

    /**
     * Creates the instance on first use and returns the same one afterwards, so the activity and
     * views from the most recent createAppLovinAds call are the ones in use.
     */
    public static AppLovinAdManager getInstance() {
        if (singleton == null) singleton = new AppLovinAdManager();
        return singleton;
    }

    /**
     * These strings create the interstitial objects and also route listener callbacks through
     * equals against ad.getAdUnitId(). A callback whose unit id matches none of the interstitial
     * or rewarded strings is ignored by every branch.
     */
    String interstitial1 = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    String interstitial2 = "YOUR_INTERSTITIAL_AD_UNIT_ID_2";

    private MaxInterstitialAd interstitialAd;
    private MaxInterstitialAd interstitialAd2;
    private MaxInterstitialAd interstitialAd3;
    private MaxInterstitialAd interstitialAd4;

    /**
     * One failure count shared by every full-screen unit. onAdLoadFailed adds one and schedules a
     * retry only while the count is below 7. Any successful onAdLoaded sets it back to 0.
     */
    private int retryAttempt;
    int latestInterstitialError;
    int latestInterstitialError2;
    int latestInterstitialError3;
    int latestInterstitialError4;

    /**
     * Used both as an Activity and, in refresh(), cast to LifecycleOwner, so the activity passed
     * in must implement both.
     */
    private Activity mActivity;

    private AppLovinMaxInterface iAppLovinAds;

    /**
     * Looks up the views before loading, because show methods and display callbacks use them
     * later; findViewById returns null when the current layout has no view with that id.
     * loadAllAds() creates and starts the ads, then refresh() registers the connectivity observer.
     */
    public void createAppLovinAds(Activity activity, AppLovinMaxInterface callerInterface) {
        this.mActivity = activity;
        this.iAppLovinAds = callerInterface;
        native_bottom_banner = mActivity.findViewById(R.id.native_bottom_banner);
        banner_divider = mActivity.findViewById(R.id.banner_divider);
        darkBackground = mActivity.findViewById(R.id.dark_background);
        loadAllAds();
        refresh();
    }

    /**
     * Destroys any earlier interstitial objects before making new ones, so a reload after
     * reconnecting does not leave the old objects loaded. It also fetches the rewarded instances,
     * which the rewarded loads scheduled by loadAllAds() rely on being set.
     */
    private void loadAllInterstitials() {
        if (interstitialAd != null) interstitialAd.destroy();
        if (interstitialAd2 != null) interstitialAd2.destroy();
        interstitialAd = new MaxInterstitialAd(interstitial1, mActivity);
        interstitialAd2 = new MaxInterstitialAd(interstitial2, mActivity);
        loadAppLovinInterstitial();
        loadAppLovinInterstitial2();
        // The rewarded fields are assigned here, before the delayed loadAppLovinRewarded calls
        // run, and are not loaded yet. Loading starts 3 seconds later.
        rewardedAd = MaxRewardedAd.getInstance(rewardedVideo1, mActivity);
        rewardedAd2 = MaxRewardedAd.getInstance(rewardedVideo2, mActivity);


    }

    /**
     * Interstitials and both native banners start loading at once. The two rewarded loads are
     * posted 3000 ms and 3400 ms later and are skipped when isValidId rejects the unit string.
     */
    private void loadAllAds() {
        loadAllInterstitials();
        loadAppLovinNativeBanner();
        loadAppLovinNativeBanner2();

        // new Handler() binds to the calling thread's Looper, so this method has to run on a
        // thread that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (isValidId(rewardedVideo1)) {
                    loadAppLovinRewarded();
                }
            }
        }, 3000);


        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (isValidId(rewardedVideo2)) {
                    loadAppLovinRewarded2();
                }
            }
        }, 3400);
    }

    /**
     * A new LiveData observer immediately receives the current value if one is already set. This
     * flag makes that first delivery only clear itself, because loadAllAds() has just run in
     * createAppLovinAds. Only later true values trigger a reload.
     */
    boolean firstInit = true;
    private void refresh() {
        //checks internet connection and auto loads ads
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Binding the observer to the activity means it receives changes only while the
                // activity is at least started, and it is removed when the activity is destroyed.
                connectionFlag.observe((LifecycleOwner) mActivity, new Observer<Boolean>() {
                    @Override
                    public void onChanged(Boolean isConnected) {
                        if (isConnected) {
                            if (!firstInit) {
                                loadAllAds();
                                Log.e("Internet_Check", "Connection onChanged: " + isConnected);
                            }
                        }
                        firstInit = false;
                    }
                });
            }
        });
    }


    /**
     * Sets this object as load/display and revenue listener and then requests an ad. The same
     * method reloads the existing object after it closes, fails to show, or fails to load.
     */
    private void loadAppLovinInterstitial() {
        interstitialAd.setListener(this);
        interstitialAd.setRevenueListener(this);

        interstitialAd.loadAd();
    }

    // show AppLovin interstitial
    private boolean showAppLovinInt() {
        // Shows only an ad that is already loaded. The return value tells the caller whether a
        // show was started, and the display and hide results arrive later through onAdDisplayed
        // and onAdHidden.
        if (interstitialAd.isReady()) {
            interstitialAd.showAd();
            return true;
        } else {
            return false;
        }
    }

    private void loadAppLovinInterstitial2() {
        interstitialAd2.setListener(this);
        interstitialAd2.setRevenueListener(this);

        interstitialAd2.loadAd();
    }

    // show AppLovin interstitial
    private boolean showAppLovinInt2() {
        if (interstitialAd2.isReady()) {
            interstitialAd2.showAd();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same listener wiring and load request as loadAppLovinInterstitial, applied to
     * interstitialAd3.
     */
    private void loadAppLovinInterstitial3() {
        interstitialAd3.setListener(this);
        interstitialAd3.setRevenueListener(this);

        interstitialAd3.loadAd();
    }

    // show AppLovin interstitial
    private boolean showAppLovinInt3() {
        if (interstitialAd3.isReady()) {
            interstitialAd3.showAd();
            return true;
        } else {
            return false;
        }
    }

    private void loadAppLovinInterstitial4() {
        interstitialAd4.setListener(this);
        interstitialAd4.setRevenueListener(this);

        interstitialAd4.loadAd();
    }

    // show AppLovin interstitial
    private boolean showAppLovinInt4() {
        if (interstitialAd4.isReady()) {
            interstitialAd4.showAd();
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when either of the first two interstitials is loaded. It returns false before
     * createAppLovinAds has created them, and also when a call throws, because the Throwable is
     * swallowed.
     */
    public boolean haveAppLovinIntestitial() {
        boolean appLovinInterstitialReady = false;
        try {
            if (interstitialAd != null && interstitialAd2 != null) {
                appLovinInterstitialReady = (interstitialAd.isReady()
                        || interstitialAd2.isReady()
                );
            }
        } catch (Throwable throwable) {
        }
        return appLovinInterstitialReady;
    }

    public void showInterstitial(boolean placementAlwaysOn, String placement) {
        // A placement with placementAlwaysOn set skips AdManager.adsTimer(); otherwise the timer's
        // result decides. onAdHidden updates AdManager.lasttime whenever an interstitial closes.
        if (placementAlwaysOn || AdManager.adsTimer())
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showInterstitialWithPercentage(placement);
                }
            });
    }

    /**
     * Sends a call event first, then tries unit 1 and falls back to unit 2. A show event with the
     * unit name is sent only if one of them starts. Example: placement "menu" on a US system
     * locale sends {country=US, position=menu}. If unit 1 is ready, it then sends {country=US,
     * position=menu, unit=AppLovinInterstitial}. If neither unit is ready, only the first event is
     * sent and nothing is shown.
     */
    private void showInterstitialWithPercentage(String placement) {

        // Resources.getSystem() gives the device-wide configuration, so the country comes from the
        // system locale rather than any locale set for the app.
        String countryCode = Resources.getSystem().getConfiguration().locale.getCountry();
        Map<String, String> params = new HashMap<>();
        params.put("country", countryCode);
        params.put("position", placement);
        callFlurry("AppLovinInterstitialCall", params);


        // A separate map is used because the show event adds a "unit" key that the call event must
        // not carry.
        Map<String, String> params2 = new HashMap<>();
        params2.put("country", countryCode);
        params2.put("position", placement);
        if (showAppLovinInt()) {
            params2.put("unit", "AppLovinInterstitial");
            callFlurry("AppLovinInterstitialShow", params2);

            Loge("int 1 show");
        } else {
            if (showAppLovinInt2()) {
                params2.put("unit", "AppLovinInterstitial2");
                callFlurry("AppLovinInterstitialShow", params2);

                Loge("int 2 show");
            }
        }


    }

    ///////////////////////////////////////////////////////////// NATIVE BANNERS //////////////////////

    private MaxNativeAdLoader nativeAdLoaderBanner;

    /**
     * One count shared by every native banner's failure handler. Each failure adds one before the
     * check, so failures 1 to 3 schedule a retry and the fourth does not. Example: two failures of
     * banner 1 and one of banner 2 bring it to 3, and the next failure of either banner schedules
     * no retry. The shown code never lowers it.
     */
    private int retryAttemptNative = 0;
    /**
     * The ad most recently delivered by nativeAdLoaderBanner. It has to be destroyed through that
     * same loader before the loader itself is destroyed or replaced.
     */
    private MaxAd nativeAd;
    private MaxNativeAdView nativeAdViewBanner;
    /**
     * Container for whichever native view a show method places in it. hideBanner empties it.
     */
    private FrameLayout native_bottom_banner;
    /**
     * Made visible while any full-screen ad is on screen and hidden again when the ad closes.
     */
    private ConstraintLayout darkBackground;

    private LinearLayout banner_divider;


    /**
     * False from the start of each load until the loader reports an ad for the current view.
     * showNativeBanner and haveAppLovinBanner read it.
     */
    boolean isNativeBannerLoaded = false;

    /**
     * Tears down the earlier loader and its ad, clears the loaded flag, then builds a new view and
     * loader and loads into that view. A retry therefore also starts from a new view and loader.
     * The binder maps the ad's title, body, icon, call-to-action and options to views in the
     * banner layout.
     */
    private void loadAppLovinNativeBanner() {
        try {
            MaxNativeAdViewBinder binder = new MaxNativeAdViewBinder.Builder(R.layout.applovin_native_banner)
                    .setTitleTextViewId(R.id.title_text_view)
                    .setBodyTextViewId(R.id.body_text_view)
                    .setIconImageViewId(R.id.icon_image_view)
                    .setCallToActionButtonId(R.id.cta_button)
                    .setOptionsContentViewGroupId(R.id.options_view)
                    .build();

            // The old ad is released first, while its loader still exists, and only then is the
            // loader itself destroyed.
            if (nativeAdLoaderBanner != null) {
                if (nativeAd != null) {
                    nativeAdLoaderBanner.destroy(nativeAd);
                    nativeAd = null;
                }
                nativeAdLoaderBanner.destroy();
            }
            isNativeBannerLoaded = false;
            nativeAdViewBanner = new MaxNativeAdView(binder, mActivity);
            nativeAdLoaderBanner = new MaxNativeAdLoader("YOUR_NATIVE_AD_UNIT_ID", mActivity);
            nativeAdLoaderBanner.loadAd(nativeAdViewBanner);

            nativeAdLoaderBanner.setNativeAdListener(new MaxNativeAdListener() {
                @Override
                public void onNativeAdLoaded(MaxNativeAdView nativeAdView, MaxAd ad) {
                    Loge("onNativeAdLoaded: Native Banner");
                    // Set back to false when the loader is rebuilt, so the banner counts as
                    // available only once the current view has loaded.
                    isNativeBannerLoaded = true;

                    // Releases an ad this same loader delivered earlier, so only the newest ad is
                    // kept.
                    if (nativeAd != null) {
                        nativeAdLoaderBanner.destroy(nativeAd);
                    }

                    nativeAd = ad;

                }

                @Override
                public void onNativeAdLoadFailed(String adUnitId, MaxError error) {
                    retryAttemptNative++;
                    Loge("onNativeAdLoadFailed: Native Banner" + retryAttemptNative);

                    // Retries after 60 seconds by rebuilding the whole banner through
                    // loadAppLovinNativeBanner, but only while the shared count is below 4.
                    if (retryAttemptNative < 4) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                loadAppLovinNativeBanner();
                            }
                        }, 60000);
                    }
                }

                @Override
                public void onNativeAdClicked(MaxAd ad) {

                }

                @Override
                public void onNativeAdExpired(MaxAd ad) {

                }
            });
        } catch (Throwable throwable) {
            // Any exception during setup is only logged. The loaded flag stays false, so
            // showNativeBanner returns false.
            Loge("throwable Native Banner");
        }
    }

    /**
     * Loader and state for the second native banner. They mirror the first banner's fields, use a
     * different unit string, and feed the same retryAttemptNative count.
     */
    private MaxNativeAdLoader nativeAdLoaderBanner2;

    private MaxAd nativeAd2;
    private MaxNativeAdView nativeAdViewBanner2;

    boolean isNativeBannerLoaded2 = false;

    /**
     * Same teardown, rebuild and load sequence as loadAppLovinNativeBanner, acting on the second
     * banner's loader, ad, view and flag.
     */
    private void loadAppLovinNativeBanner2() {
        try {
            MaxNativeAdViewBinder binder = new MaxNativeAdViewBinder.Builder(R.layout.applovin_native_banner)
                    .setTitleTextViewId(R.id.title_text_view)
                    .setBodyTextViewId(R.id.body_text_view)
                    .setIconImageViewId(R.id.icon_image_view)
                    .setCallToActionButtonId(R.id.cta_button)
                    .setOptionsContentViewGroupId(R.id.options_view)
                    .build();

            if (nativeAdLoaderBanner2 != null) {
                if (nativeAd2 != null) {
                    nativeAdLoaderBanner2.destroy(nativeAd2);
                    nativeAd2 = null;
                }
                nativeAdLoaderBanner2.destroy();
            }
            isNativeBannerLoaded2 = false;
            nativeAdViewBanner2 = new MaxNativeAdView(binder, mActivity);
            nativeAdLoaderBanner2 = new MaxNativeAdLoader("YOUR_NATIVE_AD_UNIT_ID_2", mActivity);
            nativeAdLoaderBanner2.loadAd(nativeAdViewBanner2);

            nativeAdLoaderBanner2.setNativeAdListener(new MaxNativeAdListener() {
                @Override
                public void onNativeAdLoaded(MaxNativeAdView nativeAdView, MaxAd ad) {
                    Loge("onNativeAdLoaded: Native Banner 2");
                    isNativeBannerLoaded2 = true;

                    if (nativeAd2 != null) {
                        nativeAdLoaderBanner2.destroy(nativeAd2);
                    }

                    nativeAd2 = ad;

                }

                @Override
                public void onNativeAdLoadFailed(String adUnitId, MaxError error) {

                    retryAttemptNative++;
                    Loge("onNativeAdLoadFailed: Native Banner 2" + retryAttemptNative);

                    // The counter checked here is shared, so failures of the first banner also use
                    // up this banner's retries.
                    if (retryAttemptNative < 4) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                loadAppLovinNativeBanner2();
                            }
                        }, 60000);
                    }
                }

                @Override
                public void onNativeAdClicked(MaxAd ad) {

                }

                @Override
                public void onNativeAdExpired(MaxAd ad) {

                }
            });
        } catch (Throwable throwable) {
            Loge("throwable Native Banner 2");
        }
    }

    private MaxNativeAdLoader nativeAdLoaderBanner3;

    private MaxAd nativeAd3;
    private MaxNativeAdView nativeAdViewBanner3;

    boolean isNativeBannerLoaded3 = false;

    /**
     * Builds the third banner's view and loader with the same binder and load sequence. Its flag
     * and ad fields are separate, and its failures count toward the shared retryAttemptNative.
     */
    private void loadAppLovinNativeBanner3() {
        try {
            MaxNativeAdViewBinder binder = new MaxNativeAdViewBinder.Builder(R.layout.applovin_native_banner)
                    .setTitleTextViewId(R.id.title_text_view)
                    .setBodyTextViewId(R.id.body_text_view)
                    .setIconImageViewId(R.id.icon_image_view)
                    .setCallToActionButtonId(R.id.cta_button)
                    .setOptionsContentViewGroupId(R.id.options_view)
                    .build();

            nativeAdViewBanner3 = new MaxNativeAdView(binder, mActivity);
            nativeAdLoaderBanner3 = new MaxNativeAdLoader("xxx", mActivity);
            nativeAdLoaderBanner3.loadAd(nativeAdViewBanner3);

            nativeAdLoaderBanner3.setNativeAdListener(new MaxNativeAdListener() {
                @Override
                public void onNativeAdLoaded(MaxNativeAdView nativeAdView, MaxAd ad) {
                    Loge("onNativeAdLoaded: Native Banner 2");
                    isNativeBannerLoaded3 = true;

                    if (nativeAd3 != null) {
                        nativeAdLoaderBanner3.destroy(nativeAd3);
                    }

                    nativeAd3 = ad;

                }

                @Override
                public void onNativeAdLoadFailed(String adUnitId, MaxError error) {

                    retryAttemptNative++;
                    Loge("onNativeAdLoadFailed: Native Banner 3" + retryAttemptNative);

                    if (retryAttemptNative < 4) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                loadAppLovinNativeBanner3();
                            }
                        }, 60000);
                    }
                }

                @Override
                public void onNativeAdClicked(MaxAd ad) {

                }

                @Override
                public void onNativeAdExpired(MaxAd ad) {

                }
            });
        } catch (Throwable throwable) {
            Loge("throwable Native Banner 3");
        }
    }

    private MaxNativeAdLoader nativeAdLoaderBanner4;

    private MaxAd nativeAd4;
    private MaxNativeAdView nativeAdViewBanner4;

    boolean isNativeBannerLoaded4 = false;

    /**
     * Builds the fourth banner's view and loader in the same way. It uses its own flag and ad
     * fields and shares the retry count.
     */
    private void loadAppLovinNativeBanner4() {
        try {
            MaxNativeAdViewBinder binder = new MaxNativeAdViewBinder.Builder(R.layout.applovin_native_banner)
                    .setTitleTextViewId(R.id.title_text_view)
                    .setBodyTextViewId(R.id.body_text_view)
                    .setIconImageViewId(R.id.icon_image_view)
                    .setCallToActionButtonId(R.id.cta_button)
                    .setOptionsContentViewGroupId(R.id.options_view)
                    .build();

            nativeAdViewBanner4 = new MaxNativeAdView(binder, mActivity);
            nativeAdLoaderBanner4 = new MaxNativeAdLoader("xxx", mActivity);
            nativeAdLoaderBanner4.loadAd(nativeAdViewBanner4);

            nativeAdLoaderBanner4.setNativeAdListener(new MaxNativeAdListener() {
                @Override
                public void onNativeAdLoaded(MaxNativeAdView nativeAdView, MaxAd ad) {
                    Loge("onNativeAdLoaded: Native Banner 2");
                    isNativeBannerLoaded4 = true;

                    if (nativeAd4 != null) {
                        nativeAdLoaderBanner4.destroy(nativeAd4);
                    }

                    nativeAd4 = ad;

                }

                @Override
                public void onNativeAdLoadFailed(String adUnitId, MaxError error) {

                    retryAttemptNative++;
                    Loge("onNativeAdLoadFailed: Native Banner 3" + retryAttemptNative);

                    if (retryAttemptNative < 4) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                loadAppLovinNativeBanner4();
                            }
                        }, 60000);
                    }
                }

                @Override
                public void onNativeAdClicked(MaxAd ad) {

                }

                @Override
                public void onNativeAdExpired(MaxAd ad) {

                }
            });
        } catch (Throwable throwable) {
            Loge("throwable Native Banner 4");
        }
    }


    /**
     * The try covers only posting the runnable. removeAllViews and the divider change run later on
     * the UI thread, outside that try.
     */
    public void hideBanner() {
        try {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    native_bottom_banner.removeAllViews();
                    banner_divider.setVisibility(View.GONE);
                }

            });

        } catch (Throwable throwable) {
            Loge("throwable HideBanner");
        }
    }

    /**
     * Changes views directly, so it must be called on the UI thread. Removing all views first also
     * detaches this same view if it is already shown; addView throws when the child still has a
     * parent. Any throw is caught and reported as false.
     */
    public boolean showNativeBanner()  {
        try {
            if (isNativeBannerLoaded) {
                banner_divider.setVisibility(View.VISIBLE);
                native_bottom_banner.removeAllViews();
                native_bottom_banner.addView(nativeAdViewBanner);
                return true;
            } else
                return false;

        } catch (Throwable throwable) {
            Loge("throwable Error Showing Native Banner");
            return false;
        }
    }

    /**
     * Same as showNativeBanner, using the second banner's view and its loaded flag.
     */
    public boolean showNativeBanner2()  {
        try {
            if (isNativeBannerLoaded2) {
                banner_divider.setVisibility(View.VISIBLE);
                native_bottom_banner.removeAllViews();
                native_bottom_banner.addView(nativeAdViewBanner2);
                return true;
            } else
                return false;

        } catch (Throwable throwable) {
            Loge("throwable Error Showing Native Banner 2");
            return false;
        }
    }

    public boolean showNativeBanner3()  {
        try {
            if (isNativeBannerLoaded3) {
                banner_divider.setVisibility(View.VISIBLE);
                native_bottom_banner.removeAllViews();
                native_bottom_banner.addView(nativeAdViewBanner3);
                return true;
            } else
                return false;

        } catch (Throwable throwable) {
            Loge("throwable Error Showing Native Banner 3");
            return false;
        }
    }

    public boolean showNativeBanner4()  {
        try {
            if (isNativeBannerLoaded4) {
                banner_divider.setVisibility(View.VISIBLE);
                native_bottom_banner.removeAllViews();
                native_bottom_banner.addView(nativeAdViewBanner4);
                return true;
            } else
                return false;

        } catch (Throwable throwable) {
            Loge("throwable Error Showing Native Banner 4");
            return false;
        }
    }

    /**
     * Shows banner 1 when it is loaded and otherwise banner 2. When neither is loaded, the
     * container and divider stay as they were.
     */
    public void showBanner() {
        if (showNativeBanner()) {
            Loge("native banner 1");
        } else if (showNativeBanner2()) {
            Loge("native banner 2");
        }

    }

    ///////////////////// REWARDED VIDEOS /////////////////////////



    String rewardedVideo1 = "YOUR_REWARDED_AD_UNIT_ID";
    /**
     * These rewarded unit strings serve the same purposes as the interstitial ones: isValidId
     * checks them before the first load, MaxRewardedAd.getInstance uses them, and callback routing
     * compares against them.
     */
    String rewardedVideo2 = "YOUR_REWARDED_AD_UNIT_ID_2";

    private MaxRewardedAd rewardedAd;
    private MaxRewardedAd rewardedAd2;
    private MaxRewardedAd rewardedAd3;
    private MaxRewardedAd rewardedAd4;

    /**
     * Set in onAdLoaded and cleared in onAdLoadFailed. The retry runnable in onAdLoadFailed
     * reloads each rewarded unit whose flag is false.
     */
    private boolean appLovinRewarded1 = false;
    private boolean appLovinRewarded2 = false;
    private boolean appLovinRewarded3 = false;
    private boolean appLovinRewarded4 = false;

    /**
     * Wires the listeners once before the first load. Later reloads in onAdHidden,
     * onAdDisplayFailed and the retry runnable call rewardedAd.loadAd() directly on the same
     * instance.
     */
    private void loadAppLovinRewarded() {
        rewardedAd.setListener(this);
        rewardedAd.setRevenueListener(this);

        rewardedAd.loadAd();
    }

    private void loadAppLovinRewarded2() {
        rewardedAd2.setListener(this);
        rewardedAd2.setRevenueListener(this);

        rewardedAd2.loadAd();
    }

    private void loadAppLovinRewarded3() {
        rewardedAd3.setListener(this);
        rewardedAd3.setRevenueListener(this);

        rewardedAd3.loadAd();
    }

    private void loadAppLovinRewarded4() {
        rewardedAd4.setListener(this);
        rewardedAd4.setRevenueListener(this);

        rewardedAd4.loadAd();
    }

    // show AppLovinRewarded
    public boolean showAppLovinRewarded() {
        // Any Throwable, including calling this before createAppLovinAds has assigned rewardedAd,
        // is reported as false, meaning no ad was shown.
        try {
            if (rewardedAd.isReady()) {
                rewardedAd.showAd();
                return true;
            } else {
                return false;
            }
        } catch (Throwable throwable) {
            return false;
        }
    }

    public boolean showAppLovinRewarded2() {
        try {
            if (rewardedAd2.isReady()) {
                rewardedAd2.showAd();
                return true;
            } else {
                return false;
            }
        } catch (Throwable throwable) {
            return false;
        }
    }

    public boolean showAppLovinRewarded3() {
        try {
            if (rewardedAd3.isReady()) {
                rewardedAd3.showAd();
                return true;
            } else {
                return false;
            }
        } catch (Throwable throwable) {
            return false;
        }
    }

    public boolean showAppLovinRewarded4() {
        try {
            if (rewardedAd4.isReady()) {
                rewardedAd4.showAd();
                return true;
            } else {
                return false;
            }
        } catch (Throwable throwable) {
            return false;
        }
    }


    // have AppLovinRewarded
    public boolean haveAppLovinVideo() {
        // True when either of the first two rewarded ads is loaded. It is false, with a log line,
        // while either instance has not been obtained yet, and also when any call throws.
        boolean appLovinRewardedReady = false;
        try {
            if (rewardedAd != null && rewardedAd2 != null) {

                appLovinRewardedReady = (rewardedAd.isReady()
                        || rewardedAd2.isReady()
                );
            } else {
                Loge("rewarded null");
            }
        } catch (Throwable throwable) {
        }

        return appLovinRewardedReady;
    }

    /**
     * Shows rewarded 1 if it is loaded and otherwise rewarded 2. The reward itself arrives later
     * through onUserRewarded, not through this method.
     */
    public void showVideoRewarded() {

        if (showAppLovinRewarded()) {
            Loge("rewarded 1");
        } else if (showAppLovinRewarded2()) {
            Loge("rewarded 2");
        }
    }


    ///////////////////////
    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {

        // Forwards every reward to the caller interface without checking which rewarded unit
        // produced it.
        iAppLovinAds.videoRewarded();
    }


    @Override
    public void onAdLoaded(MaxAd ad) {
        // A load of any unit resets the shared failure count, which gives further retries to units
        // that are still failing.
        retryAttempt = 0;


        // Each unit is checked in its own if rather than an else chain, so every branch whose
        // string equals the callback's unit id runs.
        if (interstitial1.equals(ad.getAdUnitId())) {
            isAppLovinIntLoaded = true;
            // Interstitial ad is ready to be shown. interstitialAd.isReady() will now return 'true'
            Loge("onAdLoaded: AppLovinInterstitial");
            Loge("eCPM: " + ad.getRevenue());

        }
        if (interstitial2.equals(ad.getAdUnitId())) {

            isAppLovinIntLoaded2 = true;
            // Interstitial ad is ready to be shown. interstitialAd.isReady() will now return 'true'
            Loge("onAdLoaded: AppLovinInterstitial2");
            Loge("eCPM2: " + ad.getRevenue());

        }

        if (rewardedVideo1.equals(ad.getAdUnitId())) {
            Loge("onAdLoaded: AppLovinRewarded");
            appLovinRewarded1 = true;
        }

        if (rewardedVideo2.equals(ad.getAdUnitId())) {
            Loge("onAdLoaded: AppLovinRewarded2");
            appLovinRewarded2 = true;
        }

    }

    @Override
    public void onAdDisplayed(MaxAd ad) {

        if (interstitial1.equals(ad.getAdUnitId())) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    darkBackground.setVisibility(View.VISIBLE);
                }
            });
            iAppLovinAds.nativeInterstitialOpen();
        }
        if (interstitial2.equals(ad.getAdUnitId())) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    darkBackground.setVisibility(View.VISIBLE);
                }
            });
            iAppLovinAds.nativeInterstitialOpen();
        }
        if (rewardedVideo1.equals(ad.getAdUnitId())) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    darkBackground.setVisibility(View.VISIBLE);
                }
            });

        }
        if (this.rewardedVideo2.equals(ad.getAdUnitId())) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    darkBackground.setVisibility(View.VISIBLE);
                }
            });

        }
    }

    @Override
    public void onAdHidden(MaxAd ad) {

        if (interstitial1.equals(ad.getAdUnitId())) {
            // Stores the closing time in milliseconds. This is the only place in the shown code
            // that writes AdManager.lasttime.
            AdManager.lasttime = System.currentTimeMillis();
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    darkBackground.setVisibility(View.GONE);
                }
            });
            iAppLovinAds.nativeInterstitialClose();

            loadAppLovinInterstitial();
        }

        if (interstitial2.equals(ad.getAdUnitId())) {
            AdManager.lasttime = System.currentTimeMillis();
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    darkBackground.setVisibility(View.GONE);
                }
            });
            iAppLovinAds.nativeInterstitialClose();

            loadAppLovinInterstitial2();
        }

        if (rewardedVideo1.equals(ad.getAdUnitId())) {
            rewardedAd.loadAd();
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    darkBackground.setVisibility(View.GONE);
                }
            });
        }

        if (this.rewardedVideo2.equals(ad.getAdUnitId())) {
            rewardedAd2.loadAd();
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    darkBackground.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        retryAttempt++;

        if (interstitial1.equals(adUnitId)) {
            isAppLovinIntLoaded = false;
            Loge("onAdLoadFailed: AppLovinInterstitial1");

        }

        if (interstitial2.equals(adUnitId)) {

            isAppLovinIntLoaded2 = false;
            Loge("onAdLoadFailed: AppLovinInterstitial2");

        }

        if (rewardedVideo1.equals(adUnitId)) {
            Loge("onAdLoadFailed: AppLovinRewarded");
            appLovinRewarded1 = false;
        }

        if (rewardedVideo2.equals(adUnitId)) {
            Loge("onAdLoadFailed: AppLovinRewarded2");
            appLovinRewarded2 = false;
        }

        if (retryAttempt < 7) {

            // Each failure posts its own runnable. Several failures within one minute therefore
            // lead to several reload passes.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (!isAppLovinIntLoaded) {
                        loadAppLovinInterstitial();
                    }
                    if (!isAppLovinIntLoaded2) {
                        loadAppLovinInterstitial2();
                    }
                    if (!appLovinRewarded1) {
                        rewardedAd.loadAd();
                    }
                    if (!appLovinRewarded2) {
                        rewardedAd2.loadAd();
                    }
                }
            }, 60000);
        }
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {

        if (interstitial1.equals(ad.getAdUnitId())) {
            loadAppLovinInterstitial();
        }

        if (interstitial2.equals(ad.getAdUnitId())) {
            loadAppLovinInterstitial2();
        }

        if (rewardedVideo1.equals(ad.getAdUnitId())) {
            rewardedAd.loadAd();
        }

        if (this.rewardedVideo2.equals(ad.getAdUnitId())) {
            rewardedAd2.loadAd();
        }
    }

    @Override
    public void onAdClicked(MaxAd ad) {

    }

    @Override
    public void onAdCollapsed(MaxAd ad) {

    }

    @Override
    public void onAdExpanded(MaxAd ad) {

    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {

    }

    /**
     * Written only by onAdLoaded and onAdLoadFailed, so a flag stays true after its ad is shown
     * and hidden until the next load result. The show methods check isReady() instead of these
     * flags.
     */
    private boolean isAppLovinIntLoaded = false;
    private boolean isAppLovinIntLoaded2 = false;
    private boolean isAppLovinIntLoaded3 = false;
    private boolean isAppLovinIntLoaded4 = false;

    /**
     * Counts only the first two native banners, which are the same two that showBanner tries.
     */
    public boolean haveAppLovinBanner() {
        return isNativeBannerLoaded || isNativeBannerLoaded2;
    }

    /**
     * Rejects the empty string and the exact strings "x", "XXX" and "xxx". The comparison is
     * case-sensitive, so a value such as "Xxx" passes.
     */
    private boolean isValidId(String adName) {
        if (adName.equals("") || adName.equals("x") || adName.equals("XXX") || adName.equals("xxx"))
            return false;
        return true;
    }

    /**
     * Writes every message at error level under one tag, so all of this class's log output can be
     * filtered together.
     */
    private void Loge(String log) {
        Log.e("loadAppLovinAds", log);
    }

    /**
     * Takes an event name and string parameters. showInterstitialWithPercentage calls it with
     * country, position and, for the show event, unit.
     */
    public void callFlurry(String analyticName, Map<String, String> alerts) {
    }


}
