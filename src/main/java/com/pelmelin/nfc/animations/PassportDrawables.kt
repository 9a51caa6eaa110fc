/*
 * Builds passport side-view drawables as stacks of tinted vector layers in a CompositeDrawable.
 * Colors are read from UIResources on each call, so every call returns a new drawable with the
 * current colors. The closed views use three layers tinted with the inner page, cover and symbol
 * colors. The open views share createLayeredDrawable for two layers tinted with the inner page and
 * page content colors.
 */
package com.pelmelin.nfc.animations

import android.content.Context
import android.graphics.drawable.Drawable
import com.pelmelin.core.components.CompositeDrawable
import com.pelmelin.core.configuration.UIResources
import com.pelmelin.core.utils.getTintedDrawable
import com.pelmelin.nfc.R

object PassportDrawables {

/**
 * Layers are added inner pages first, then the cover, then the ornaments, each with its own color.
 */
fun createFrontSideviewDrawable(context: Context, uiResources: UIResources): Drawable {
    val passportColor = uiResources.get(context, UIResources.ReadIDColor.PASSPORT_COLOR)
    val symbolColor = uiResources.get(context, UIResources.ReadIDColor.PASSPORT_SYMBOL_COLOR)
    val innerPageColor = uiResources.get(context, UIResources.ReadIDColor.PASSPORT_INNER_PAGE_COLOR)
    val resources = context.resources

    return CompositeDrawable().apply {
        addDrawable(resources.getTintedDrawable(R.drawable.readid_svg_passport_front_sideview_inside_only, innerPageColor))
        addDrawable(resources.getTintedDrawable(R.drawable.readid_svg_passport_front_sideview_outside_only, passportColor))
        addDrawable(resources.getTintedDrawable(R.drawable.readid_svg_passport_front_sideview_outside_ornaments, symbolColor))
    }
}

/**
 * Uses the same three colors and layer order as the front side view, with the vertical artwork.
 */
fun createVerticalSideviewDrawable(context: Context, uiResources: UIResources): Drawable {
    val passportColor = uiResources.get(context, UIResources.ReadIDColor.PASSPORT_COLOR)
    val symbolColor = uiResources.get(context, UIResources.ReadIDColor.PASSPORT_SYMBOL_COLOR)
    val innerPageColor = uiResources.get(context, UIResources.ReadIDColor.PASSPORT_INNER_PAGE_COLOR)
    val resources = context.resources

    return CompositeDrawable().apply {
        addDrawable(resources.getTintedDrawable(R.drawable.readid_svg_passport_front_sideview_vertical_inside_only, innerPageColor))
        addDrawable(resources.getTintedDrawable(R.drawable.readid_svg_passport_front_sideview_vertical_outside_only, passportColor))
        addDrawable(resources.getTintedDrawable(R.drawable.readid_svg_passport_front_sideview_vertical_outside_ornaments, symbolColor))
    }
}

/**
 * Open views use neither the cover color nor the symbol color.
 */
fun createOpenSideviewDrawable(context: Context, uiResources: UIResources): Drawable {
    return createLayeredDrawable(
        context, uiResources, R.drawable.readid_svg_passport_open_sideview_background,
        R.drawable.readid_svg_passport_open_sideview_content
    )
}

/**
 * Vertical counterpart of the open side view, built through the same helper.
 */
fun createOpenVerticalSideviewDrawable(context: Context, uiResources: UIResources): Drawable {
    return createLayeredDrawable(
        context, uiResources, R.drawable.readid_svg_passport_open_sideview_vertical_background,
        R.drawable.readid_svg_passport_open_sideview_vertical_content
    )
}

/**
 * backgroundSvg and contentSvg are drawable resource ids. The background is added before the
 * content.
 */
private fun createLayeredDrawable(
    context: Context,
    uiResources: UIResources,
    backgroundSvg: Int,
    contentSvg: Int
): Drawable {
    val innerPageColor = uiResources.get(context, UIResources.ReadIDColor.PASSPORT_INNER_PAGE_COLOR)
    val innerPageContentColor = uiResources.get(context, UIResources.ReadIDColor.PASSPORT_INNER_PAGE_CONTENT_COLOR)

    return CompositeDrawable().apply {
        addDrawable(context.resources.getTintedDrawable(backgroundSvg, innerPageColor))
        addDrawable(context.resources.getTintedDrawable(contentSvg, innerPageContentColor))
    }
}
}
