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

/**
 * This is a view binding for the NFC result screen. Every field is required, and bind throws if
 * any of them is absent.
 */
public final class NfcResultBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ReadidHeaderContainerBinding headerBinding;

  @NonNull
  public final InstructionCarousel instructionCarousel;

  @NonNull
  public final ImageView successImage;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final ReadidProgressBarBinding progressBarBinding;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final TextView instructionText;

  @NonNull
  public final TextView readProgressText;

  @NonNull
  public final TextView skipReadingText;

  @NonNull
  public final TextView titleText;

  private NfcResultBinding(@NonNull RelativeLayout rootView,
      @NonNull ReadidHeaderContainerBinding headerBinding,
      @NonNull InstructionCarousel instructionCarousel, @NonNull ImageView successImage,
      @NonNull ProgressBar progressBar, @NonNull ReadidProgressBarBinding progressBarBinding,
      @NonNull ScrollView scrollView, @NonNull TextView errorText,
      @NonNull TextView instructionText, @NonNull TextView readProgressText,
      @NonNull TextView skipReadingText, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.headerBinding = headerBinding;
    this.instructionCarousel = instructionCarousel;
    this.successImage = successImage;
    this.progressBar = progressBar;
    this.progressBarBinding = progressBarBinding;
    this.scrollView = scrollView;
    this.errorText = errorText;
    this.instructionText = instructionText;
    this.readProgressText = readProgressText;
    this.skipReadingText = skipReadingText;
    this.titleText = titleText;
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
    // The lookup order decides which missing id is reported when more than one is absent.
    missingId: {
      id = R.id.header;
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      // The header include is bound before the lookup continues, so errors from inside it surface
      // first.
      ReadidHeaderContainerBinding headerBinding = ReadidHeaderContainerBinding.bind(header);

      id = R.id.instructionCarousel;
      InstructionCarousel instructionCarousel = ViewBindings.findChildViewById(rootView, id);
      if (instructionCarousel == null) {
        break missingId;
      }

      id = R.id.ivSuccess;
      ImageView successImage = ViewBindings.findChildViewById(rootView, id);
      if (successImage == null) {
        break missingId;
      }

      // pbReadProgress is a plain ProgressBar, while the progressBar id below is an included
      // layout with its own binding. The two are separate views.
      id = R.id.pbReadProgress;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progressBar;
      View progressBar2 = ViewBindings.findChildViewById(rootView, id);
      if (progressBar2 == null) {
        break missingId;
      }
      // ReadidProgressBarBinding checks its own children and can throw with an id from that
      // layout.
      ReadidProgressBarBinding progressBarBinding = ReadidProgressBarBinding.bind(progressBar2);

      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.tvError;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.tvInstruction;
      TextView instructionText = ViewBindings.findChildViewById(rootView, id);
      if (instructionText == null) {
        break missingId;
      }

      id = R.id.tvReadProgress;
      TextView readProgressText = ViewBindings.findChildViewById(rootView, id);
      if (readProgressText == null) {
        break missingId;
      }

      id = R.id.tvSkipReading;
      TextView skipReadingText = ViewBindings.findChildViewById(rootView, id);
      if (skipReadingText == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // The root must be a RelativeLayout, or this cast throws ClassCastException.
      return new NfcResultBinding((RelativeLayout) rootView, headerBinding, instructionCarousel,
          successImage, progressBar, progressBarBinding, scrollView, errorText, instructionText,
          readProgressText, skipReadingText, titleText);
    }
    // id still holds the last id that was tried, which is the one that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
