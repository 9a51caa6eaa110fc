package com.wellenix.mjcs.nfc

/**
 * Why the chip was not read: the reading UI's failure reason (or an SDK code) and a message.
 */
sealed class NFCError(val errorCode: String, override val message: String) : Exception(message)

/** The device, the document or the setup stopped the reading. */
class NFCInternalError(errorCode: String = INTERNAL_ERROR, message: String) : NFCError(errorCode, message)

/** The server session or the connection stopped the reading. */
class NFCNetworkError(errorCode: String, message: String) : NFCError(errorCode, message)

/** The user left the reading. */
class NFCCancelledException(errorCode: String, message: String) : NFCError(errorCode, message)

/**
 * The code NFCInternalError gets when none is given; the other two kinds always take one.
 */
private const val INTERNAL_ERROR = "INTERNAL_ERROR"
