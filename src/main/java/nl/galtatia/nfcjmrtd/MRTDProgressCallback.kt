/*
 * Callbacks through which a client follows the progress of a document read; every method receives
 * the ReadIDSession of the read. In this code, only onTagFound is invoked, from
 * ReaderSession.startRead, which logs and swallows any exception it throws.
 */
package nl.galtatia.nfcjmrtd

import android.nfc.Tag

import java.security.spec.KeySpec

import nl.galtatia.mrtd.ReaderStatus
import nl.galtatia.mrtd.model.AccessControlStatus
import nl.galtatia.mrtd.model.DocumentType
import nl.galtatia.mrtd.model.ReadIDSession
import nl.galtatia.mrtd.model.VerificationStatus

interface MRTDProgressCallback {

    fun onDocumentStart(
        readIDSession: ReadIDSession,
        documentType: DocumentType
    )

    /**
     * Receives the COM and SOD files both as raw bytes and as untyped objects; any of the four may
     * be null.
     */
    fun onLDSStart(
        readIDSession: ReadIDSession,
        dgLengths: Map<Int, Int>,
        totalLength: Int,
        comBytes: ByteArray?,
        comFile: Any?,
        sodBytes: ByteArray?,
        sodFile: Any?,
        accessControlStatus: AccessControlStatus,
        verificationStatus: VerificationStatus
    )

    fun onAccessControlStart(
        readIDSession: ReadIDSession,
        keySpec: KeySpec
    )

    fun onAccessControlFinished(
        readIDSession: ReadIDSession,
        accessKey: KeySpec,
        accessControlStatus: AccessControlStatus,
        readerStatus: ReaderStatus
    )

    fun onVerificationStart(
        readIDSession: ReadIDSession
    )

    fun onVerificationFinished(
        readIDSession: ReadIDSession,
        readerStatus: ReaderStatus
    )

    fun onDGStart(
        readIDSession: ReadIDSession,
        dgNumber: Int
    )

    /**
     * Reports progress for one data group next to the running totals over all data groups.
     */
    fun onDGProgress(
        readIDSession: ReadIDSession,
        dgNumber: Int,
        dgBytesRead: Int,
        totalDGBytes: Int,
        totalBytesRead: Int,
        totalBytes: Int
    )

    fun onDGFinished(
        readIDSession: ReadIDSession,
        dgNumber: Int,
        dgBytes: ByteArray?,
        readerStatus: ReaderStatus
    )

    fun onLDSFinished(
        readIDSession: ReadIDSession,
        sodBytes: ByteArray?,
        dataGroups: Map<Int, ByteArray?>?,
        readerStatus: ReaderStatus
    )

    fun onDocumentFinished(
        readIDSession: ReadIDSession,
        sodBytes: ByteArray?,
        dataGroups: Map<Int, ByteArray?>?,
        readerStatus: ReaderStatus
    )

    /**
     * Called once per discovered tag, on the reader callback's thread, before the IsoDep timeout
     * is raised and the reading task starts.
     */
    fun onTagFound(
        readIDSession: ReadIDSession,
        tag: Tag
    )
}
