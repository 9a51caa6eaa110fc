/*
 * Turns events from an NFC document read into analytics records. Each public method is called at
 * one stage of a read, such as configuration, tag discovery, access control, buffering,
 * verification or the final status, and passes what it learns to the RemoteLogger. Several methods
 * also write chip, NFC timing and device details onto the shared ReadIDSession. The phase methods
 * share logPhaseStatus, which records APDU counters and per-status-word counts for one
 * NFCReaderPhase. At the end of a read, logReaderStatus records timings and, for sessions that are
 * not Committable, looks up the document version in the metadata database and logs its chip
 * support, read location and access-control limits; failures in that lookup are caught and only
 * logged as warnings.
 */
package nl.galtatia.nfcjmrtd

import android.content.Context
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.BatteryManager
import android.os.PowerManager
import android.util.Log
import java.io.IOException
import java.security.GeneralSecurityException
import java.util.Locale
import java.util.logging.Level
import nl.galtatia.docmetadata.AccessControlLimitationType
import nl.galtatia.docmetadata.ReadLocationInfo
import nl.galtatia.docmetadata.SupportType
import nl.galtatia.euedl.lds.COMFile as DrivingLicenseCOMFile
import nl.galtatia.euedl.lds.DG12File
import nl.galtatia.euedl.lds.DrivingLicenseFile
import nl.galtatia.iddoc.connector.api.Committable
import nl.galtatia.logging.ImageType
import nl.galtatia.logging.NFCReaderPhase
import nl.galtatia.logging.android.RemoteLogger
import nl.galtatia.logging.data.ChipType as NfcChipType
import nl.galtatia.mrtd.ExtendedReaderStatus
import nl.galtatia.mrtd.ReaderConfig
import nl.galtatia.mrtd.ReaderStatus
import nl.galtatia.mrtd.model.AccessControlLimitation
import nl.galtatia.mrtd.model.AccessControlStatus
import nl.galtatia.mrtd.model.Chip
import nl.galtatia.mrtd.model.ChipType
import nl.galtatia.mrtd.model.DeviceInfo
import nl.galtatia.mrtd.model.DocumentContent
import nl.galtatia.mrtd.model.DocumentMetadata
import nl.galtatia.mrtd.model.EDLDocumentContent
import nl.galtatia.mrtd.model.ICAODocumentContent
import nl.galtatia.mrtd.model.Lib
import nl.galtatia.mrtd.model.MRTDConfiguration
import nl.galtatia.mrtd.model.NFC
import nl.galtatia.mrtd.model.NFCChipSupport
import nl.galtatia.mrtd.model.NFCReadLocation
import nl.galtatia.mrtd.model.OCRSession
import nl.galtatia.mrtd.model.ReadIDSession
import nl.galtatia.mrtd.model.VIZImage
import nl.galtatia.mrtd.model.VIZImages
import nl.galtatia.mrtd.model.VerificationStatus
import nl.galtatia.nfcjmrtd.utils.ElapsedClock
import nl.galtatia.nfcjmrtd.utils.ElapsedClock.ElapsedMark
import nl.galtatia.nfcjmrtd.utils.SessionStateStore
import nl.galtatia.nfclocation.DocumentMetadataResult
import org.jmrtd.lds.DataGroup
import org.jmrtd.lds.LDSFile
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.icao.COMFile
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.DG1File

class MRTDAnalyticsLogger {
   /**
    * Session that receives the chip and NFC timing data built here and supplies the OCR, VIZ and
    * document content read from it.
    */
   private val readIDSession: ReadIDSession
   private val remoteLogger: RemoteLogger
   private val metadataDBProvider: MetadataDBProvider
   /**
    * Converts the caller's MRTDReadRequest into the configuration and preference values that are
    * logged.
    */
   private val readRequestMapper: MRTDConfigurationMapper

   /**
    * Builds its own RemoteLogger, metadata provider and mapper from the context.
    */
   constructor(context: Context, readIDSession: ReadIDSession) {
      this.readIDSession = readIDSession
      this.remoteLogger = RemoteLogger.create(context, readIDSession)
      this.metadataDBProvider = MetadataDBProvider(context)
      this.readRequestMapper = MRTDConfigurationMapper()
   }

