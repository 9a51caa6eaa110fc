/*
 * Animatable view for identity cards whose front and back drawables depend on the document type.
 * They are not set in the constructor; the caller must call init with UIResources and the type.
 * TD1, TD2 and CNIS each get their own drawable pair.
 */
package com.pelmelin.core.animations

import android.content.Context
import android.util.AttributeSet
import com.pelmelin.core.R
import com.pelmelin.core.configuration.InternalDocumentType
import com.pelmelin.core.configuration.UIResources

internal class AnimatableIdentityCard : AnimatableView {

    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
    ) : super(context, attrs, defStyleAttr)

    fun init(
        uiResources: UIResources,
        internalDocumentType: InternalDocumentType
    ) {
        // The base setup with the UI resources runs before any drawable is chosen.
        init(uiResources)
        when (internalDocumentType) {
            InternalDocumentType.IDENTITY_CARD_TD1 -> {
                setInitialFrontImageResource(R.drawable.readid_svg_identity_card_front)
                // Only the TD1 back image passes isIdentityCardTd1 = true.
                setInitialBackImageResource(R.drawable.readid_svg_identity_card_back, isIdentityCardTd1 = true)
            }
            InternalDocumentType.IDENTITY_CARD_TD2 -> {
                setInitialFrontImageResource(R.drawable.readid_svg_identity_card_td2_front)
                setInitialBackImageResource(R.drawable.readid_svg_identity_card_td2_back)
            }
            InternalDocumentType.CNIS -> {
                setInitialFrontImageResource(R.drawable.readid_svg_cnis_front)
                setInitialBackImageResource(R.drawable.readid_svg_cnis_back)
            }
            else -> Unit
        }
    }
}
