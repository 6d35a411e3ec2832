/*
 * Binds the dialog_cross_promo layout, whose root is a RelativeLayout, to typed public fields for
 * five child views plus the root. The inflate overloads create the tree and hand it to bind. bind
 * requires all five child ids and throws naming the first one that is absent; the root itself
 * fills mainCrossPromoWrapper.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gardavan.gunsweaponsimulator.R;

public final class DialogCrossPromoBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView closeX;

  @NonNull
  public final ImageView crossBg;

  @NonNull
  public final TextView crossButton;

  @NonNull
  public final ImageView crossClickImage;

  @NonNull
  public final ImageView crossFooterStrip;

  /**
   * Same object as rootView, because bind fills it by casting the root rather than by an id
   * lookup.
   */
  @NonNull
  public final RelativeLayout mainCrossPromoWrapper;

  private DialogCrossPromoBinding(@NonNull RelativeLayout rootView, @NonNull ImageView closeX,
      @NonNull ImageView crossBg, @NonNull TextView crossButton, @NonNull ImageView crossClickImage,
      @NonNull ImageView crossFooterStrip, @NonNull RelativeLayout mainCrossPromoWrapper) {
    this.rootView = rootView;
    this.closeX = closeX;
    this.crossBg = crossBg;
    this.crossButton = crossButton;
    this.crossClickImage = crossClickImage;
    this.crossFooterStrip = crossFooterStrip;
    this.mainCrossPromoWrapper = mainCrossPromoWrapper;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCrossPromoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCrossPromoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used here only for layout params. Adding happens below, and only when
    // attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_cross_promo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCrossPromoBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup runs in field order, and a null result breaks out here with id still set to that
    // view's id.
    missingId: {
      id = R.id.close_x;
      ImageView closeX = ViewBindings.findChildViewById(rootView, id);
      if (closeX == null) {
        break missingId;
      }

      id = R.id.cross_bg;
      ImageView crossBg = ViewBindings.findChildViewById(rootView, id);
      if (crossBg == null) {
        break missingId;
      }

      id = R.id.cross_button;
      TextView crossButton = ViewBindings.findChildViewById(rootView, id);
      if (crossButton == null) {
        break missingId;
      }

      id = R.id.cross_click_image;
      ImageView crossClickImage = ViewBindings.findChildViewById(rootView, id);
      if (crossClickImage == null) {
        break missingId;
      }

      id = R.id.cross_footer_strip;
      ImageView crossFooterStrip = ViewBindings.findChildViewById(rootView, id);
      if (crossFooterStrip == null) {
        break missingId;
      }

      // A root that is not a RelativeLayout fails here with ClassCastException rather than with
      // the missing-view exception.
      RelativeLayout mainCrossPromoWrapper = (RelativeLayout) rootView;

      return new DialogCrossPromoBinding((RelativeLayout) rootView, closeX, crossBg, crossButton,
          crossClickImage, crossFooterStrip, mainCrossPromoWrapper);
    }
    // For example, if close_x is absent, id still equals R.id.close_x and the exception message
    // appends its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