   /**
    * Takes every collaborator from outside, so tests can pass substitutes for the logger and
    * database.
    */
   internal constructor(
      readIDSession: ReadIDSession,
      remoteLogger: RemoteLogger,
      metadataDBProvider: MetadataDBProvider,
      readRequestMapper: MRTDConfigurationMapper
   ) {
      this.readIDSession = readIDSession
      this.remoteLogger = remoteLogger
      this.metadataDBProvider = metadataDBProvider
      this.readRequestMapper = readRequestMapper
   }

   fun logThrowable(level: Level, throwable: Throwable) {
      remoteLogger.log(level, throwable)
   }

   fun logAbnormalNfcService() {
      remoteLogger.logNFCServiceAbnormalPatternDetected(true)
   }

   fun sendLog() {
      remoteLogger.send()
   }

   fun logReadConfiguration(
      mrtdReadRequest: MRTDReadRequest,
      coreVersionName: String,
      versionName: String,
      resumeAttempts: Int?
   ) {
      // The request is copied into a fresh MRTDConfiguration, so the logged configuration carries
      // only what the mapper copies.
      val configuration = readRequestMapper.copyTo(mrtdReadRequest, MRTDConfiguration())
      var lib = readIDSession.getLib()
      // Reuses the session's Lib if there is one, so values already set on it are kept alongside
      // the version fields.
      if (lib == null) {
         lib = Lib()
      }
      lib!!.setCoreVersion(coreVersionName)
      lib.setNFCVersion(versionName)
      lib.setMRTDConfiguration(configuration)
      remoteLogger.log(lib)

      // The resume flag is set on the configuration reached through the logger's current message,
      // after log(lib); if any link in that chain is null, the flag is skipped without error.
      val logMessage = remoteLogger.getLogMessage()
      if (logMessage != null) {
         val loggingLib = logMessage.getLib()
         if (loggingLib != null) {
            val mrtdConfiguration = loggingLib.getMRTDConfiguration()
            if (mrtdConfiguration != null) {
               mrtdConfiguration.setAllowResumeNFCReading(mrtdReadRequest.allowResumeNFCReading)
            }
         }
      }

      // The attempt record uses the mapped priority and APDU setting, the current wall-clock time,
      // and resumeAttempts, which may be null.
      remoteLogger.logNFCAttempt(
         configuration.getAccessControlPriority(),
         configuration.getExtendedLengthAPDUEnabled(),
         System.currentTimeMillis(),
         resumeAttempts
      )
      remoteLogger.log(readRequestMapper.toAccessControlPreference(mrtdReadRequest.accessControlOption))
      remoteLogger.log(readRequestMapper.toExtendedLengthAPDUPreference(mrtdReadRequest.extendedLengthAPDUPreference))
   }

   fun logDeviceInfo(isoDep: IsoDep?) {
      // With no IsoDep nothing is logged; the DeviceInfo is sent to the logger but not stored back
      // on the session.
      if (isoDep != null) {
         var deviceInfo = readIDSession.getDeviceInfo()
         if (deviceInfo == null) {
            deviceInfo = DeviceInfo()
         }
         deviceInfo!!.setExtendedLengthApduSupported(isoDep.isExtendedLengthApduSupported())
         deviceInfo.setMaxTransceiveLength(isoDep.getMaxTransceiveLength())
         remoteLogger.log(deviceInfo)
      }
   }

   fun logBatteryStatus(context: Context) {
      // The power and battery managers are looked up by service name; if either lookup gives no
      // object of the expected type, the method returns without logging.
      val service = context.getSystemService("power")
      val powerManager = service as? PowerManager ?: return
      val manager = context.getSystemService("batterymanager")
      val batteryManager = manager as? BatteryManager ?: return
      val batteryLevel = batteryManager.getIntProperty(4)
      remoteLogger.logNFCBatteryStatus(powerManager.isPowerSaveMode(), batteryLevel.toFloat())
   }

   fun checkNfcServiceDied(exception: Exception) {
      // Walks the cause chain from the outermost exception inwards and stops at the first message
      // containing the phrase in any letter case, so the abnormal-service event is logged at most
      // once per call.
      var currentThrowable: Throwable = exception
      while (true) {
         val cause = currentThrowable.cause
         val message = currentThrowable.message
         if (message != null && message.contains("nfcservice has died", true)) {
            logAbnormalNfcService()
            return
         }
         if (cause == null) {
            return
         }
         currentThrowable = cause
      }
   }

