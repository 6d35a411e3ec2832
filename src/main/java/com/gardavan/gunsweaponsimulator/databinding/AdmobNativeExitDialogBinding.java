/*
 * Binds the admob_native_exit_dialog layout to typed fields for its views, with a ConstraintLayout
 * as root and a NativeAdView nested inside it. inflate builds the tree and passes it to bind. bind
 * looks up twenty-four children by id, reuses the root itself as nativeExitBackground, and
 * constructs the binding only when every lookup succeeds. If a lookup comes back null, bind stops
 * there and throws a NullPointerException naming that id. The root is reached through getRoot,
 * while the ad container is the separate nativeUnifiedAdWrap field.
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
import com.google.android.libraries.ads.mobile.sdk.nativead.MediaView;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView;

public final class AdmobNativeExitDialogBinding implements ViewBinding {
  /**
   * rootView and nativeExitBackground hold the same ConstraintLayout object, because bind passes
   * the root for both constructor parameters.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * All public fields are non-null after bind returns, since any failed lookup throws before the
   * constructor runs.
   */
  @NonNull
  public final TextView adBody;

  @NonNull
  public final TextView adCallToAction;

  @NonNull
  public final RelativeLayout adContentWrap;

  @NonNull
  public final TextView adHeadline;

  @NonNull
  public final ImageView adIcon;

  @NonNull
  public final RelativeLayout adImageWrapper;

  @NonNull
  public final RelativeLayout adLabel;

  @NonNull
  public final TextView adLabelTxt;

  @NonNull
  public final LinearLayout botLin;

  @NonNull
  public final Button cancelBtn;

  @NonNull
  public final RelativeLayout contentTextWrapCenter;

  @NonNull
  public final RelativeLayout contentTextWrapper;

  @NonNull
  public final Button exitBtn;

  @NonNull
  public final TextView exitTitle;

  @NonNull
  public final ConstraintLayout leftLin;

  @NonNull
  public final ConstraintLayout mainViewWrapper;

  @NonNull
  public final MediaView mediaView;

  @NonNull
  public final ConstraintLayout midLin;

  @NonNull
  public final Button moreBtn;

  /**
   * Not looked up by id. findChildViewById searches only the root's children and never matches the
   * root itself, so this field is taken straight from bind's argument.
   */
  @NonNull
  public final ConstraintLayout nativeExitBackground;

  @NonNull
  public final CardView nativeExitCardBackground;

  /**
   * The NativeAdView sits below the root here. Code that registers ad views must go through this
   * field, not through getRoot.
   */
  @NonNull
  public final NativeAdView nativeUnifiedAdWrap;

  @NonNull
  public final ConstraintLayout rightLin;

  @NonNull
  public final TextView tapToContinueLabel;

  @NonNull
  public final CardView topLin;

  private AdmobNativeExitDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView adBody, @NonNull TextView adCallToAction, @NonNull RelativeLayout adContentWrap,
      @NonNull TextView adHeadline, @NonNull ImageView adIcon,
      @NonNull RelativeLayout adImageWrapper, @NonNull RelativeLayout adLabel,
      @NonNull TextView adLabelTxt, @NonNull LinearLayout botLin, @NonNull Button cancelBtn,
      @NonNull RelativeLayout contentTextWrapCenter, @NonNull RelativeLayout contentTextWrapper,
      @NonNull Button exitBtn, @NonNull TextView exitTitle, @NonNull ConstraintLayout leftLin,
      @NonNull ConstraintLayout mainViewWrapper, @NonNull MediaView mediaView,
      @NonNull ConstraintLayout midLin, @NonNull Button moreBtn,
      @NonNull ConstraintLayout nativeExitBackground, @NonNull CardView nativeExitCardBackground,
      @NonNull NativeAdView nativeUnifiedAdWrap, @NonNull ConstraintLayout rightLin,
      @NonNull TextView tapToContinueLabel, @NonNull CardView topLin) {
    this.rootView = rootView;
    this.adBody = adBody;
    this.adCallToAction = adCallToAction;
    this.adContentWrap = adContentWrap;
    this.adHeadline = adHeadline;
    this.adIcon = adIcon;
    this.adImageWrapper = adImageWrapper;
    this.adLabel = adLabel;
    this.adLabelTxt = adLabelTxt;
    this.botLin = botLin;
    this.cancelBtn = cancelBtn;
    this.contentTextWrapCenter = contentTextWrapCenter;
    this.contentTextWrapper = contentTextWrapper;
    this.exitBtn = exitBtn;
    this.exitTitle = exitTitle;
    this.leftLin = leftLin;
    this.mainViewWrapper = mainViewWrapper;
    this.mediaView = mediaView;
    this.midLin = midLin;
    this.moreBtn = moreBtn;
    this.nativeExitBackground = nativeExitBackground;
    this.nativeExitCardBackground = nativeExitCardBackground;
    this.nativeUnifiedAdWrap = nativeUnifiedAdWrap;
    this.rightLin = rightLin;
    this.tapToContinueLabel = tapToContinueLabel;
    this.topLin = topLin;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AdmobNativeExitDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with a null parent and no attachment, leaving the returned root
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AdmobNativeExitDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never delegated to the inflater, because with attach set it would return the
    // parent and bind would run on the wrong view. attachToParent true with a null parent throws
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.admob_native_exit_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AdmobNativeExitDialogBinding bind(@NonNull View rootView) {
    int id;
    // Each required lookup first stores its id, then breaks out of this block on null. For
    // example, if bot_lin is absent, lookups stop there with id equal to R.id.bot_lin, and the
    // throw below reports it. None of the later views are searched for.
    missingId: {
      id = R.id.ad_body;
      TextView adBody = ViewBindings.findChildViewById(rootView, id);
      if (adBody == null) {
        break missingId;
      }

      id = R.id.ad_call_to_action;
      TextView adCallToAction = ViewBindings.findChildViewById(rootView, id);
      if (adCallToAction == null) {
        break missingId;
      }

      id = R.id.ad_content_wrap;
      RelativeLayout adContentWrap = ViewBindings.findChildViewById(rootView, id);
      if (adContentWrap == null) {
        break missingId;
      }

      id = R.id.ad_headline;
      TextView adHeadline = ViewBindings.findChildViewById(rootView, id);
      if (adHeadline == null) {
        break missingId;
      }

      id = R.id.ad_icon;
      ImageView adIcon = ViewBindings.findChildViewById(rootView, id);
      if (adIcon == null) {
        break missingId;
      }

      // The R.id names here must match the layout's ids exactly. adImageWrapper,
      // contentTextWrapCenter and contentTextWrapper use camel case, while the rest use
      // underscores.
      id = R.id.adImageWrapper;
      RelativeLayout adImageWrapper = ViewBindings.findChildViewById(rootView, id);
      if (adImageWrapper == null) {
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

      id = R.id.bot_lin;
      LinearLayout botLin = ViewBindings.findChildViewById(rootView, id);
      if (botLin == null) {
        break missingId;
      }

      id = R.id.cancel_btn;
      Button cancelBtn = ViewBindings.findChildViewById(rootView, id);
      if (cancelBtn == null) {
        break missingId;
      }

      id = R.id.contentTextWrapCenter;
      RelativeLayout contentTextWrapCenter = ViewBindings.findChildViewById(rootView, id);
      if (contentTextWrapCenter == null) {
        break missingId;
      }

      id = R.id.contentTextWrapper;
      RelativeLayout contentTextWrapper = ViewBindings.findChildViewById(rootView, id);
      if (contentTextWrapper == null) {
        break missingId;
      }

      id = R.id.exit_btn;
      Button exitBtn = ViewBindings.findChildViewById(rootView, id);
      if (exitBtn == null) {
        break missingId;
      }

      id = R.id.exit_title;
      TextView exitTitle = ViewBindings.findChildViewById(rootView, id);
      if (exitTitle == null) {
        break missingId;
      }

      id = R.id.left_lin;
      ConstraintLayout leftLin = ViewBindings.findChildViewById(rootView, id);
      if (leftLin == null) {
        break missingId;
      }

      id = R.id.main_view_wrapper;
      ConstraintLayout mainViewWrapper = ViewBindings.findChildViewById(rootView, id);
      if (mainViewWrapper == null) {
        break missingId;
      }

      id = R.id.media_view;
      MediaView mediaView = ViewBindings.findChildViewById(rootView, id);
      if (mediaView == null) {
        break missingId;
      }

      id = R.id.mid_lin;
      ConstraintLayout midLin = ViewBindings.findChildViewById(rootView, id);
      if (midLin == null) {
        break missingId;
      }

      id = R.id.more_btn;
      Button moreBtn = ViewBindings.findChildViewById(rootView, id);
      if (moreBtn == null) {
        break missingId;
      }

      // This cast runs after the first nineteen lookups have passed. A root that is not a
      // ConstraintLayout throws ClassCastException here instead of the missing-view message.
      ConstraintLayout nativeExitBackground = (ConstraintLayout) rootView;

      id = R.id.native_exit_card_background;
      CardView nativeExitCardBackground = ViewBindings.findChildViewById(rootView, id);
      if (nativeExitCardBackground == null) {
        break missingId;
      }

      id = R.id.native_unified_ad_wrap;
      NativeAdView nativeUnifiedAdWrap = ViewBindings.findChildViewById(rootView, id);
      if (nativeUnifiedAdWrap == null) {
        break missingId;
      }

      id = R.id.right_lin;
      ConstraintLayout rightLin = ViewBindings.findChildViewById(rootView, id);
      if (rightLin == null) {
        break missingId;
      }

      id = R.id.tap_to_continue_label;
      TextView tapToContinueLabel = ViewBindings.findChildViewById(rootView, id);
      if (tapToContinueLabel == null) {
        break missingId;
      }

      id = R.id.top_lin;
      CardView topLin = ViewBindings.findChildViewById(rootView, id);
      if (topLin == null) {
        break missingId;
      }

      // Arguments must follow the constructor's parameter order. Several share a type
      // (ConstraintLayout, RelativeLayout, Button, CardView, TextView), so swapping two of the
      // same type would still compile but bind fields to the wrong views. This second cast of
      // rootView cannot fail, since the cast above already succeeded.
      return new AdmobNativeExitDialogBinding((ConstraintLayout) rootView, adBody, adCallToAction,
          adContentWrap, adHeadline, adIcon, adImageWrapper, adLabel, adLabelTxt, botLin, cancelBtn,
          contentTextWrapCenter, contentTextWrapper, exitBtn, exitTitle, leftLin, mainViewWrapper,
          mediaView, midLin, moreBtn, nativeExitBackground, nativeExitCardBackground,
          nativeUnifiedAdWrap, rightLin, tapToContinueLabel, topLin);
    }
    // Example: with bot_lin missing, the message is Missing required view with ID:
    // com.gardavan.gunsweaponsimulator:id/bot_lin, because getResourceName returns the
    // package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
