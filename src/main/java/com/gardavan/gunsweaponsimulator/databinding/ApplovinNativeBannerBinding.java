/*
 * Binds the applovin_native_banner layout to typed fields, where four views are required and the
 * other seven may be absent. bind looks up every id among the root's descendants and accepts null
 * for the optional ones. It throws for the first missing required view, checked in the order
 * body_text_view, cta_button, icon_image_view, title_text_view. The root stays a plain View, so
 * building the binding involves no cast.
 */
package com.gardavan.gunsweaponsimulator.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gardavan.gunsweaponsimulator.R;

public final class ApplovinNativeBannerBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  /**
   * Fields marked Nullable stay null when their id is not in the tree, so callers must check them
   * before use. The NonNull ones are guaranteed present once bind returns.
   */
  @Nullable
  public final ImageView adImage;

  @Nullable
  public final RelativeLayout adLabel;

  @Nullable
  public final TextView adLabelTxt;

  @Nullable
  public final TextView adPrice;

  @Nullable
  public final TextView adStore;

  @NonNull
  public final TextView bodyTextView;

  @NonNull
  public final Button ctaButton;

  @NonNull
  public final ImageView iconImageView;

  @Nullable
  public final FrameLayout optionsView;

  @Nullable
  public final TextView textView;

  @NonNull
  public final TextView titleTextView;

  private ApplovinNativeBannerBinding(@NonNull View rootView, @Nullable ImageView adImage,
      @Nullable RelativeLayout adLabel, @Nullable TextView adLabelTxt, @Nullable TextView adPrice,
      @Nullable TextView adStore, @NonNull TextView bodyTextView, @NonNull Button ctaButton,
      @NonNull ImageView iconImageView, @Nullable FrameLayout optionsView,
      @Nullable TextView textView, @NonNull TextView titleTextView) {
    this.rootView = rootView;
    this.adImage = adImage;
    this.adLabel = adLabel;
    this.adLabelTxt = adLabelTxt;
    this.adPrice = adPrice;
    this.adStore = adStore;
    this.bodyTextView = bodyTextView;
    this.ctaButton = ctaButton;
    this.iconImageView = iconImageView;
    this.optionsView = optionsView;
    this.textView = textView;
    this.titleTextView = titleTextView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ApplovinNativeBannerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ApplovinNativeBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches, so the returned view is the layout root that bind expects. addView
    // then attaches it when asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.applovin_native_banner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ApplovinNativeBannerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Optional lookups neither set id nor check for null. As a result id only ever holds one of
      // the four required ids, and only those can appear in the thrown message.
      ImageView adImage = ViewBindings.findChildViewById(rootView, R.id.ad_image);

      RelativeLayout adLabel = ViewBindings.findChildViewById(rootView, R.id.ad_label);

      TextView adLabelTxt = ViewBindings.findChildViewById(rootView, R.id.ad_label_txt);

      TextView adPrice = ViewBindings.findChildViewById(rootView, R.id.ad_price);

      TextView adStore = ViewBindings.findChildViewById(rootView, R.id.ad_store);

      id = R.id.body_text_view;
      // If the root is not a ViewGroup, findChildViewById finds nothing. Every optional field then
      // ends up null, and this first required lookup throws naming body_text_view.
      TextView bodyTextView = ViewBindings.findChildViewById(rootView, id);
      if (bodyTextView == null) {
        break missingId;
      }

      id = R.id.cta_button;
      Button ctaButton = ViewBindings.findChildViewById(rootView, id);
      if (ctaButton == null) {
        break missingId;
      }

      id = R.id.icon_image_view;
      ImageView iconImageView = ViewBindings.findChildViewById(rootView, id);
      if (iconImageView == null) {
        break missingId;
      }

      FrameLayout optionsView = ViewBindings.findChildViewById(rootView, R.id.options_view);

      TextView textView = ViewBindings.findChildViewById(rootView, R.id.text_view);

      id = R.id.title_text_view;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      // rootView is passed through uncast, so any View that contains the four required ids binds
      // successfully.
      return new ApplovinNativeBannerBinding(rootView, adImage, adLabel, adLabelTxt, adPrice,
          adStore, bodyTextView, ctaButton, iconImageView, optionsView, textView, titleTextView);
    }
    // Example: a tree missing only text_view binds with textView null. A tree missing cta_button
    // throws with com.gardavan.gunsweaponsimulator:id/cta_button in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
