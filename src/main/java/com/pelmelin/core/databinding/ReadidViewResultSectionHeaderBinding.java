/*
 * Binds a result section header: a single title TextView inside a FrameLayout root. Both inflate
 * overloads end in bind, which looks up tvTitle and throws NullPointerException naming
 * R.id.tvTitle when it is absent.
 */
package com.pelmelin.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.pelmelin.core.R;

/**
 * View binding of readid_view_result_section_header.xml, in the form that view binding generates.
 */
public final class ReadidViewResultSectionHeaderBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * R.id.tvTitle is also the title ID in the base pager and animation layouts. Each binding
   * searches only under its own root, so the lookups do not collide.
   */
  @NonNull
  public final TextView tvTitle;

  private ReadidViewResultSectionHeaderBinding(@NonNull FrameLayout rootView, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReadidViewResultSectionHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so the header root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReadidViewResultSectionHeaderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // When attachToParent is true, addView needs a non-null parent.
    View root = inflater.inflate(R.layout.readid_view_result_section_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReadidViewResultSectionHeaderBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a FrameLayout.
      return new ReadidViewResultSectionHeaderBinding((FrameLayout) rootView, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
