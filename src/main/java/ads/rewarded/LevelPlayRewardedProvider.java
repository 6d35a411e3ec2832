/*
 * Wraps LevelPlay rewarded ads in slots numbered by index, each holding one LevelPlayRewardedAd
 * whose listener updates shared per-slot maps for in-flight loads, readiness and show tokens.
 * Slots are created from a list of ad unit ids and start loading at once, and they reload after
 * every close or display failure. show picks a ready slot and binds the caller's token to it; the
 * token then moves from display to reward so a duplicate reward callback is ignored. Display also
 * reports revenue, and display and reward each send a design event to GameAnalytics and Singular.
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

/** LevelPlay mediation wrapper for rewarded (slot-indexed). */
final class LevelPlayRewardedProvider implements RewardedProvider {

    // per-slot ad instances and load state
    private final Map<Integer, LevelPlayRewardedAd> ads = new ConcurrentHashMap<>();
    /**
     * True while a loadAd call is pending for the slot; set back to false on the load result or
     * when loadAd throws.
     */
    private final Map<Integer, Boolean> inflight = new ConcurrentHashMap<>();
    /**
     * Set to true only by onAdLoaded of the slot's current instance, and cleared on display,
     * forced reload or load failure; canAttempt and show go only by this map.
     */
    private final Map<Integer, Boolean> ready    = new ConcurrentHashMap<>();

    // null or 0 == no active token
    private final Map<Integer, Long> activeShowToken = new ConcurrentHashMap<>();
    /**
     * Token flow: show() sets activeShowToken. onAdDisplayed copies it to displayedToken.
     * onAdRewarded records it in rewardedToken so the reward fires once per token. Display failure
     * clears all three; show() clears them for the next show.
     */
    private final Map<Integer, Long> displayedToken  = new ConcurrentHashMap<>();
    /**
     * Holds the token already rewarded for each slot, which onAdRewarded compares against.
     */
    private final Map<Integer, Long> rewardedToken   = new ConcurrentHashMap<>();

    private final Activity activity;
    /**
     * Volatile because callers may toggle it from another thread; when false, every public entry
     * point does nothing or returns false.
     */
    private volatile boolean enabled;

    /**
     * The four callbacks are called from the ad listener, and any exception they throw is
     * swallowed.
     */
    private final CallbackShown onShown;
    private final CallbackClosed onClosed;
    private final CallbackFailed onFailed;
    private final CallbackReward onReward;

    /**
     * May be null, in which case revenue is not reported.
     */
    private final RewardedPaidReporter paid;

    interface CallbackShown  { void onShown(); }
    interface CallbackClosed { void onClosed(); }
    interface CallbackFailed { void onFailed(); }
    interface CallbackReward { void onReward(); }

    /**
     * Nothing loads until loadAllIfNeeded or forceReloadAllSlots creates slots.
     */
    LevelPlayRewardedProvider(
            Activity activity,
            boolean enabled,
            CallbackShown onShown,
            CallbackClosed onClosed,
            CallbackFailed onFailed,
            CallbackReward onReward,
            RewardedPaidReporter paid
    ) {
        this.activity = activity;
        this.enabled = enabled;
        this.onShown = onShown;
        this.onClosed = onClosed;
        this.onFailed = onFailed;
        this.onReward = onReward;
        this.paid = paid;
    }

    /**
     * Turning this off only gates later calls; loads and shows already under way continue.
     */
    void setEnabled(boolean enabled) { this.enabled = enabled; }

    @Override public RewardedType type() { return RewardedType.LEVELPLAY; }
    @Override public boolean isEnabled() { return enabled; }

    @Override
    public boolean canAttempt(Integer slot) {
        if (!enabled) return false;
        if (!ActivityChecks.isAlive(activity)) return false;

        if (slot != null) {
            return Boolean.TRUE.equals(ready.get(slot));
        }

        // slot == null -> true if ANY slot ready
        for (Map.Entry<Integer, Boolean> e : ready.entrySet()) {
            // ConcurrentHashMap iteration order is unspecified, so any ready slot is enough.
            if (Boolean.TRUE.equals(e.getValue())) return true;
        }
        return false;
    }

    @Override
    public boolean hasAnyReady() {
        return canAttempt(null);
    }

