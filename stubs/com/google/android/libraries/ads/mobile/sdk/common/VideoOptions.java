// Stand-in for Google Mobile Ads (next-gen SDK): video options of a native request (the stand-in
// plays no video, so they hold nothing).
package com.google.android.libraries.ads.mobile.sdk.common;

public class VideoOptions {
    private VideoOptions() {}

    public static class Builder {
        public Builder setStartMuted(boolean startMuted) { return this; }

        public VideoOptions build() { return new VideoOptions(); }
    }
}
