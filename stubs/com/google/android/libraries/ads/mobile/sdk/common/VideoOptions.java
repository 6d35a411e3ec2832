// Stand-in for Google Mobile Ads (next-gen SDK): video options of a native request.
package com.google.android.libraries.ads.mobile.sdk.common;

public class VideoOptions {
    private final boolean startMuted;

    private VideoOptions(boolean startMuted) { this.startMuted = startMuted; }

    public static class Builder {
        private boolean startMuted = true;

        public Builder setStartMuted(boolean startMuted) {
            this.startMuted = startMuted;
            return this;
        }

        public VideoOptions build() { return new VideoOptions(startMuted); }
    }
}
