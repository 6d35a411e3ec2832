/*
 * Manages LevelPlay rewarded ads in numbered slots, one per position in the ad id list, tracking
 * per slot whether a load is in flight and whether an ad is ready. createSlotIfAbsent builds each
 * ad with a listener that updates those flags, reloads after a close or failed display, and
 * forwards show, close, failure and reward events. A show token moves from activeShowToken to
 * displayedToken on display and to rewardedToken on reward, so a displayed show grants at most one
 * reward. show, loadIfNeeded, loadAllIfNeeded and forceReloadAllSlots do nothing while disabled or
 * while the activity is not alive.
 */
package ads.rewarded;

import ads.model.RewardedType;
import ads.utils.ActivityChecks;

import android.app.Activity;
import android.util.Log;

import com.gameanalytics.sdk.GameAnalytics;
import com.singular.sdk.Singular;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.rewarded.LevelPlayReward;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class RewardedAdLevelPlayProvider implements RewardedAdProvider {

    private static final String TAG = "RwdLP";

    private final Activity activity;

    /**
     * Keyed by slot index, the position of the ad's id in the list passed to loadAllIfNeeded or
     * forceReloadAllSlots.
     */
    private final Map<Integer, LevelPlayRewardedAd> ads = new ConcurrentHashMap<>();
    /**
     * inflight marks a load started and not yet answered; ready marks a loaded ad that has not
     * been displayed.
     */
    private final Map<Integer, Boolean> inflight = new ConcurrentHashMap<>();
    private final Map<Integer, Boolean> ready = new ConcurrentHashMap<>();

    /**
     * Per-slot show tokens: active while a show is pending or on screen, displayed once the ad
     * appeared, rewarded once its reward was granted; a token of 0 counts as no show.
     */
    private final Map<Integer, Long> activeShowToken = new ConcurrentHashMap<>();
    private final Map<Integer, Long> displayedToken = new ConcurrentHashMap<>();
    private final Map<Integer, Long> rewardedToken = new ConcurrentHashMap<>();

    private volatile boolean enabled;

    interface CallbackShown { void onShown(); }
    interface CallbackClosed { void onClosed(); }
    interface CallbackFailed { void onFailed(); }
    interface CallbackReward { void onReward(); }

    private final CallbackShown onShown;
    private final CallbackClosed onClosed;
    private final CallbackFailed onFailed;
    private final CallbackReward onReward;
    private final RewardedAdPaidReporter paid;

    RewardedAdLevelPlayProvider(Activity activity,
                                boolean enabled,
                                CallbackShown onShown,
                                CallbackClosed onClosed,
                                CallbackFailed onFailed,
                                CallbackReward onReward,
                                RewardedAdPaidReporter paid) {
        this.activity = activity;
        this.enabled = enabled;
        this.onShown = onShown;
        this.onClosed = onClosed;
        this.onFailed = onFailed;
        this.onReward = onReward;
        this.paid = paid;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public RewardedType type() {
        return RewardedType.LEVELPLAY;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean canAttempt(Integer index) {
        if (!enabled || !ActivityChecks.isAlive(activity)) return false;
        if (index != null) {
            // A slot that never loaded has no entry and counts as not ready.
            return Boolean.TRUE.equals(ready.get(index));
        }
        for (Boolean v : ready.values()) {
            if (Boolean.TRUE.equals(v)) return true;
        }
        return false;
    }

    @Override
    public boolean hasAnyReady() {
        return canAttempt(null);
    }

    @Override
    public boolean show(Integer index, long showToken) {
        if (!enabled || !ActivityChecks.isAlive(activity)) return false;

        Integer idx = null;
        LevelPlayRewardedAd ad = null;

        // With no index, the first ready slot in the map's iteration order is taken, which need
        // not be the lowest index; the scan runs over a snapshot.
        if (index == null) {
            for (Map.Entry<Integer, LevelPlayRewardedAd> e : new ArrayList<>(ads.entrySet())) {
                if (Boolean.TRUE.equals(ready.get(e.getKey()))) {
                    idx = e.getKey();
                    ad = e.getValue();
                    break;
                }
            }
        } else {
            idx = index;
            if (Boolean.TRUE.equals(ready.get(idx))) {
                ad = ads.get(idx);
            }
        }

        if (ad == null || idx == null) return false;

        final int finalIdx = idx;

        // The token is recorded before showAd because onAdDisplayed ignores displays without one;
        // clearing the earlier show's tokens keeps its late reward from being granted before this
        // show is displayed.
        activeShowToken.put(finalIdx, showToken);

        displayedToken.remove(finalIdx);
        rewardedToken.remove(finalIdx);

        try {
            // True only means the show was requested; ready stays set until onAdDisplayed clears
            // it, and the outcome arrives through the listener.
            ad.showAd(activity);
            return true;
        } catch (Throwable t) {
            activeShowToken.remove(finalIdx);
            Log.w(TAG, "showAd exception idx=" + finalIdx + ": " + t);
            return false;
        }
    }

    @Override
    public void loadIfNeeded(Integer index) {
        if (!enabled || !ActivityChecks.isAlive(activity)) return;
        // Only slots that already exist are loaded here; new slots come from loadAllIfNeeded or
        // forceReloadAllSlots.
        if (index != null) ensureSlot(index);
        else for (Integer i : new ArrayList<>(ads.keySet())) ensureSlot(i);
    }

    @Override
    public void loadAllIfNeeded(List<String> ids) {
        if (!enabled || ids == null || !ActivityChecks.isAlive(activity)) return;
        // Slot i follows list position i, so a null or empty id leaves a gap rather than shifting
        // later slots, and an existing slot keeps its ad even if the id at its position changed.
        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i);
            createSlotIfAbsent(i, id);
        }
    }

    void forceReloadAllSlots(List<String> ids) {
        if (!enabled || ids == null || !ActivityChecks.isAlive(activity)) return;

        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i);
            if (id == null || id.isEmpty()) continue;

            // Unlike ensureSlot, this reloads even a ready or loading slot and clears ready, so it
            // can't be shown until the new load reports back.
            LevelPlayRewardedAd ad = ads.get(i);
            if (ad != null) {
                inflight.put(i, true);
                ready.put(i, false);
                try {
                    ad.loadAd();
                } catch (Throwable ignored) {
                    inflight.put(i, false);
                }
            } else {
                createSlotIfAbsent(i, id);
            }
        }
    }

    @Override
    public void destroy() {
        // Once cleared, load, close and display-failure events from old ads fail the identity
        // check, and display and reward events find no token.
        ads.clear();
        inflight.clear();
        ready.clear();
        activeShowToken.clear();
        displayedToken.clear();
        rewardedToken.clear();
    }

    boolean debugCanAttempt(Integer index) {
        // Same readiness test as canAttempt, without the enabled and activity checks.
        if (index != null) return Boolean.TRUE.equals(ready.get(index));
        for (Boolean v : ready.values()) {
            if (Boolean.TRUE.equals(v)) return true;
        }
        return false;
    }

    private void ensureSlot(int idx) {
        LevelPlayRewardedAd ad = ads.get(idx);
        if (ad == null) return;
        // Skipping ready or loading slots avoids a duplicate loadAd on the same slot.
        if (Boolean.TRUE.equals(ready.get(idx)) || Boolean.TRUE.equals(inflight.get(idx))) return;
        inflight.put(idx, true);
        try {
            ad.loadAd();
        } catch (Throwable ignored) {
            // A load that throws clears inflight so a later call can retry.
            inflight.put(idx, false);
        }
    }

    void createSlotIfAbsent(final int idx, final String id) {
        if (!ActivityChecks.isAlive(activity)) return;
        if (id == null || id.isEmpty()) return;
        // An existing index is only loaded if needed, never rebuilt with the new id.
        if (ads.containsKey(idx)) {
            ensureSlot(idx);
            return;
        }

        final LevelPlayRewardedAd ad = new LevelPlayRewardedAd(id);
        ad.setListener(new LevelPlayRewardedAdListener() {
            @Override public void onAdLoaded(LevelPlayAdInfo adInfo) {
                // Events from an ad no longer stored at this index, whether replaced or cleared by
                // destroy, are ignored.
                if (ads.get(idx) != ad) return;
                inflight.put(idx, false);
                ready.put(idx, true);
                Log.d(TAG, "LOADED idx=" + idx);
            }

            @Override public void onAdLoadFailed(LevelPlayAdError error) {
                if (ads.get(idx) != ad) return;
                inflight.put(idx, false);
                ready.put(idx, false);
                Log.w(TAG, "LOAD_FAILED idx=" + idx + " code=" + error.getErrorCode());
            }

            @Override public void onAdDisplayed(LevelPlayAdInfo adInfo) {
                Long show = activeShowToken.get(idx);
                // Displays with no pending show, such as after a display failure or destroy, are
                // ignored.
                if (show == null || show == 0L) return;

                displayedToken.put(idx, show);
                // Clearing ready keeps the ad on screen from being chosen again before the reload
                // after close.
                ready.put(idx, false);

                // Revenue is reported only when positive, labelled USD with this slot's id.
                try { if (paid != null && adInfo.getRevenue() > 0) paid.onPaid("LevelPlay", "USD", adInfo.getRevenue(), id); } catch (Throwable ignored) {}
                try { onShown.onShown(); } catch (Throwable ignored) {}
                sendAnalytics("RewardedShowSuccefuly", "LevelPlay");
            }

            @Override public void onAdDisplayFailed(LevelPlayAdError error, LevelPlayAdInfo adInfo) {
                if (ads.get(idx) != ad) return;
                activeShowToken.remove(idx);
                displayedToken.remove(idx);
                rewardedToken.remove(idx);

                try { onFailed.onFailed(); } catch (Throwable ignored) {}

                // Marks the slot as loading before reloading, so ensureSlot won't start a second
                // load meanwhile.
                inflight.put(idx, true);
                try { ad.loadAd(); } catch (Throwable ignored) { inflight.put(idx, false); }
            }

            @Override public void onAdClicked(LevelPlayAdInfo adInfo) {}

            @Override public void onAdClosed(LevelPlayAdInfo adInfo) {
                if (ads.get(idx) != ad) return;
                // displayedToken is kept, so a reward that arrives after close still counts once.
                activeShowToken.remove(idx);

                try { onClosed.onClosed(); } catch (Throwable ignored) {}

                inflight.put(idx, true);
                // Reloading right after close refills the slot whose ready flag was cleared on
                // display.
                try { ad.loadAd(); } catch (Throwable ignored) { inflight.put(idx, false); }
            }

            @Override
            public void onAdRewarded(LevelPlayReward reward, LevelPlayAdInfo adInfo) {
                Long show = displayedToken.get(idx);
                if (show == null || show == 0L) return;

                // Grant the reward at most once per displayed show.
                if (show.equals(rewardedToken.get(idx))) return;

                // Example: show token 7 is displayed; the first reward stores 7 and grants; a
                // repeat callback finds 7 stored and returns; the next show clears both tokens, so
                // it needs its own display.
                rewardedToken.put(idx, show);

                try { onReward.onReward(); } catch (Throwable ignored) {}
                sendAnalytics("RewardedGranted", "LevelPlay");
            }

            @Override public void onAdInfoChanged(LevelPlayAdInfo adInfo) {}
        });

        ads.put(idx, ad);
        inflight.put(idx, true);

        try { ad.loadAd(); } catch (Throwable ignored) { inflight.put(idx, false); }
    }

    private void sendAnalytics(String event, String provider) {
        String finalEvent = event;
        if (provider != null && !provider.isEmpty()) {
            // For example, RewardedGranted with LevelPlay becomes RewardedGranted_LevelPlay; each
            // analytics call is guarded separately so one failing doesn't skip the other.
            finalEvent = event + "_" + provider;
        }
        try { GameAnalytics.addDesignEvent(finalEvent); } catch (Throwable ignored) {}
        try { Singular.event(finalEvent); } catch (Throwable ignored) {}
        Log.e("AdManagerAnalytics", "Rewarded: " + finalEvent);
    }
}
