/*
 * Binds a driving licence header row of three text views: tvCategory, tvIssue and tvExpiry.
 * Inflation creates the LinearLayout root, and bind finds the three children by ID. The binding
 * then keeps them as public final fields, fixed from that point on.
 */
package com.pelmelin.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.pelmelin.core.R;

/**
 * View binding of readid_view_driving_licence_header.xml, in the form that view binding generates.
 */
public final class ReadidViewDrivingLicenceHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvCategory;

  @NonNull
  public final TextView tvIssue;

  @NonNull
  public final TextView tvExpiry;

  private ReadidViewDrivingLicenceHeaderBinding(@NonNull LinearLayout rootView, @NonNull TextView tvCategory, @NonNull TextView tvIssue, @NonNull TextView tvExpiry) {
    this.rootView = rootView;
    this.tvCategory = tvCategory;
    this.tvIssue = tvIssue;
    this.tvExpiry = tvExpiry;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReadidViewDrivingLicenceHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReadidViewDrivingLicenceHeaderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params unless attachToParent is true. In that case parent must
    // not be null, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.readid_view_driving_licence_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReadidViewDrivingLicenceHeaderBinding bind(@NonNull View rootView) {
    int id;
    // Children are checked in the order tvCategory, tvIssue, tvExpiry. The first one not found
    // ends the block with id set to its ID, so the message names only that one.
    missingId: {
      id = R.id.tvCategory;
      TextView tvCategory = ViewBindings.findChildViewById(rootView, id);
      if (tvCategory == null) {
        break missingId;
      }

      id = R.id.tvIssue;
      TextView tvIssue = ViewBindings.findChildViewById(rootView, id);
      if (tvIssue == null) {
        break missingId;
      }

      id = R.id.tvExpiry;
      TextView tvExpiry = ViewBindings.findChildViewById(rootView, id);
      if (tvExpiry == null) {
        break missingId;
      }

      // Throws ClassCastException if the root handed to bind is not a LinearLayout, for example a
      // view inflated from another layout.
      return new ReadidViewDrivingLicenceHeaderBinding((LinearLayout) rootView, tvCategory, tvIssue, tvExpiry);
    }
    // Turns the int ID into its resource name, so the message shows the layout's ID name rather
    // than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
