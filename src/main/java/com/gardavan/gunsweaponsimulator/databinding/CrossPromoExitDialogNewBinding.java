/*
 * Binds the cross_promo_exit_dialog_new layout to typed view references. The inflate overloads
 * build the view tree from that layout and hand its root to bind, which looks up each required
 * child by id and passes them all to the private constructor. Callers show getRoot() and reach the
 * title, description, images, card views and the three buttons through the public final fields.
 * The constructor is private, so an instance exists only after inflate or bind has found every
 * view. A layout that lacks any of these ids makes bind throw instead of returning a partly filled
 * binding.
 */
package com.gardavan.gunsweaponsimulator.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gardavan.gunsweaponsimulator.R;

public final class CrossPromoExitDialogNewBinding implements ViewBinding {
  /**
   * The inflated layout root, returned by getRoot(). It is the same object as crossPromoExit,
   * because bind fills both from the view it was given.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RelativeLayout adImageWrapperExit;

  @NonNull
  public final CardView cardViewExit;

  @NonNull
  public final ImageView closeXExit;

  @NonNull
  public final LinearLayout crosaBotLin;

  @NonNull
  public final CardView crosaExitCardBackground;

  @NonNull
  public final CardView crosaLeftLin;

  @NonNull
  public final CardView crosaMidLin;

  @NonNull
  public final CardView crosaRightLin;

  @NonNull
  public final CardView crosaTopLin;

  @NonNull
  public final TextView crossButtonExit;

  @NonNull
  public final Button crossCancelBtn;

  @NonNull
  public final TextView crossContinueExit;

  @NonNull
  public final TextView crossDescriptionExit;

  @NonNull
  public final Button crossExitBtn;

  @NonNull
  public final TextView crossExitTitle;

  @NonNull
  public final ImageView crossFeatureExit;

  @NonNull
  public final ImageView crossIconExit;

  @NonNull
  public final Button crossMoreBtn;

  /**
   * Not found by a child search. bind assigns the root view itself here, so this field and
   * getRoot() refer to one object.
   */
  @NonNull
  public final ConstraintLayout crossPromoExit;

  @NonNull
  public final TextView crossTitleExit;

  @NonNull
  public final RelativeLayout mainCrossPromoWrapperExit;

