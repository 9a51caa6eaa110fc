/*
 * Runs chip access control for one key: it looks up PACE parameters in EF.CardAccess, tries PACE
 * when present and enabled, selects the applet, tries BAC or BAP when PACE is absent or failed,
 * and may retry PACE after BAC fails. Each attempt is bracketed by onAccessControlStart and
 * onAccessControlFinished on the callback, with a ReaderStatusCollector pushed on the context's
 * stack before it and popped to build the reported status. Outcomes go into the context's
 * AccessControlStatusBuilder, while the shared readerStatus records whether reading goes on, may
 * continue after a failure, or must stop.
 */
package nl.galtatia.mrtd;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.scuba.smartcards.CardServiceException;

import nl.galtatia.euedl.service.BAPKeySpec;
import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.AccessControlType;

import org.jmrtd.AbstractMRTDCardService;
import org.jmrtd.AccessKeySpec;
import org.jmrtd.BACKeySpec;
import org.jmrtd.CardServiceProtocolException;
import org.jmrtd.PACEKeySpec;
import org.jmrtd.lds.CardAccessFile;
import org.jmrtd.lds.CardSecurityFile;
import org.jmrtd.lds.PACEInfo;
import org.jmrtd.protocol.BACResult;
import org.jmrtd.protocol.PACECAMResult;
import org.jmrtd.protocol.PACEResult;

/**
 * Performs and tracks a reading attempt with a particular {@link PACEKeySpec} or {@link BACKeySpec}.
 */
class AccessControlHandler implements FileOperation {

  private static final Logger LOG = Logger.getLogger("nl.galtatia");

  /**
   * Supplies which protocols are enabled, whether BAC is tried without probing, whether falling
   * back between PACE and BAC is allowed, and the PACE parameter preference orders.
   */
  private final ReaderConfig config;
  private final AccessKeySpec keySpec;
  /**
   * Used only to check a PACE-CAM result against EF.CardSecurity.
   */
  private final MRTDVerifier verifier;

  AccessControlHandler(final ReaderConfig config, final AccessKeySpec keySpec, final MRTDVerifier verifier) {
    this.config = config;
    this.keySpec = keySpec;
    this.verifier = verifier;
  }

  /**
   * If reading must stop and no attempt was reported to the callback, for example because the
   * status was already stopping before PACE and BAC began, an UNKNOWN start and finish pair is
   * sent so the callback still sees one finished attempt for this key.
   */
  @Override
  public void execute(ReadingContext context) throws CardServiceException {
    context.accessControlBuilder.withAccessKey(keySpec);
    boolean paceDone = performAccessControl(context, keySpec, config, context.accessControlBuilder, context.verificationBuilder);
    if (context.readerStatus.shouldStopReading() && !paceDone) {
      context.callback.onAccessControlStart(AccessControlType.UNKNOWN, keySpec);
      context.callback.onAccessControlFinished(
          AccessControlType.UNKNOWN,
          keySpec,
          context.accessControlBuilder.build(),
          new ReaderStatusCollector()
              .setReaderStatus(context.readerStatus)
              .build());
    }
  }