   fun logTagInfo(tag: Tag) {
      val techList = tag.getTechList()
      // A null or empty tech list logs nothing and leaves the session chip unchanged.
      if (techList != null && techList.isNotEmpty()) {
         val chipTypes = ArrayList<ChipType>()
         for (tech in techList) {
            // Each tech string is reduced to the text after its last dot, for example
            // "android.nfc.tech.IsoDep" becomes "IsoDep", and matched by name; names with no
            // ChipType give Unknown, and null or empty entries are dropped.
            val chipType = if (tech != null && tech.isNotEmpty()) {
               try {
                  ChipType.valueOf(tech.substringAfterLast("."))
               } catch (e: IllegalArgumentException) {
                  ChipType.Unknown
               }
            } else {
               null
            }
            if (chipType != null) {
               chipTypes.add(chipType)
            }
         }

         // The sorted set removes duplicates, so several unrecognised techs collapse into a single
         // Unknown.
         val uniqueChipTypes = chipTypes.toSortedSet()
         // The full tech strings are logged sorted by TechNameComparator, so the order from the
         // tag does not affect the log.
         val techNames = techList.sortedWith(TechNameComparator())
         remoteLogger.logNFCTagInfo(
            techNames,
            uniqueChipTypes.contains(ChipType.NfcA),
            uniqueChipTypes.contains(ChipType.NfcB),
            SessionStateStore.getAttemptCount(readIDSession)
         )

         // The same chip types go both to the logger's init-chip record, mapped to its own enum,
         // and to the session chip, which is created if absent.
         val initChip = remoteLogger.getInitChip()
         initChip.setChipTypes(toLoggingChipTypes(uniqueChipTypes))
         remoteLogger.log(initChip)

         var chip = readIDSession.getChip()
         if (chip == null) {
            chip = Chip()
         }
         chip!!.setChipTypes(uniqueChipTypes)
         readIDSession.setChip(chip)
      }
   }

   private fun toLoggingChipType(chipType: ChipType): NfcChipType {
      // Maps each model chip type one to one onto the logging enum; any value not listed falls
      // back to UNKNOWN.
      return when (chipType) {
         ChipType.NfcA -> NfcChipType.NFC_A
         ChipType.NfcB -> NfcChipType.NFC_B
         ChipType.NfcF -> NfcChipType.NFC_F
         ChipType.NfcV -> NfcChipType.NFC_V
         ChipType.Ndef -> NfcChipType.NDEF
         ChipType.NdefFormatable -> NfcChipType.NDEF_FORMATABLE
         ChipType.IsoDep -> NfcChipType.ISO_DEP
         ChipType.NfcBarcode -> NfcChipType.NFC_BARCODE
         ChipType.MifareClassic -> NfcChipType.MIFARE_CLASSIC
         ChipType.MifareUltralight -> NfcChipType.MIFARE_ULTRA_LIGHT
         ChipType.Unknown -> NfcChipType.UNKNOWN
         else -> NfcChipType.UNKNOWN
      }
   }

   fun logTagFound() {
      remoteLogger.logTagFound()
   }

   fun logAccessControlStatus(
      accessControlStatus: AccessControlStatus,
      extendedReaderStatus: ExtendedReaderStatus
   ) {
      remoteLogger.log(accessControlStatus)
      logPhaseStatus(NFCReaderPhase.ACCESS_CONTROL, extendedReaderStatus)
   }

   fun logLdsFiles(comFile: Any?, sodFile: Any?, sodFileBytes: ByteArray?) {
      // Only the ICAO and driving-licence COM file types are logged; any other object, including
      // null, is ignored.
      when (comFile) {
         is COMFile -> remoteLogger.log(comFile as LDSFile)
         is DrivingLicenseCOMFile -> remoteLogger.log(comFile as DrivingLicenseFile)
      }

      // The SOD record is written only when raw bytes exist, with a copy of those bytes; if
      // sodFile is not an SODFile, null is passed in its place.
      if (sodFileBytes != null) {
         remoteLogger.log(sodFile as? SODFile, *sodFileBytes.clone())
      }
   }

