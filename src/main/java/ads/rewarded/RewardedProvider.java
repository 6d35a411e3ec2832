/*
 * Contract a rewarded ad source implements: readiness checks by optional slot index, where null
 * means any, plus show, loading and teardown.
 */
package ads.rewarded;

import ads.model.RewardedType;

import java.util.List;

interface RewardedProvider {

    RewardedType type();

    boolean isEnabled();

    boolean canAttempt(Integer index);

    boolean hasAnyReady();

    boolean show(Integer index, long showToken);

    void loadIfNeeded(Integer index);

    void loadAllIfNeeded(List<String> adUnitIds);

    void destroy();
}
