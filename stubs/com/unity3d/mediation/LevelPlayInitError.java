// Stand-in for Unity LevelPlay mediation: why init failed (the stand-in never fails).
package com.unity3d.mediation;

public class LevelPlayInitError {}
