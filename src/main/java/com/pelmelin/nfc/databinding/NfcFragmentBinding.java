/*
 * Binds a layout whose root is a ViewSwitcher holding two screens, an animation view and a result
 * view, each wrapped in its own nested binding (NfcAnimationBinding and NfcResultBinding). inflate
 * builds the layout, may attach it to a parent, then calls bind, which resolves both children
 * before returning.
 */
package com.pelmelin.nfc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmelin.nfc.R;

public final class NfcFragmentBinding implements ViewBinding {
  @NonNull
  private final ViewSwitcher rootView;

  @NonNull
  public final NfcAnimationBinding animation;

  @NonNull
  public final NfcResultBinding nfcFragment;

  /**
   * Refers to the same ViewSwitcher object as rootView; bind fills both from the one root view.
   */
  @NonNull
  public final ViewSwitcher switcher;

  private NfcFragmentBinding(@NonNull ViewSwitcher rootView,
      @NonNull NfcAnimationBinding animation, @NonNull NfcResultBinding nfcFragment,
      @NonNull ViewSwitcher switcher) {
    this.rootView = rootView;
    this.animation = animation;
    this.nfcFragment = nfcFragment;
    this.switcher = switcher;
  }

  @Override
  @NonNull
  public ViewSwitcher getRoot() {
    return rootView;
  }

  @NonNull
  public static NfcFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot set to false returns the layout's own root rather than the
    // parent, which bind needs; attaching is then done by hand, so attachToParent true with a null
    // parent throws at addView.
    View root = inflater.inflate(R.layout.readid_fragment_nfc, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NfcFragmentBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.animation;
      View animation = ViewBindings.findChildViewById(rootView, id);
      if (animation == null) {
        break missingId;
      }
      // Nested binds run as soon as each child is found, so a view missing inside the animation or
      // result layout throws from that nested bind with its own id.
      NfcAnimationBinding binding_animation = NfcAnimationBinding.bind(animation);

      id = R.id.nfc_fragment;
      View nfcFragment = ViewBindings.findChildViewById(rootView, id);
      if (nfcFragment == null) {
        break missingId;
      }
      NfcResultBinding binding_nfcFragment = NfcResultBinding.bind(nfcFragment);

      ViewSwitcher switcher = (ViewSwitcher) rootView;

      return new NfcFragmentBinding((ViewSwitcher) rootView, binding_animation, binding_nfcFragment,
          switcher);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
