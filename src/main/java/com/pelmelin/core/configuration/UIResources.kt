/*
 * Keeps optional overrides for the SDK's UI colors, booleans and image, and answers each lookup
 * with the override if one is set, or else with the Android resource named by the matching enum
 * constant. Three EnumMaps hold the overrides. Each set operator stores a non-null value or
 * removes the key on null, then returns this so calls can be chained. A Context is needed only to
 * resolve the resource fallback. The class is Java-serializable, so the overrides survive
 * serialization, but the transient uiViewOverrides does not.
 */
package com.pelmelin.core.configuration

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import androidx.annotation.BoolRes
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.pelmelin.core.R
import com.pelmelin.core.interfaces.UIViewOverrides
import com.pelmelin.core.utils.LogUtils
import java.io.ByteArrayOutputStream
import java.io.Serializable
import java.util.EnumMap

/**
 * Holds the colors, booleans and images used by the SDK's UI.
 */
class UIResources : Serializable {

    /**
     * Left out of Java serialization, so a deserialized copy reads null here. The JvmName
     * annotations give Java callers getUIViewOverrides and setUIViewOverrides instead of the
     * default getUiViewOverrides and setUiViewOverrides.
     */
    @Transient
    @get:JvmName("getUIViewOverrides")
    @set:JvmName("setUIViewOverrides")
    var uiViewOverrides: UIViewOverrides? = null
    /**
     * Holds only colors that were explicitly set. A missing key means the resource default
     * applies, so an empty map makes every lookup fall back to the enum's resource id.
     */
    private val colors: MutableMap<ReadIDColor, Int> = EnumMap(ReadIDColor::class.java)
    /**
     * A stored false is kept as its own entry, which is not the same as having no entry at all.
     */
    private val booleans: MutableMap<ReadIDBoolean, Boolean> = EnumMap(ReadIDBoolean::class.java)
    /**
     * Images are stored as PNG bytes rather than Bitmap objects, because Bitmap is not
     * Serializable and bytes let the map serialize with the class. The cost is that every read
     * decodes the bytes again.
     */
    private val images: MutableMap<ReadIDImage, ByteArray> = EnumMap(ReadIDImage::class.java)

