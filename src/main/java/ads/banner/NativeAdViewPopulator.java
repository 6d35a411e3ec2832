/*
 * Fills a native ad layout from one NativeAd and registers the ad with it. It first binds the
 * layout's asset views to the NativeAdView by resource id, then reads them back to set text, image
 * and rating. Optional assets that the ad lacks are hidden: the icon collapses, and the other
 * optional fields keep their space. registerNativeAd runs last, once every asset view is set.
 */
package ads.banner;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.gardavan.gunsweaponsimulator.R;
import com.google.android.libraries.ads.mobile.sdk.nativead.MediaView;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView;

public final class NativeAdViewPopulator {
    /**
     * Holds only a static method, so it is never instantiated.
     */
    private NativeAdViewPopulator() {}

    public static void populate(NativeAd ad, NativeAdView v) {

        // The layout must contain these ids with the matching widget types; otherwise the casts
        // below throw ClassCastException, and a missing id only leaves that asset unset.
        v.setHeadlineView(v.findViewById(R.id.ad_headline));
        v.setBodyView(v.findViewById(R.id.ad_body));
        v.setCallToActionView(v.findViewById(R.id.unif_ad_call_to_action));
        v.setIconView(v.findViewById(R.id.ad_app_icon));
        v.setPriceView(v.findViewById(R.id.ad_price));
        v.setStarRatingView(v.findViewById(R.id.ad_stars));
        v.setStoreView(v.findViewById(R.id.ad_store));
        v.setAdvertiserView(v.findViewById(R.id.ad_advertiser));

        // Headline, body and call to action are set with no null check on the ad's value, so an
        // absent value clears the text and the view stays visible.
        TextView headline = (TextView) v.getHeadlineView();
        if (headline != null) headline.setText(ad.getHeadline());

        TextView body = (TextView) v.getBodyView();
        if (body != null) body.setText(ad.getBody());

        Button cta = (Button) v.getCallToActionView();
        if (cta != null) cta.setText(ad.getCallToAction());

        ImageView icon = (ImageView) v.getIconView();
        if (ad.getIcon() != null && icon != null) {
            icon.setImageDrawable(ad.getIcon().getDrawable());
            icon.setVisibility(View.VISIBLE);
        } else if (icon != null) {
            // GONE removes the icon's space, so the rest of the layout moves into it.
            icon.setVisibility(View.GONE);
        }

        TextView price = (TextView) v.getPriceView();
        if (ad.getPrice() != null && price != null) {
            price.setText(ad.getPrice());
            price.setVisibility(View.VISIBLE);
        } else if (price != null) {
            // Price, store, rating and advertiser use INVISIBLE, which keeps their space so the
            // layout does not shift between ads.
            price.setVisibility(View.INVISIBLE);
        }

        TextView store = (TextView) v.getStoreView();
        if (ad.getStore() != null && store != null) {
            store.setText(ad.getStore());
            store.setVisibility(View.VISIBLE);
        } else if (store != null) {
            store.setVisibility(View.INVISIBLE);
        }

        RatingBar ratingBar = (RatingBar) v.getStarRatingView();
        if (ad.getStarRating() != null && ratingBar != null) {
            // The rating is a Double in the ad and is narrowed to the float that RatingBar
            // expects.
            ratingBar.setRating(ad.getStarRating().floatValue());
            ratingBar.setVisibility(View.VISIBLE);
        } else if (ratingBar != null) {
            ratingBar.setVisibility(View.INVISIBLE);
        }

        TextView advertiser = (TextView) v.getAdvertiserView();
        if (ad.getAdvertiser() != null && advertiser != null) {
            advertiser.setText(ad.getAdvertiser());
            advertiser.setVisibility(View.VISIBLE);
        } else if (advertiser != null) {
            advertiser.setVisibility(View.INVISIBLE);
        }

        // If the ad_media view is missing or is not a MediaView, null is passed to
        // registerNativeAd instead of failing on a cast.
        View mediaViewCandidate = v.findViewById(R.id.ad_media);
        MediaView mediaView =
                (mediaViewCandidate instanceof MediaView)
                        ? (MediaView) mediaViewCandidate
                        : null;

        // This must come after all asset views are set so the registration covers them.
        v.registerNativeAd(ad, mediaView);
    }
}
