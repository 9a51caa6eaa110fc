package nl.galtatia.logging;

import nl.galtatia.logging.data.Feature;
import nl.galtatia.logging.data.MRZOCR;
import nl.galtatia.logging.data.QualityCriterion;
import nl.galtatia.logging.data.VIZCaptureRequest;
import nl.galtatia.logging.data.VIZCaptureResult;
import nl.galtatia.mrtd.model.Features;
import nl.galtatia.mrtd.model.MRZType;
import nl.galtatia.mrtd.model.QualityCriteria;
import nl.galtatia.mrtd.model.VIZCapture;
import nl.galtatia.mrtd.model.VIZOCRSession;

/**
 * Maps capture-side model objects onto logging data objects. Every mapping returns
 * Optional.empty() when its source is null, so callers can chain unwrap() and store null for
 * absent parts.
 */
public class VIZProjector {
  private final ProjectionSupport projectionSupport;

  /**
   * Return the shared default instance of this projector.
   */
  public static VIZProjector create() {
    // The holder class is loaded on first call, so the single instance is built lazily and only
    // once without explicit locking.
    return InstanceHolder.instance;
  }

  /**
   * Create a new {@code VIZCapture} data object filled with the given {@code VIZCapture}.
   *
   * @param vizCapture given VIZ capture
   * @return a new {@code VIZCapture} data object filled with the given {@code VIZCapture}
   */
  public Optional<nl.galtatia.logging.data.VIZCapture> from(VIZCapture vizCapture,
                                   VIZOCRSession session) {
    // The three-argument overload with a fresh target gives the same null rules: a null vizCapture
    // yields Optional.empty().
    return from(vizCapture, session, new nl.galtatia.logging.data.VIZCapture());
  }

  private VIZProjector(final ProjectionSupport projectionSupport) {
    this.projectionSupport = projectionSupport;
  }

  /**
   * Add information from session and vizCapture to captureTarget
   */
  public Optional<nl.galtatia.logging.data.VIZCapture> from(
      VIZCapture vizCapture, VIZOCRSession session,
      nl.galtatia.logging.data.VIZCapture captureTarget) {
    // A null source or target yields empty rather than a partly filled object.
    if (vizCapture == null) return Optional.empty();
    if (captureTarget == null) return Optional.empty();

    captureTarget.setAllowedPageConfigurations(
        projectionSupport.toStringArray(vizCapture.getAllowedPageConfigurations()));
    captureTarget.setCancelledAfter(vizCapture.getCancelledAfter());
    captureTarget.setCompletion(projectionSupport.toName(vizCapture.getCompletion()));
    String failureCause = vizCapture.getFailureCause();
    // Empty failure causes are stored as null, so the logged record has one form for "no cause"
    // instead of two.
    if (projectionSupport.isEmptyString(failureCause)) {
      captureTarget.setFailureCause(null);
    } else {
      captureTarget.setFailureCause(failureCause);
    }
    // A null request in the capture leaves the target's request set to null rather than keeping an
    // earlier value.
    captureTarget.setRequest(from(vizCapture.getRequest()).unwrap());
    Optional<nl.galtatia.logging.data.VIZCaptureResult> captureResult =
            from(vizCapture.getResult());
    // The result is assigned even when absent, which clears any result already present on a reused
    // target.
    captureTarget.setResult(captureResult.unwrap());
    // With no result there is nowhere to attach OCR data, so the session is ignored.
    if (!captureResult.isPresent()) {
      return Optional.of(captureTarget);
    }
    if (session != null) {
      // The OCR data is written into the same result object already set on the target, so the
      // target sees it without being set again.
      captureResult.get().setOcrResult(from(session).unwrap());
    }
    return Optional.of(captureTarget);
  }

  /**
   * Create a new {@link MRZOCR} data object containing information from a {@link VIZOCRSession}.
   *
   * @param session mrz information
   * @return optional of new data object
   */
  public Optional<MRZOCR> from(final VIZOCRSession session) {
    // A null session gives Optional.empty() here as well.
    return from(session, new MRZOCR());
  }

