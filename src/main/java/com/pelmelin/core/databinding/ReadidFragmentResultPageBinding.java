/*
 * Binds the result page layout, which holds one RecyclerView, to a typed object. bind is the only
 * path to an instance: both inflate overloads call it, and it throws NullPointerException with the
 * resource name when recyclerView is missing.
 */
package com.pelmelin.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.pelmelin.core.R;

/**
 * View binding of readid_fragment_result_page.xml, in the form that view binding generates.
 */
public final class ReadidFragmentResultPageBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * The page's list; it shows no rows until a caller gives it an adapter.
   */
  @NonNull
  public final RecyclerView recyclerView;

  private ReadidFragmentResultPageBinding(@NonNull FrameLayout rootView, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReadidFragmentResultPageBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so the root's layout params are not built from any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReadidFragmentResultPageBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.readid_fragment_result_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReadidFragmentResultPageBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // Throws ClassCastException when rootView is not a FrameLayout.
      return new ReadidFragmentResultPageBinding((FrameLayout) rootView, recyclerView);
    }
    // id still holds R.id.recyclerView here, the only ID checked, and its resource name goes into
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
