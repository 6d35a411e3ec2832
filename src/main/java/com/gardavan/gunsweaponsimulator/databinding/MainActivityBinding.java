/*
 * Gives typed access to the views of the main_activity layout, including one custom view class,
 * AdMobNativeExitDialog. inflate creates the tree and passes its root to bind, which fetches
 * twenty-four required children by ID in a fixed order and hands them, with the root, to the
 * private constructor. The first miss ends the search and makes bind throw, so a returned binding
 * always holds non-null views. The binding only refers to views owned by the inflated hierarchy
 * and keeps no other state.
 */
package com.gardavan.gunsweaponsimulator.databinding;

import ads.exitdialog.AdMobNativeExitDialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gardavan.gunsweaponsimulator.R;

public final class MainActivityBinding implements ViewBinding {
  /**
   * Private; reached through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout admobBannerView;

  @NonNull
  public final FrameLayout applovinBannerView;

  @NonNull
  public final ImageView bannerBg;

  @NonNull
  public final ConstraintLayout bannerBilling;

  @NonNull
  public final FrameLayout bannerBottomNative;

  @NonNull
  public final ImageView bannerBtnBg;

  @NonNull
  public final ImageView bannerClose;

  @NonNull
  public final ConstraintLayout bannerView;

  @NonNull
  public final LinearLayout black;

  @NonNull
  public final LinearLayout blackRate;

  @NonNull
  public final ConstraintLayout blackScreenOverlay;

  @NonNull
  public final ConstraintLayout bottomBannerContainer;

  @NonNull
  public final FrameLayout crossPromoBannerBottom;

  @NonNull
  public final ConstraintLayout darkBackground;

  /**
   * The four divider fields are typed as plain View, so any view class under these IDs passes the
   * assignment in bind.
   */
  @NonNull
  public final View dividerAdmob;

  @NonNull
  public final View dividerApplovin;

  @NonNull
  public final View dividerIronsource;

  @NonNull
  public final View dividerNativeAdmob;

  @NonNull
  public final RelativeLayout dividers;

  @NonNull
  public final RelativeLayout forUnity;

  @NonNull
  public final ImageView iconView;

  @NonNull
  public final FrameLayout ironsourceBannerView;

  @NonNull
  public final TextView loadingText;

  /**
   * Typed as AdMobNativeExitDialog, so the layout must declare that custom class under this ID;
   * any other view class there fails bind with ClassCastException.
   */
  @NonNull
  public final AdMobNativeExitDialog nativeExitDialog;

