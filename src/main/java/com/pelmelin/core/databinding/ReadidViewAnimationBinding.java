/*
 * Binds the animation view layout (a title, an animation image and a text) to typed fields. Unlike
 * the fragment bindings, it has only a two-argument inflate. That inflate attaches the layout
 * straight to parent and then binds parent itself as the root, so getRoot returns the caller's
 * container rather than a new view.
 */
package com.pelmelin.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.pelmelin.core.R;

/**
 * View binding of readid_view_animation.xml, in the form that view binding generates.
 */
public final class ReadidViewAnimationBinding implements ViewBinding {
  /**
   * A plain View rather than a layout type, because the root is whatever parent inflate was given;
   * bind does no cast.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final ImageView ivAnimation;

  @NonNull
  public final TextView tvText;

  private ReadidViewAnimationBinding(@NonNull View rootView, @NonNull TextView tvTitle, @NonNull ImageView ivAnimation, @NonNull TextView tvText) {
    this.rootView = rootView;
    this.tvTitle = tvTitle;
    this.ivAnimation = ivAnimation;
    this.tvText = tvText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ReadidViewAnimationBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
    // parent is required because the inflated views have nowhere else to go, and parent becomes
    // the root.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Calling inflate twice on one parent adds the views a second time.
    inflater.inflate(R.layout.readid_view_animation, parent);
    return bind(parent);
  }

  @NonNull
  public static ReadidViewAnimationBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.ivAnimation;
      ImageView ivAnimation = ViewBindings.findChildViewById(rootView, id);
      if (ivAnimation == null) {
        break missingId;
      }

      id = R.id.tvText;
      TextView tvText = ViewBindings.findChildViewById(rootView, id);
      if (tvText == null) {
        break missingId;
      }

      return new ReadidViewAnimationBinding(rootView, tvTitle, ivAnimation, tvText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