  /**
   * Update ocrResult with information from session.
   *
   * @return optional of captureTarget
   */
  public Optional<MRZOCR> from(final VIZOCRSession session,
                               final MRZOCR ocrResult) {
    if (session == null) return Optional.empty();

    final MRZOCR captureTarget;
    // A null target is replaced by a fresh MRZOCR instead of yielding empty, unlike the capture
    // and request overloads.
    if (ocrResult == null) {
      captureTarget = new MRZOCR();
    } else {
      captureTarget = ocrResult;
    }
    MRZType mrzType = session.getMrzType();
    Optional<?> mrzocr = projectionSupport.from(session.getMRZ(), captureTarget);
    // get() is called without a presence check, so this relies on projectionSupport.from returning
    // a present value for a non-null target, and the cast relies on it returning that same MRZOCR
    // type.
    MRZOCR result = (MRZOCR) mrzocr.get();
    // The document type is set after the MRZ fill, so it overwrites any document type that fill
    // may have written.
    result.setDocumentType(projectionSupport.toName(mrzType));
    return Optional.of(result);
  }

  /**
   * Create a new {@code VIZCaptureRequest} data object containing copy of given
   * {@code VIZCaptureRequest}.
   *
   * @param vizCaptureRequest given request
   * @return optional of new data object
   */
  public Optional<VIZCaptureRequest> from(
          final nl.galtatia.mrtd.model.VIZCaptureRequest vizCaptureRequest) {
    return from(vizCaptureRequest, new VIZCaptureRequest());
  }

  /**
   * Fill captureRequest with vizCaptureRequest (same name fill in).
   *
   * @param vizCaptureRequest given request
   * @param captureRequest new capture request
   * @return optional of captureRequest
   */
  public Optional<VIZCaptureRequest> from(
          final nl.galtatia.mrtd.model.VIZCaptureRequest vizCaptureRequest,
          final VIZCaptureRequest captureRequest) {
    // Either argument being null yields empty, and the target is then left untouched.
    if (vizCaptureRequest == null) return Optional.empty();
    if (captureRequest == null) return Optional.empty();

    captureRequest.setAllowLoweringQualityRequirements(
            vizCaptureRequest.getAllowLoweringQualityRequirements());
    captureRequest.setAllowDisregardingFaceImageRequirement(
            vizCaptureRequest.getAllowDisregardingFaceImageRequirement());
    captureRequest.setAllowDisregardingMRZRequirement(
            vizCaptureRequest.getAllowDisregardingMRZRequirement());
    captureRequest.setAllowDisregardingQRCodeRequirement(
            vizCaptureRequest.getAllowDisregardingQRCodeRequirement());
    captureRequest.setAllowManualCaptureAfter(vizCaptureRequest.getAllowManualCaptureAfter());
    String description = vizCaptureRequest.getDescription();
    // Empty descriptions become null, matching how failure causes and configuration names are
    // stored.
    if (projectionSupport.isEmptyString(description)) {
      captureRequest.setDescription(null);
    } else {
      captureRequest.setDescription(vizCaptureRequest.getDescription());
    }
    captureRequest.setMrzValidation(projectionSupport.toName(vizCaptureRequest.getMrzValidation()));
    captureRequest.setRequireNoFingerOnDocument(vizCaptureRequest.getRequireNoFingerOnDocument());
    captureRequest.setRequireNoGlareOnDocument(vizCaptureRequest.getRequireNoGlareOnDocument());
    captureRequest.setRequireFaceImage(vizCaptureRequest.getRequireFaceImage());
    captureRequest.setRequireMRZ(vizCaptureRequest.getRequireMRZ());
    captureRequest.setRequireQRCode(vizCaptureRequest.getRequireQRCode());
    captureRequest.setRequireSharpImage(vizCaptureRequest.getRequireSharpImage());
    return Optional.of(captureRequest);
  }

  /**
   * Convert result (same name fill in) to a logging capture result.
   *
   * @return optional of capture result
   */
  public Optional<VIZCaptureResult> from(
          final nl.galtatia.mrtd.model.VIZCaptureResult vizCaptureResult) {
    return from(vizCaptureResult, new VIZCaptureResult());
  }

