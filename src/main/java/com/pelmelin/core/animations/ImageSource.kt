/*
 * Holds one image source for an ImageView, where setting a resource id clears the drawable and
 * setting a drawable clears the id.
 */
package com.pelmelin.core.animations

import android.graphics.drawable.Drawable
import android.widget.ImageView

internal class ImageSource {

    private var resourceId = 0
    private var drawable: Drawable? = null


    fun setResource(resource: Int) {
        resourceId = resource
        drawable = null
    }

    fun setDrawable(drawable: Drawable?) {
        this.drawable = drawable
        resourceId = 0
    }

    /**
     * A non-null drawable wins; otherwise the stored resourceId is applied.
     */
    fun applyTo(imageView: ImageView) = if (drawable != null) {
        imageView.setImageDrawable(drawable)
    } else {
        imageView.setImageResource(resourceId)
    }

}
