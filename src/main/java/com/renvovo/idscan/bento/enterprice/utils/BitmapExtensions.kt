package com.renvovo.idscan.bento.enterprice.utils

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream

/**
 * The bitmap as Base64 of a JPEG at the same quality as the uploads' images.
 */
fun Bitmap.encodeBitmapToBase64(): String {
    val out = ByteArrayOutputStream()
    compress(Bitmap.CompressFormat.JPEG, 95, out)
    // NO_WRAP keeps the string on one line; the default flag would insert line breaks.
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}
