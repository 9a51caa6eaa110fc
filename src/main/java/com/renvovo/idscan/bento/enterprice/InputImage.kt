/*
 * Wraps an image for a JSON request. The Bitmap constructors compress the image to JPEG,
 * Base64-encode the bytes into data and fill code from the compressed size. Gson writes the
 * annotated fields under their serialized names.
 */
package com.renvovo.idscan.bento.enterprice

import android.graphics.Bitmap
import android.util.Base64
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.ByteArrayOutputStream

class InputImage(
    @SerializedName("Data")
    @Expose
    private var data: String? = null,
    code: String? = null,
    @SerializedName("ImageFormat")
    @Expose
    private var imageFormat: String? = null,
    @SerializedName("Name")
    @Expose
    private var name: String? = null,
    private var mCompression: Int = 95
) {

    @SerializedName("code")
    @Expose
    internal var code: String? = code

    constructor(data: Bitmap, name: String) : this() {
        this.data = Base64.encodeToString(setData(data), Base64.DEFAULT)
        this.imageFormat = ""
        this.name = name
    }

    /**
     * mCompression must be set before setData runs, since setData reads it as the JPEG quality;
     * the other constructor keeps the default 95.
     */
    constructor(data: Bitmap, name: String, compression: Int) : this() {
        mCompression = compression
        this.data = Base64.encodeToString(setData(data), Base64.DEFAULT)
        this.imageFormat = ""
        this.name = name
    }

    // Compresses the bitmap to JPEG and stores a size-derived check value in code.
    private fun setData(data: Bitmap): ByteArray {
        val baos = ByteArrayOutputStream()
        data.compress(Bitmap.CompressFormat.JPEG, mCompression, baos)
        val byteArray = baos.toByteArray()
        // For a 1000-byte JPEG, 1000 / 39 = 25 and 1000 % 17 = 14, so key is "62520", which is
        // then Base64-encoded without line breaks.
        val key = (byteArray.size / 39 + byteArray.size % 17 + 62481).toString()
        this.code = Base64.encodeToString(key.toByteArray(), Base64.NO_WRAP)
        return byteArray
    }

    companion object {

        const val SELFIE_IMAGE_NAME = "SelfiePhoto"
        const val DOCUMENT_IMAGE_NAME = "WhiteImage"
    }
}
