/*
 * Binds one driving licence category row: an ImageView and three text views, tvCategoryName,
 * tvCategoryDOI and tvCategoryDOE. Both inflate overloads produce a fresh LinearLayout and pass it
 * to bind, which finds all four children by ID or throws. A caller can therefore create one
 * binding per row and fill each one without further lookups.
 */
package com.pelmelin.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.pelmelin.core.R;

/**
 * View binding of readid_view_driving_licence_row.xml, in the form that view binding generates.
 */
public final class ReadidViewDrivingLicenceRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * bind looks this view up first, so a row that lacks it fails before any text view is checked.
   */
  @NonNull
  public final ImageView ivCategoryImage;

  @NonNull
  public final TextView tvCategoryName;

  @NonNull
  public final TextView tvCategoryDOI;

  @NonNull
  public final TextView tvCategoryDOE;

  private ReadidViewDrivingLicenceRowBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivCategoryImage, @NonNull TextView tvCategoryName, @NonNull TextView tvCategoryDOI, @NonNull TextView tvCategoryDOE) {
    this.rootView = rootView;
    this.ivCategoryImage = ivCategoryImage;
    this.tvCategoryName = tvCategoryName;
    this.tvCategoryDOI = tvCategoryDOI;
    this.tvCategoryDOE = tvCategoryDOE;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Builds a row with no parent, so its root gets no layout params from a container.
   */
  @NonNull
  public static ReadidViewDrivingLicenceRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReadidViewDrivingLicenceRowBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // If attachToParent is true and parent is null, addView throws NullPointerException; otherwise
    // parent only shapes the root's layout params.
    View root = inflater.inflate(R.layout.readid_view_driving_licence_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReadidViewDrivingLicenceRowBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.ivCategoryImage;
      ImageView ivCategoryImage = ViewBindings.findChildViewById(rootView, id);
      if (ivCategoryImage == null) {
        break missingId;
      }

      id = R.id.tvCategoryName;
      TextView tvCategoryName = ViewBindings.findChildViewById(rootView, id);
      if (tvCategoryName == null) {
        break missingId;
      }

      id = R.id.tvCategoryDOI;
      TextView tvCategoryDOI = ViewBindings.findChildViewById(rootView, id);
      if (tvCategoryDOI == null) {
        break missingId;
      }

      id = R.id.tvCategoryDOE;
      TextView tvCategoryDOE = ViewBindings.findChildViewById(rootView, id);
      if (tvCategoryDOE == null) {
        break missingId;
      }

      // Fails with ClassCastException if rootView is not a LinearLayout.
      return new ReadidViewDrivingLicenceRowBinding((LinearLayout) rootView, ivCategoryImage, tvCategoryName, tvCategoryDOI, tvCategoryDOE);
    }
    // id holds whichever of the four IDs was not found first, and its resource name goes into the
    // thrown message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
