// Stand-in for Unity LevelPlay mediation: the configuration a successful init gives.
package com.unity3d.mediation;

public class LevelPlayConfiguration {}
