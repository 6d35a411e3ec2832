/*
 * Serves AdMob rewarded video ads from numbered slots whose unit IDs come from
 * adIds.standardRewarded, each slot holding at most one loaded ad in ads. loadOneIfNeeded fills an
 * empty slot and marks it in inflight until the SDK result, handled on the UI thread, stores the
 * ad or schedules a retry. show takes the requested slot or the first loaded one and records the
 * caller's show token in activeShowToken. Every full-screen and reward callback checks that token,
 * so events from an older show fire no callbacks, and a dismiss or a failure to show empties the
 * slot and reloads it.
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
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAdEventCallback;
import com.singular.sdk.Singular;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class AdmobRewardedProvider implements RewardedProvider {

    interface CallbackReward {
        void onReward();
    }

    interface CallbackShown {
        void onShown();
    }

    interface CallbackClosed {
        void onClosed();
    }

    interface CallbackFailed {
        void onFailed();
    }

    interface CallbackReady {
        void onReady();
    }

    private final Activity activity;
    private final AdIds adIds;
    private volatile boolean enabled;

    /**
     * Slot index to a loaded, not yet shown ad; an entry being present is what canAttempt and show
     * treat as ready.
     */
    private final Map<Integer, RewardedAd> ads = new ConcurrentHashMap<>();
    /**
     * Start time of the latest load per slot, compared with minIntervalMs in loadOneIfNeeded.
     */
    private final Map<Integer, Long> lastLoad = new ConcurrentHashMap<>();
    /**
     * True while a load for the slot is pending, so a second request for that slot is ignored.
     */
    private final Map<Integer, Boolean> inflight = new ConcurrentHashMap<>();

    /**
     * Show token that currently owns each slot; a callback whose captured token differs is treated
     * as stale.
     */
    private final Map<Integer, Long> activeShowToken = new ConcurrentHashMap<>();
    /**
     * Show token already rewarded per slot, so onReward fires at most once for a show.
     */
    private final Map<Integer, Long> rewardedToken = new ConcurrentHashMap<>();

    private final CallbackShown onShown;
    private final CallbackClosed onClosed;
    private final CallbackFailed onFailed;
    private final CallbackReward onReward;
    private final RewardedPaidReporter paid;
    private final CallbackReady onReady;

    AdmobRewardedProvider(Activity activity, AdIds adIds, boolean enabled,
                          CallbackShown onShown,
                          CallbackClosed onClosed,
                          CallbackFailed onFailed,
                          CallbackReward onReward,
                          RewardedPaidReporter paid,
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
    public boolean canAttempt(Integer index) {
        if (!enabled) return false;
        // A given index counts only if that slot's own ad is loaded; null asks about any slot,
        // scanning a copy of the values.
        if (index != null) return ads.get(index) != null;
        for (RewardedAd ad : new ArrayList<>(ads.values())) if (ad != null) return true;
        return false;
    }

    @Override
    public boolean hasAnyReady() {
        return canAttempt(null);
    }

    @Override
    public boolean show(Integer index, long showToken) {
        if (!enabled) return false;
        if (!ActivityChecks.isAlive(activity)) return false;

        RewardedAd ad = null;
        Integer slot = index;

        if (slot != null) ad = ads.get(slot);
        // Falls back to the lowest-numbered loaded slot when the index is null or its slot is
        // empty, e.g. index 2 empty with slot 1 loaded shows slot 1.
        if (ad == null) {
            for (int i = 0; i < adIds.standardRewarded.size(); i++) {
                RewardedAd a = ads.get(i);
                if (a != null) {
                    slot = i;
                    ad = a;
                    break;
                }
            }
        }
        if (ad == null || slot == null) return false;

        // Used only for paid-event reporting; null when the slot lies outside the unit ID list.
        String unitId = (slot >= 0 && slot < adIds.standardRewarded.size()) ? adIds.standardRewarded.get(slot) : null;

        // The slot is claimed for this token before showing, and any earlier reward marker is
        // cleared so this show's reward is not mistaken for a duplicate.
        activeShowToken.put(slot, showToken);
        rewardedToken.remove(slot);

        final int finalSlot = slot;

        ad.setAdEventCallback(new RewardedAdEventCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                Long active = activeShowToken.get(finalSlot);
                // A stale event, from a show whose token was replaced or cleared, only drops the
                // ad and token without notifying anyone.
                if (active == null || !active.equals(showToken)) {
                    ads.remove(finalSlot);
                    activeShowToken.remove(finalSlot);
                    return;
                }

                // Removing the ad once shown keeps it from being shown twice; the token stays so
                // the reward and dismiss callbacks still match.
                ads.remove(finalSlot);
                try { onShown.onShown(); } catch (Throwable ignored) {}
                sendAnalytics("RewardedShowSuccefuly", "AdMob");
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                Long active = activeShowToken.get(finalSlot);
                if (active == null || !active.equals(showToken)) {
                    ads.remove(finalSlot);
                    activeShowToken.remove(finalSlot);
                    return;
                }

                // Dismissal releases the slot and then reloads it; loadIfNeeded rechecks enabled
                // and the activity first.
                ads.remove(finalSlot);
                activeShowToken.remove(finalSlot);

                try { onClosed.onClosed(); } catch (Throwable ignored) {}
                loadIfNeeded(finalSlot);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(FullScreenContentError adError) {
                Long active = activeShowToken.get(finalSlot);
                if (active == null || !active.equals(showToken)) {
                    ads.remove(finalSlot);
                    activeShowToken.remove(finalSlot);
                    return;
                }

                ads.remove(finalSlot);
                activeShowToken.remove(finalSlot);
                // The reward marker is cleared too, since a show that failed grants nothing.
                rewardedToken.remove(finalSlot);

                try { onFailed.onFailed(); } catch (Throwable ignored) {}
                loadIfNeeded(finalSlot);
            }

            @Override
            public void onAdImpression() {
                // no-op
            }

            @Override
            public void onAdClicked() {
                // no-op
            }

            @Override
            public void onAdPaid(AdValue adValue) {
                try {
                    // Converts micros to currency units, e.g. 1_500_000 micros gives 1.5; a
                    // missing currency is reported as USD and zero values are not reported.
                    double value = adValue.getValueMicros() / 1_000_000.0;
                    String cur = adValue.getCurrencyCode();
                    if (cur == null || cur.isEmpty()) cur = "USD";

                    if (paid != null && value > 0d) {
                        paid.onPaid("AdMob", cur, value, unitId);
                    }
                } catch (Throwable ignored) {}
            }
        });

        try {
            ad.show(activity, rewardItem -> {
                Long active = activeShowToken.get(finalSlot);
                if (active == null || !active.equals(showToken)) return;

                Long already = rewardedToken.get(finalSlot);
                if (already != null && already.equals(showToken)) return;

                rewardedToken.put(finalSlot, showToken);
                try { onReward.onReward(); } catch (Throwable ignored) {}
                sendAnalytics("RewardedGranted", "AdMob");
            });
            // True means only that the show started; its outcome arrives through the callbacks
            // above.
            return true;
        } catch (Throwable t) {
            // If show throws, the token is released so the slot can be shown again; the ad itself
            // stays in ads.
            activeShowToken.remove(slot);
            rewardedToken.remove(slot);
            return false;
        }
    }

    @Override
    public void loadIfNeeded(Integer index) {
        if (!enabled) return;
        if (!ActivityChecks.isAlive(activity)) return;

        // Null means every configured slot.
        if (index == null) {
            for (int i = 0; i < adIds.standardRewarded.size(); i++) {
                loadOneIfNeeded(i, 0L);
            }
        } else {
            loadOneIfNeeded(index, 0L);
        }
    }

    @Override
    public void loadAllIfNeeded(List<String> adUnitIds) {
        if (!enabled) return;
        if (adUnitIds == null) return;

        // Only the size of adUnitIds is used; each index loads its unit ID from
        // adIds.standardRewarded, and indexes beyond that list are dropped by the range check in
        // loadOneIfNeeded.
        for (int i = 0; i < adUnitIds.size(); i++) {
            loadOneIfNeeded(i, 0L);
        }
    }

    /**
     * Starts at most one load per slot, returning early when disabled, out of range, the unit ID
     * is blank, an ad is already loaded or a load is pending.
     */
    private void loadOneIfNeeded(final int index, long minIntervalMs) {
        if (!enabled) return;
        if (!ActivityChecks.isAlive(activity)) return;

        if (index < 0 || index >= adIds.standardRewarded.size()) return;

        String adUnitId = adIds.standardRewarded.get(index);
        if (adUnitId == null || adUnitId.isEmpty()) return;

        if (ads.get(index) != null) return;
        if (Boolean.TRUE.equals(inflight.get(index))) return;

        long now = System.currentTimeMillis();
        long last = lastLoad.get(index) == null ? 0L : lastLoad.get(index);
        // Skips the load if the previous one began less than minIntervalMs ago; every call here
        // passes 0.
        if (now - last < minIntervalMs) return;

        // Marked pending before the asynchronous load starts so overlapping calls for this slot
        // return early.
        inflight.put(index, true);
        lastLoad.put(index, now);

        try {
            RewardedAd.load(new AdRequest.Builder(adUnitId).build(), new AdLoadCallback<RewardedAd>() {
                @Override
                public void onAdLoaded(RewardedAd ad) {
                    activity.runOnUiThread(() -> {
                        inflight.put(index, false);
                        ads.put(index, ad);
                        // onReady runs after the ad is stored, so a listener calling canAttempt
                        // already sees it.
                        try { if (onReady != null) onReady.onReady(); } catch (Throwable ignored) {}
                    });
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    activity.runOnUiThread(() -> {
                        inflight.put(index, false);
                        ads.remove(index);

                        if (!ActivityChecks.isAlive(activity)) return;
                        if (!enabled) return;

                        // Retries the same slot 5000 ms later on the main looper and keeps doing
                        // so after each failure while the activity is alive and the provider
                        // enabled, each retry passing all checks again.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> loadOneIfNeeded(index, 0L), 5000L);
                    });
                }
            });
        } catch (Throwable t) {
            // A synchronous throw clears the pending flag so later calls can load again; no
            // delayed retry is scheduled here.
            inflight.put(index, false);
            ads.remove(index);
        }
    }

    /**
     * The same readiness test as canAttempt without the enabled check.
     */
    boolean debugCanAttempt(Integer index) {
        if (index != null) return ads.get(index) != null;
        for (RewardedAd ad : new ArrayList<>(ads.values())) if (ad != null) return true;
        return false;
    }

    void debugLoadIfNeeded(Integer index) {
        if (!ActivityChecks.isAlive(activity)) return;

        if (index != null) {
            debugLoadOne(index);
            return;
        }

        for (int i = 0; i < adIds.standardRewarded.size(); i++) {
            debugLoadOne(i);
        }
    }

    /**
     * Like loadOneIfNeeded but ignoring enabled and the interval, with no retry after failure and
     * no onReady call.
     */
    private void debugLoadOne(final int index) {
        if (!ActivityChecks.isAlive(activity)) return;
        if (index < 0 || index >= adIds.standardRewarded.size()) return;

        String adUnitId = adIds.standardRewarded.get(index);
        if (adUnitId == null || adUnitId.isEmpty()) return;
        if (ads.containsKey(index)) return;
        if (Boolean.TRUE.equals(inflight.get(index))) return;

        inflight.put(index, true);
        lastLoad.put(index, System.currentTimeMillis());

        try {
            RewardedAd.load(new AdRequest.Builder(adUnitId).build(), new AdLoadCallback<RewardedAd>() {
                @Override
                public void onAdLoaded(RewardedAd ad) {
                    activity.runOnUiThread(() -> {
                        inflight.put(index, false);
                        if (ad != null) ads.put(index, ad);
                    });
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    activity.runOnUiThread(() -> {
                        inflight.put(index, false);
                        ads.remove(index);
                    });
                }
            });
        } catch (Throwable t) {
            inflight.put(index, false);
            ads.remove(index);
        }
    }

    boolean debugShow(Integer index, long showToken) {
        if (!ActivityChecks.isAlive(activity)) return false;

        // Forces the provider on for the show; the previous value is restored only when show
        // fails, so after a successful debug show the provider stays enabled.
        boolean prevEnabled = enabled;
        enabled = true;

        boolean ok = show(index, showToken);
        if (!ok) enabled = prevEnabled;
        return ok;
    }

    @Override
    public void destroy() {
        // Empties all slots and tokens, so a later callback from an earlier show finds no token
        // and only removes entries.
        ads.clear();
        inflight.clear();
        lastLoad.clear();
        activeShowToken.clear();
        rewardedToken.clear();
    }

    private void sendAnalytics(String eventName, String network) {
        String finalEvent = eventName;
        // Appends the network as a suffix, e.g. RewardedGranted with AdMob gives
        // RewardedGranted_AdMob; each sink has its own try so one failing does not stop the other.
        if (network != null && !network.isEmpty()) finalEvent = eventName + "_" + network;

        try { GameAnalytics.addDesignEvent(finalEvent); } catch (Throwable t) { Log.w("AdManagerAnalytics", "GA event error: " + t); }
        try { Singular.event(finalEvent); } catch (Throwable t) { Log.w("AdManagerAnalytics", "Singular event error: " + t); }
        Log.e("AdManagerAnalytics", "Rewarded: " + finalEvent);
    }
}
