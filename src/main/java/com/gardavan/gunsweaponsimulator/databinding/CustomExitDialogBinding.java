/*
 * Wraps the views of the custom_exit_dialog layout in one object, so callers reach each view
 * through a public final field instead of searching by id. Either inflate overload builds the view
 * tree and passes it to bind. bind can also be used on a tree that was inflated elsewhere. It
 * looks up each required id in a fixed order and builds the binding only when all of them are
 * found. The root must be a ConstraintLayout, and it is held both as rootView and as
 * nativeExitBackground.
 */
package com.gardavan.gunsweaponsimulator.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gardavan.gunsweaponsimulator.R;

public final class CustomExitDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout botLin;

  @NonNull
  public final Button button1;

  @NonNull
  public final Button button2;

  @NonNull
  public final Button button3;

  @NonNull
  public final TextView exitTitle;

  @NonNull
  public final ConstraintLayout leftLin;

  @NonNull
  public final ConstraintLayout mainViewWrapper;

  @NonNull
  public final ConstraintLayout midLin;

  /**
   * bind does not look this view up by id; it casts the root itself into this field, so it is
   * always the same object that getRoot() returns.
   */
  @NonNull
  public final ConstraintLayout nativeExitBackground;

  @NonNull
  public final CardView nativeExitCardBackground;

  @NonNull
  public final ConstraintLayout rightLin;

  @NonNull
  public final LinearLayout topLin;

  /**
   * Private, so instances come only from bind, which has already checked that every argument is
   * non-null.
   */
  private CustomExitDialogBinding(@NonNull ConstraintLayout rootView, @NonNull LinearLayout botLin,
      @NonNull Button button1, @NonNull Button button2, @NonNull Button button3,
      @NonNull TextView exitTitle, @NonNull ConstraintLayout leftLin,
      @NonNull ConstraintLayout mainViewWrapper, @NonNull ConstraintLayout midLin,
      @NonNull ConstraintLayout nativeExitBackground, @NonNull CardView nativeExitCardBackground,
      @NonNull ConstraintLayout rightLin, @NonNull LinearLayout topLin) {
    this.rootView = rootView;
    this.botLin = botLin;
    this.button1 = button1;
    this.button2 = button2;
    this.button3 = button3;
    this.exitTitle = exitTitle;
    this.leftLin = leftLin;
    this.mainViewWrapper = mainViewWrapper;
    this.midLin = midLin;
    this.nativeExitBackground = nativeExitBackground;
    this.nativeExitCardBackground = nativeExitCardBackground;
    this.rightLin = rightLin;
    this.topLin = topLin;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomExitDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent, so the caller must add getRoot() to a container or dialog
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomExitDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always called with attachToParent false, so it returns the layout's root
    // rather than parent, and the root is added by hand below. If parent is given, its layout
    // params still apply. If attachToParent is true, parent must be non-null or addView throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.custom_exit_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomExitDialogBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so after a break it names the view that was missing.
    int id;
    // Labeled block: the first lookup that returns null breaks out to the throw below and skips
    // the rest, while reaching the end returns the binding.
    missingId: {
      id = R.id.bot_lin;
      LinearLayout botLin = ViewBindings.findChildViewById(rootView, id);
      if (botLin == null) {
        break missingId;
      }

      id = R.id.button1;
      Button button1 = ViewBindings.findChildViewById(rootView, id);
      if (button1 == null) {
        break missingId;
      }

      id = R.id.button2;
      Button button2 = ViewBindings.findChildViewById(rootView, id);
      if (button2 == null) {
        break missingId;
      }

      id = R.id.button3;
      Button button3 = ViewBindings.findChildViewById(rootView, id);
      if (button3 == null) {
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

      id = R.id.mid_lin;
      ConstraintLayout midLin = ViewBindings.findChildViewById(rootView, id);
      if (midLin == null) {
        break missingId;
      }

      // findChildViewById searches only below the root, so the root's own view is bound by
      // casting. A root that is not a ConstraintLayout throws ClassCastException here, before the
      // later ids are checked.
      ConstraintLayout nativeExitBackground = (ConstraintLayout) rootView;

      id = R.id.native_exit_card_background;
      CardView nativeExitCardBackground = ViewBindings.findChildViewById(rootView, id);
      if (nativeExitCardBackground == null) {
        break missingId;
      }

      id = R.id.right_lin;
      ConstraintLayout rightLin = ViewBindings.findChildViewById(rootView, id);
      if (rightLin == null) {
        break missingId;
      }

      id = R.id.top_lin;
      LinearLayout topLin = ViewBindings.findChildViewById(rootView, id);
      if (topLin == null) {
        break missingId;
      }

      return new CustomExitDialogBinding((ConstraintLayout) rootView, botLin, button1, button2,
          button3, exitTitle, leftLin, mainViewWrapper, midLin, nativeExitBackground,
          nativeExitCardBackground, rightLin, topLin);
    }
    // Turns the numeric id into its full resource name. For example, if bot_lin and button1 are
    // found but button2 is absent, id still holds R.id.button2 and the message ends with its
    // package:id/button2 name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