   fun logExtendedLengthFallback(
      readerConfig: ReaderConfig,
      dataGroups: Map<Int, Any>,
      dataGroupBytes: Map<Int, ByteArray?>,
      extendedReaderStatus: ExtendedReaderStatus
   ) {
      val statusWordMap = extendedReaderStatus.getStatusWordCounts()
      // The fallback flag comes only from the observed status words and the configured buffer
      // block size, and is logged before the buffering phase counters and the data groups.
      val extendedLengthFallbackTriggered = shouldUseExtendedLength(readerConfig, statusWordMap)
      remoteLogger.logNFCextendedLengthFallbackTriggered(extendedLengthFallbackTriggered)
      logPhaseStatus(NFCReaderPhase.LDS_BUFFERING, extendedReaderStatus)
      logDataGroups(dataGroups, dataGroupBytes)
   }

   fun logVerificationStatus(
      verificationStatus: VerificationStatus,
      extendedReaderStatus: ExtendedReaderStatus
   ) {
      remoteLogger.log(verificationStatus)
      logPhaseStatus(NFCReaderPhase.VERIFICATION, extendedReaderStatus)
   }

   fun logFailedRead(
      mrtdReadRequest: MRTDReadRequest,
      readerStartTime: ElapsedMark,
      documentStartTime: ElapsedMark?
   ) {
      // A failed read is recorded as FAILED_FATAL, so its chip is marked as not read.
      logReadTimes(mrtdReadRequest, ReaderStatus.FAILED_FATAL, readerStartTime, documentStartTime)
   }

   fun logReaderStatus(
      mrtdReadRequest: MRTDReadRequest,
      extendedReaderStatus: ExtendedReaderStatus,
      readerStartTime: ElapsedMark,
      documentStartTime: ElapsedMark?
   ) {
      val readerStatus = extendedReaderStatus.getReaderStatus()
      logReadTimes(mrtdReadRequest, readerStatus, readerStartTime, documentStartTime)
      logPhaseStatus(NFCReaderPhase.DOCUMENT, extendedReaderStatus)
      // A tag-lost reason adds a separate tag-lost event after the document phase counters.
      if (extendedReaderStatus.getReaderStatus().getReason() == ReaderStatus.ReasonCode.TAG_LOST) {
         remoteLogger.logTagLost()
      }

      // The metadata lookup runs only for sessions that are not Committable.
      if (readIDSession !is Committable) {
         logDocumentVersion(readIDSession.getDocumentContent())
      }
   }

   private fun logPhaseStatus(phase: NFCReaderPhase, extendedReaderStatus: ExtendedReaderStatus) {
      // One record per phase carries the APDU count, bytes in and out, duration, largest command
      // and response APDU sizes, and the reader status as text.
      remoteLogger.log(
         phase,
         extendedReaderStatus.getAPDUEventCount(),
         extendedReaderStatus.getBytesReceived().toInt(),
         extendedReaderStatus.getBytesSent().toInt(),
         extendedReaderStatus.getDuration().toInt(),
         extendedReaderStatus.getMaxCommandAPDUSize(),
         extendedReaderStatus.getMaxResponseAPDUSize(),
         extendedReaderStatus.getReaderStatus().toString()
      )

      // Each status word is masked to 16 bits before logging; if the value arrives sign-extended,
      // for example -28672, the mask gives 0x9000.
      for (entry in extendedReaderStatus.getStatusWordCounts()) {
         remoteLogger.logNFCCommunicationStatusCode(
            phase,
            entry.getStatusWord().toInt() and '\uffff'.code,
            entry.getCount()
         )
      }
   }

