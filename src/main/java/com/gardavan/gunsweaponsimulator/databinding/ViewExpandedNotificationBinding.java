/*
 * Binds the views of the expanded notification layout to typed fields. The two inflate methods
 * inflate that layout and, if asked, add it to a parent. Both then call bind, which is the only
 * way to build an instance. bind looks up eleven child views by id in a fixed order and throws
 * NullPointerException naming the first id it cannot find. getRoot returns the layout's top view.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gardavan.gunsweaponsimulator.R;

public final class ViewExpandedNotificationBinding implements ViewBinding {
  /**
   * The inflated layout's top view. bind casts it to RelativeLayout, so the layout's root must be
   * one.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Each public field below holds the child that bind found under the id of matching name, and
   * none is null once construction succeeds.
   */
  @NonNull
  public final ImageView bigIcon;

  @NonNull
  public final TextView contentText;

  @NonNull
  public final TextView contentTitle;

  @NonNull
  public final RelativeLayout iconContainer;

  @NonNull
  public final Button leftButton;

  @NonNull
  public final ImageView notificationImg;

  @NonNull
  public final LinearLayout notificationInfo;

  @NonNull
  public final LinearLayout notificationMain;

  @NonNull
  public final TextView notificationMessage;

  @NonNull
  public final Button rightButton;

  @NonNull
  public final TextView timestamp;

  /**
   * Private, so instances come only from bind, which has already checked every view for null.
   */
  private ViewExpandedNotificationBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView bigIcon, @NonNull TextView contentText, @NonNull TextView contentTitle,
      @NonNull RelativeLayout iconContainer, @NonNull Button leftButton,
      @NonNull ImageView notificationImg, @NonNull LinearLayout notificationInfo,
      @NonNull LinearLayout notificationMain, @NonNull TextView notificationMessage,
      @NonNull Button rightButton, @NonNull TextView timestamp) {
    this.rootView = rootView;
    this.bigIcon = bigIcon;
    this.contentText = contentText;
    this.contentTitle = contentTitle;
    this.iconContainer = iconContainer;
    this.leftButton = leftButton;
    this.notificationImg = notificationImg;
    this.notificationInfo = notificationInfo;
    this.notificationMain = notificationMain;
    this.notificationMessage = notificationMessage;
    this.rightButton = rightButton;
    this.timestamp = timestamp;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewExpandedNotificationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewExpandedNotificationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so a given parent only supplies layout params.
    // The add to the parent happens in the step below, and only when attachToParent is true.
    View root = inflater.inflate(R.layout.view_expanded_notification, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewExpandedNotificationBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The labelled block lets every failed lookup jump to the same error path, and id keeps the id
    // of the lookup that failed. For example, a missing content_title leaves id at
    // R.id.content_title and skips all later lookups.
    missingId: {
      id = R.id.big_icon;
      ImageView bigIcon = ViewBindings.findChildViewById(rootView, id);
      if (bigIcon == null) {
        break missingId;
      }

      id = R.id.content_text;
      TextView contentText = ViewBindings.findChildViewById(rootView, id);
      if (contentText == null) {
        break missingId;
      }

      id = R.id.content_title;
      TextView contentTitle = ViewBindings.findChildViewById(rootView, id);
      if (contentTitle == null) {
        break missingId;
      }

      id = R.id.icon_container;
      RelativeLayout iconContainer = ViewBindings.findChildViewById(rootView, id);
      if (iconContainer == null) {
        break missingId;
      }

      id = R.id.left_button;
      Button leftButton = ViewBindings.findChildViewById(rootView, id);
      if (leftButton == null) {
        break missingId;
      }

      id = R.id.notification_img;
      ImageView notificationImg = ViewBindings.findChildViewById(rootView, id);
      if (notificationImg == null) {
        break missingId;
      }

      id = R.id.notification_info;
      LinearLayout notificationInfo = ViewBindings.findChildViewById(rootView, id);
      if (notificationInfo == null) {
        break missingId;
      }

      id = R.id.notification_main;
      LinearLayout notificationMain = ViewBindings.findChildViewById(rootView, id);
      if (notificationMain == null) {
        break missingId;
      }

      id = R.id.notification_message;
      TextView notificationMessage = ViewBindings.findChildViewById(rootView, id);
      if (notificationMessage == null) {
        break missingId;
      }

      id = R.id.right_button;
      Button rightButton = ViewBindings.findChildViewById(rootView, id);
      if (rightButton == null) {
        break missingId;
      }

      id = R.id.timestamp;
      TextView timestamp = ViewBindings.findChildViewById(rootView, id);
      if (timestamp == null) {
        break missingId;
      }

      // Reached only when all eleven lookups succeeded. The cast throws ClassCastException if
      // rootView is not a RelativeLayout.
      return new ViewExpandedNotificationBinding((RelativeLayout) rootView, bigIcon, contentText,
          contentTitle, iconContainer, leftButton, notificationImg, notificationInfo,
          notificationMain, notificationMessage, rightButton, timestamp);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the message names
    // the view, for example ending in id/timestamp.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
