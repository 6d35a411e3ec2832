/*
 * Binds the fb_exit_dialog_layout tree to public final fields; the tree mixes dialog buttons and
 * labels with MediaView and NativeAdView ad views. The two inflate overloads create the tree and
 * pass it to bind, and bind can also attach to a tree inflated elsewhere. bind looks up
 * twenty-five ids in a fixed order, stops at the first one that is absent and throws with that
 * id's resource name. Otherwise it hands every view to the private constructor. The root must be a
 * ConstraintLayout and is stored both as rootView and as nativeExitBackground.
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
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gardavan.gunsweaponsimulator.R;
import com.facebook.ads.MediaView;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView;

public final class FbExitDialogLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout adChoicesContainer;

  @NonNull
  public final RelativeLayout adContentWrap;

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

  /**
   * Typed as plain View, so only View methods are available without a cast; the same holds for
   * midLin and rightLin.
   */
  @NonNull
  public final View leftLin;

  @NonNull
  public final ConstraintLayout mainViewWrapper;

  @NonNull
  public final View midLin;

  @NonNull
  public final Button moreBtn;

  @NonNull
  public final TextView nativeAdBody;

  @NonNull
  public final Button nativeAdCallToAction;

  @NonNull
  public final MediaView nativeAdIcon;

  @NonNull
  public final MediaView nativeAdMedia;

  @NonNull
  public final TextView nativeAdTitle;

  @NonNull
  public final ConstraintLayout nativeExitBackground;

  @NonNull
  public final CardView nativeExitCardBackground;

  /**
   * Typed as NativeAdView from the com.google.android.libraries.ads.mobile.sdk.nativead package,
   * while the icon and media fields use MediaView from com.facebook.ads, so this one layout holds
   * views from both packages.
   */
  @NonNull
  public final NativeAdView nativeUnifiedAdWrap;

  @NonNull
  public final View rightLin;

  @NonNull
  public final TextView tapToContinueLabel;

  /**
   * A CardView here, unlike the LinearLayout topLin in CustomExitDialogBinding, so code shared
   * between the two dialogs cannot treat the two fields alike.
   */
  @NonNull
  public final CardView topLin;

  private FbExitDialogLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout adChoicesContainer, @NonNull RelativeLayout adContentWrap,
      @NonNull RelativeLayout adImageWrapper, @NonNull RelativeLayout adLabel,
      @NonNull TextView adLabelTxt, @NonNull LinearLayout botLin, @NonNull Button cancelBtn,
      @NonNull RelativeLayout contentTextWrapCenter, @NonNull RelativeLayout contentTextWrapper,
      @NonNull Button exitBtn, @NonNull TextView exitTitle, @NonNull View leftLin,
      @NonNull ConstraintLayout mainViewWrapper, @NonNull View midLin, @NonNull Button moreBtn,
      @NonNull TextView nativeAdBody, @NonNull Button nativeAdCallToAction,
      @NonNull MediaView nativeAdIcon, @NonNull MediaView nativeAdMedia,
      @NonNull TextView nativeAdTitle, @NonNull ConstraintLayout nativeExitBackground,
      @NonNull CardView nativeExitCardBackground, @NonNull NativeAdView nativeUnifiedAdWrap,
      @NonNull View rightLin, @NonNull TextView tapToContinueLabel, @NonNull CardView topLin) {
    this.rootView = rootView;
    this.adChoicesContainer = adChoicesContainer;
    this.adContentWrap = adContentWrap;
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
    this.midLin = midLin;
    this.moreBtn = moreBtn;
    this.nativeAdBody = nativeAdBody;
    this.nativeAdCallToAction = nativeAdCallToAction;
    this.nativeAdIcon = nativeAdIcon;
    this.nativeAdMedia = nativeAdMedia;
    this.nativeAdTitle = nativeAdTitle;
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
    // Same object as the nativeExitBackground field.
    return rootView;
  }

  @NonNull
  public static FbExitDialogLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflation: the caller must later put getRoot() into a window or container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FbExitDialogLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never forwarded to the inflater, which therefore returns the layout root
    // itself. A non-null parent still supplies layout params. attachToParent true with a null
    // parent fails at addView.
    View root = inflater.inflate(R.layout.fb_exit_dialog_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FbExitDialogLayoutBinding bind(@NonNull View rootView) {
    // id is reassigned before each lookup, so when the block is left early it identifies the view
    // that was not found.
    int id;
    // The first null lookup breaks out, and the remaining ids are never searched. Because
    // findChildViewById is generic, a view whose class does not match the local variable's type
    // throws ClassCastException at the assignment instead of reaching this path.
    missingId: {
      id = R.id.ad_choices_container;
      LinearLayout adChoicesContainer = ViewBindings.findChildViewById(rootView, id);
      if (adChoicesContainer == null) {
        break missingId;
      }

      id = R.id.ad_content_wrap;
      RelativeLayout adContentWrap = ViewBindings.findChildViewById(rootView, id);
      if (adContentWrap == null) {
        break missingId;
      }

      // These ids are referenced in camel case, as in R.id.adImageWrapper and
      // R.id.contentTextWrapper, while most others are underscored like R.id.ad_label, so a rename
      // in the layout must match the spelling exactly.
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
      View leftLin = ViewBindings.findChildViewById(rootView, id);
      if (leftLin == null) {
        break missingId;
      }

      id = R.id.main_view_wrapper;
      ConstraintLayout mainViewWrapper = ViewBindings.findChildViewById(rootView, id);
      if (mainViewWrapper == null) {
        break missingId;
      }

      id = R.id.mid_lin;
      View midLin = ViewBindings.findChildViewById(rootView, id);
      if (midLin == null) {
        break missingId;
      }

      id = R.id.more_btn;
      Button moreBtn = ViewBindings.findChildViewById(rootView, id);
      if (moreBtn == null) {
        break missingId;
      }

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

      id = R.id.native_ad_title;
      TextView nativeAdTitle = ViewBindings.findChildViewById(rootView, id);
      if (nativeAdTitle == null) {
        break missingId;
      }

      // The root is not reachable through findChildViewById, which searches only below it, so it
      // is bound by casting. id still holds R.id.native_ad_title here, but no break follows before
      // id is reassigned.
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
      View rightLin = ViewBindings.findChildViewById(rootView, id);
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

      // rootView goes in twice, once as the root field and again as nativeExitBackground.
      return new FbExitDialogLayoutBinding((ConstraintLayout) rootView, adChoicesContainer,
          adContentWrap, adImageWrapper, adLabel, adLabelTxt, botLin, cancelBtn,
          contentTextWrapCenter, contentTextWrapper, exitBtn, exitTitle, leftLin, mainViewWrapper,
          midLin, moreBtn, nativeAdBody, nativeAdCallToAction, nativeAdIcon, nativeAdMedia,
          nativeAdTitle, nativeExitBackground, nativeExitCardBackground, nativeUnifiedAdWrap,
          rightLin, tapToContinueLabel, topLin);
    }
    // For example, if the first nine ids resolve but exit_btn is absent, id is R.id.exit_btn and
    // the message is the fixed prefix followed by its package:id/exit_btn name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