  /**
   * Only bind calls this, and only after every lookup has returned non-null, so no field is ever
   * null. It stores the references and changes nothing on the views.
   */
  private CrossPromoExitDialogNewBinding(@NonNull ConstraintLayout rootView,
      @NonNull RelativeLayout adImageWrapperExit, @NonNull CardView cardViewExit,
      @NonNull ImageView closeXExit, @NonNull LinearLayout crosaBotLin,
      @NonNull CardView crosaExitCardBackground, @NonNull CardView crosaLeftLin,
      @NonNull CardView crosaMidLin, @NonNull CardView crosaRightLin,
      @NonNull CardView crosaTopLin, @NonNull TextView crossButtonExit,
      @NonNull Button crossCancelBtn, @NonNull TextView crossContinueExit,
      @NonNull TextView crossDescriptionExit, @NonNull Button crossExitBtn,
      @NonNull TextView crossExitTitle, @NonNull ImageView crossFeatureExit,
      @NonNull ImageView crossIconExit, @NonNull Button crossMoreBtn,
      @NonNull ConstraintLayout crossPromoExit, @NonNull TextView crossTitleExit,
      @NonNull RelativeLayout mainCrossPromoWrapperExit) {
    this.rootView = rootView;
    this.adImageWrapperExit = adImageWrapperExit;
    this.cardViewExit = cardViewExit;
    this.closeXExit = closeXExit;
    this.crosaBotLin = crosaBotLin;
    this.crosaExitCardBackground = crosaExitCardBackground;
    this.crosaLeftLin = crosaLeftLin;
    this.crosaMidLin = crosaMidLin;
    this.crosaRightLin = crosaRightLin;
    this.crosaTopLin = crosaTopLin;
    this.crossButtonExit = crossButtonExit;
    this.crossCancelBtn = crossCancelBtn;
    this.crossContinueExit = crossContinueExit;
    this.crossDescriptionExit = crossDescriptionExit;
    this.crossExitBtn = crossExitBtn;
    this.crossExitTitle = crossExitTitle;
    this.crossFeatureExit = crossFeatureExit;
    this.crossIconExit = crossIconExit;
    this.crossMoreBtn = crossMoreBtn;
    this.crossPromoExit = crossPromoExit;
    this.crossTitleExit = crossTitleExit;
    this.mainCrossPromoWrapperExit = mainCrossPromoWrapperExit;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CrossPromoExitDialogNewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root's layout params from the layout are not resolved
    // against any container. The caller must attach getRoot() wherever it is shown.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CrossPromoExitDialogNewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root gets LayoutParams suited to it, and attachment is left
    // to the lines below. The same call therefore works when parent is null.
    View root = inflater.inflate(R.layout.cross_promo_exit_dialog_new, parent, false);
    if (attachToParent) {
      // If attachToParent is true, parent must be non-null because it is dereferenced here. The
      // root is added before bind runs, so bind sees the same tree in both cases.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CrossPromoExitDialogNewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step writes id before its lookup. When a lookup returns null and breaks out of this
    // block, id still names the view that was missing. The code after the block runs only on that
    // path.
    missingId: {
      id = R.id.adImageWrapper_exit;
      // findChildViewById searches the views below rootView. The first missing view ends the
      // block, so later ids are never looked up.
      RelativeLayout adImageWrapperExit = ViewBindings.findChildViewById(rootView, id);
      if (adImageWrapperExit == null) {
        break missingId;
      }

      id = R.id.cardView_exit;
      CardView cardViewExit = ViewBindings.findChildViewById(rootView, id);
      if (cardViewExit == null) {
        break missingId;
      }

      id = R.id.close_x_exit;
      ImageView closeXExit = ViewBindings.findChildViewById(rootView, id);
      if (closeXExit == null) {
        break missingId;
      }

      id = R.id.crosa_bot_lin;
      LinearLayout crosaBotLin = ViewBindings.findChildViewById(rootView, id);
      if (crosaBotLin == null) {
        break missingId;
      }

      id = R.id.crosa_exit_card_background;
      CardView crosaExitCardBackground = ViewBindings.findChildViewById(rootView, id);
      if (crosaExitCardBackground == null) {
        break missingId;
      }

      id = R.id.crosa_left_lin;
      CardView crosaLeftLin = ViewBindings.findChildViewById(rootView, id);
      if (crosaLeftLin == null) {
        break missingId;
      }

      id = R.id.crosa_mid_lin;
      CardView crosaMidLin = ViewBindings.findChildViewById(rootView, id);
      if (crosaMidLin == null) {
        break missingId;
      }

      id = R.id.crosa_right_lin;
      CardView crosaRightLin = ViewBindings.findChildViewById(rootView, id);
      if (crosaRightLin == null) {
        break missingId;
      }

      id = R.id.crosa_top_lin;
      CardView crosaTopLin = ViewBindings.findChildViewById(rootView, id);
      if (crosaTopLin == null) {
        break missingId;
      }

      id = R.id.cross_button_exit;
      TextView crossButtonExit = ViewBindings.findChildViewById(rootView, id);
      if (crossButtonExit == null) {
        break missingId;
      }

      id = R.id.cross_cancel_btn;
      Button crossCancelBtn = ViewBindings.findChildViewById(rootView, id);
      if (crossCancelBtn == null) {
        break missingId;
      }

      id = R.id.cross_continue_exit;
      TextView crossContinueExit = ViewBindings.findChildViewById(rootView, id);
      if (crossContinueExit == null) {
        break missingId;
      }

      id = R.id.cross_description_exit;
      TextView crossDescriptionExit = ViewBindings.findChildViewById(rootView, id);
      if (crossDescriptionExit == null) {
        break missingId;
      }

      id = R.id.cross_exit_btn;
      Button crossExitBtn = ViewBindings.findChildViewById(rootView, id);
      if (crossExitBtn == null) {
        break missingId;
      }

      id = R.id.cross_exit_title;
      TextView crossExitTitle = ViewBindings.findChildViewById(rootView, id);
      if (crossExitTitle == null) {
        break missingId;
      }

      id = R.id.cross_feature_exit;
      ImageView crossFeatureExit = ViewBindings.findChildViewById(rootView, id);
      if (crossFeatureExit == null) {
        break missingId;
      }

      id = R.id.cross_icon_exit;
      ImageView crossIconExit = ViewBindings.findChildViewById(rootView, id);
      if (crossIconExit == null) {
        break missingId;
      }

      id = R.id.cross_more_btn;
      Button crossMoreBtn = ViewBindings.findChildViewById(rootView, id);
      if (crossMoreBtn == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a ConstraintLayout. It sits between
      // lookups but does not change id, so it cannot affect the error message.
      ConstraintLayout crossPromoExit = (ConstraintLayout) rootView;

      id = R.id.cross_title_exit;
      TextView crossTitleExit = ViewBindings.findChildViewById(rootView, id);
      if (crossTitleExit == null) {
        break missingId;
      }

      id = R.id.main_cross_promo_wrapper_exit;
      RelativeLayout mainCrossPromoWrapperExit = ViewBindings.findChildViewById(rootView, id);
      if (mainCrossPromoWrapperExit == null) {
        break missingId;
      }

      // Reached only when all twenty lookups found a view. rootView is cast again to fill the
      // private root field.
      return new CrossPromoExitDialogNewBinding((ConstraintLayout) rootView,
          adImageWrapperExit, cardViewExit, closeXExit, crosaBotLin, crosaExitCardBackground,
          crosaLeftLin, crosaMidLin, crosaRightLin, crosaTopLin, crossButtonExit, crossCancelBtn,
          crossContinueExit, crossDescriptionExit, crossExitBtn, crossExitTitle, crossFeatureExit,
          crossIconExit, crossMoreBtn, crossPromoExit, crossTitleExit, mainCrossPromoWrapperExit);
    }
    // For example, if cross_cancel_btn is absent, the ten lookups before it succeed and id holds
    // R.id.cross_cancel_btn. getResourceName then gives a full name ending in id/cross_cancel_btn,
    // and the message reads "Missing required view with ID: " followed by that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
