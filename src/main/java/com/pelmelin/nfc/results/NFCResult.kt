/*
 * Wraps the read session through BaseResult and adds face and signature bitmaps, either possibly
 * null.
 */
package com.pelmelin.nfc.results

import android.graphics.Bitmap

import com.pelmelin.core.results.BaseResult

import nl.galtatia.mrtd.model.ReadIDSession

class NFCResult internal constructor(
    readIDSession: ReadIDSession,
    val faceImage: Bitmap?,
    val signatureImage: Bitmap?
) : BaseResult(readIDSession)
