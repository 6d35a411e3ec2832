// Stand-in for Unity LevelPlay mediation: why a load or display failed (a code and a message).
package com.unity3d.mediation;

public class LevelPlayAdError {
    private final int errorCode;
    private final String errorMessage;

    public LevelPlayAdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() { return errorCode; }

    @Override
    public String toString() { return "LevelPlayAdError(" + errorCode + ", " + errorMessage + ")"; }
}