    /**
     * If the image does not have a `set` custom image then it loads a default one.
     */
    fun applyImage(imageView: ImageView, readIDImage: ReadIDImage) {
        // A stored override is decoded on every call. With no override, the drawable resource is
        // set directly on the view, so vector drawables also load on this path.
        val byteArray = images[readIDImage]
        if (byteArray != null) {
            imageView.setImageBitmap(BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size))
        } else {
            imageView.setImageResource(readIDImage.id)
        }
    }

    /**
     * If the color does not have a `set` custom color then it loads a default one.
     */
    operator fun get(context: Context, readIDColor: ReadIDColor): Int {
        // Example: after set(TITLE_COLOR, 0xFF112233.toInt()), this returns 0xFF112233 for any
        // context. After set(TITLE_COLOR, null), it returns the color that the context resolves
        // for R.color.readid_title_color.
        return colors[readIDColor] ?: ContextCompat.getColor(context, readIDColor.id)
    }

    /**
     * Passing null removes the override instead of storing null, so the next get falls back to the
     * resource default. The returned this allows chaining, but the indexed form resources[key] =
     * color throws it away.
     */
    operator fun set(readIDColor: ReadIDColor, @ColorInt color: Int?): UIResources {
        if (color != null) {
            colors[readIDColor] = color
        } else {
            colors.remove(readIDColor)
        }
        return this
    }

    /**
     * If the boolean does not have a `set` custom boolean then it loads a default one.
     */
    operator fun get(context: Context, readIDBoolean: ReadIDBoolean): Boolean {
        // Uses the same override-first rule as the color getter. The fallback reads the bool
        // resource through the given context's resources.
        return booleans[readIDBoolean] ?: context.resources.getBoolean(readIDBoolean.id)
    }

    /**
     * Works like the color setter: null removes the key, so resetting to the default is different
     * from setting false. Example: set(BUTTON_ALL_CAPS, false) makes get return false, while
     * set(BUTTON_ALL_CAPS, null) makes get return R.bool.readid_button_all_caps.
     */
    operator fun set(readIDBoolean: ReadIDBoolean, boolean: Boolean?): UIResources {
        if (boolean != null) {
            booleans[readIDBoolean] = boolean
        } else {
            booleans.remove(readIDBoolean)
        }
        return this
    }

    /**
     * Get the bitmap image for the specific element of the SDK's UI.
     * The decoding is done with the [BitmapFactory] class.
     */
    @Deprecated(
        message = """This method cannot load {@link android.graphics.drawable.VectorDrawable}.
    Use {@link #applyImage(ImageView, ReadIDImage)} instead.
    """
    )
    /**
     * Both branches decode a new Bitmap on each call, and nothing is cached between calls.
     */
    fun get(context: Context, readIDImage: ReadIDImage): Bitmap {
        val imageBytes = images[readIDImage]
        return if (imageBytes != null) {
            BitmapFactory.decodeByteArray(
                imageBytes, 0,
                imageBytes.size
            )
        } else {
            BitmapFactory.decodeResource(context.resources, readIDImage.id)
        }
    }

    /**
     * The method will take the supplied [Bitmap], encode it to a byte array with [Bitmap.CompressFormat.PNG] format and 0 quality.
     * The image would apply to the given [ReadIDImage].
     * In case the [image] is `null`, the default one for the [ReadIDImage] is used.
     * If the image cannot be compressed, the default or last set image stays in use.
     */
    operator fun set(readIDImage: ReadIDImage, image: Bitmap?): UIResources {
        if (image != null) {
            val stream = ByteArrayOutputStream()
            // PNG is lossless, so the quality argument 0 does not lower image quality. If
            // compression fails, the map is left as it was.
            if (image.compress(Bitmap.CompressFormat.PNG, 0, stream)) {
                images[readIDImage] = stream.toByteArray()
            } else {
                LogUtils.w(
                    "UIResources",
                    "Unable to set ReadIDImage." + readIDImage + "! Falling back to default or last set image."
                )
            }
        } else {
            images.remove(readIDImage)
        }
        return this
    }

    /**
     * Each constant holds the color resource id that get falls back to when no override is set.
     * Because the id is internal, callers outside the module cannot read it.
     */
    enum class ReadIDColor(@ColorRes internal val id: Int) {
        HEADER_COLOR(R.color.readid_header_color),
        BACKGROUND_COLOR(R.color.readid_background_color),
        TITLE_COLOR(R.color.readid_title_color),
        TEXT_COLOR(R.color.readid_text_color),
        PLACEHOLDER_TEXT_COLOR(R.color.readid_placeholder_text_color),
        MICROCOPY_TEXT_COLOR(R.color.readid_microcopy_text_color),
        SECTION_HEADER_TEXT_COLOR(R.color.readid_section_header_text_color),
        SECTION_HEADER_BACKGROUND_COLOR(R.color.readid_section_header_background_color),
        INPUT_FIELD_BORDER_COLOR(R.color.readid_input_field_border_color),
        LOADING_COLOR(R.color.readid_loading_color),
        CAROUSEL_INDICATOR_SELECTED_COLOR(R.color.readid_carousel_indicator_selected_color),
        CAROUSEL_INDICATOR_COLOR(R.color.readid_carousel_indicator_color),
        PRIMARY_BUTTON_COLOR(R.color.readid_primary_button_color),
        PRIMARY_BUTTON_PRESSED_COLOR(R.color.readid_primary_button_pressed_color),
        PRIMARY_BUTTON_DISABLED_COLOR(R.color.readid_primary_button_disabled_color),
        PRIMARY_BUTTON_TEXT_COLOR(R.color.readid_primary_button_text_color),
        PRIMARY_BUTTON_PRESSED_TEXT_COLOR(R.color.readid_primary_button_pressed_text_color),
        PRIMARY_BUTTON_DISABLED_TEXT_COLOR(R.color.readid_primary_button_disabled_text_color),
        PRIMARY_BUTTON_BORDER_COLOR(R.color.readid_primary_button_border_color),
        PRIMARY_BUTTON_PRESSED_BORDER_COLOR(R.color.readid_primary_button_pressed_border_color),
        PRIMARY_BUTTON_DISABLED_BORDER_COLOR(R.color.readid_primary_button_disabled_border_color),
        SECONDARY_BUTTON_COLOR(R.color.readid_secondary_button_color),
        SECONDARY_BUTTON_PRESSED_COLOR(R.color.readid_secondary_button_pressed_color),
        SECONDARY_BUTTON_DISABLED_COLOR(R.color.readid_secondary_button_disabled_color),
        SECONDARY_BUTTON_TEXT_COLOR(R.color.readid_secondary_button_text_color),
        SECONDARY_BUTTON_PRESSED_TEXT_COLOR(R.color.readid_secondary_button_pressed_text_color),
        SECONDARY_BUTTON_DISABLED_TEXT_COLOR(R.color.readid_secondary_button_disabled_text_color),
        SECONDARY_BUTTON_BORDER_COLOR(R.color.readid_secondary_button_border_color),
        SECONDARY_BUTTON_PRESSED_BORDER_COLOR(R.color.readid_secondary_button_pressed_border_color),
        SECONDARY_BUTTON_DISABLED_BORDER_COLOR(R.color.readid_secondary_button_disabled_border_color),
        VIZ_WIREFRAME_COLOR(R.color.readid_viz_wireframe_color),
        STATUS_TEXT_COLOR(R.color.readid_status_text_color),
        STATUS_BACKGROUND_COLOR(R.color.readid_status_background_color),
        ICON_BUTTON_COLOR(R.color.readid_icon_button_color),
        ICON_BUTTON_PRESSED_COLOR(R.color.readid_icon_button_pressed_color),
        ICON_BUTTON_DISABLED_COLOR(R.color.readid_icon_button_disabled_color),
        TAB_TEXT_COLOR(R.color.readid_tab_text_color),
        TAB_SELECTED_TEXT_COLOR(R.color.readid_tab_selected_text_color),
        TAB_SELECTED_COLOR(R.color.readid_tab_selected_color),
        TAB_BACKGROUND_COLOR(R.color.readid_tab_background_color),
        ROW_SEPARATOR_COLOR(R.color.readid_row_separator_color),
        SUCCESS_COLOR(R.color.readid_success_color),
        ERROR_COLOR(R.color.readid_error_color),
        WARNING_COLOR(R.color.readid_warning_color),
        OS_STATUS_BAR_COLOR(R.color.readid_os_status_bar_color),
        OS_NAVIGATION_BAR_COLOR(R.color.readid_os_navigation_bar_color),
        OS_NAVIGATION_BAR_DIVIDER_COLOR(R.color.readid_os_navigation_bar_divider_color),
        NFC_TOUCH_POINT_COLOR(R.color.readid_nfc_touch_point_color),
        PASSPORT_COLOR(R.color.readid_passport_color),
        PASSPORT_SYMBOL_COLOR(R.color.readid_passport_symbol_color),
        PASSPORT_INNER_PAGE_COLOR(R.color.readid_passport_inner_page_color),
        PASSPORT_INNER_PAGE_CONTENT_COLOR(R.color.readid_passport_inner_page_content_color)
    }

    /**
     * Each constant holds the bool resource id that get reads through context.resources when no
     * override is set.
     */
    enum class ReadIDBoolean(@BoolRes internal val id: Int) {
        BUTTON_ALL_CAPS(R.bool.readid_button_all_caps),
        OS_WINDOW_LIGHT_STATUS_BAR(R.bool.readid_os_window_light_status_bar),
        OS_WINDOW_LIGHT_NAVIGATION_BAR(R.bool.readid_os_window_light_navigation_bar)
    }

    /**
     * This enum has only one constant, so the images map holds at most one entry.
     */
    enum class ReadIDImage(@DrawableRes internal val id: Int) {
        HEADER_IMAGE(R.drawable.readid_header_image)
    }
}
