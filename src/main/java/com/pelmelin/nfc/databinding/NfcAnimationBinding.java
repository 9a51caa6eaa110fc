/*
 * Binds an animation screen whose root must be a RelativeLayout, exposing its AnimationView, its
 * scroll view and an included header that gets its own nested ReadidHeaderContainerBinding. There
 * is no inflate method here, so callers pass an already-inflated view to bind.
 */
package com.pelmelin.nfc.databinding;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmelin.core.components.AnimationView;
import com.pelmelin.core.databinding.ReadidHeaderContainerBinding;
import com.pelmelin.nfc.R;

public final class NfcAnimationBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AnimationView animationView;

  @NonNull
  public final ReadidHeaderContainerBinding header;

  @NonNull
  public final ScrollView scrollView;

  private NfcAnimationBinding(@NonNull RelativeLayout rootView,
      @NonNull AnimationView animationView,
      @NonNull ReadidHeaderContainerBinding header, @NonNull ScrollView scrollView) {
    this.rootView = rootView;
    this.animationView = animationView;
    this.header = header;
    this.scrollView = scrollView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NfcAnimationBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.animationView;
      AnimationView animationView = ViewBindings.findChildViewById(rootView, id);
      if (animationView == null) {
        break missingId;
      }

      id = R.id.header;
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      // The header is bound as soon as it is found, before the scroll view is checked; if the
      // header layout itself lacks a required child, that nested bind throws first and names the
      // header's missing id, not scrollView.
      ReadidHeaderContainerBinding binding_header = ReadidHeaderContainerBinding.bind(header);

      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      // The root is cast only after every child is found, so a root that is not a RelativeLayout
      // fails here with a ClassCastException, not with the missing-id exception.
      return new NfcAnimationBinding((RelativeLayout) rootView, animationView, binding_header,
          scrollView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
