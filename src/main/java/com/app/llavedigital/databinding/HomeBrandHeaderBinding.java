/*
 * Binds the home_brand_header layout, which exposes no child views, so the binding holds only its
 * root, which must be a LinearLayout. inflate creates the view and passes it to bind, which wraps
 * it.
 */
package com.app.llavedigital.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.app.llavedigital.R;

public final class HomeBrandHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private HomeBrandHeaderBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeBrandHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeBrandHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching and adds the view to parent afterward when asked, so parent must
    // be non-null in that case.
    View root = inflater.inflate(R.layout.home_brand_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeBrandHeaderBinding bind(@NonNull View rootView) {
    // With no children to look up, this null check and the cast below are the only checks on the
    // view.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new HomeBrandHeaderBinding((LinearLayout) rootView);
  }
}