    @Override
    public boolean show(Integer slot, long showToken) {
        if (!enabled) return false;
        if (!ActivityChecks.isAlive(activity)) return false;

        LevelPlayRewardedAd chosen = null;
        Integer usedIdx = null;

        if (slot == null) {
            // Iterates over a snapshot and takes the first ready slot in the map's own order, not
            // by index.
            ArrayList<Map.Entry<Integer, LevelPlayRewardedAd>> snap =
                    new ArrayList<>(ads.entrySet());
            for (Map.Entry<Integer, LevelPlayRewardedAd> e : snap) {
                if (Boolean.TRUE.equals(ready.get(e.getKey()))) {
                    usedIdx = e.getKey();
                    chosen = e.getValue();
                    break;
                }
            }
        } else {
            if (Boolean.TRUE.equals(ready.get(slot))) {
                usedIdx = slot;
                chosen = ads.get(slot);
            }
        }

        // Returns false without touching the tokens of any slot.
        if (chosen == null || usedIdx == null) {
            return false;
        }

        // bind token for the entire show session
        activeShowToken.put(usedIdx, showToken);
        displayedToken.remove(usedIdx);
        rewardedToken.remove(usedIdx);

        try {
            // Shows on the provider's activity; true only means showAd was called, and the outcome
            // comes later through onShown or onFailed. If it throws, the token is removed so later
            // callbacks ignore this show.
            chosen.showAd(activity);
            return true;
        } catch (Throwable t) {
            activeShowToken.remove(usedIdx);
            Log.w("LPRewarded", "showAd exception idx=" + usedIdx + ": " + t);
            return false;
        }
    }

    @Override
    public void loadIfNeeded(Integer slot) {
        if (!enabled) return;
        if (!ActivityChecks.isAlive(activity)) return;

        if (slot != null) {
            ensureSlot(slot);
            return;
        }

        // Loads only slots that already exist; new slots are not created here.
        ArrayList<Integer> snap = new ArrayList<>(ads.keySet());
        for (Integer i : snap) ensureSlot(i);
    }

    /** Pre-create/load one slot per list position. */
    @Override
    public void loadAllIfNeeded(List<String> slotIdsByIndex) {
        if (!enabled) return;
        if (slotIdsByIndex == null) return;
        if (!ActivityChecks.isAlive(activity)) return;

        // The list position becomes the slot index, for example ["a", "b"] gives slots 0 and 1. An
        // existing slot keeps its instance even if the id at that position has changed.
        for (int i = 0; i < slotIdsByIndex.size(); i++) {
            createSlotIfAbsent(i, slotIdsByIndex.get(i));
        }
    }

    /** Reload existing slots and create missing ones. */
    void forceReloadAllSlots(List<String> slotIds) {
        if (!enabled) return;
        if (slotIds == null) return;
        if (!ActivityChecks.isAlive(activity)) return;

        // Reloads even ready slots; ready is set to false first, so the slot cannot be shown while
        // it reloads.
        for (int i = 0; i < slotIds.size(); i++) {
            String sid = slotIds.get(i);
            if (sid == null || sid.isEmpty()) continue;

            LevelPlayRewardedAd ad = ads.get(i);
            if (ad != null) {
                // Keep instance; just reload.
                inflight.put(i, true);
                ready.put(i, false);
                try { ad.loadAd(); } catch (Throwable ignored) { inflight.put(i, false); }
            } else {
                createSlotIfAbsent(i, sid);
            }
        }
    }

    @Override
    public void destroy() {
        // Clears only the maps, so load, failure and close callbacks from old instances fail the
        // ads.get(i) != ad check, and with the token maps empty, display and reward callbacks
        // return early.
        ads.clear();
        inflight.clear();
        ready.clear();
        activeShowToken.clear();
        displayedToken.clear();
        rewardedToken.clear();
    }

    /* ------------------------ internal helpers ------------------------ */

    private void ensureSlot(int i) {
        LevelPlayRewardedAd ad = ads.get(i);
        // An unknown slot is not created here.
        if (ad == null) return;
        if (Boolean.TRUE.equals(ready.get(i))) return;
        if (Boolean.TRUE.equals(inflight.get(i))) return;

        // Marked before loadAd; if loadAd throws, the mark is reset so the next call can retry.
        inflight.put(i, true);
        try { ad.loadAd(); } catch (Throwable t) { inflight.put(i, false); }
    }