  /**
   * Performs PACE and/or BAC with the given {@link AccessKeySpec}.
   *
   * @param keySpec credentials (PACE or BAC)
   * @param config {@link ReaderConfig} with instructions for how to do the access control
   * @param accessStatusBuilder Helper for keeping track of the reading attempt state
   * @return whether an access control attempt was reported to the callback
   */
  private boolean performAccessControl(ReadingContext context,
                                       AccessKeySpec keySpec, ReaderConfig config,
                                       AccessControlStatusBuilder accessStatusBuilder,
                                       VerificationStatusBuilder verificationStatusBuilder)
      throws CardServiceException {
    AbstractMRTDCardService service = context.service;
    // Every later step sends commands, so the service is opened here if the caller has not done
    // so.
    if (!service.isOpen()) {
      service.open();
    }

    PACEInfo paceInfo;
    // The lock is this handler, so it only keeps concurrent calls on the same handler from reading
    // EF.CardAccess together.
    synchronized (this) {
      paceInfo = findPACEInfo(context, config.getPACEMappingPreferredOrder(), config.getPACEAgreementTypePreferredOrder());
    }
    // The verdict set here drives the rest: NOT_PRESENT skips PACE entirely, while
    // PRESENT_NOT_PERFORMED stays until PACE runs and lets the fallback at the end retry PACE.
    if (paceInfo == null) {
      accessStatusBuilder.withPACE(AccessControlStatus.Verdict.NOT_PRESENT, AccessControlStatus.ReasonCode.NOT_SUPPORTED, keySpec, null, null);
    } else {
      accessStatusBuilder.withPACE(AccessControlStatus.Verdict.PRESENT_NOT_PERFORMED, AccessControlStatus.ReasonCode.PRESENCE_DETECTED, keySpec, paceInfo, null);
    }

    // PACE start
    boolean paceDone = false;
    if (accessStatusBuilder.isPACEPresent() && config.isPACEEnabled()) {
      context.statusBuilderStack.push(new ReaderStatusCollector());
      context.callback.onAccessControlStart(AccessControlType.PACE, keySpec);
      try {
        PACEResult paceResult = doPACE(context, config, paceInfo, keySpec, accessStatusBuilder);
        // A PRESENT_FAILED verdict means doPACE already recorded the failure and a non-null result
        // means success; anything else means doPACE returned null without recording, which happens
        // when reading was already stopping, so the else branch records an unexpected failure.
        if (AccessControlStatus.Verdict.PRESENT_FAILED.equals(accessStatusBuilder.getPACE()) || paceResult != null) {
          if (paceResult != null) {
            // Only chip authentication mapping yields a PACECAMResult, so the cast is guarded by
            // the mapping type and the card security file is read only then.
            if (PACEInfo.MappingType.CAM.equals(paceResult.getMappingType())) {
              try {
                InterpretedBytes<CardSecurityFile> camFile = CardServiceUtil.getCardSecurityFile(service, context.readerStatus);
                if (camFile != null) {
                  verifier.verifyPACECAM(camFile.getInterpretedObject(), (PACECAMResult) paceResult, verificationStatusBuilder);
                }
              } catch (Exception e) {
                // A failed CAM verification is logged only; the PACE verdict stays succeeded and
                // reading goes on.
                LOG.log(Level.WARNING, "Failed to verify PACE-CAM, ignoring for now", e);
              }
            }
          }
        } else {
          accessStatusBuilder.withPACE(AccessControlStatus.Verdict.PRESENT_FAILED, AccessControlStatus.ReasonCode.UNEXPECTED_EXCEPTION_FAILURE, keySpec, paceInfo, null);
        }
      } catch (Exception e) {
        LOG.log(Level.INFO, "PACE failed", e);
        // An exception reaching here overrides whatever verdict doPACE recorded with an unexpected
        // failure.
        accessStatusBuilder.withPACE(AccessControlStatus.Verdict.PRESENT_FAILED, AccessControlStatus.ReasonCode.UNEXPECTED_EXCEPTION_FAILURE, keySpec, paceInfo, null);
        context.handleException(e, false);
      } finally {
        // The finally block keeps each push matched by a pop and each start event by a finish
        // event, whatever happened above.
        paceDone = true;
        ExtendedReaderStatus readerStatus = context.statusBuilderStack.pop().setReaderStatus(context.readerStatus).build();
        context.callback.onAccessControlFinished(AccessControlType.PACE, keySpec, accessStatusBuilder.build(), readerStatus);
      }
    }
    try {
      if (context.readerStatus.shouldStopReading()) {
        LOG.info("Not selecting applet, interrupted");
        return paceDone;
      }
      // The PACE success flag is passed to the applet selection so the service knows whether PACE
      // preceded it.
      service.sendSelectApplet(accessStatusBuilder.isPACESucceeded());
    } catch (Exception e) {
      context.handleException(e, false);
      // An already fatal status keeps its own reason instead of being overwritten with
      // COULD_NOT_SELECT_AID.
      if (context.readerStatus != ReaderStatus.FAILED_FATAL) {
        context.readerStatus = ReaderStatus.FAILED_FATAL.withReason(ReaderStatus.ReasonCode.COULD_NOT_SELECT_AID);
        LOG.log(Level.WARNING, "Could not select applet", e);
        context.exceptionLogger.log(Level.WARNING, e);
      }
    }
    // shouldPerformBAC may record a BAC verdict or make readerStatus fatal even when it returns
    // false, so it must run after the PACE verdict is final.
    if ((!accessStatusBuilder.isPACEPresent() || !accessStatusBuilder.isPACESucceeded()) && shouldPerformBAC(context, keySpec, config, accessStatusBuilder)) {
      context.statusBuilderStack.push(new ReaderStatusCollector());
      context.callback.onAccessControlStart(AccessControlType.BAC, keySpec);
      try {
        doBAC(context, keySpec, accessStatusBuilder);
      } catch (Throwable t) {
        // doPACE sets FAILED_CAN_CONTINUE after rejected PACE credentials when BAC is enabled;
        // once BAC has been tried, that status is reset so the BAC outcome alone decides what
        // follows.
        if (context.readerStatus == ReaderStatus.FAILED_CAN_CONTINUE) {
          context.readerStatus = ReaderStatus.READING.withReason(ReaderStatus.ReasonCode.FINE);
        }
        if (!ReaderStatus.FAILED_FATAL.equals(context.readerStatus) && !accessStatusBuilder.isBACSucceeded()) {
          // A failed BAC is fatal when PACE failed, PACE is absent, or fallback is disabled;
          // otherwise PACE is present but not run and the fallback below still gets a chance.
          if (AccessControlStatus.Verdict.PRESENT_FAILED.equals(accessStatusBuilder.getPACE())
              || !accessStatusBuilder.isPACEPresent() || !config.isPrimaryAccessControlFallbackEnabled()) {
            context.readerStatus = ReaderStatus.FAILED_FATAL.withReason(ReaderStatus.ReasonCode.ACCESS_DENIED);
          }
        }
        ExtendedReaderStatus readerStatus = context.statusBuilderStack.pop().setReaderStatus(context.readerStatus).build();
        context.callback.onAccessControlFinished(AccessControlType.BAC, keySpec, accessStatusBuilder.build(), readerStatus);
        // The attempt is reported before rethrowing, for example the IllegalArgumentException from
        // doBAC for an unsupported key type.
        throw t;
      }
      if (context.readerStatus == ReaderStatus.FAILED_CAN_CONTINUE) {
        context.readerStatus = ReaderStatus.READING.withReason(ReaderStatus.ReasonCode.FINE);
      }
      if (!ReaderStatus.FAILED_FATAL.equals(context.readerStatus) && !accessStatusBuilder.isBACSucceeded()) {
        if (AccessControlStatus.Verdict.PRESENT_FAILED.equals(accessStatusBuilder.getPACE())
            || !accessStatusBuilder.isPACEPresent() || !config.isPrimaryAccessControlFallbackEnabled()) {
          context.readerStatus = ReaderStatus.FAILED_FATAL.withReason(ReaderStatus.ReasonCode.ACCESS_DENIED);
        }
      }
      ExtendedReaderStatus readerStatus = context.statusBuilderStack.pop().setReaderStatus(context.readerStatus).build();
      context.callback.onAccessControlFinished(AccessControlType.BAC, keySpec, accessStatusBuilder.build(), readerStatus);
      // Set so execute does not report a second, UNKNOWN attempt for this key.
      paceDone = true;
    }
    if (context.readerStatus.shouldStopReading()) {
      return paceDone;
    }
    // Example: PACE disabled, fallback enabled, BAC fails with a wrong key; the PACE verdict is
    // still PRESENT_NOT_PERFORMED and the status is not fatal, so PACE is tried here with the same
    // key.
    if (!accessStatusBuilder.isBACSucceeded() && config.isPrimaryAccessControlFallbackEnabled()) {
      if (AccessControlStatus.Verdict.PRESENT_NOT_PERFORMED.equals(accessStatusBuilder.getPACE())) {
        context.statusBuilderStack.push(new ReaderStatusCollector());
        context.callback.onAccessControlStart(AccessControlType.PACE, keySpec);
        // The master file is selected again before PACE, because the applet was selected before
        // BAC.
        service.sendSelectMF();
        try {
          PACEResult result = doPACE(context, config, paceInfo, keySpec, accessStatusBuilder);
          // A null result with a verdict other than PRESENT_FAILED means doPACE was skipped
          // because reading was stopping, so the failure is recorded here.
          if (!AccessControlStatus.Verdict.PRESENT_FAILED.equals(accessStatusBuilder.getPACE()) && result == null) {
            accessStatusBuilder.withPACE(AccessControlStatus.Verdict.PRESENT_FAILED, AccessControlStatus.ReasonCode.UNEXPECTED_EXCEPTION_FAILURE, keySpec, paceInfo, null);
            if (!ReaderStatus.FAILED_FATAL.equals(context.readerStatus)) {
              context.readerStatus = ReaderStatus.FAILED_FATAL.withReason(ReaderStatus.ReasonCode.ACCESS_DENIED);
            }
          }
          if (AccessControlStatus.Verdict.PRESENT_SUCCEEDED.equals(accessStatusBuilder.getPACE())) {
            // After a successful fallback PACE, BAC is recorded as not present so the earlier BAC
            // failure no longer appears in the status.
            accessStatusBuilder.withBAC(AccessControlStatus.Verdict.NOT_PRESENT, AccessControlStatus.ReasonCode.NOT_SUPPORTED, keySpec, null);
          }
          service.sendSelectApplet(true);
        } catch (Exception e) {
          LOG.log(Level.INFO, "PACE failed in fallback to BAC", e);
          accessStatusBuilder.withPACE(AccessControlStatus.Verdict.PRESENT_FAILED, AccessControlStatus.ReasonCode.UNEXPECTED_EXCEPTION_FAILURE, keySpec, paceInfo, null);
          if (!ReaderStatus.FAILED_FATAL.equals(context.readerStatus)) {
            context.readerStatus = ReaderStatus.FAILED_FATAL.withReason(ReaderStatus.ReasonCode.ACCESS_DENIED);
          }
        } finally {
          // When both protocols ended failed and the status is still not fatal, access is denied
          // and reading stops.
          if (!ReaderStatus.FAILED_FATAL.equals(context.readerStatus)
              && AccessControlStatus.Verdict.PRESENT_FAILED.equals(accessStatusBuilder.getBAC())
              && AccessControlStatus.Verdict.PRESENT_FAILED.equals(accessStatusBuilder.getPACE())) {
            context.readerStatus = ReaderStatus.FAILED_FATAL.withReason(ReaderStatus.ReasonCode.ACCESS_DENIED);
          }
          ExtendedReaderStatus readerStatus = context.statusBuilderStack.pop().setReaderStatus(context.readerStatus).build();
          context.callback.onAccessControlFinished(AccessControlType.PACE, keySpec, accessStatusBuilder.build(), readerStatus);
        }
      }
    }
    return paceDone;
  }

