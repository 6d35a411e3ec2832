/*
 * Builds a typed holder for the views of the fb_native_banner layout. inflate creates the view
 * tree from that layout and hands its root to bind, which looks up each required child by ID and
 * passes them all to the private constructor. The resulting object keeps a final reference to
 * every child and to the root, so callers reach views through fields instead of repeated lookups.
 * If any required child is absent, bind throws before an object is built, so a returned binding
 * never holds a null view.
 */
package com.gardavan.gunsweaponsimulator.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gardavan.gunsweaponsimulator.R;
import com.facebook.ads.MediaView;

public final class FbNativeBannerBinding implements ViewBinding {
  /**
   * Exposed only through getRoot, and it is the same object as mainViewWrapper, because bind casts
   * the root itself into both.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout adChoicesContainer;

  @NonNull
  public final RelativeLayout adLabel;

  @NonNull
  public final TextView adLabelTxt;

  @NonNull
  public final RelativeLayout adUnit;

  @NonNull
  public final RelativeLayout fbN1;

  @NonNull
  public final LinearLayout fbN2;

  @NonNull
  public final TextView fbTapToContinueLabel;

  @NonNull
  public final RelativeLayout mainViewWrapper;

  @NonNull
  public final TextView nativeAdBody;

  @NonNull
  public final Button nativeAdCallToAction;

  @NonNull
  public final ConstraintLayout nativeAdCallToActionContainer;

  /**
   * Both this and nativeAdMedia are MediaView from com.facebook.ads, so the layout must declare
   * that class under each of the two IDs or bind fails with ClassCastException.
   */
  @NonNull
  public final MediaView nativeAdIcon;

  @NonNull
  public final MediaView nativeAdMedia;

  @NonNull
  public final TextView nativeAdSocialContext;

  @NonNull
  public final TextView nativeAdSponsoredLabel;

