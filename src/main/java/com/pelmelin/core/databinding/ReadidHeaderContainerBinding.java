/*
 * Wraps a header container layout whose root is itself the header frame, so bind looks up no
 * children. The binding it returns holds the same FrameLayout in both rootView and header, so
 * writes through either field reach one view.
 */
package com.pelmelin.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.pelmelin.core.R;

/**
 * View binding of readid_header_container.xml, in the form that view binding generates.
 */
public final class ReadidHeaderContainerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout header;

  private ReadidHeaderContainerBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout header) {
    this.rootView = rootView;
    this.header = header;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReadidHeaderContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReadidHeaderContainerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.readid_header_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReadidHeaderContainerBinding bind(@NonNull View rootView) {
    // A null root would pass both casts, because casting null succeeds in Java, so this explicit
    // check is what rejects it.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // Throws ClassCastException when the root is not a FrameLayout.
    FrameLayout header = (FrameLayout) rootView;
    return new ReadidHeaderContainerBinding((FrameLayout) rootView, header);
  }
}