  /**
   * Picks the preferred PACEInfo from EF.CardAccess by the configured mapping and agreement
   * orders; returns null when reading is stopping, the file is absent or not parsed, or reading it
   * throws, and callers treat null as PACE not present.
   */
  private PACEInfo findPACEInfo(ReadingContext context,
                                final ReaderConfig.PACEMappingPreferredOrder mappingPreferredOrder,
                                final ReaderConfig.AgreementTypePreferredOrder agreementTypePreferredOrder) {
    if (context.readerStatus.shouldStopReading()) {
      LOG.info("Not checking for PACE support, interrupted.");
      return null;
    }
    try {
      InterpretedBytes<CardAccessFile> cf = CardServiceUtil.getCardAccessFile(context.service, context.readerStatus);
      if (cf == null) {
        return null;
      }
      CardAccessFile cardAccessFile = cf.getInterpretedObject();
      if (cardAccessFile == null) {
        return null;
      }
      return SecurityInfoUtil.getPreferredPACEInfo(cardAccessFile.getSecurityInfos(), mappingPreferredOrder, agreementTypePreferredOrder);
    } catch (Exception e) {
      LOG.log(Level.FINE, "Failed checking PACE support, probaby there is no EF.CardAccess file", e);
      return null;
    }
  }


  /**
   * Requires a non-null paceInfo, so it is only called once PACE is known to be present. Returns
   * the result after recording PRESENT_SUCCEEDED, or null both when skipped because reading was
   * stopping (nothing recorded) and on failure.
   */
  private PACEResult doPACE(ReadingContext context, ReaderConfig config, PACEInfo paceInfo,
                            AccessKeySpec keySpec, AccessControlStatusBuilder accessStatusBuilder) {
    if (context.readerStatus.shouldStopReading()) {
      LOG.info("Not performing PACE, interrupted");
      return null;
    }
    try {
      PACEResult paceResult = context.service.doPACE(keySpec,
          paceInfo.getObjectIdentifier(),
          PACEInfo.toParameterSpec(paceInfo.getParameterId()),
          null);
      accessStatusBuilder.withPACE(AccessControlStatus.Verdict.PRESENT_SUCCEEDED, AccessControlStatus.ReasonCode.SUCCEEDED, keySpec, paceInfo, paceResult);
      return paceResult;
    } catch (Exception e) {
      context.handleException(e, false);
      // handleException decides the class of failure: if it leaves the status stopping, such as a
      // lost connection, the failure is treated as unexpected; otherwise the card is taken to have
      // rejected the credentials.
      if (context.readerStatus.shouldStopReading()) {
        LOG.log(Level.WARNING, "PACE failed with unexpected exception", e);
        context.exceptionLogger.log(Level.WARNING, e);
        accessStatusBuilder.withPACE(AccessControlStatus.Verdict.PRESENT_FAILED, AccessControlStatus.ReasonCode.UNEXPECTED_EXCEPTION_FAILURE, keySpec, paceInfo, null);
        if (!ReaderStatus.FAILED_FATAL.equals(context.readerStatus)) {
          context.readerStatus = ReaderStatus.FAILED_FATAL.withReason(ReaderStatus.ReasonCode.ACCESS_DENIED);
        }
      } else {
        LOG.log(Level.INFO, "PACE failed with access denied exception", e);
        context.exceptionLogger.log(Level.FINE, e);
        accessStatusBuilder.withPACE(AccessControlStatus.Verdict.PRESENT_FAILED, AccessControlStatus.ReasonCode.INSUFFICIENT_CREDENTIALS, keySpec, paceInfo, null);
        // The continuable status lets performAccessControl go on to BAC with the same key; without
        // BAC nothing else remains, so reading stops.
        if (config.isBACEnabled()) {
          context.readerStatus = ReaderStatus.FAILED_CAN_CONTINUE.withReason(ReaderStatus.ReasonCode.ACCESS_DENIED);
        } else {
          context.readerStatus = ReaderStatus.FAILED_FATAL.withReason(ReaderStatus.ReasonCode.ACCESS_DENIED);
        }
      }
      return null;
    }
  }