  @NonNull
  public final TextView nativeAdTitle;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   */
  private FbNativeBannerBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout adChoicesContainer, @NonNull RelativeLayout adLabel,
      @NonNull TextView adLabelTxt, @NonNull RelativeLayout adUnit, @NonNull RelativeLayout fbN1,
      @NonNull LinearLayout fbN2, @NonNull TextView fbTapToContinueLabel,
      @NonNull RelativeLayout mainViewWrapper, @NonNull TextView nativeAdBody,
      @NonNull Button nativeAdCallToAction, @NonNull ConstraintLayout nativeAdCallToActionContainer,
      @NonNull MediaView nativeAdIcon, @NonNull MediaView nativeAdMedia,
      @NonNull TextView nativeAdSocialContext, @NonNull TextView nativeAdSponsoredLabel,
      @NonNull TextView nativeAdTitle) {
    this.rootView = rootView;
    this.adChoicesContainer = adChoicesContainer;
    this.adLabel = adLabel;
    this.adLabelTxt = adLabelTxt;
    this.adUnit = adUnit;
    this.fbN1 = fbN1;
    this.fbN2 = fbN2;
    this.fbTapToContinueLabel = fbTapToContinueLabel;
    this.mainViewWrapper = mainViewWrapper;
    this.nativeAdBody = nativeAdBody;
    this.nativeAdCallToAction = nativeAdCallToAction;
    this.nativeAdCallToActionContainer = nativeAdCallToActionContainer;
    this.nativeAdIcon = nativeAdIcon;
    this.nativeAdMedia = nativeAdMedia;
    this.nativeAdSocialContext = nativeAdSocialContext;
    this.nativeAdSponsoredLabel = nativeAdSponsoredLabel;
    this.nativeAdTitle = nativeAdTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout_ attributes produce no LayoutParams until the
   * view is placed in a container.
   */
  @NonNull
  public static FbNativeBannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FbNativeBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build matching LayoutParams for the root;
    // attaching is always false here and done by hand below, so bind receives the layout's own
    // root rather than the parent.
    View root = inflater.inflate(R.layout.fb_native_banner, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true; with a null parent this call
      // throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up the children in a fixed order and stops at the first that is missing, so when several
   * are missing only the earliest in this order is named. rootView must be a RelativeLayout,
   * otherwise the casts below throw ClassCastException.
   */
  @NonNull
  public static FbNativeBannerBinding bind(@NonNull View rootView) {
    // The first missing view breaks out of the block and is reported by its ID.
    int id;
    missingId: {
      id = R.id.ad_choices_container;
      // findChildViewById is generic, so its result is cast to LinearLayout on assignment; a view
      // of another class under this ID throws ClassCastException here instead of breaking out.
      LinearLayout adChoicesContainer = ViewBindings.findChildViewById(rootView, id);
      if (adChoicesContainer == null) {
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

      id = R.id.ad_unit;
      RelativeLayout adUnit = ViewBindings.findChildViewById(rootView, id);
      if (adUnit == null) {
        break missingId;
      }

      id = R.id.fbN1;
      RelativeLayout fbN1 = ViewBindings.findChildViewById(rootView, id);
      if (fbN1 == null) {
        break missingId;
      }

      id = R.id.fbN2;
      LinearLayout fbN2 = ViewBindings.findChildViewById(rootView, id);
      if (fbN2 == null) {
        break missingId;
      }

      id = R.id.fb_tap_to_continue_label;
      TextView fbTapToContinueLabel = ViewBindings.findChildViewById(rootView, id);
      if (fbTapToContinueLabel == null) {
        break missingId;
      }

      // Not looked up by ID: the wrapper is the root itself, so this field and rootView refer to
      // the same view.
      RelativeLayout mainViewWrapper = (RelativeLayout) rootView;

      id = R.id.native_ad_body;
      TextView nativeAdBody = ViewBindings.findChildViewById(rootView, id);
      if (nativeAdBody == null) {
        break missingId;
      }

      id = R.id.native_ad_call_to_action;
      Button nativeAdCallToAction = ViewBindings.findChildViewById(rootView, id);
      if (nativeAdCallToAction == null) {
        break missingId;
      }

      id = R.id.native_ad_call_to_action_container;
      ConstraintLayout nativeAdCallToActionContainer = ViewBindings.findChildViewById(rootView, id);
      if (nativeAdCallToActionContainer == null) {
        break missingId;
      }

      id = R.id.native_ad_icon;
      MediaView nativeAdIcon = ViewBindings.findChildViewById(rootView, id);
      if (nativeAdIcon == null) {
        break missingId;
      }

      id = R.id.native_ad_media;
      MediaView nativeAdMedia = ViewBindings.findChildViewById(rootView, id);
      if (nativeAdMedia == null) {
        break missingId;
      }

      id = R.id.native_ad_social_context;
      TextView nativeAdSocialContext = ViewBindings.findChildViewById(rootView, id);
      if (nativeAdSocialContext == null) {
        break missingId;
      }

      id = R.id.native_ad_sponsored_label;
      TextView nativeAdSponsoredLabel = ViewBindings.findChildViewById(rootView, id);
      if (nativeAdSponsoredLabel == null) {
        break missingId;
      }

      id = R.id.native_ad_title;
      TextView nativeAdTitle = ViewBindings.findChildViewById(rootView, id);
      if (nativeAdTitle == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups found a view; the root is passed twice, once as
      // rootView and once as mainViewWrapper.
      return new FbNativeBannerBinding((RelativeLayout) rootView, adChoicesContainer, adLabel,
          adLabelTxt, adUnit, fbN1, fbN2, fbTapToContinueLabel, mainViewWrapper, nativeAdBody,
          nativeAdCallToAction, nativeAdCallToActionContainer, nativeAdIcon, nativeAdMedia,
          nativeAdSocialContext, nativeAdSponsoredLabel, nativeAdTitle);
    }
    // id still holds the ID that failed. getResourceName gives its full name, e.g.
    // "com.gardavan.gunsweaponsimulator:id/ad_unit".
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is unchecked, so nothing forces callers to handle it; it surfaces at
    // the first inflate or bind call on a layout that lacks one of the views.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