   private fun logDocumentVersion(documentContent: DocumentContent?) {
      if (documentContent == null) {
         return
      }
      try {
         // The metadata database is loaded again on every call; open or decrypt failures fall into
         // the catch blocks below, so they do not reach the caller.
         val db = metadataDBProvider.loadMetadataDB()
         val dateOfBirth = documentContent.dateOfBirth
         val dateOfExpiry = documentContent.dateOfExpiry
         val issuingCountry = documentContent.issuingCountry
         // ICAO documents are looked up by document code, country and both dates; driving licences
         // by the fixed code "D1", country and the type code derived from the SAI string.
         val documentVersion = when (documentContent) {
            is ICAODocumentContent -> {
               db.getDocumentVersion(
                  documentContent.documentCode,
                  issuingCountry,
                  dateOfBirth,
                  dateOfExpiry
               )
            }
            is EDLDocumentContent -> {
               db.getDocumentVersion(
                  "D1",
                  issuingCountry,
                  getEdlDocumentTypeCode(documentContent)
               )
            }
            else -> {
               // Any other content type is only warned about locally, and no metadata is logged.
               Log.w(
                  "MRTDAnalyticsLogger",
                  "Unsupported DocumentContent: ${documentContent.javaClass.simpleName}"
               )
               return
            }
         }

         // Metadata found on the device is tagged with source CLIENT and the database creation
         // timestamp.
         logDocumentMetadata(
            DocumentMetadataResult(
               DocumentMetadata.Source.CLIENT,
               db.getCreationTimeStamp(),
               documentVersion
            )
         )
      } catch (exception: GeneralSecurityException) {
         Log.w("MRTDAnalyticsLogger", "Could not decrypt metadata DB", exception)
         remoteLogger.log(Level.WARNING, "Could not decrypt metadata DB", exception)
      } catch (exception: IOException) {
         Log.w("MRTDAnalyticsLogger", "Could not open metadata DB", exception)
         remoteLogger.log(Level.WARNING, "Could not open metadata DB", exception)
      } catch (exception: Exception) {
         Log.w(
            "MRTDAnalyticsLogger",
            "Unexpected exception while trying to log document-version",
            exception
         )
         remoteLogger.log(
            Level.WARNING,
            "Unexpected exception while trying to log document-version",
            exception
         )
      }
   }

   private fun getEdlDocumentTypeCode(edlDocumentContent: EDLDocumentContent): Int {
      // With no SAI string the type code is 1.
      val saiString = edlDocumentContent.saiString ?: return 1

      val locale = Locale.getDefault()
      // Matching is done on an upper-cased copy, so "d1nld2abc" becomes "D1NLD2ABC" and matches a
      // prefix in the second group, giving 2.
      val normalized = saiString.uppercase(locale)
      return if (normalized.startsWith("NLD1") ||
         normalized.startsWith("1NLD1") ||
         normalized.startsWith("D1NLD1")
      ) {
         1
      } else if (normalized.startsWith("NLD2") ||
         normalized.startsWith("1NLD2") ||
         normalized.startsWith("D1NLD2")
      ) {
         2
      } else {
         // Strings that match neither prefix group also give 1, so only the second group yields 2.
         1
      }
   }

   fun logDocumentMetadata(documentMetadataResult: DocumentMetadataResult) {
      // Source and creation timestamp are logged even when no document version was found.
      remoteLogger.logDocumentMetaDataSource(documentMetadataResult.source)
      remoteLogger.logDocumentMetaDataCreationTimestamp(documentMetadataResult.databaseCreationTimestamp)

      val documentVersion = documentMetadataResult.documentVersion ?: return

      val chipSupport = documentVersion.chipSupport
      remoteLogger.log(toNfcChipSupport(chipSupport))

      val readLocation = documentVersion.readLocation
      remoteLogger.log(toNfcReadLocation(readLocation))

      val accessControlLimitationAndroid = documentVersion.accessControlLimitationAndroid
      // An Android-specific access-control limitation takes precedence; the general one is used
      // only when that is null.
      val effectiveAccessControlLimitation = accessControlLimitationAndroid
         ?: documentVersion.accessControlLimitation
      remoteLogger.log(toAccessControlLimitation(effectiveAccessControlLimitation))

      // Each converter above returns null for a null or unmapped value, and that null is still
      // passed to the logger.
      remoteLogger.logextendedLengthAPDUFallbackSupport(
         documentVersion.isExtendedLengthAPDUFallbackSupported
      )
   }

