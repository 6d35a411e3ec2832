/*
 * Binds the cross_promo_fullscreen_interstitial layout to typed view references. inflate builds
 * the tree and passes its root to bind, which finds twelve required children by id and hands them,
 * with the root, to the private constructor. Callers show getRoot() and use the public final
 * fields to set the title, description, icon and feature images, and the install, button and close
 * views. Any missing id makes bind throw, so a returned instance always has every field set.
 */
package com.gardavan.gunsweaponsimulator.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gardavan.gunsweaponsimulator.R;

public final class CrossPromoFullscreenInterstitialBinding implements ViewBinding {
  /**
   * The inflated root, returned by getRoot(). bind also stores this same view as
   * mainCrossPromoWrapper.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout adImageWrapper;

  @NonNull
  public final CardView cardView;

  @NonNull
  public final ImageView closeX;

  @NonNull
  public final TextView crossButton;

  @NonNull
  public final TextView crossContinue;

  @NonNull
  public final TextView crossDescription;

  @NonNull
  public final ImageView crossFeature;

  @NonNull
  public final ImageView crossIcon;

  @NonNull
  public final ImageView crossInstallBtn;

  @NonNull
  public final TextView crossTitle;

  @NonNull
  public final ImageView imageView3;

  @NonNull
  public final ImageView imageView4;

  /**
   * Holds the root view rather than a child found by id, so it is the same object as getRoot().
   */
  @NonNull
  public final RelativeLayout mainCrossPromoWrapper;

  /**
   * Called only from bind once every lookup has succeeded. It stores references and changes
   * nothing on the views.
   */
  private CrossPromoFullscreenInterstitialBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout adImageWrapper, @NonNull CardView cardView,
      @NonNull ImageView closeX, @NonNull TextView crossButton, @NonNull TextView crossContinue,
      @NonNull TextView crossDescription, @NonNull ImageView crossFeature,
      @NonNull ImageView crossIcon, @NonNull ImageView crossInstallBtn,
      @NonNull TextView crossTitle, @NonNull ImageView imageView3, @NonNull ImageView imageView4,
      @NonNull RelativeLayout mainCrossPromoWrapper) {
    this.rootView = rootView;
    this.adImageWrapper = adImageWrapper;
    this.cardView = cardView;
    this.closeX = closeX;
    this.crossButton = crossButton;
    this.crossContinue = crossContinue;
    this.crossDescription = crossDescription;
    this.crossFeature = crossFeature;
    this.crossIcon = crossIcon;
    this.crossInstallBtn = crossInstallBtn;
    this.crossTitle = crossTitle;
    this.imageView3 = imageView3;
    this.imageView4 = imageView4;
    this.mainCrossPromoWrapper = mainCrossPromoWrapper;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CrossPromoFullscreenInterstitialBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CrossPromoFullscreenInterstitialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies only LayoutParams for the root. Attachment happens separately below, so
    // a null parent is accepted when attachToParent is false.
    View root = inflater.inflate(R.layout.cross_promo_fullscreen_interstitial, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true. The root is added before binding,
      // so bind sees the same tree either way.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CrossPromoFullscreenInterstitialBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup, so breaking out on a null result leaves it naming the missing
    // view. The lines after the block use it to build the error.
    missingId: {
      id = R.id.adImageWrapper;
      RelativeLayout adImageWrapper = ViewBindings.findChildViewById(rootView, id);
      if (adImageWrapper == null) {
        break missingId;
      }

      id = R.id.cardView;
      CardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.close_x;
      ImageView closeX = ViewBindings.findChildViewById(rootView, id);
      if (closeX == null) {
        break missingId;
      }

      id = R.id.cross_button;
      TextView crossButton = ViewBindings.findChildViewById(rootView, id);
      if (crossButton == null) {
        break missingId;
      }

      id = R.id.cross_continue;
      TextView crossContinue = ViewBindings.findChildViewById(rootView, id);
      if (crossContinue == null) {
        break missingId;
      }

      id = R.id.cross_description;
      TextView crossDescription = ViewBindings.findChildViewById(rootView, id);
      if (crossDescription == null) {
        break missingId;
      }

      id = R.id.cross_feature;
      ImageView crossFeature = ViewBindings.findChildViewById(rootView, id);
      if (crossFeature == null) {
        break missingId;
      }

      id = R.id.cross_icon;
      ImageView crossIcon = ViewBindings.findChildViewById(rootView, id);
      if (crossIcon == null) {
        break missingId;
      }

      id = R.id.cross_install_btn;
      ImageView crossInstallBtn = ViewBindings.findChildViewById(rootView, id);
      if (crossInstallBtn == null) {
        break missingId;
      }

      id = R.id.cross_title;
      TextView crossTitle = ViewBindings.findChildViewById(rootView, id);
      if (crossTitle == null) {
        break missingId;
      }

      id = R.id.imageView3;
      ImageView imageView3 = ViewBindings.findChildViewById(rootView, id);
      if (imageView3 == null) {
        break missingId;
      }

      id = R.id.imageView4;
      ImageView imageView4 = ViewBindings.findChildViewById(rootView, id);
      if (imageView4 == null) {
        break missingId;
      }

      // No lookup follows this cast, so a non-RelativeLayout root fails here with
      // ClassCastException, after all children were found.
      RelativeLayout mainCrossPromoWrapper = (RelativeLayout) rootView;

      return new CrossPromoFullscreenInterstitialBinding((RelativeLayout) rootView, adImageWrapper,
          cardView, closeX, crossButton, crossContinue, crossDescription, crossFeature, crossIcon,
          crossInstallBtn, crossTitle, imageView3, imageView4, mainCrossPromoWrapper);
    }
    // For example, if imageView4 is absent, the eleven lookups before it succeed and id holds
    // R.id.imageView4. The exception message then ends with the full resource name, ending in
    // id/imageView4.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
