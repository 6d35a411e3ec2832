// Stand-in for the audio-ad network's manager (the project's only contact with that network): it
// logs init, pause, resume and the placements asked for; no audio ad is ever available.
package ads.odeeo;

import android.app.Activity;
import android.util.Log;

public final class OdeeoAdsManager {
    private static final String TAG = "OdeeoAdsManager";
    private static final OdeeoAdsManager instance = new OdeeoAdsManager();

    private OdeeoAdsManager() {}

    public static OdeeoAdsManager getInstance() { return instance; }

    public void init(Activity activity, String appKey, String placementId) {
        Log.i(TAG, "init " + appKey + " " + placementId);
    }

    public void showWhenAvailable(String placementId) { Log.i(TAG, "showWhenAvailable " + placementId); }

    public void onResume() { Log.i(TAG, "onResume"); }

    public void onPause() { Log.i(TAG, "onPause"); }
}
