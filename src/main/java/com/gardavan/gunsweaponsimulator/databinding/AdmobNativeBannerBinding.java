/*
 * Binds the admob_native_banner layout, whose root is a NativeAdView, to twelve typed child view
 * fields. inflate creates the tree and hands it to bind. bind resolves each child by id in
 * declaration order, stops at the first absent one and throws with its resource name. Only when
 * all twelve are present does it call the private constructor. Callers then read the public final
 * fields directly.
 */
package com.gardavan.gunsweaponsimulator.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gardavan.gunsweaponsimulator.R;
import com.google.android.libraries.ads.mobile.sdk.nativead.MediaView;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView;

public final class AdmobNativeBannerBinding implements ViewBinding {
  /**
   * Kept as NativeAdView so getRoot gives callers the ad container without a cast. The cast itself
   * happens once, in bind.
   */
  @NonNull
  private final NativeAdView rootView;

  @NonNull
  public final TextView adAdvertiser;

  @NonNull
  public final ImageView adAppIcon;

  @NonNull
  public final TextView adBody;

  @NonNull
  public final TextView adHeadline;

  @NonNull
  public final ImageView adImage;

  /**
   * adLabel and adLabelTxt are both required, so bind fails if either ad_label or ad_label_txt is
   * absent from the tree.
   */
  @NonNull
  public final RelativeLayout adLabel;

  @NonNull
  public final TextView adLabelTxt;

  @NonNull
  public final MediaView adMedia;

  @NonNull
  public final TextView adPrice;

  @NonNull
  public final RatingBar adStars;

  @NonNull
  public final TextView adStore;

  @NonNull
  public final Button unifAdCallToAction;

  private AdmobNativeBannerBinding(@NonNull NativeAdView rootView, @NonNull TextView adAdvertiser,
      @NonNull ImageView adAppIcon, @NonNull TextView adBody, @NonNull TextView adHeadline,
      @NonNull ImageView adImage, @NonNull RelativeLayout adLabel, @NonNull TextView adLabelTxt,
      @NonNull MediaView adMedia, @NonNull TextView adPrice, @NonNull RatingBar adStars,
      @NonNull TextView adStore, @NonNull Button unifAdCallToAction) {
    this.rootView = rootView;
    this.adAdvertiser = adAdvertiser;
    this.adAppIcon = adAppIcon;
    this.adBody = adBody;
    this.adHeadline = adHeadline;
    this.adImage = adImage;
    this.adLabel = adLabel;
    this.adLabelTxt = adLabelTxt;
    this.adMedia = adMedia;
    this.adPrice = adPrice;
    this.adStars = adStars;
    this.adStore = adStore;
    this.unifAdCallToAction = unifAdCallToAction;
  }

  @Override
  @NonNull
  public NativeAdView getRoot() {
    return rootView;
  }

  @NonNull
  public static AdmobNativeBannerBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with a null parent and attachToParent false, so the new root is returned
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AdmobNativeBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing true to the inflater would make it return the parent instead of the new layout root,
    // and bind would then search the wrong tree. That is why attaching happens through addView
    // after inflation. Calling this with attachToParent true and a null parent throws
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.admob_native_banner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AdmobNativeBannerBinding bind(@NonNull View rootView) {
    // id is updated before each lookup, so when the block is left early it names the lookup that
    // failed. A lookup that succeeds just moves on to the next id.
    int id;
    missingId: {
      id = R.id.ad_advertiser;
      TextView adAdvertiser = ViewBindings.findChildViewById(rootView, id);
      if (adAdvertiser == null) {
        break missingId;
      }

      id = R.id.ad_app_icon;
      ImageView adAppIcon = ViewBindings.findChildViewById(rootView, id);
      if (adAppIcon == null) {
        break missingId;
      }

      id = R.id.ad_body;
      TextView adBody = ViewBindings.findChildViewById(rootView, id);
      if (adBody == null) {
        break missingId;
      }

      id = R.id.ad_headline;
      TextView adHeadline = ViewBindings.findChildViewById(rootView, id);
      if (adHeadline == null) {
        break missingId;
      }

      id = R.id.ad_image;
      ImageView adImage = ViewBindings.findChildViewById(rootView, id);
      if (adImage == null) {
        break missingId;
      }

      id = R.id.ad_label;
      RelativeLayout adLabel = ViewBindings.findChildViewById(rootView, id);
      if (adLabel == null) {
        break missingId;
      }

      id = R.id.ad_label_txt;
      TextView adLabelTxt = ViewBindings.findChildViewById(rootView, id);
      if (adLabelTxt == null) {
        break missingId;
      }

      id = R.id.ad_media;
      MediaView adMedia = ViewBindings.findChildViewById(rootView, id);
      if (adMedia == null) {
        break missingId;
      }

      id = R.id.ad_price;
      TextView adPrice = ViewBindings.findChildViewById(rootView, id);
      if (adPrice == null) {
        break missingId;
      }

      id = R.id.ad_stars;
      RatingBar adStars = ViewBindings.findChildViewById(rootView, id);
      if (adStars == null) {
        break missingId;
      }

      id = R.id.ad_store;
      TextView adStore = ViewBindings.findChildViewById(rootView, id);
      if (adStore == null) {
        break missingId;
      }

      id = R.id.unif_ad_call_to_action;
      Button unifAdCallToAction = ViewBindings.findChildViewById(rootView, id);
      if (unifAdCallToAction == null) {
        break missingId;
      }

      // The cast to NativeAdView runs only after all twelve lookups pass. A root of another type
      // therefore fails with ClassCastException here, not with the missing-view message below.
      return new AdmobNativeBannerBinding((NativeAdView) rootView, adAdvertiser, adAppIcon, adBody,
          adHeadline, adImage, adLabel, adLabelTxt, adMedia, adPrice, adStars, adStore,
          unifAdCallToAction);
    }
    // Example: a tree that has every id except unif_ad_call_to_action leaves the block with id
    // equal to R.id.unif_ad_call_to_action. The NullPointerException then names
    // com.gardavan.gunsweaponsimulator:id/unif_ad_call_to_action.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
