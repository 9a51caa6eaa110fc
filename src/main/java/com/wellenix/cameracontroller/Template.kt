package com.wellenix.cameracontroller

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * A guide drawn over the preview: a layout to inflate, or, for a custom template, a ready view
 * (with layout id 0).
 */
class Template(private val layoutId: Int, private val view: View? = null) {

    /**
     * The custom view, detached from any earlier parent, or a fresh inflation of the layout that
     * fills its container.
     */
    fun getTemplateInflated(inflater: LayoutInflater): View {
        // The custom view is reused, so it leaves its old parent first; adding a view that still
        // has a parent throws.
        view?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            return it
        }
        // Inflated without a parent, so the layout's root params are dropped; MATCH_PARENT
        // replaces them.
        return inflater.inflate(layoutId, null, false).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    companion object {
        fun getDefaultTemplateLayoutId(key: String): Int = when (key) {
            Constants.ID_TEMPLATE -> R.layout.camera_id_template
            Constants.A4_TEMPLATE -> R.layout.camera_a4_template
            Constants.FACE_TEMPLATE -> R.layout.camera_face_template
            else -> throw IllegalArgumentException("No default template for key: $key")
        }
    }
}
