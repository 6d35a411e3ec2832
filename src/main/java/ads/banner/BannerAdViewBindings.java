/*
 * Looks up the banner containers and divider views by id in the given Activity's content. Nothing
 * is cached: each getter queries the Activity again, so it returns null before setContentView or
 * when the layout lacks that id. The return type comes from the generic findViewById, so a
 * ViewGroup getter fails with ClassCastException if its id belongs to a plain View.
 */
package ads.banner;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.gardavan.gunsweaponsimulator.R;

public final class BannerAdViewBindings {
    private final Activity activity;

    public BannerAdViewBindings(Activity activity) {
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
