/*
 * Contract shared by rewarded ad sources; the native implementation treats step as a unit index,
 * with null meaning any loaded ad.
 */
package ads.rewarded;

import ads.model.RewardedType;

import java.util.List;

interface RewardedAdProvider {
    RewardedType type();
    boolean isEnabled();

    boolean canAttempt(Integer step);

    boolean hasAnyReady();

    boolean show(Integer step, long hintTimeoutMs);

    void loadIfNeeded(Integer step);
    void loadAllIfNeeded(List<String> units);

    void destroy();
}