   private fun logReadTimes(
      mrtdReadRequest: MRTDReadRequest,
      readerStatus: ReaderStatus,
      readerStartTime: ElapsedMark,
      documentStartTime: ElapsedMark?
   ) {
      // Only READING and FAILED_CAN_CONTINUE count as read, so a fatal failure marks the chip
      // unread, and extended-length support is then reported as false.
      val wasRead =
         readerStatus == ReaderStatus.READING || readerStatus == ReaderStatus.FAILED_CAN_CONTINUE
      val extendedLengthAPDUSupported = wasRead && mrtdReadRequest.isExtendedLengthAPDUEnabled

      // Timings need the document start mark; without it, no find or read time is logged, and only
      // the chip flags are updated.
      if (documentStartTime != null) {
         // Find time spans reader start to document start, and read time spans document start to
         // now; for marks at 0 ms and 1200 ms with now at 4000 ms, these are 1200 and 2800.
         val findTimeMillis = documentStartTime.elapsedSince(readerStartTime)
         val readTimeMillis = ElapsedClock.now().elapsedSince(documentStartTime)
         remoteLogger.logNFCFindTime(findTimeMillis)
         if (wasRead) {
            remoteLogger.logNFCReadTime(readTimeMillis)
         }

         // The session's NFC record is reused or created, and it receives a read time only when
         // the chip counts as read.
         var nfc = readIDSession.getNFC()
         if (nfc == null) {
            nfc = NFC()
         }

         nfc!!.setFindTime(findTimeMillis)
         if (wasRead) {
            nfc.setReadTime(readTimeMillis)
         }
         readIDSession.setNFC(nfc)
      }

      // The chip flags are written both to the logger's init-chip record and to the session chip,
      // so the two stay in step.
      val initChip = remoteLogger.getInitChip()
      initChip.setChipRead(wasRead)
      initChip.setExtendedLengthAPDUSupported(extendedLengthAPDUSupported)
      remoteLogger.log(initChip)

      var chip = readIDSession.getChip()
      if (chip == null) {
         chip = Chip()
      }
      chip!!.setChipRead(wasRead)
      chip.setExtendedLengthAPDUSupported(extendedLengthAPDUSupported)
      readIDSession.setChip(chip)
   }

   private fun toNfcChipSupport(supportType: SupportType?): NFCChipSupport? {
      // SupportType values map one to one; null maps silently to null, and any other unlisted
      // value logs a warning and also maps to null.
      return when (supportType) {
         SupportType.SUPPORTED -> NFCChipSupport.SUPPORTED
         SupportType.UNSUPPORTED -> NFCChipSupport.UNSUPPORTED
         SupportType.NO_CHIP -> NFCChipSupport.NO_NFC_CHIP
         SupportType.UNKNOWN -> NFCChipSupport.UNKNOWN
         else -> {
            if (supportType != null) {
               Log.w("MRTDAnalyticsLogger", "Unsupported support type $supportType")
            }

            null
         }
      }
   }

   private fun toNfcReadLocation(readLocationInfo: ReadLocationInfo?): NFCReadLocation? {
      // Read locations map one to one; null or any unlisted value maps to null, with a warning
      // only for non-null values.
      return when (readLocationInfo) {
         ReadLocationInfo.ID_MIDDLE -> NFCReadLocation.ID_MIDDLE
         ReadLocationInfo.PASSPORT_FRONT_LOW -> NFCReadLocation.PASSPORT_FRONT_LOW
         ReadLocationInfo.PASSPORT_FRONT_MIDDLE -> NFCReadLocation.PASSPORT_FRONT_MIDDLE
         ReadLocationInfo.PASSPORT_INNER_BACK_MIDDLE -> NFCReadLocation.PASSPORT_INNER_BACK_MIDDLE
         ReadLocationInfo.DL_MIDDLE -> NFCReadLocation.DL_MIDDLE
         else -> {
            if (readLocationInfo != null) {
               Log.w("MRTDAnalyticsLogger", "Unsupported read location info $readLocationInfo")
            }

            null
         }
      }
   }

   private fun toAccessControlLimitation(type: AccessControlLimitationType?): AccessControlLimitation? {
      // Limitation types map one to one; null or any unlisted value maps to null, with a warning
      // only for non-null values.
      return when (type) {
         AccessControlLimitationType.NO_PACE -> AccessControlLimitation.NO_PACE
         AccessControlLimitationType.NO_BAC -> AccessControlLimitation.NO_BAC
         AccessControlLimitationType.NONE -> AccessControlLimitation.NONE
         AccessControlLimitationType.UNKNOWN -> AccessControlLimitation.UNKNOWN
         else -> {
            if (type != null) {
               Log.w("MRTDAnalyticsLogger", "Unsupported access control limitation type $type")
            }
            null
         }
      }
   }

