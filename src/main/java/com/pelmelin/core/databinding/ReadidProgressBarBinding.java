/*
 * Binds a layout that holds a wait spinner inside a FrameLayout and exposes the spinner as
 * pbWaitProgress. Both inflate overloads end in bind, which finds the spinner by ID and throws
 * NullPointerException naming R.id.pbWaitProgress if it is absent, so every instance holds a
 * non-null spinner.
 */
package com.pelmelin.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.pelmelin.core.R;

/**
 * View binding of readid_progress_bar.xml, in the form that view binding generates.
 */
public final class ReadidProgressBarBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * R.id.pbWaitProgress is also the spinner ID in ReadidFragmentBasePagerBinding. Each binding
   * searches only under the root it is given, so the two do not clash.
   */
  @NonNull
  public final ProgressBar pbWaitProgress;

  private ReadidProgressBarBinding(@NonNull FrameLayout rootView, @NonNull ProgressBar pbWaitProgress) {
    this.rootView = rootView;
    this.pbWaitProgress = pbWaitProgress;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReadidProgressBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReadidProgressBarBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params to the root without attaching it. A null parent with
    // attachToParent true fails in addView.
    View root = inflater.inflate(R.layout.readid_progress_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReadidProgressBarBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.pbWaitProgress;
      ProgressBar pbWaitProgress = ViewBindings.findChildViewById(rootView, id);
      if (pbWaitProgress == null) {
        break missingId;
      }

      return new ReadidProgressBarBinding((FrameLayout) rootView, pbWaitProgress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
