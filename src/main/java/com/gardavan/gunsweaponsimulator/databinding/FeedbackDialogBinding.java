/*
 * Gives typed access to the views of the feedback_dialog layout. inflate builds the tree and
 * passes its root to bind, which looks up six required children by ID and stores them, with the
 * root, in final fields. bind throws if any of them is missing, so a returned binding never holds
 * a null view.
 */
package com.gardavan.gunsweaponsimulator.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gardavan.gunsweaponsimulator.R;

public final class FeedbackDialogBinding implements ViewBinding {
  /**
   * Exposed only through getRoot, which returns it as a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout block;

  @NonNull
  public final ConstraintLayout blockWraper;

  @NonNull
  public final ImageView btnSend;

  @NonNull
  public final ImageView closeDialog;

  @NonNull
  public final EditText feedbackText;

  @NonNull
  public final TextView textView;

  /**
   * Private; bind is the only caller and has checked each argument for null.
   */
  private FeedbackDialogBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout block,
      @NonNull ConstraintLayout blockWraper, @NonNull ImageView btnSend,
      @NonNull ImageView closeDialog, @NonNull EditText feedbackText, @NonNull TextView textView) {
    this.rootView = rootView;
    this.block = block;
    this.blockWraper = blockWraper;
    this.btnSend = btnSend;
    this.closeDialog = closeDialog;
    this.feedbackText = feedbackText;
    this.textView = textView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FeedbackDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FeedbackDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated unattached, with the parent used only for LayoutParams, so the value handed
    // to bind is the layout's own root.
    View root = inflater.inflate(R.layout.feedback_dialog, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if attachToParent is true but parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks block, blockWraper, btnSend, closeDialog, feedbackText and textView in that order, and
   * the first missing one decides which ID appears in the error. A view found under one of these
   * IDs but of another class fails the cast on assignment with ClassCastException.
   */
  @NonNull
  public static FeedbackDialogBinding bind(@NonNull View rootView) {
    // The first missing view breaks out of the block and is reported by its ID.
    int id;
    missingId: {
      id = R.id.block;
      LinearLayout block = ViewBindings.findChildViewById(rootView, id);
      if (block == null) {
        break missingId;
      }

      id = R.id.block_wraper;
      ConstraintLayout blockWraper = ViewBindings.findChildViewById(rootView, id);
      if (blockWraper == null) {
        break missingId;
      }

      id = R.id.btn_send;
      ImageView btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.close_dialog;
      ImageView closeDialog = ViewBindings.findChildViewById(rootView, id);
      if (closeDialog == null) {
        break missingId;
      }

      id = R.id.feedback_text;
      EditText feedbackText = ViewBindings.findChildViewById(rootView, id);
      if (feedbackText == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      // Casting the root to LinearLayout throws ClassCastException if the layout's root is another
      // class, even when all six children were found.
      return new FeedbackDialogBinding((LinearLayout) rootView, block, blockWraper, btnSend,
          closeDialog, feedbackText, textView);
    }
    // getResourceName turns the failing ID into its package:id/name form and throws
    // Resources.NotFoundException if the ID is not a known resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
