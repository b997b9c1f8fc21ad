/*
 * Binds the layout_alert layout, whose root is a MaterialCardView: inflate builds the tree and
 * bind looks up ten children by ID before constructing an instance that keeps them in final public
 * fields. The card is exposed twice, through getRoot and as alertCard, because the card is itself
 * the layout root. A single missing child makes bind throw, so a returned binding always has every
 * field set.
 */
package com.app.llavedigital.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.llavedigital.R;
import com.google.android.material.card.MaterialCardView;

public final class LayoutAlertBinding implements ViewBinding {
  /**
   * Same object as alertCard; getRoot returns it typed as MaterialCardView.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final View alertAccent;

  /**
   * Not looked up by ID; bind sets it to the root view itself.
   */
  @NonNull
  public final MaterialCardView alertCard;

  @NonNull
  public final View alertDivider;

  @NonNull
  public final ImageView btnCloseAlert;

  @NonNull
  public final Button btnNegative;

  @NonNull
  public final Button btnPositive;

  @NonNull
  public final LinearLayout buttonContainer;

  @NonNull
  public final ImageView ivAlertIcon;

  @NonNull
  public final TextView tvAlertMessage;

  @NonNull
  public final TextView tvAlertTitle;

  @NonNull
  public final TextView tvAlertType;

  /**
   * Only bind calls this, after every lookup has succeeded.
   */
  private LayoutAlertBinding(@NonNull MaterialCardView rootView, @NonNull View alertAccent,
      @NonNull MaterialCardView alertCard, @NonNull View alertDivider,
      @NonNull ImageView btnCloseAlert, @NonNull Button btnNegative, @NonNull Button btnPositive,
      @NonNull LinearLayout buttonContainer, @NonNull ImageView ivAlertIcon,
      @NonNull TextView tvAlertMessage, @NonNull TextView tvAlertTitle,
      @NonNull TextView tvAlertType) {
    this.rootView = rootView;
    this.alertAccent = alertAccent;
    this.alertCard = alertCard;
    this.alertDivider = alertDivider;
    this.btnCloseAlert = btnCloseAlert;
    this.btnNegative = btnNegative;
    this.btnPositive = btnPositive;
    this.buttonContainer = buttonContainer;
    this.ivAlertIcon = ivAlertIcon;
    this.tvAlertMessage = tvAlertMessage;
    this.tvAlertTitle = tvAlertTitle;
    this.tvAlertType = tvAlertType;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutAlertBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutAlertBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied after inflation with addView, so the returned root is the card
    // itself; true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.layout_alert, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutAlertBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    // Each break leaves id set to the ID whose lookup returned null, e.g. a layout without
    // btnNegative exits with id equal to R.id.btnNegative and skips the remaining lookups.
    missingId: {
      id = R.id.alertAccent;
      View alertAccent = ViewBindings.findChildViewById(rootView, id);
      if (alertAccent == null) {
        break missingId;
      }

      // The card is the root, so it is taken directly instead of searched for; a root of any other
      // type throws ClassCastException here, before the remaining lookups.
      MaterialCardView alertCard = (MaterialCardView) rootView;

      id = R.id.alertDivider;
      View alertDivider = ViewBindings.findChildViewById(rootView, id);
      if (alertDivider == null) {
        break missingId;
      }

      id = R.id.btnCloseAlert;
      ImageView btnCloseAlert = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseAlert == null) {
        break missingId;
      }

      id = R.id.btnNegative;
      Button btnNegative = ViewBindings.findChildViewById(rootView, id);
      if (btnNegative == null) {
        break missingId;
      }

      id = R.id.btnPositive;
      Button btnPositive = ViewBindings.findChildViewById(rootView, id);
      if (btnPositive == null) {
        break missingId;
      }

      id = R.id.buttonContainer;
      LinearLayout buttonContainer = ViewBindings.findChildViewById(rootView, id);
      if (buttonContainer == null) {
        break missingId;
      }

      id = R.id.ivAlertIcon;
      ImageView ivAlertIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivAlertIcon == null) {
        break missingId;
      }

      id = R.id.tvAlertMessage;
      TextView tvAlertMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvAlertMessage == null) {
        break missingId;
      }

      id = R.id.tvAlertTitle;
      TextView tvAlertTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAlertTitle == null) {
        break missingId;
      }

      id = R.id.tvAlertType;
      TextView tvAlertType = ViewBindings.findChildViewById(rootView, id);
      if (tvAlertType == null) {
        break missingId;
      }

      // All ten looked-up views and the root are non-null at this point, matching the @NonNull
      // fields.
      return new LayoutAlertBinding((MaterialCardView) rootView, alertAccent, alertCard,
          alertDivider, btnCloseAlert, btnNegative, btnPositive, buttonContainer, ivAlertIcon,
          tvAlertMessage, tvAlertTitle, tvAlertType);
    }
    // Converts the failed int ID into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
