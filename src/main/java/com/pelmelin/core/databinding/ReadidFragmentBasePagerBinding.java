/*
 * Binds the base pager layout to typed fields, so callers reach its title, tab strip, pager, wait
 * spinner and two buttons without looking views up themselves. Both inflate overloads end in bind,
 * which finds each child by ID. The private constructor only stores what bind found, so an
 * instance exists only when all seven children were present.
 */
package com.pelmelin.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;
import com.google.android.material.tabs.TabLayout;
import com.pelmelin.core.R;

/**
 * View binding of readid_fragment_base_pager.xml, in the form that view binding generates.
 */
public final class ReadidFragmentBasePagerBinding implements ViewBinding {
  /**
   * Root of the layout, cast to LinearLayout in bind; getRoot returns it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout header;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final ViewPager2 pager;

  @NonNull
  public final ProgressBar pbWaitProgress;

  @NonNull
  public final Button btnPrimary;

  @NonNull
  public final Button btnSecondary;

  private ReadidFragmentBasePagerBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout header, @NonNull TextView tvTitle, @NonNull TabLayout tabLayout, @NonNull ViewPager2 pager, @NonNull ProgressBar pbWaitProgress, @NonNull Button btnPrimary, @NonNull Button btnSecondary) {
    this.rootView = rootView;
    this.header = header;
    this.tvTitle = tvTitle;
    this.tabLayout = tabLayout;
    this.pager = pager;
    this.pbWaitProgress = pbWaitProgress;
    this.btnPrimary = btnPrimary;
    this.btnSecondary = btnSecondary;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReadidFragmentBasePagerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReadidFragmentBasePagerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the root take its layout params from parent
    // while the caller decides whether to attach it. When attachToParent is true, parent must not
    // be null, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.readid_fragment_base_pager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReadidFragmentBasePagerBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id before searching. A break therefore leaves id naming the
    // first missing child, in the order header, tvTitle, tabLayout, pager, pbWaitProgress,
    // btnPrimary, btnSecondary, and the later IDs are never checked.
    missingId: {
      id = R.id.header;
      FrameLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.pager;
      ViewPager2 pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      id = R.id.pbWaitProgress;
      ProgressBar pbWaitProgress = ViewBindings.findChildViewById(rootView, id);
      if (pbWaitProgress == null) {
        break missingId;
      }

      id = R.id.btnPrimary;
      Button btnPrimary = ViewBindings.findChildViewById(rootView, id);
      if (btnPrimary == null) {
        break missingId;
      }

      id = R.id.btnSecondary;
      Button btnSecondary = ViewBindings.findChildViewById(rootView, id);
      if (btnSecondary == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the given root is not a LinearLayout.
      return new ReadidFragmentBasePagerBinding((LinearLayout) rootView, header, tvTitle, tabLayout, pager, pbWaitProgress, btnPrimary, btnSecondary);
    }
    // getResourceName turns the numeric ID into its package-qualified resource name for the error
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
