/*
 * Loads a read document's face and signature images as bitmaps for coroutine callers. loadImages
 * runs both loads in parallel on the IO dispatcher. Each load takes the first matching image and
 * turns its callback-based request into a suspension, which the success or error handler resumes.
 * A missing session, document content or image gives null instead of an error.
 */
package com.pelmelin.nfc.usecases

import android.graphics.Bitmap
import com.pelmelin.core.utils.LogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import nl.galtatia.mrtd.model.Image
import nl.galtatia.mrtd.model.ReadIDSession
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal class DocumentImageLoader {

    enum class ImageType2 {
        FACE, SIGNATURE
    }

    /**
     * The pair is built only after both awaits finish; if either load throws, that exception
     * propagates out of loadImages.
     */
    suspend fun loadImages(session: ReadIDSession?): ImagePair {
        return withContext(Dispatchers.IO) {
            val face = async { loadImage(session, ImageType2.FACE) }
            val signature = async { loadImage(session, ImageType2.SIGNATURE) }
            ImagePair(face.await(), signature.await())
        }
    }

    private suspend fun loadImage(readIDSession: ReadIDSession?, imageType: ImageType2): Bitmap? {
        LogUtils.i("nfc_read", "Load image: $imageType")
        if (readIDSession?.documentContent == null) {
            LogUtils.d("nfc_read", "No image data. Echo is disabled or the data is filtered on the server.")
            return null
        }
        val image = findImage(readIDSession, imageType)
        // Resumed directly with null when no request exists, otherwise by whichever handler the
        // request invokes.
        return suspendCoroutine { continuation ->
            val imageRequest = image?.getImage(android.graphics.Bitmap::class.java)
            if (imageRequest == null) {
                LogUtils.d("nfc_read", "$imageType image does not exist.")
                continuation.resume(null)
            } else {
                imageRequest.andThen(
                    BitmapSuccessHandler(continuation),
                    ImageErrorHandler(imageType, continuation)
                );
            }
        }
    }

    private fun findImage(session: ReadIDSession, type: ImageType2): Image? {
        return when (type) {
            ImageType2.FACE -> getFace(session)
            ImageType2.SIGNATURE -> getSignature(session)
        }
    }

    private fun getSignature(session: ReadIDSession): Image? {
        // Only the first signature image is used; a missing or empty list gives null.
        return session.documentContent?.signatureImages?.firstOrNull()
    }

    private fun getFace(session: ReadIDSession): Image? {
        return session.documentContent?.faceImages?.firstOrNull()
    }

    class ImagePair(val face: Bitmap?, val signature: Bitmap?)
}