  /**
   * Private, so instances come only from bind, which passes the root cast to ConstraintLayout
   * together with the twenty-four checked children.
   */
  private MainActivityBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout admobBannerView, @NonNull FrameLayout applovinBannerView,
      @NonNull ImageView bannerBg, @NonNull ConstraintLayout bannerBilling,
      @NonNull FrameLayout bannerBottomNative, @NonNull ImageView bannerBtnBg,
      @NonNull ImageView bannerClose, @NonNull ConstraintLayout bannerView,
      @NonNull LinearLayout black, @NonNull LinearLayout blackRate,
      @NonNull ConstraintLayout blackScreenOverlay,
      @NonNull ConstraintLayout bottomBannerContainer,
      @NonNull FrameLayout crossPromoBannerBottom, @NonNull ConstraintLayout darkBackground,
      @NonNull View dividerAdmob, @NonNull View dividerApplovin, @NonNull View dividerIronsource,
      @NonNull View dividerNativeAdmob, @NonNull RelativeLayout dividers,
      @NonNull RelativeLayout forUnity, @NonNull ImageView iconView,
      @NonNull FrameLayout ironsourceBannerView, @NonNull TextView loadingText,
      @NonNull AdMobNativeExitDialog nativeExitDialog) {
    this.rootView = rootView;
    this.admobBannerView = admobBannerView;
    this.applovinBannerView = applovinBannerView;
    this.bannerBg = bannerBg;
    this.bannerBilling = bannerBilling;
    this.bannerBottomNative = bannerBottomNative;
    this.bannerBtnBg = bannerBtnBg;
    this.bannerClose = bannerClose;
    this.bannerView = bannerView;
    this.black = black;
    this.blackRate = blackRate;
    this.blackScreenOverlay = blackScreenOverlay;
    this.bottomBannerContainer = bottomBannerContainer;
    this.crossPromoBannerBottom = crossPromoBannerBottom;
    this.darkBackground = darkBackground;
    this.dividerAdmob = dividerAdmob;
    this.dividerApplovin = dividerApplovin;
    this.dividerIronsource = dividerIronsource;
    this.dividerNativeAdmob = dividerNativeAdmob;
    this.dividers = dividers;
    this.forUnity = forUnity;
    this.iconView = iconView;
    this.ironsourceBannerView = ironsourceBannerView;
    this.loadingText = loadingText;
    this.nativeExitDialog = nativeExitDialog;
  }

  /**
   * The root is the only view the binding exposes that is not a child found by ID.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument overload with no parent and no attach, so the root's layout_
   * attributes give no LayoutParams until it is placed in a container.
   */
  @NonNull
  public static MainActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for LayoutParams; attaching is left to the next lines so that bind
    // always receives the layout's root.
    View root = inflater.inflate(R.layout.main_activity, parent, false);
    if (attachToParent) {
      // attachToParent set to true with a null parent throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Tries the IDs in the order below and stops at the first miss. For example, if banner_bg and
   * loading_text are both absent, only banner_bg is named, because it is checked third and
   * loading_text twenty-third.
   */
  @NonNull
  public static MainActivityBinding bind(@NonNull View rootView) {
    // The first missing view breaks out of the block and is reported by its ID.
    int id;
    missingId: {
      id = R.id.admob_banner_view;
      // findChildViewById returns the type inferred from the assignment, so a view of the wrong
      // class under this ID throws ClassCastException rather than breaking out to the missing-view
      // error.
      FrameLayout admobBannerView = ViewBindings.findChildViewById(rootView, id);
      if (admobBannerView == null) {
        break missingId;
      }

      id = R.id.applovin_banner_view;
      FrameLayout applovinBannerView = ViewBindings.findChildViewById(rootView, id);
      if (applovinBannerView == null) {
        break missingId;
      }

      id = R.id.banner_bg;
      ImageView bannerBg = ViewBindings.findChildViewById(rootView, id);
      if (bannerBg == null) {
        break missingId;
      }

      id = R.id.banner_billing;
      ConstraintLayout bannerBilling = ViewBindings.findChildViewById(rootView, id);
      if (bannerBilling == null) {
        break missingId;
      }

      id = R.id.banner_bottom_native;
      FrameLayout bannerBottomNative = ViewBindings.findChildViewById(rootView, id);
      if (bannerBottomNative == null) {
        break missingId;
      }

      id = R.id.banner_btn_bg;
      ImageView bannerBtnBg = ViewBindings.findChildViewById(rootView, id);
      if (bannerBtnBg == null) {
        break missingId;
      }

      id = R.id.banner_close;
      ImageView bannerClose = ViewBindings.findChildViewById(rootView, id);
      if (bannerClose == null) {
        break missingId;
      }

      id = R.id.banner_view;
      ConstraintLayout bannerView = ViewBindings.findChildViewById(rootView, id);
      if (bannerView == null) {
        break missingId;
      }

      id = R.id.black;
      LinearLayout black = ViewBindings.findChildViewById(rootView, id);
      if (black == null) {
        break missingId;
      }

      id = R.id.black_rate;
      LinearLayout blackRate = ViewBindings.findChildViewById(rootView, id);
      if (blackRate == null) {
        break missingId;
      }

      id = R.id.blackScreenOverlay;
      ConstraintLayout blackScreenOverlay = ViewBindings.findChildViewById(rootView, id);
      if (blackScreenOverlay == null) {
        break missingId;
      }

      id = R.id.bottom_banner_container;
      ConstraintLayout bottomBannerContainer = ViewBindings.findChildViewById(rootView, id);
      if (bottomBannerContainer == null) {
        break missingId;
      }

      id = R.id.cross_promo_banner_bottom;
      FrameLayout crossPromoBannerBottom = ViewBindings.findChildViewById(rootView, id);
      if (crossPromoBannerBottom == null) {
        break missingId;
      }

      id = R.id.dark_background;
      ConstraintLayout darkBackground = ViewBindings.findChildViewById(rootView, id);
      if (darkBackground == null) {
        break missingId;
      }

      id = R.id.divider_admob;
      View dividerAdmob = ViewBindings.findChildViewById(rootView, id);
      if (dividerAdmob == null) {
        break missingId;
      }

      id = R.id.divider_applovin;
      View dividerApplovin = ViewBindings.findChildViewById(rootView, id);
      if (dividerApplovin == null) {
        break missingId;
      }

      id = R.id.divider_ironsource;
      View dividerIronsource = ViewBindings.findChildViewById(rootView, id);
      if (dividerIronsource == null) {
        break missingId;
      }

      id = R.id.divider_native_admob;
      View dividerNativeAdmob = ViewBindings.findChildViewById(rootView, id);
      if (dividerNativeAdmob == null) {
        break missingId;
      }

      id = R.id.dividers;
      RelativeLayout dividers = ViewBindings.findChildViewById(rootView, id);
      if (dividers == null) {
        break missingId;
      }

      id = R.id.for_unity;
      RelativeLayout forUnity = ViewBindings.findChildViewById(rootView, id);
      if (forUnity == null) {
        break missingId;
      }

      id = R.id.iconView;
      ImageView iconView = ViewBindings.findChildViewById(rootView, id);
      if (iconView == null) {
        break missingId;
      }

      id = R.id.ironsource_banner_view;
      FrameLayout ironsourceBannerView = ViewBindings.findChildViewById(rootView, id);
      if (ironsourceBannerView == null) {
        break missingId;
      }

      id = R.id.loading_text;
      TextView loadingText = ViewBindings.findChildViewById(rootView, id);
      if (loadingText == null) {
        break missingId;
      }

      id = R.id.native_exit_dialog;
      AdMobNativeExitDialog nativeExitDialog = ViewBindings.findChildViewById(rootView, id);
      if (nativeExitDialog == null) {
        break missingId;
      }

      // Reached only after all twenty-four lookups succeed; casting rootView to ConstraintLayout
      // still throws ClassCastException if the layout root is a different class.
      return new MainActivityBinding((ConstraintLayout) rootView, admobBannerView,
          applovinBannerView, bannerBg, bannerBilling, bannerBottomNative, bannerBtnBg, bannerClose,
          bannerView, black, blackRate, blackScreenOverlay, bottomBannerContainer,
          crossPromoBannerBottom, darkBackground, dividerAdmob, dividerApplovin, dividerIronsource,
          dividerNativeAdmob, dividers, forUnity, iconView, ironsourceBannerView, loadingText,
          nativeExitDialog);
    }
    // The message carries the full resource name, e.g.
    // "com.gardavan.gunsweaponsimulator:id/loading_text", not the numeric ID.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is unchecked, so the failure surfaces at the inflate or bind call
    // without being declared in either signature.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
