// Stand-in for the audio-ad network's manager (the project's only contact with that network): it
// keeps whether it was inited, whether it is paused and the placements asked for, and logs them.
package ads.odeeo;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class OdeeoAdsManager {
    private static final String TAG = "OdeeoAdsManager";
    private static final OdeeoAdsManager instance = new OdeeoAdsManager();

    private boolean inited;
    private boolean paused;
    private final List<String> requested = new ArrayList<>();

    private OdeeoAdsManager() {}

    public static OdeeoAdsManager getInstance() { return instance; }

    public void init(Activity activity, String appKey, String placementId) {
        inited = true;
        Log.i(TAG, "init " + appKey + " " + placementId);
    }

    public void showWhenAvailable(String placementId) {
        requested.add(placementId);
        Log.i(TAG, "showWhenAvailable " + placementId + (inited ? "" : " (not inited)"));
    }

    public void onResume() { paused = false; }

    public void onPause() { paused = true; }
}
