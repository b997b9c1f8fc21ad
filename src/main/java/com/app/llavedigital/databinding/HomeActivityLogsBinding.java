/*
 * Binds the home_activity_logs layout: inflate builds the view tree and hands it to bind, which
 * finds six required children by ID and stores them in final fields of a new instance. The layout
 * root must be a LinearLayout because bind casts to it. A missing child makes bind throw instead
 * of returning a partial binding, so callers can read every public field without null checks.
 */
package com.app.llavedigital.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.llavedigital.R;
import com.google.android.material.button.MaterialButton;

public final class HomeActivityLogsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView logsClear;

  @NonNull
  public final TextView logsClose;

  @NonNull
  public final MaterialButton logsCloseBottom;

  @NonNull
  public final TextView logsCount;

  @NonNull
  public final ScrollView logsScroll;

  @NonNull
  public final TextView logsText;

  /**
   * Private, so an instance exists only after bind has found every view; each field is set once
   * here and never changes.
   */
  private HomeActivityLogsBinding(@NonNull LinearLayout rootView, @NonNull TextView logsClear,
      @NonNull TextView logsClose, @NonNull MaterialButton logsCloseBottom,
      @NonNull TextView logsCount, @NonNull ScrollView logsScroll, @NonNull TextView logsText) {
    this.rootView = rootView;
    this.logsClear = logsClear;
    this.logsClose = logsClose;
    this.logsCloseBottom = logsCloseBottom;
    this.logsCount = logsCount;
    this.logsScroll = logsScroll;
    this.logsText = logsText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeActivityLogsBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with no parent and no attaching, so the returned root gets no layout
    // params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeActivityLogsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false to the inflater and attaches by hand afterward, so root is always the inflated
    // layout itself rather than the parent; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.home_activity_logs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeActivityLogsBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    // A labeled block: each break skips the constructor and lands after the block with id still
    // holding the ID that failed, e.g. a missing logsCount leaves id at R.id.logsCount and no
    // later lookups run.
    missingId: {
      id = R.id.logsClear;
      TextView logsClear = ViewBindings.findChildViewById(rootView, id);
      if (logsClear == null) {
        break missingId;
      }

      id = R.id.logsClose;
      TextView logsClose = ViewBindings.findChildViewById(rootView, id);
      if (logsClose == null) {
        break missingId;
      }

      id = R.id.logsCloseBottom;
      MaterialButton logsCloseBottom = ViewBindings.findChildViewById(rootView, id);
      if (logsCloseBottom == null) {
        break missingId;
      }

      id = R.id.logsCount;
      TextView logsCount = ViewBindings.findChildViewById(rootView, id);
      if (logsCount == null) {
        break missingId;
      }

      id = R.id.logsScroll;
      ScrollView logsScroll = ViewBindings.findChildViewById(rootView, id);
      if (logsScroll == null) {
        break missingId;
      }

      id = R.id.logsText;
      TextView logsText = ViewBindings.findChildViewById(rootView, id);
      if (logsText == null) {
        break missingId;
      }

      // Reached only when all six lookups found a view; the cast throws ClassCastException if the
      // root is not a LinearLayout.
      return new HomeActivityLogsBinding((LinearLayout) rootView, logsClear, logsClose,
          logsCloseBottom, logsCount, logsScroll, logsText);
    }
    // getResourceName turns the int ID into its resource name, so the message names the view
    // rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
