/*
 * Fills a NativeAdView whose layout uses fixed asset ids with the content of one loaded NativeAd,
 * then attaches the ad. populate registers each asset view, copies the matching ad field into it,
 * and decides per field how a missing value is shown.
 */
package ads.banner;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.gardavan.gunsweaponsimulator.R;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

public final class BannerAdNativePopulator {
    private BannerAdNativePopulator() {}

    /**
     * Steps for views the layout lacks are skipped, because each one runs only when findViewById
     * found the id. Any view that is found must be of the cast type (TextView, Button, ImageView
     * or RatingBar), or a ClassCastException is thrown.
     */
    public static void populate(NativeAd ad, NativeAdView view) {
        ImageView bgUnder = view.findViewById(R.id.ad_image);
        view.setImageView(bgUnder);
        // Only the first image is used, and only if it already has a drawable; otherwise the image
        // view keeps what it showed before.
        if (ad.getImages() != null
                && !ad.getImages().isEmpty()
                && ad.getImages().get(0).getDrawable() != null
                && bgUnder != null) {
            bgUnder.setImageDrawable(ad.getImages().get(0).getDrawable());
        }

        view.setHeadlineView(view.findViewById(R.id.ad_headline));
        view.setBodyView(view.findViewById(R.id.ad_body));
        view.setCallToActionView(view.findViewById(R.id.unif_ad_call_to_action));
        view.setIconView(view.findViewById(R.id.ad_app_icon));
        view.setPriceView(view.findViewById(R.id.ad_price));
        view.setStarRatingView(view.findViewById(R.id.ad_stars));
        view.setStoreView(view.findViewById(R.id.ad_store));
        view.setAdvertiserView(view.findViewById(R.id.ad_advertiser));

        // Headline, body and call to action are set even when the ad value is null, so a missing
        // value clears the text and the view stays visible.
        if (view.getHeadlineView() != null) {
            ((TextView) view.getHeadlineView()).setText(ad.getHeadline());
        }
        if (view.getBodyView() != null) {
            ((TextView) view.getBodyView()).setText(ad.getBody());
        }

        if (view.getCallToActionView() != null) {
            ((Button) view.getCallToActionView()).setText(ad.getCallToAction());
        }

        if (view.getIconView() != null) {
            if (ad.getIcon() != null) {
                ((ImageView) view.getIconView()).setImageDrawable(ad.getIcon().getDrawable());
                view.getIconView().setVisibility(View.VISIBLE);
            } else {
                // A missing icon collapses its view with GONE, while the optional fields below use
                // INVISIBLE so they keep their space and the layout does not shift.
                view.getIconView().setVisibility(View.GONE);
            }
        }

        if (view.getPriceView() != null) {
            if (ad.getPrice() != null) {
                ((TextView) view.getPriceView()).setText(ad.getPrice());
                view.getPriceView().setVisibility(View.VISIBLE);
            } else {
                view.getPriceView().setVisibility(View.INVISIBLE);
            }
        }

        if (view.getStoreView() != null) {
            if (ad.getStore() != null) {
                ((TextView) view.getStoreView()).setText(ad.getStore());
                view.getStoreView().setVisibility(View.VISIBLE);
            } else {
                view.getStoreView().setVisibility(View.INVISIBLE);
            }
        }

        if (view.getStarRatingView() != null) {
            if (ad.getStarRating() != null) {
                ((RatingBar) view.getStarRatingView()).setRating(ad.getStarRating().floatValue());
                view.getStarRatingView().setVisibility(View.VISIBLE);
            } else {
                view.getStarRatingView().setVisibility(View.INVISIBLE);
            }
        }

        if (view.getAdvertiserView() != null) {
            if (ad.getAdvertiser() != null) {
                ((TextView) view.getAdvertiserView()).setText(ad.getAdvertiser());
                view.getAdvertiserView().setVisibility(View.VISIBLE);
            } else {
                view.getAdvertiserView().setVisibility(View.INVISIBLE);
            }
        }

        // Attaching the ad after every asset view is registered lets the SDK bind its click and
        // impression handling to those views.
        view.setNativeAd(ad);
    }
}
