/*
 * Binds the cross_rewarded_fullscreen layout to typed view references, including a CropVideoView,
 * a countdown text, a mute image and a confirmation overlay with its title, message and two text
 * actions. inflate builds the tree and passes its root to bind. bind finds thirteen required
 * children by id and gives them, with the root, to the private constructor. Callers show getRoot()
 * and drive the video, timer and overlay through the public final fields. A missing id makes bind
 * throw, so no field of a returned instance is null.
 */
package com.gardavan.gunsweaponsimulator.databinding;

import ads.utils.CropVideoView;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gardavan.gunsweaponsimulator.R;

public final class CrossRewardedFullscreenBinding implements ViewBinding {
  /**
   * The inflated root, returned by getRoot(). bind stores the same view as crossRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView btnMute;

  @NonNull
  public final ImageView closeX;

  @NonNull
  public final TextView confirmClose;

  @NonNull
  public final TextView confirmKeep;

  @NonNull
  public final TextView confirmMsg;

  @NonNull
  public final FrameLayout confirmOverlay;

  @NonNull
  public final TextView confirmTitle;

  @NonNull
  public final TextView crossButton;

  @NonNull
  public final ImageView crossClickImage;

  @NonNull
  public final ImageView crossEndCard;

  @NonNull
  public final ImageView crossFooterStrip;

  @NonNull
  public final ConstraintLayout crossRoot;

  @NonNull
  public final TextView crossTimer;

  @NonNull
  public final CropVideoView crossVideoView;

  /**
   * Only bind calls this, after every lookup returned a view. It stores references and changes
   * nothing on the views.
   */
  private CrossRewardedFullscreenBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView btnMute, @NonNull ImageView closeX, @NonNull TextView confirmClose,
      @NonNull TextView confirmKeep, @NonNull TextView confirmMsg,
      @NonNull FrameLayout confirmOverlay, @NonNull TextView confirmTitle,
      @NonNull TextView crossButton, @NonNull ImageView crossClickImage,
      @NonNull ImageView crossEndCard, @NonNull ImageView crossFooterStrip,
      @NonNull ConstraintLayout crossRoot, @NonNull TextView crossTimer,
      @NonNull CropVideoView crossVideoView) {
    this.rootView = rootView;
    this.btnMute = btnMute;
    this.closeX = closeX;
    this.confirmClose = confirmClose;
    this.confirmKeep = confirmKeep;
    this.confirmMsg = confirmMsg;
    this.confirmOverlay = confirmOverlay;
    this.confirmTitle = confirmTitle;
    this.crossButton = crossButton;
    this.crossClickImage = crossClickImage;
    this.crossEndCard = crossEndCard;
    this.crossFooterStrip = crossFooterStrip;
    this.crossRoot = crossRoot;
    this.crossTimer = crossTimer;
    this.crossVideoView = crossVideoView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CrossRewardedFullscreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CrossRewardedFullscreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the root's LayoutParams match it without attaching. Attachment is done
    // below, so a null parent works when attachToParent is false.
    View root = inflater.inflate(R.layout.cross_rewarded_fullscreen, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true. The root is attached before bind, so
      // bind sees the same tree in both cases.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CrossRewardedFullscreenBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step sets id before its lookup, so a break on a null result leaves id naming the
    // missing view for the message built after the block.
    missingId: {
      id = R.id.btn_mute;
      ImageView btnMute = ViewBindings.findChildViewById(rootView, id);
      if (btnMute == null) {
        break missingId;
      }

      id = R.id.close_x;
      ImageView closeX = ViewBindings.findChildViewById(rootView, id);
      if (closeX == null) {
        break missingId;
      }

      id = R.id.confirm_close;
      TextView confirmClose = ViewBindings.findChildViewById(rootView, id);
      if (confirmClose == null) {
        break missingId;
      }

      id = R.id.confirm_keep;
      TextView confirmKeep = ViewBindings.findChildViewById(rootView, id);
      if (confirmKeep == null) {
        break missingId;
      }

      id = R.id.confirm_msg;
      TextView confirmMsg = ViewBindings.findChildViewById(rootView, id);
      if (confirmMsg == null) {
        break missingId;
      }

      id = R.id.confirm_overlay;
      FrameLayout confirmOverlay = ViewBindings.findChildViewById(rootView, id);
      if (confirmOverlay == null) {
        break missingId;
      }

      id = R.id.confirm_title;
      TextView confirmTitle = ViewBindings.findChildViewById(rootView, id);
      if (confirmTitle == null) {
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

      id = R.id.cross_end_card;
      ImageView crossEndCard = ViewBindings.findChildViewById(rootView, id);
      if (crossEndCard == null) {
        break missingId;
      }

      id = R.id.cross_footer_strip;
      ImageView crossFooterStrip = ViewBindings.findChildViewById(rootView, id);
      if (crossFooterStrip == null) {
        break missingId;
      }

      // The root itself fills crossRoot. The cast throws ClassCastException if the root is not a
      // ConstraintLayout, and it does not change id.
      ConstraintLayout crossRoot = (ConstraintLayout) rootView;

      id = R.id.cross_timer;
      TextView crossTimer = ViewBindings.findChildViewById(rootView, id);
      if (crossTimer == null) {
        break missingId;
      }

      id = R.id.cross_video_view;
      // findChildViewById returns its generic type unchecked. A view with this id that is not a
      // CropVideoView therefore fails on assignment with ClassCastException, not with the
      // missing-view NullPointerException below.
      CropVideoView crossVideoView = ViewBindings.findChildViewById(rootView, id);
      if (crossVideoView == null) {
        break missingId;
      }

      return new CrossRewardedFullscreenBinding((ConstraintLayout) rootView, btnMute, closeX,
          confirmClose, confirmKeep, confirmMsg, confirmOverlay, confirmTitle, crossButton,
          crossClickImage, crossEndCard, crossFooterStrip, crossRoot, crossTimer, crossVideoView);
    }
    // For example, if confirm_overlay is absent, the five lookups before it succeed and id holds
    // R.id.confirm_overlay. getResourceName gives a full name ending in id/confirm_overlay, which
    // is appended to "Missing required view with ID: ".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