  /**
   * Checks run in order: BAC disabled, PACE already succeeded, PACE enabled without fallback, a
   * PACE key whose reference is not 1, BAC forced by configuration, and finally a probe of EF.COM.
   */
  private boolean shouldPerformBAC(ReadingContext context, AccessKeySpec keySpec, ReaderConfig config, AccessControlStatusBuilder builder) {
    if (!config.isBACEnabled()) {
      builder.withBAC(AccessControlStatus.Verdict.UNKNOWN, AccessControlStatus.ReasonCode.USING_ALTERNATIVE_CONTROL, keySpec, null);
      return false;
    }
    if (builder.isPACESucceeded()) {
      builder.withBAC(AccessControlStatus.Verdict.UNKNOWN, AccessControlStatus.ReasonCode.USING_ALTERNATIVE_CONTROL, keySpec, null);
      return false;
    }
    // Returns without recording a BAC verdict, leaving it as set by earlier code.
    if (config.isPACEEnabled() && !config.isPrimaryAccessControlFallbackEnabled()) {
      return false;
    }
    // Such a key is not used for BAC; if PACE is also absent no protocol can use it, so reading is
    // stopped as access denied.
    if ((keySpec instanceof PACEKeySpec) && ((PACEKeySpec) keySpec).getKeyReference() != 1) {
      if (!builder.isPACEPresent()) {
        context.readerStatus = ReaderStatus.FAILED_FATAL.withReason(ReaderStatus.ReasonCode.ACCESS_DENIED);
      }
      return false;
    }
    if (config.isBACByDefaultEnabled()) {
      return true;
    }
    try {
      // Try reading EF.COM without access control
      context.service.getInputStream((short) 0x011E, 0x00df).read();
      // The file was readable without access control, so the card does not need BAC.
      builder.withBAC(AccessControlStatus.Verdict.NOT_PRESENT, AccessControlStatus.ReasonCode.NOT_SUPPORTED, keySpec, null);
      return false;
    } catch (Exception e) {
      LOG.log(Level.FINE, "Attempt to read EF.COM before BAC failed with (expected) exception", e);
      // The expected failure still goes through handleException, which may set
      // FAILED_CAN_CONTINUE; performAccessControl resets that after BAC.
      context.handleException(e, false);
      builder.withBAC(AccessControlStatus.Verdict.PRESENT_NOT_PERFORMED, AccessControlStatus.ReasonCode.INSUFFICIENT_CREDENTIALS, keySpec, null);
    }
    return true;
  }

