package com.renvovo.idscan.bento.enterprice.utils

import com.renvovo.idscan.bento.enterprice.Metadata
import com.renvovo.idscan.bento.enterprice.MetaDataAdapter
import com.wellenix.idfb.liveness.models.ActionResultState
import android.graphics.Bitmap
import com.google.gson.GsonBuilder
import java.io.ByteArrayOutputStream
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * Writes the liveness action details as multipart parts: one "ActionDetails" part per action as
 * "action:result:timeSinceStart", and its frame, when there is one, as the JPEG file part
 * "ActionImage<index>".
 */
object ActionDetailMapper {
    fun mapToParts(details: List<ActionResultState>): List<MultipartBody.Part> {
        val parts = mutableListOf<MultipartBody.Part>()
        // The index counts every action, not only those with a frame, so image part numbers can
        // have gaps.
        details.forEachIndexed { index, detail ->
            parts.add(MultipartBody.Part.createFormData("ActionDetails",
                "${detail.action.name}:${detail.resultEvent.value}:${detail.timeSinceStart}"))
            detail.actionImage?.let { image ->
                val out = ByteArrayOutputStream()
                // Quality 95, the same as encodeBitmapToBase64.
                image.compress(Bitmap.CompressFormat.JPEG, 95, out)
                parts.add(MultipartBody.Part.createFormData("ActionImage$index", "action$index.jpg",
                    RequestBody.create(MediaType.parse("image/jpeg"), out.toByteArray())))
            }
        }
        return parts
    }
}

/**
 * Writes each metadata entry as a "Metadata" part holding its JSON {Name, Value, Step, Type}.
 */
object MetadataMapper {
    /**
     * The JSON shape comes from MetaDataAdapter, not from Gson's default field mapping.
     */
    private val gson = GsonBuilder().registerTypeAdapter(Metadata::class.java, MetaDataAdapter()).create()

    /**
     * Kotlin's toSet keeps insertion order, so the parts keep the list's order.
     */
    fun mapToParts(metadata: List<Metadata>): Set<MultipartBody.Part> =
        metadata.map { MultipartBody.Part.createFormData("Metadata", gson.toJson(it, Metadata::class.java)) }.toSet()
}