  /**
   * Do a fill in of vizCaptureResult in captureResult.
   *
   * @return captureResult
   */
  public Optional<VIZCaptureResult> from(
          final nl.galtatia.mrtd.model.VIZCaptureResult vizCaptureResult,
          final VIZCaptureResult captureResult) {
    if (vizCaptureResult == null) return Optional.empty();
    if (captureResult == null) return Optional.empty();

    captureResult.setDocumentCapturedAfter(vizCaptureResult.getDocumentCapturedAfter());
    captureResult.setDocumentFirstSeenAfter(vizCaptureResult.getDocumentFirstSeenAfter());
    captureResult.setNumberOfFullResAttempts(vizCaptureResult.getNumberOfFullResAttempts());
    // The dimension goes through the shared MiscProjector; an absent dimension is stored as null.
    captureResult.setDimension(MiscProjector.create().from(vizCaptureResult.getDimension()).unwrap());
    captureResult.setFileSize(vizCaptureResult.getFileSize());
    String captureConfigurationName = vizCaptureResult.getPageCaptureConfigurationName();
    // Empty configuration names are normalised to null.
    if (projectionSupport.isEmptyString(captureConfigurationName)) {
      captureResult.setPageCaptureConfigurationName(null);
    } else {
      captureResult.setPageCaptureConfigurationName(vizCaptureResult.getPageCaptureConfigurationName());
    }
    return Optional.of(captureResult);
  }

  /**
   * Create a new {@code QualityCriteria} data object containing information from a
   * {@code QualityCriteria}.
   *
   * @see QualityCriterion
   */
  public Optional<nl.galtatia.logging.data.QualityCriteria> from(QualityCriteria qualityCriteria) {
    return from(qualityCriteria, new nl.galtatia.logging.data.QualityCriteria());
  }

  /**
   * Fill qualityCriteriaTarget with qualityCriteria.
   *
   * @return qualityCriteriaTarget
   */
  public Optional<nl.galtatia.logging.data.QualityCriteria> from(final QualityCriteria qualityCriteria,
                                        final nl.galtatia.logging.data.QualityCriteria qualityCriteriaTarget) {
    if (qualityCriteria == null) return Optional.empty();
    final nl.galtatia.logging.data.QualityCriteria qualityW;
    // A null target is replaced by a fresh object here, so only a null source gives empty.
    if (qualityCriteriaTarget == null) {
      qualityW = new nl.galtatia.logging.data.QualityCriteria();
    } else {
      qualityW = qualityCriteriaTarget;
    }
    // Each criterion maps independently; a missing one is stored as null without affecting the
    // others.
    qualityW.setNoFinger(from(qualityCriteria.getNoFinger()).unwrap());
    qualityW.setNoGlare(from(qualityCriteria.getNoGlare()).unwrap());
    qualityW.setSharpImage(from(qualityCriteria.getSharpImage()).unwrap());
    return Optional.of(qualityW);
  }

  /**
   * Create a new {@code Features} data object containing information from a {@code Features}.
   *
   * @see Feature
   */
  public Optional<nl.galtatia.logging.data.Features> from(final Features features) {
    return from(features, new nl.galtatia.logging.data.Features());
  }

  /**
   * Do a fill in of features in featuresTarget.
   *
   * @return featuresTarget
   */
  public Optional<nl.galtatia.logging.data.Features> from(final Features features,
                                 final nl.galtatia.logging.data.Features featuresTarget) {
    if (features == null) return Optional.empty();
    final nl.galtatia.logging.data.Features featureTarget;
    // As with quality criteria, a null target gets a new object rather than an empty result.
    if (featuresTarget == null) {
      featureTarget = new nl.galtatia.logging.data.Features();
    } else {
      featureTarget = featuresTarget;
    }
    featureTarget.setFaceImage(from(features.getFaceImage()).unwrap());
    featureTarget.setMrz(from(features.getMrz()).unwrap());
    featureTarget.setQrCode(from(features.getQRCode()).unwrap());
    return Optional.of(featureTarget);
  }

  /**
   * Create a new {@code Feature} data object containing information from a {@code Feature}.
   *
   * @see Feature
   */
  public Optional<Feature> from(final nl.galtatia.mrtd.model.Feature feature) {
    if (feature == null) return Optional.empty();
    // Only the required flag and the result name are carried over.
    return Optional.of(Feature.of(
            feature.isRequired(),
            projectionSupport.toName(feature.getResult())));
  }

  /**
   * Create a new {@code QualityCriterion} data object containing information from a
   * {@code QualityCriterion}.
   *
   * @see QualityCriterion
   */
  public Optional<QualityCriterion> from(
          final nl.galtatia.mrtd.model.QualityCriterion qualityCriterion) {
    if (qualityCriterion == null) return Optional.empty();
    return Optional.of(QualityCriterion.of(
            qualityCriterion.isRequired(),
            projectionSupport.toName(qualityCriterion.getResult())));
  }

  private static class InstanceHolder {
    static final VIZProjector instance = new VIZProjector(ProjectionSupport.create());
  }
}
