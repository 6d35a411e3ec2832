// Stand-in for Google Mobile Ads (next-gen SDK): why a full-screen ad failed to show.
package com.google.android.libraries.ads.mobile.sdk.common;

public class FullScreenContentError {
    private final int code;
    private final String message;

    public FullScreenContentError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() { return code; }
    public String getMessage() { return message; }

    @Override
    public String toString() { return "FullScreenContentError(" + code + ", " + message + ")"; }
}