   // True when a 67xx (wrong length) status word was followed by 9000 and the buffer block size exceeds 256.
   private fun shouldUseExtendedLength(
      readerConfig: ReaderConfig,
      statusWordCounts: List<ExtendedReaderStatus.StatusWordCountEntry>
   ): Boolean {
      var statusWord67xxObserved = false
      var retryAfterStatus67xxObserved = false

      // Order matters: a 0x9000 counts only after an earlier entry matched 0x6700 in the list.
      // With a block size of 512, [0x6700, 0x9000] gives true, but [0x9000, 0x6700] gives false.
      for (entry in statusWordCounts) {
         val statusWord = entry.getStatusWord().toInt() and '\uffff'.code
         // The test checks that the bits of 0x6700 are set, not that the high byte equals 0x67.
         if ((statusWord and 0x6700) == 0x6700) {
            statusWord67xxObserved = true
         }

         if (statusWord == 0x9000 && statusWord67xxObserved) {
            retryAfterStatus67xxObserved = true
         }
      }

      // A block size of exactly 256 or less always gives false, whatever the status words are.
      return readerConfig.getMaxBufferBlockSize() > 256 && retryAfterStatus67xxObserved
   }

   private fun logDataGroups(dataGroups: Map<Int, Any>, rawDataGroups: Map<Int, ByteArray?>) {
      // The specific DG1File and DG11File checks must stay ahead of the generic DataGroup branch,
      // because these JMRTD classes are DataGroup subclasses and would otherwise be logged only as
      // raw files.
      for (entry in dataGroups.entries) {
         val dgNumber = entry.key
         val dataGroup = entry.value
         val encoded = rawDataGroups[dgNumber]

         if (dataGroup is DG1File) {
            logDg1(
               dataGroup,
               readIDSession.getOCRSession(),
               readIDSession.getVIZImages()
            )
         } else if (dataGroup is DG11File) {
            val dg11File = dataGroup as DG11File
            // DG11 is logged together with the DG1 entry from the same map.
            val dg1File = dataGroups[1] as DG1File
            remoteLogger.log(dg11File, dg1File)
         } else if (dataGroup is DG12File) {
            // DG12 is logged with the MRZ from the session's OCR result, which is null when there
            // is no OCR session.
            remoteLogger.log(
               dataGroup as DG12File,
               readIDSession.getOCRSession()?.getMRZ()
            )
         } else if (dataGroup is DataGroup) {
            val ldsFile = dataGroup as DataGroup
            // Generic data groups and driving-licence files are logged only when their raw bytes
            // are present, and they get a copy of those bytes.
            if (encoded != null) {
               remoteLogger.log(ldsFile as LDSFile, *encoded.clone())
            }
         } else if (dataGroup is DrivingLicenseFile) {
            val drivingLicenseFile = dataGroup as DrivingLicenseFile
            if (encoded != null) {
               remoteLogger.log(drivingLicenseFile, *encoded.clone())
            }
         } else {
            Log.w("MRTDAnalyticsLogger", "Could not log DG$dgNumber")
         }
      }
   }

   private fun logDg1(dg1File: DG1File, ocrSession: OCRSession?, vizImages: VIZImages?) {
      // DG1 is logged once with the OCR MRZ and then once for each ImageType with that image's
      // MRZ, which is null when images are missing.
      remoteLogger.log(dg1File, ocrSession?.getMRZ())

      for (imageType in ImageType.values()) {
         remoteLogger.log(dg1File, imageType, getVizImageMrz(vizImages, imageType))
      }
   }

   private fun getVizImageMrz(vizImages: VIZImages?, imageType: ImageType): String? {
      // With no VIZImages, every image type yields null; an image type not listed here logs a
      // warning and also yields null.
      return if (vizImages != null) {
         when (imageType) {
            ImageType.FRONT -> getVizMrz(vizImages.getFrontVizImage())
            ImageType.BACK -> getVizMrz(vizImages.getBackVizImage())
            ImageType.CUSTOM -> getVizMrz(vizImages.getCustomVizImage())
            else -> {
               Log.w("MRTDAnalyticsLogger", "Unsupported image type $imageType")
               null
            }
         }
      } else null
   }

   private fun getVizMrz(vizImage: VIZImage?): String? {
      // Yields null if the image or its OCR session is absent.
      return vizImage?.getVIZOCRSession()?.getMRZ()
   }

   private fun toLoggingChipTypes(chipTypes: Set<ChipType>): Array<NfcChipType> {
      // Keeps the sorted set's iteration order, so the array lists types in the same order as the
      // session chip.
      val loggingChipTypes = mutableListOf<NfcChipType>()
      for (chipType in chipTypes) {
         loggingChipTypes.add(toLoggingChipType(chipType))
      }

      return loggingChipTypes.toTypedArray()
   }

}