  private void doBAC(ReadingContext context,
                     AccessKeySpec keySpec,
                     AccessControlStatusBuilder accessStatusBuilder) {
    // The key type is checked before the interrupt check, so a wrong key type throws even when
    // reading is stopping.
    if (!(keySpec instanceof BACKeySpec) && !(keySpec instanceof BAPKeySpec)) {
      throw new IllegalArgumentException("Unsupported key, was expecting BAC or BAP key spec");
    }
    if (context.readerStatus.shouldStopReading()) {
      LOG.info("Not performing BAC or BAP, interrupted");
      return;
    }
    try {
      BACResult bacResult = context.service.doBAC(keySpec);
      accessStatusBuilder.withBAC(AccessControlStatus.Verdict.PRESENT_SUCCEEDED, AccessControlStatus.ReasonCode.SUCCEEDED, keySpec, bacResult);
    } catch (Exception e) {
      context.handleException(e, false);
      // If handleException leaves the status stopping, the failure is treated as a lost tag rather
      // than wrong credentials.
      if (context.readerStatus.shouldStopReading()) {
        LOG.log(Level.WARNING, "BAC failed with unexpected exception", e);
        context.exceptionLogger.log(Level.WARNING, e);
        accessStatusBuilder.withBAC(AccessControlStatus.Verdict.PRESENT_FAILED, AccessControlStatus.ReasonCode.UNEXPECTED_EXCEPTION_FAILURE, keySpec, null);
        context.readerStatus = ReaderStatus.FAILED_FATAL.withReason(ReaderStatus.ReasonCode.TAG_LOST);
      } else {
        LOG.log(Level.INFO, "BAC failed with exception", e);
        context.exceptionLogger.log(Level.FINE, e);
        // A protocol failure reported at step 1 is recorded as not supported; any other failure as
        // insufficient credentials.
        if (e instanceof CardServiceProtocolException && ((CardServiceProtocolException) e).getStep() == 1) {
          accessStatusBuilder.withBAC(AccessControlStatus.Verdict.PRESENT_FAILED, AccessControlStatus.ReasonCode.NOT_SUPPORTED, keySpec, null);
        } else {
          accessStatusBuilder.withBAC(AccessControlStatus.Verdict.PRESENT_FAILED, AccessControlStatus.ReasonCode.INSUFFICIENT_CREDENTIALS, keySpec, null);
        }
      }
    }
  }
}
