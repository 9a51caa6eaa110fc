/*
 * Binds the instruction view: a top tip, an InstructionViewCanvas and a bottom tip. Its inflate
 * attaches the layout's views to parent and binds parent itself as the root, so getRoot returns
 * the caller's container. bind then finds the three children by ID in the order top tip, canvas,
 * bottom tip, and throws NullPointerException naming the first one that is absent.
 */
package com.pelmelin.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.pelmelin.core.R;
import com.pelmelin.core.animations.InstructionViewCanvas;

/**
 * View binding of readid_view_instruction.xml, in the form that view binding generates.
 */
public final class ReadidViewInstructionBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView tvTopTip;

  /**
   * Typed as InstructionViewCanvas, so callers reach that class's own methods without a cast.
   */
  @NonNull
  public final InstructionViewCanvas instructionCanvas;

  @NonNull
  public final TextView tvBottomTip;

  private ReadidViewInstructionBinding(@NonNull View rootView, @NonNull TextView tvTopTip, @NonNull InstructionViewCanvas instructionCanvas, @NonNull TextView tvBottomTip) {
    this.rootView = rootView;
    this.tvTopTip = tvTopTip;
    this.instructionCanvas = instructionCanvas;
    this.tvBottomTip = tvBottomTip;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ReadidViewInstructionBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
    // parent is required because it receives the inflated views and becomes the root.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Inflating into the same parent again adds the three views a second time.
    inflater.inflate(R.layout.readid_view_instruction, parent);
    return bind(parent);
  }

  @NonNull
  public static ReadidViewInstructionBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.tvTopTip;
      TextView tvTopTip = ViewBindings.findChildViewById(rootView, id);
      if (tvTopTip == null) {
        break missingId;
      }

      id = R.id.instructionCanvas;
      InstructionViewCanvas instructionCanvas = ViewBindings.findChildViewById(rootView, id);
      if (instructionCanvas == null) {
        break missingId;
      }

      id = R.id.tvBottomTip;
      TextView tvBottomTip = ViewBindings.findChildViewById(rootView, id);
      if (tvBottomTip == null) {
        break missingId;
      }

      // No cast here: the root is kept as a plain View.
      return new ReadidViewInstructionBinding(rootView, tvTopTip, instructionCanvas, tvBottomTip);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
