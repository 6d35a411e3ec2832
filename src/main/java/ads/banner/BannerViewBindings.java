/*
 * Looks up the banner containers and divider views in one activity's current layout by resource
 * id. No view is cached, so every getter calls findViewById again. A getter returns null when the
 * current layout has no view with that id. A view whose type differs from the getter's return type
 * throws ClassCastException where the result is assigned.
 */
package ads.banner;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.gardavan.gunsweaponsimulator.R;

public final class BannerViewBindings {

    /**
     * Every lookup goes through this activity, so the results follow whichever content view it has
     * at the time of the call.
     */
    private final Activity activity;

    public BannerViewBindings(Activity activity) {
        this.activity = activity;
    }

    public ViewGroup bannerBillingContainer() {
        return activity.findViewById(R.id.banner_billing);
    }

    public ViewGroup bottomBannerContainer() {
        return activity.findViewById(R.id.bottom_banner_container);
    }

    public ViewGroup admobBannerView() {
        return activity.findViewById(R.id.admob_banner_view);
    }

    public ViewGroup applovinBannerView() {
        return activity.findViewById(R.id.applovin_banner_view);
    }

    public ViewGroup nativeBanner() {
        return activity.findViewById(R.id.banner_bottom_native);
    }

    public ViewGroup ironSourceBannerView() {
        return activity.findViewById(R.id.ironsource_banner_view);
    }

    public View dividerAdmob() {
        return activity.findViewById(R.id.divider_admob);
    }

    public View dividerNativeAdmob() {
        return activity.findViewById(R.id.divider_native_admob);
    }

    public View dividerApplovin() {
        return activity.findViewById(R.id.divider_applovin);
    }

    public View dividerIronSource() {
        return activity.findViewById(R.id.divider_ironsource);
    }
}
