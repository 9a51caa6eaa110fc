/*
 * Binds the image fragment layout and exposes its single TouchImageView as tivImage. inflate
 * builds the layout and hands it to bind, which throws NullPointerException naming the ID when
 * tivImage cannot be found under the root.
 */
package com.pelmelin.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.pelmelin.core.R;
import com.pelmelin.core.components.TouchImageView;

/**
 * View binding of readid_fragment_image.xml, in the form that view binding generates.
 */
public final class ReadidFragmentImageBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * TouchImageView keeps maxZoom at 1 until a caller sets it with setMaxZoom, so the image cannot
   * be zoomed before then.
   */
  @NonNull
  public final TouchImageView tivImage;

  private ReadidFragmentImageBinding(@NonNull FrameLayout rootView, @NonNull TouchImageView tivImage) {
    this.rootView = rootView;
    this.tivImage = tivImage;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReadidFragmentImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReadidFragmentImageBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives the root its layout params from parent. If
    // attachToParent is true and parent is null, addView throws NullPointerException.
    View root = inflater.inflate(R.layout.readid_fragment_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReadidFragmentImageBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.tivImage;
      TouchImageView tivImage = ViewBindings.findChildViewById(rootView, id);
      if (tivImage == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a FrameLayout.
      return new ReadidFragmentImageBinding((FrameLayout) rootView, tivImage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
