package ads.utils;

/** Flags shared across the ad flows. */
public final class Constants {
    /** Set when the user leaves the app (home key, exit dialog), so the next resume is known to follow it. */
    public static volatile boolean onResumeFlag = false;

    private Constants() {}
}
