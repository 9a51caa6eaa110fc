/*
 * Builds tinted passport illustrations from vector drawables, taking every color from UIResources.
 * The front and inner-page images are CompositeDrawables made of two tinted layers, a base shape
 * plus its ornaments or content, each with its own color key. The data-page and empty-page
 * variants differ only in which content drawable they hand to getPassportInnerCustomPageDrawable.
 * All tinting goes through getTintedDrawable.
 */
package com.pelmelin.core.utils

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.core.content.res.ResourcesCompat
import com.pelmelin.core.R
import com.pelmelin.core.components.CompositeDrawable
import com.pelmelin.core.configuration.UIResources

/**
 * Returns null when getTintedDrawable yields no drawable, whereas the composite builders below
 * always return their CompositeDrawable.
 */
internal fun getPassportBackDrawable(
    context: Context,
    uiResources: UIResources
): Drawable? {
    val passportColor = uiResources[context, UIResources.ReadIDColor.PASSPORT_COLOR]

    return context.resources.getTintedDrawable(
        R.drawable.readid_svg_passport_back,
        passportColor
    )
}

internal fun getPassportFrontDrawable(
    context: Context,
    uiResources: UIResources
): Drawable {
    val passportColor = uiResources[context, UIResources.ReadIDColor.PASSPORT_COLOR]
    val passportSymbolColor = uiResources[context, UIResources.ReadIDColor.PASSPORT_SYMBOL_COLOR]

    val passport = CompositeDrawable()

    // The body shape is added before the ornaments, and each is tinted with its own color so the
    // two keys can be themed separately.
    passport.addDrawable(
        context.resources.getTintedDrawable(
            R.drawable.readid_svg_passport_front_only,
            passportColor
        )
    )

    passport.addDrawable(
        context.resources.getTintedDrawable(
            R.drawable.readid_svg_passport_front_ornaments,
            passportSymbolColor
        )
    )

    return passport
}

internal fun getPassportInnerCustomPageDrawable(
    context: Context,
    uiResources: UIResources,
    @DrawableRes contentResourceId: Int
): Drawable {
    val passportInnerPageColor =
        uiResources[context, UIResources.ReadIDColor.PASSPORT_INNER_PAGE_COLOR]
    val passportInnerPageContentColor = uiResources[
        context,
        UIResources.ReadIDColor.PASSPORT_INNER_PAGE_CONTENT_COLOR
    ]

    val passport = CompositeDrawable()
    passport.addDrawable(
        context.resources.getTintedDrawable(
            R.drawable.readid_svg_passport_page_only,
            passportInnerPageColor
        )
    )

    // The caller's content drawable is tinted with the content color rather than the page color.
    passport.addDrawable(
        context.resources.getTintedDrawable(
            contentResourceId,
            passportInnerPageContentColor
        )
    )

    return passport
}

internal fun getPassportInnerDataPageDrawable(
    context: Context,
    uiResources: UIResources
): Drawable = getPassportInnerCustomPageDrawable(
    context,
    uiResources,
    R.drawable.readid_svg_passport_data_page_content
)

internal fun getPassportInnerEmptyPageDrawable(
    context: Context,
    uiResources: UIResources
): Drawable = getPassportInnerCustomPageDrawable(
    context,
    uiResources,
    R.drawable.readid_svg_passport_page_border
)

/**
 * The theme argument is null, so theme attributes are not resolved; ?.apply tints only a non-null
 * drawable and otherwise passes null through to addDrawable or the caller.
 */
internal fun Resources.getTintedDrawable(@DrawableRes resId: Int, imageColor: Int): Drawable? =
    ResourcesCompat.getDrawable(
        this, resId, null
    )?.apply { setTint(imageColor) }
