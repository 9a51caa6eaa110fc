/*
 * Keys naming the built-in preview templates; Template.getDefaultTemplateLayoutId maps each to its
 * layout and rejects any other key.
 */
package com.wellenix.cameracontroller

object Constants {
    const val ID_TEMPLATE = "id_template"
    const val A4_TEMPLATE = "a4_template"
    const val FACE_TEMPLATE = "face_template"

    /** The keys that CameraView.Builder.setDefaultTemplates accepts. */
    val DEFAULT_TEMPLATE_KEYS_LIST = listOf(ID_TEMPLATE, A4_TEMPLATE, FACE_TEMPLATE)
}
