/*
 * Sends analytics through RemoteLogger, using the session kept in ReadIDDataRepository.
 * logManualKeyUsed records that one side's MRZ was typed in by hand. restartAnalytics turns
 * logging on or off for a new session and then creates its logger.
 */
package com.pelmelin.core.repositories

import android.content.Context

import com.pelmelin.core.utils.isClientServerSession
import com.pelmelin.core.utils.LogUtils

import nl.galtatia.logging.android.LoggerConfiguration
import nl.galtatia.logging.android.RemoteLogger
import nl.galtatia.logging.data.MRZOCR
import nl.galtatia.mrtd.model.ReadIDSession

internal class LoggingRepository(private val context: Context, private val readIDDataRepository: ReadIDDataRepository) {

    fun logManualKeyUsed(isFront: Boolean) {
        val logger = RemoteLogger.create(context, readIDDataRepository.getReadIDSession())
        val vizCaptureResult =
            if (isFront) logger.initFrontVizCaptureResult else logger.initBackVizCaptureResult

        // If that side has no OCR result yet, a new one is attached so the flags below are
        // included in what is sent.
        val ocrResult = vizCaptureResult.ocrResult ?: MRZOCR().also {
            vizCaptureResult.ocrResult = it
        }
        ocrResult.setManualkeyUsed(true)
        ocrResult.setOcrUsed(false)

        logger.send()
    }

    fun restartAnalytics(readIDSession: ReadIDSession) {
        // With no stored flow it returns before changing the setting or creating a logger.
        val flow = readIDDataRepository.getFlow() ?: return

        if (LoggerConfiguration.isEnabled && !flow.isClientServerSession()) {
            LogUtils.d("LoggingRepository", "Restart ReadID analytics")

            try {
                // Check if Gson is available
                Class.forName("com.google.gson.Gson")
            } catch (e: ClassNotFoundException) {
                // Without Gson on the classpath, logging is switched off, and nothing in this
                // class sets it back to true.
                LoggerConfiguration.isEnabled = false

                LogUtils.e(
                    "LoggingRepository",
                            "ReadID-Analytics is disabled! Dependency 'com.google.code.gson:gson' is missing!"
                )
            }
        } else {
            LoggerConfiguration.isEnabled = false
        }

        RemoteLogger.create(this.context, readIDSession)
    }
}
