/*
 * Binds a result screen with a RelativeLayout root. Its title, instruction, progress, error and
 * skip texts, success image, progress views, scroll view, instruction carousel and included header
 * are looked up once and kept as final fields. Two of those children, the header and the
 * progressBar include, are bound with their own binding classes, so their inner views are reached
 * through header and progressBar. bind is the only way to build an instance, and it needs every
 * listed child to be present.
 */
package com.pelmelin.nfc.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmelin.core.databinding.ReadidHeaderContainerBinding;
import com.pelmelin.core.databinding.ReadidProgressBarBinding;
import com.pelmelin.nfc.R;
import com.pelmelin.nfc.components.InstructionCarousel;

public final class NfcResultBinding implements ViewBinding {
  /**
   * Typed as RelativeLayout because bind casts the given root to that type; getRoot returns it
   * without widening it to View.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ReadidHeaderContainerBinding header;

  @NonNull
  public final InstructionCarousel instructionCarousel;

  @NonNull
  public final ImageView ivSuccess;

  @NonNull
  public final ProgressBar pbProgress;

  /**
   * Binding for the included progress-bar layout, not a view itself; its children are reached
   * through this object.
   */
  @NonNull
  public final ReadidProgressBarBinding progressBar;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextView tvError;

  @NonNull
  public final TextView tvInstruction;

  @NonNull
  public final TextView tvProgress;

  @NonNull
  public final TextView tvSkipReading;

  @NonNull
  public final TextView tvTitle;

  private NfcResultBinding(@NonNull RelativeLayout rootView,
      @NonNull ReadidHeaderContainerBinding header,
      @NonNull InstructionCarousel instructionCarousel, @NonNull ImageView ivSuccess,
      @NonNull ProgressBar pbProgress, @NonNull ReadidProgressBarBinding progressBar,
      @NonNull ScrollView scrollView, @NonNull TextView tvError,
      @NonNull TextView tvInstruction, @NonNull TextView tvProgress,
      @NonNull TextView tvSkipReading, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.header = header;
    this.instructionCarousel = instructionCarousel;
    this.ivSuccess = ivSuccess;
    this.pbProgress = pbProgress;
    this.progressBar = progressBar;
    this.scrollView = scrollView;
    this.tvError = tvError;
    this.tvInstruction = tvInstruction;
    this.tvProgress = tvProgress;
    this.tvSkipReading = tvSkipReading;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NfcResultBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Lookups run in a fixed order and stop at the first absent view. id is set before each
    // search, so the exception names that view. For example, if ivSuccess and pbProgress exist but
    // the progressBar include does not, id is R.id.progressBar when the break jumps to the message
    // below.
    missingId: {
      id = R.id.header;
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      ReadidHeaderContainerBinding binding_header = ReadidHeaderContainerBinding.bind(header);

      id = R.id.instructionCarousel;
      InstructionCarousel instructionCarousel = ViewBindings.findChildViewById(rootView, id);
      if (instructionCarousel == null) {
        break missingId;
      }

      id = R.id.ivSuccess;
      ImageView ivSuccess = ViewBindings.findChildViewById(rootView, id);
      if (ivSuccess == null) {
        break missingId;
      }

      // pbProgress is a plain ProgressBar, while the progressBar id below is an included
      // layout with its own binding. The two are separate views.
      id = R.id.pbProgress;
      ProgressBar pbProgress = ViewBindings.findChildViewById(rootView, id);
      if (pbProgress == null) {
        break missingId;
      }

      id = R.id.progressBar;
      // Named progressBar2 because the name progressBar is taken by the nested binding built from
      // this view on the next step.
      View progressBar2 = ViewBindings.findChildViewById(rootView, id);
      if (progressBar2 == null) {
        break missingId;
      }
      ReadidProgressBarBinding progressBar = ReadidProgressBarBinding.bind(progressBar2);

      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.tvError;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      id = R.id.tvInstruction;
      TextView tvInstruction = ViewBindings.findChildViewById(rootView, id);
      if (tvInstruction == null) {
        break missingId;
      }

      id = R.id.tvProgress;
      TextView tvProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvProgress == null) {
        break missingId;
      }

      id = R.id.tvSkipReading;
      TextView tvSkipReading = ViewBindings.findChildViewById(rootView, id);
      if (tvSkipReading == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root is cast only after every child is found, so a root of another type raises a
      // ClassCastException here rather than the missing-id NullPointerException.
      return new NfcResultBinding((RelativeLayout) rootView, binding_header, instructionCarousel,
          ivSuccess, pbProgress, progressBar, scrollView, tvError, tvInstruction,
          tvProgress, tvSkipReading, tvTitle);
    }
    // getResourceName turns the int id stored at the break into its full resource name for the
    // message; it runs only on this failure path.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
