/*
 * Extension functions that apply UIResources theming to views: text colors, the root background
 * and header, the progress indicator tint, and primary or secondary button colors. Every color and
 * flag comes from the uiResources[context, key] lookup, and no state is kept between calls.
 * styleRootView also builds the header, either from a view override or by inflating the default
 * layout and wiring up its logo and back button.
 */
package com.pelmelin.core.utils

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import com.pelmelin.core.R
import com.pelmelin.core.configuration.UIResources
import com.pelmelin.core.results.Screen

internal object ReadIDViewDecorator {
    /**
     * Styles the Title TextView using the UIResources for color
     */
    fun TextView.styleTitleView(
        uiResources: UIResources
    ) {
        this.apply {
            setTextColor(uiResources[context, UIResources.ReadIDColor.TITLE_COLOR])
        }
    }

    /**
     * Styles the TextView using the UIResources for color
     */
    fun TextView.styleTextView(
        uiResources: UIResources
    ) {
        this.apply {
            setTextColor(uiResources[context, UIResources.ReadIDColor.TEXT_COLOR])
        }
    }

    /**
     * Styles the rootView using the UIResources for color and sets up its header
     */
    fun View.styleRootView(
        uiResources: UIResources,
        screen: Screen,
        backClickListener: View.OnClickListener
    ) {
        this.apply {
            val context = this.context
            setBackgroundColor(uiResources[context, UIResources.ReadIDColor.BACKGROUND_COLOR])
            // Screens without a FrameLayout with id header get only the background color.
            val headerView = findViewById<FrameLayout>(R.id.header) ?: return
            // When view overrides are supplied, the default header is never inflated
            uiResources.uiViewOverrides?.let { uiViewOverrides ->
                uiViewOverrides.getHeaderOverride(headerView, screen)?.let { headerOverride ->
                    headerView.run {
                        removeAllViews()
                        addView(headerOverride)
                    }
                }
                // Returns even when getHeaderOverride gives null, leaving whatever the header
                // already held.
                return
            }

            // Inflated with attachToRoot false so its layout parameters come from headerView, then
            // added explicitly after the old children are cleared, so repeated calls do not stack
            // headers.
            val headerLayout = LayoutInflater.from(context)
                .inflate(R.layout.readid_header, headerView, false)
            headerView.run {
                removeAllViews()
                addView(headerLayout)
            }

            (headerLayout as? ViewGroup)?.run {
                // The header color, logo and back button are handled only when the inflated root
                // is a ViewGroup.
                setBackgroundColor(uiResources[context, UIResources.ReadIDColor.HEADER_COLOR])
                // The id is resolved by name in the app's package at runtime; getIdentifier
                // returns 0 when no resource named ivLogo exists, and then no header image is
                // applied, nor when the found view is not an ImageView.
                val logoId = context.resources.getIdentifier("ivLogo", "id", context.packageName)
                if (logoId != 0) {
                    findViewById<View>(logoId)?.let { ivLogo ->
                        (ivLogo as? ImageView)?.let {
                            uiResources.applyImage(it, UIResources.ReadIDImage.HEADER_IMAGE)
                        }
                    }
                }

                // The back id is resolved the same way; if the name resolves and a view with that
                // id exists, backClickListener handles its clicks.
                val backId = context.resources.getIdentifier("back", "id", context.packageName)
                if (backId != 0) {
                    findViewById<View>(backId)?.let {
                        it.setOnClickListener(backClickListener)
                    }
                }
            }
        }
    }

    /**
     * Styles the progress bar indicator view using the UIResources for color
     */
    fun ProgressBar.styleProgressBar(uiResources: UIResources) {
        this.apply {
            // SRC_IN replaces the indeterminate drawable's colors with the loading color while
            // keeping its alpha, so the spinner's shape stays the same.
            indeterminateDrawable.setColorFilter(
                BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                    uiResources[context, UIResources.ReadIDColor.LOADING_COLOR],
                    BlendModeCompat.SRC_IN
                )
            )
        }
    }

    /**
     * Styles the primary button view using the UIResources for color
     */
    fun Button.stylePrimaryButton(
        uiResources: UIResources
    ) {
        this.apply {
            // The background is built from two ColorUtils state lists, fill and border, each made
            // from its base, pressed and disabled color keys.
            background = ColorUtils.getButtonBackground(
                context,
                ColorUtils.getColorStateList(
                    context,
                    uiResources,
                    UIResources.ReadIDColor.PRIMARY_BUTTON_COLOR,
                    UIResources.ReadIDColor.PRIMARY_BUTTON_PRESSED_COLOR,
                    UIResources.ReadIDColor.PRIMARY_BUTTON_DISABLED_COLOR
                ),
                ColorUtils.getColorStateList(
                    context,
                    uiResources,
                    UIResources.ReadIDColor.PRIMARY_BUTTON_BORDER_COLOR,
                    UIResources.ReadIDColor.PRIMARY_BUTTON_PRESSED_BORDER_COLOR,
                    UIResources.ReadIDColor.PRIMARY_BUTTON_DISABLED_BORDER_COLOR
                )
            )
            // The text color is built the same way from the matching text color keys.
            setTextColor(
                ColorUtils.getColorStateList(
                    context,
                    uiResources,
                    UIResources.ReadIDColor.PRIMARY_BUTTON_TEXT_COLOR,
                    UIResources.ReadIDColor.PRIMARY_BUTTON_PRESSED_TEXT_COLOR,
                    UIResources.ReadIDColor.PRIMARY_BUTTON_DISABLED_TEXT_COLOR
                )
            )
            // One boolean sets the caps for both primary and secondary buttons.
            setAllCaps(
                uiResources[context, UIResources.ReadIDBoolean.BUTTON_ALL_CAPS]
            )
        }
    }

    /**
     * Styles the secondary button view using the UIResources for color
     */
    fun Button.styleSecondaryButton(
        uiResources: UIResources
    ) {
        this.apply {
            // Mirrors stylePrimaryButton step for step, using the SECONDARY_* keys for fill,
            // border and text.
            background = ColorUtils.getButtonBackground(
                context,
                ColorUtils.getColorStateList(
                    context,
                    uiResources,
                    UIResources.ReadIDColor.SECONDARY_BUTTON_COLOR,
                    UIResources.ReadIDColor.SECONDARY_BUTTON_PRESSED_COLOR,
                    UIResources.ReadIDColor.SECONDARY_BUTTON_DISABLED_COLOR
                ),
                ColorUtils.getColorStateList(
                    context,
                    uiResources,
                    UIResources.ReadIDColor.SECONDARY_BUTTON_BORDER_COLOR,
                    UIResources.ReadIDColor.SECONDARY_BUTTON_PRESSED_BORDER_COLOR,
                    UIResources.ReadIDColor.SECONDARY_BUTTON_DISABLED_BORDER_COLOR
                )
            )
            setTextColor(
                ColorUtils.getColorStateList(
                    context,
                    uiResources,
                    UIResources.ReadIDColor.SECONDARY_BUTTON_TEXT_COLOR,
                    UIResources.ReadIDColor.SECONDARY_BUTTON_PRESSED_TEXT_COLOR,
                    UIResources.ReadIDColor.SECONDARY_BUTTON_DISABLED_TEXT_COLOR
                )
            )
            setAllCaps(
                uiResources[context, UIResources.ReadIDBoolean.BUTTON_ALL_CAPS]
            )
        }
    }
}