    void createSlotIfAbsent(int i, String slotId) {
        if (!ActivityChecks.isAlive(activity)) return;
        if (slotId == null || slotId.isEmpty()) return;
        // An existing slot is never replaced, even when a different id is passed for the same
        // index.
        if (ads.containsKey(i)) {
            ensureSlot(i);
            return;
        }

        // The listener captures i and ad, and the identity checks below drop callbacks from an
        // instance that is no longer in the map.
        final LevelPlayRewardedAd ad = new LevelPlayRewardedAd(slotId);
        ad.setListener(new LevelPlayRewardedAdListener() {

            @Override public void onAdRewarded(LevelPlayReward reward, LevelPlayAdInfo info) {
                Long tShow = displayedToken.get(i);
                // A reward counts only after a display was recorded for the slot; a token of 0 is
                // treated as none.
                if (tShow == null || tShow == 0L) return;
                if (tShow.equals(rewardedToken.get(i))) return;

                rewardedToken.put(i, tShow);
                try { onReward.onReward(); } catch (Throwable ignored) {}

                // Sent once per show token.
                sendAnalytics("RewardedGranted", "LevelPlay");
            }

            @Override public void onAdLoaded(LevelPlayAdInfo info) {
                if (ads.get(i) != ad) return;
                inflight.put(i, false);
                ready.put(i, true);
                Log.d("LPRewarded", "LOADED idx=" + i);
            }

            @Override public void onAdLoadFailed(LevelPlayAdError error) {
                if (ads.get(i) != ad) return;
                inflight.put(i, false);
                ready.put(i, false);
                Log.w("LPRewarded", "LOAD_FAILED idx=" + i + " code=" + error.getErrorCode());
            }

            @Override public void onAdDisplayed(LevelPlayAdInfo info) {
                // A display without a token bound by show does nothing: no onShown, no revenue and
                // no analytics.
                Long tShow = activeShowToken.get(i);
                if (tShow == null || tShow == 0L) return;

                displayedToken.put(i, tShow);

                // The shown instance is used up; readiness comes back only after the reload that
                // close starts.
                ready.put(i, false);

                try {
                    // Revenue is always reported as USD and only when positive.
                    if (paid != null && info.getRevenue() > 0d) {
                        paid.onPaid("LevelPlay", "USD", info.getRevenue(), slotId);
                    }
                } catch (Throwable ignored) {}

                try { onShown.onShown(); } catch (Throwable ignored) {}

                // Show success analytics.
                sendAnalytics("RewardedShowSuccefuly", "LevelPlay");
            }

            @Override public void onAdDisplayFailed(LevelPlayAdError error, LevelPlayAdInfo info) {
                if (ads.get(i) != ad) return;
                // Clearing the tokens means no reward can be granted for this failed show; the
                // slot then reloads at once.
                activeShowToken.remove(i);
                displayedToken.remove(i);
                rewardedToken.remove(i);

                try { onFailed.onFailed(); } catch (Throwable ignored) {}

                inflight.put(i, true);
                try { ad.loadAd(); } catch (Throwable t) { inflight.put(i, false); }
            }

            @Override public void onAdClosed(LevelPlayAdInfo info) {
                if (ads.get(i) != ad) return;
                // displayedToken is kept, so a reward that arrives after close still counts once.
                activeShowToken.remove(i);

                try { onClosed.onClosed(); } catch (Throwable ignored) {}

                // Reloading after close lets the slot become ready for the next show without any
                // call from outside.
                inflight.put(i, true);
                try { ad.loadAd(); } catch (Throwable t) { inflight.put(i, false); }
            }

            @Override public void onAdClicked(LevelPlayAdInfo info) { }
            @Override public void onAdInfoChanged(LevelPlayAdInfo info) { }
        });

        ads.put(i, ad);
        inflight.put(i, true);
        try { ad.loadAd(); } catch (Throwable t) { inflight.put(i, false); }
    }

    /**
     * Same check as canAttempt, but it ignores the enabled flag and the activity state.
     */
    boolean debugCanAttempt(Integer slot) {
        if (slot != null) return Boolean.TRUE.equals(ready.get(slot));
        for (Boolean b : ready.values()) if (Boolean.TRUE.equals(b)) return true;
        return false;
    }

    // ============================================================
    // Design event to GameAnalytics and Singular, suffixed with the source network
    // ============================================================

    private void sendAnalytics(String baseType, String source) {
        String typeToSend = baseType;
        // Example: ("RewardedGranted", "LevelPlay") sends "RewardedGranted_LevelPlay"; a null or
        // empty source sends the base name alone.
        if (source != null && !source.isEmpty()) typeToSend = baseType + "_" + source;

        // Each sink is wrapped on its own, so a failure in one does not stop the other.
        try { GameAnalytics.addDesignEvent(typeToSend); } catch (Throwable ignored) {}
        try { Singular.event(typeToSend); } catch (Throwable ignored) {}

        Log.e("AdManagerAnalytics","Rewarded: "+typeToSend);
    }
}
