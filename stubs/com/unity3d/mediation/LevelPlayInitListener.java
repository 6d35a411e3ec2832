// Stand-in for Unity LevelPlay mediation: the result of init.
package com.unity3d.mediation;

public interface LevelPlayInitListener {
    void onInitSuccess(LevelPlayConfiguration configuration);
    void onInitFailed(LevelPlayInitError error);
}
