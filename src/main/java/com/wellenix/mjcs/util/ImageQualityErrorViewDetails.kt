/*
 * Maps each image quality issue that the error view can show to its title, description, still
 * image and animation resources. The four issues listed share one animation and differ in text and
 * image. An issue without an entry gives null from getDetails, so the caller decides what to show
 * for it.
 */
package com.wellenix.mjcs.util

import androidx.annotation.DrawableRes
import androidx.annotation.RawRes
import androidx.annotation.StringRes
import com.wellenix.mjcs.R
import com.wellenix.mjcs.performer.ImageQualityIssue

/**
 * What the error view shows for one image quality issue.
 */
data class ImageQualityErrorViewDetails(
    @StringRes val titleRes: Int,
    @StringRes val descriptionRes: Int,
    @DrawableRes val errorImageRes: Int,
    @RawRes val errorAnimationRes: Int
)

/**
 * The map is built once, when the object is first used, and is never changed afterwards.
 */
object ImageQualityErrorViewDetailsMap {
    private val details = mapOf(
        ImageQualityIssue.NOT_IN_FRAME to ImageQualityErrorViewDetails(
            R.string.MJCS_quality_error_not_in_frame_title, R.string.MJCS_quality_error_not_in_frame_description,
            R.drawable.mjcs_quality_error_not_in_frame, R.raw.mjcs_quality_error_animation
        ),
        ImageQualityIssue.BLUR to ImageQualityErrorViewDetails(
            R.string.MJCS_quality_error_blur_title, R.string.MJCS_quality_error_blur_description,
            R.drawable.mjcs_quality_error_blur, R.raw.mjcs_quality_error_animation
        ),
        ImageQualityIssue.GLARE to ImageQualityErrorViewDetails(
            R.string.MJCS_quality_error_glare_title, R.string.MJCS_quality_error_glare_description,
            R.drawable.mjcs_quality_error_glare, R.raw.mjcs_quality_error_animation
        ),
        ImageQualityIssue.LOW_RES to ImageQualityErrorViewDetails(
            R.string.MJCS_quality_error_low_res_title, R.string.MJCS_quality_error_low_res_description,
            R.drawable.mjcs_quality_error_low_res, R.raw.mjcs_quality_error_animation
        )
    )

    fun getDetails(issue: ImageQualityIssue): ImageQualityErrorViewDetails? = details[issue]
}
