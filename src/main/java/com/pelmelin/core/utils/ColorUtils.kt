/*
 * Builds the button background drawable and the state-dependent color lists that tint it, reading
 * colors through UIResources so configured colors apply.
 */
package com.pelmelin.core.utils

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import com.pelmelin.core.R
import com.pelmelin.core.configuration.UIResources
import com.pelmelin.core.configuration.UIResources.ReadIDColor

@Suppress("MemberVisibilityCanBePrivate")
internal object ColorUtils {

    fun getButtonBackground(context: Context, colorState: ColorStateList, borderColorState: ColorStateList): Drawable {
        val radius = context.resources.getDimension(R.dimen.readid_button_corner_radius)

        // All eight radii are equal, one x and one y per corner, so every corner is rounded the
        // same; fill and stroke take ColorStateLists so both follow the view's pressed, enabled or
        // selected state.
        val gradientDrawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadii = floatArrayOf(radius, radius, radius, radius, radius, radius, radius, radius)
            color = colorState
            setStroke(context.resources.getDimensionPixelSize(R.dimen.readid_button_stroke_width), borderColorState)
        }

        return gradientDrawable
    }

    fun getColorStateList(context: Context, uiResources: UIResources, color: ReadIDColor, pressedColor: ReadIDColor,
                          disabledColor: ReadIDColor): ColorStateList {
        return getColorStateList(uiResources.get(context, color), uiResources.get(context, pressedColor),
            uiResources.get(context, disabledColor))
    }

    private fun getColorStateList(color: Int, pressedColor: Int, disabledColor: Int): ColorStateList {
        // ColorStateList picks the first entry whose states match, so pressed wins over disabled,
        // and the empty array, which matches anything, must stay last as the normal color; a
        // button that is both pressed and disabled shows pressedColor.
        val states = arrayOf(
            intArrayOf(android.R.attr.state_pressed),
            intArrayOf(-android.R.attr.state_enabled),
            intArrayOf()
        )
        val colors = intArrayOf(
            pressedColor,
            disabledColor,
            color
        )

        return ColorStateList(states, colors)
    }

    fun getColorStateList(context: Context, uiResources: UIResources, color: ReadIDColor, selectedColor: ReadIDColor): ColorStateList {
        return getColorStateList(uiResources.get(context, color), uiResources.get(context, selectedColor))
    }

    private fun getColorStateList(color: Int, selectedColor: Int): ColorStateList {
        // Selected is checked before the catch-all empty state, which gives color to every
        // unselected state.
        val states = arrayOf(
            intArrayOf(android.R.attr.state_selected),
            intArrayOf()
        )
        val colors = intArrayOf(
            selectedColor,
            color
        )

        return ColorStateList(states, colors)
    }
}
