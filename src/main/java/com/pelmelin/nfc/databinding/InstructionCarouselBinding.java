/*
 * Holds typed references to the back and next buttons, progress row, carousel container and pager
 * of the instruction carousel layout. inflate puts that layout's views straight into a required
 * parent and then binds the parent itself, so the parent becomes the root. bind can also be called
 * on a view that is already built. Every child must be present, or binding fails with a
 * NullPointerException that names the first missing id.
 */
package com.pelmelin.nfc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.pelmelin.nfc.R;

public final class InstructionCarouselBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageButton ibBack;

  @NonNull
  public final ImageButton ibNext;

  @NonNull
  public final LinearLayout llCarouselProgress;

  @NonNull
  public final RelativeLayout rlCarousel;

  @NonNull
  public final ViewPager2 pager;

  /**
   * Private so that instances only come from bind, which has already checked that every argument
   * is non-null.
   */
  private InstructionCarouselBinding(@NonNull View rootView, @NonNull ImageButton ibBack,
      @NonNull ImageButton ibNext, @NonNull LinearLayout llCarouselProgress,
      @NonNull RelativeLayout rlCarousel, @NonNull ViewPager2 pager) {
    this.rootView = rootView;
    this.ibBack = ibBack;
    this.ibNext = ibNext;
    this.llCarouselProgress = llCarouselProgress;
    this.rlCarousel = rlCarousel;
    this.pager = pager;
  }

  @NonNull
  public static InstructionCarouselBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent) {
    // A parent is required because the layout's views are added into it and then looked up from
    // it; a null parent fails here with the message "parent" instead of later inside the inflater.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.readid_view_instruction_carousel, parent);
    return bind(parent);
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static InstructionCarouselBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each lookup stores its id in id before searching, so a missing view leaves id at that view's
    // id when the break runs. For example, with ibBack found but ibNext absent, id is R.id.ibNext
    // and the exception below names it.
    missingId: {
      id = R.id.ibBack;
      ImageButton ibBack = ViewBindings.findChildViewById(rootView, id);
      if (ibBack == null) {
        break missingId;
      }

      id = R.id.ibNext;
      ImageButton ibNext = ViewBindings.findChildViewById(rootView, id);
      if (ibNext == null) {
        break missingId;
      }

      id = R.id.llCarouselProgress;
      LinearLayout llCarouselProgress = ViewBindings.findChildViewById(rootView, id);
      if (llCarouselProgress == null) {
        break missingId;
      }

      id = R.id.rlCarousel;
      RelativeLayout rlCarousel = ViewBindings.findChildViewById(rootView, id);
      if (rlCarousel == null) {
        break missingId;
      }

      id = R.id.pager;
      ViewPager2 pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      return new InstructionCarouselBinding(rootView, ibBack, ibNext, llCarouselProgress,
          rlCarousel, pager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
