/*
 * Loads and shows AdMob rewarded ads, keyed by each unit's index in adIds.standardRewarded.
 * loadOneIfNeeded fills rewardedAds one index at a time, uses inflight to block duplicate
 * requests, and retries after a failed load. show picks a loaded ad, ties its callbacks to a show
 * token from the caller, and passes shown, closed, failed and reward events to the constructor
 * callbacks. activeShowToken makes callbacks from an older show be ignored, and rewardedToken
 * stops a reward being granted twice for one token. The debug methods load and show without
 * checking the enabled flag.
 */
package ads.rewarded;

import ads.AdIds;
import ads.model.RewardedType;
import ads.utils.ActivityChecks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.gameanalytics.sdk.GameAnalytics;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.singular.sdk.Singular;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class RewardedAdAdmobProvider implements RewardedAdProvider {

    private static final String TAG = "RwdAdMob";
    private static final long RETRY_DELAY_MS = 5_000L;

    interface CallbackShown { void onShown(); }
    interface CallbackClosed { void onClosed(); }
    interface CallbackFailed { void onFailed(); }
    interface CallbackReward { void onReward(); }
    interface CallbackReady { void onReady(); }

    private final Activity activity;
    private final AdIds adIds;
    /**
     * The field is volatile so a change made through setEnabled is seen by later load callbacks
     * and retries.
     */
    private volatile boolean enabled;

    /**
     * Maps each index to an ad that is loaded but not yet shown. The entry is removed when the ad
     * shows, fails to show or fails to load.
     */
    private final Map<Integer, RewardedAd> rewardedAds = new ConcurrentHashMap<>();
    /**
     * Maps each index to the start time of its last load request, in epoch milliseconds.
     */
    private final Map<Integer, Long> lastLoad = new ConcurrentHashMap<>();
    /**
     * Maps each index to whether a load request is outstanding; true blocks a second request for
     * that index.
     */
    private final Map<Integer, Boolean> inflight = new ConcurrentHashMap<>();

    /**
     * Maps each index to the token of the show whose callbacks are currently bound to that ad.
     */
    private final Map<Integer, Long> activeShowToken = new ConcurrentHashMap<>();
    /**
     * Maps each index to the show token whose reward has already been granted.
     */
    private final Map<Integer, Long> rewardedToken = new ConcurrentHashMap<>();

    private final CallbackShown onShown;
    private final CallbackClosed onClosed;
    private final CallbackFailed onFailed;
    private final CallbackReward onReward;
    private final RewardedAdPaidReporter paid;
    private final CallbackReady onReady;

    RewardedAdAdmobProvider(Activity activity,
                            AdIds adIds,
                            boolean enabled,
                            CallbackShown onShown,
                            CallbackClosed onClosed,
                            CallbackFailed onFailed,
                            CallbackReward onReward,
                            RewardedAdPaidReporter paid,
                            CallbackReady onReady) {
        this.activity = activity;
        this.adIds = adIds;
        this.enabled = enabled;
        this.onShown = onShown;
        this.onClosed = onClosed;
        this.onFailed = onFailed;
        this.onReward = onReward;
        this.paid = paid;
        this.onReady = onReady;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public RewardedType type() {
        return RewardedType.VIDEO;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean canAttempt(Integer idx) {
        if (!enabled) return false;
        if (idx != null) {
            // With an index, only that slot counts. Unlike show, it does not fall back to other
            // indices.
            return rewardedAds.get(idx) != null;
        }
        for (RewardedAd ad : new ArrayList<>(rewardedAds.values())) {
            if (ad != null) return true;
        }
        return false;
    }

    @Override
    public boolean hasAnyReady() {
        return canAttempt(null);
    }

    @Override
    public boolean show(Integer idx, long showToken) {
        if (!enabled || !ActivityChecks.isAlive(activity)) {
            return false;
        }

        RewardedAd ad = null;
        Integer key = null;
        if (idx != null) {
            ad = rewardedAds.get(idx);
            key = idx;
        }
        // If the requested index has no ad, or idx is null, show takes the lowest index of
        // standardRewarded that holds an ad. With idx 2 empty and index 0 loaded, index 0 is
        // shown.
        if (ad == null) {
            for (int i = 0; i < adIds.standardRewarded.size(); i++) {
                RewardedAd candidate = rewardedAds.get(i);
                if (candidate != null) {
                    ad = candidate;
                    key = i;
                    break;
                }
            }
        }
        if (ad == null || key == null) {
            return false;
        }

        final int keyV = key;
        // The token is recorded before the callbacks are attached so each callback can compare
        // against it. A later show on the same key replaces it, which makes the older callbacks
        // stale.
        activeShowToken.put(keyV, showToken);
        // Clears any earlier grant so this new token can earn a reward.
        rewardedToken.remove(keyV);
        try {
            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    Long active = activeShowToken.get(keyV);
                    // A callback from an older show only drops the ad and the token, without
                    // notifying any listener.
                    if (active == null || !active.equals(showToken)) {
                        rewardedAds.remove(keyV);
                        activeShowToken.remove(keyV);
                        return;
                    }
                    // The slot is emptied now so the ad cannot be picked again. activeShowToken is
                    // kept so the reward and dismiss callbacks still match.
                    rewardedAds.remove(keyV);
                    try { onShown.onShown(); } catch (Throwable ignored) {}
                    sendAnalytics("RewardedShowSuccefuly", "AdMob");
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    Long active = activeShowToken.get(keyV);
                    if (active == null || !active.equals(showToken)) {
                        rewardedAds.remove(keyV);
                        activeShowToken.remove(keyV);
                        return;
                    }
                    rewardedAds.remove(keyV);
                    activeShowToken.remove(keyV);
                    try { onClosed.onClosed(); } catch (Throwable ignored) {}
                    // Closing the ad starts a fresh load for the same index.
                    loadIfNeeded(keyV);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError error) {
                    Long active = activeShowToken.get(keyV);
                    if (active == null || !active.equals(showToken)) {
                        rewardedAds.remove(keyV);
                        activeShowToken.remove(keyV);
                        return;
                    }
                    rewardedAds.remove(keyV);
                    activeShowToken.remove(keyV);
                    // Unlike dismissal, a failed show also clears the reward record.
                    rewardedToken.remove(keyV);
                    try { onFailed.onFailed(); } catch (Throwable ignored) {}
                    loadIfNeeded(keyV);
                }
            });
        } catch (Throwable ignored) {
        }

        try {
            ad.show(activity, rewardItem -> {
                Long active = activeShowToken.get(keyV);
                // A reward from a stale show is ignored.
                if (active == null || !active.equals(showToken)) return;
                Long granted = rewardedToken.get(keyV);
                // A second reward callback for the same token is dropped, so onReward fires at
                // most once per show token.
                if (granted != null && granted.equals(showToken)) return;
                rewardedToken.put(keyV, showToken);
                try { onReward.onReward(); } catch (Throwable ignored) {}
                sendAnalytics("RewardedGranted", "AdMob");
            });
            return true;
        } catch (Throwable t) {
            // If show throws, the tokens are cleared but the ad stays in rewardedAds for another
            // attempt.
            activeShowToken.remove(keyV);
            rewardedToken.remove(keyV);
            return false;
        }
    }

    @Override
    public void loadIfNeeded(Integer idx) {
        if (!enabled || !ActivityChecks.isAlive(activity)) return;
        if (idx == null) {
            // A null index requests every configured unit.
            for (int i = 0; i < adIds.standardRewarded.size(); i++) {
                loadOneIfNeeded(i, 0L);
            }
        } else {
            loadOneIfNeeded(idx, 0L);
        }
    }

    @Override
    public void loadAllIfNeeded(List<String> adUnits) {
        // Only the size of adUnits is used; the unit ids come from adIds.standardRewarded, and
        // loadOneIfNeeded skips indices past that list.
        if (!enabled || adUnits == null) return;
        for (int i = 0; i < adUnits.size(); i++) {
            loadOneIfNeeded(i, 0L);
        }
    }

    @Override
    public void destroy() {
        // Only references and bookkeeping are dropped. Requests already started can still complete
        // and store their ad afterwards.
        rewardedAds.clear();
        inflight.clear();
        lastLoad.clear();
        activeShowToken.clear();
        rewardedToken.clear();
    }

    // Ignora o flag enabled.
    boolean debugCanAttempt(Integer idx) {
        if (idx != null) {
            return rewardedAds.get(idx) != null;
        }
        for (RewardedAd ad : new ArrayList<>(rewardedAds.values())) {
            if (ad != null) return true;
        }
        return false;
    }

    void debugLoadIfNeeded(Integer idx) {
        if (!ActivityChecks.isAlive(activity)) return;
        if (idx != null) {
            // Loads through debugLoadOne, which has no enabled check, no retry, no paid listener
            // and no onReady call.
            debugLoadOne(idx);
        } else {
            for (int i = 0; i < adIds.standardRewarded.size(); i++) {
                debugLoadOne(i);
            }
        }
    }

    boolean debugShow(Integer idx, long showToken) {
        if (!ActivityChecks.isAlive(activity)) return false;
        boolean prev = enabled;
        // show checks enabled, so it is forced to true for this call. On failure the previous
        // value is restored; on success it stays true.
        enabled = true;
        boolean ok = show(idx, showToken);
        if (!ok) {
            enabled = prev;
        }
        return ok;
    }

    private void loadOneIfNeeded(int idx, long minInterval) {
        if (!enabled || !ActivityChecks.isAlive(activity)) return;
        if (idx < 0 || idx >= adIds.standardRewarded.size()) return;
        final String unitId = adIds.standardRewarded.get(idx);
        if (unitId == null || unitId.isEmpty()) return;
        // An index that already holds a ready ad is not reloaded.
        if (rewardedAds.get(idx) != null) return;
        if (Boolean.TRUE.equals(inflight.get(idx))) return;

        long now = System.currentTimeMillis();
        long last = lastLoad.getOrDefault(idx, 0L);
        // Every caller here passes 0, so this check only blocks if the clock moves backwards.
        if (now - last < minInterval) return;

        // Both maps are set before the request, so another call made during loading returns early.
        inflight.put(idx, true);
        lastLoad.put(idx, now);

        try {
            RewardedAd.load(activity, unitId, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(RewardedAd ad) {
                    // Clearing inflight lets later loads for this index proceed.
                    inflight.put(idx, false);
                    if (ad != null) {
                        try {
                            ad.setOnPaidEventListener(adValue -> {
                                try {
                                    double value = adValue.getValueMicros() / 1_000_000.0;
                                    String currency = adValue.getCurrencyCode();
                                    // Only positive revenue is reported, tagged with the unit id
                                    // that produced it; the currency is passed through as
                                    // received.
                                    if (paid != null && value > 0) {
                                        paid.onPaid("AdMob", currency, value, unitId);
                                    }
                                } catch (Throwable ignored) {
                                }
                            });
                        } catch (Throwable ignored) {
                        }
                        // The ad is stored only after its paid listener has been attached.
                        rewardedAds.put(idx, ad);
                    }
                    try {
                        // onReady fires on every successful load callback, even when the ad is
                        // null.
                        if (onReady != null) onReady.onReady();
                    } catch (Throwable ignored) {}
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    inflight.put(idx, false);
                    rewardedAds.remove(idx);
                    if (ActivityChecks.isAlive(activity) && enabled) {
                        // Retries the same index after 5 seconds. The retry re-checks enabled, the
                        // activity and inflight, so a disabled provider stops retrying.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            loadOneIfNeeded(idx, 0L);
                        }, RETRY_DELAY_MS);
                    }
                }
            });
        } catch (Throwable t) {
            // A synchronous failure from load resets the state and does not schedule a retry.
            inflight.put(idx, false);
            rewardedAds.remove(idx);
        }
    }

    private void debugLoadOne(int idx) {
        if (!ActivityChecks.isAlive(activity)) return;
        if (idx < 0 || idx >= adIds.standardRewarded.size()) return;
        final String unitId = adIds.standardRewarded.get(idx);
        if (unitId == null || unitId.isEmpty()) return;
        // containsKey works the same as a null check here, because a ConcurrentHashMap cannot hold
        // null values.
        if (rewardedAds.containsKey(idx)) return;
        if (Boolean.TRUE.equals(inflight.get(idx))) return;

        inflight.put(idx, true);
        lastLoad.put(idx, System.currentTimeMillis());

        try {
            RewardedAd.load(activity, unitId, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(RewardedAd ad) {
                    inflight.put(idx, false);
                    if (ad != null) {
                        rewardedAds.put(idx, ad);
                    }
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    inflight.put(idx, false);
                    rewardedAds.remove(idx);
                }
            });
        } catch (Throwable t) {
            inflight.put(idx, false);
            rewardedAds.remove(idx);
        }
    }

    private void sendAnalytics(String eventName, String network) {
        String finalName = eventName;
        if (network != null && !network.isEmpty()) {
            // With network "AdMob", RewardedGranted becomes RewardedGranted_AdMob.
            finalName = eventName + "_" + network;
        }
        try {
            // Each reporter is wrapped on its own, so a failure in one does not skip the other.
            GameAnalytics.addDesignEvent(finalName);
        } catch (Throwable t) {
            Log.w(TAG, "GA: " + t);
        }
        try {
            Singular.event(finalName);
        } catch (Throwable t) {
            Log.w(TAG, "Singular: " + t);
        }
        Log.e("AdManagerAnalytics", "Rewarded: " + finalName);
    }
}
