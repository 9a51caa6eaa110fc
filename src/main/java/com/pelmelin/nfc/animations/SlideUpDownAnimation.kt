/*
 * Moves a document figure vertically by a fixed fraction and back again beside a phone figure,
 * paired with a slide up and down tip. The document figure is chosen by document type, and for
 * passports also by whether the chip is on the inner back page. The phone figure's x offset and
 * scale follow the same split. The travel is 0.46 for cards and licences, 0.28 for an open
 * passport and 0.38 for a closed one. The timeline is a 50 ms pause, two 2000 ms moves and a 1 ms
 * tail, 4051 ms in all.
 */
package com.pelmelin.nfc.animations

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet

import com.pelmelin.core.animations.AnimatableSimpleObject
import com.pelmelin.core.configuration.InternalDocumentType
import com.pelmelin.core.configuration.UIResources
import com.pelmelin.core.results.DocumentNFCLocation
import com.pelmelin.core.viewmodels.NFCAnimationViewData
import com.pelmelin.nfc.R

internal class SlideUpDownAnimation @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : NfcInstructionView(context, attrs, defStyleAttr) {

    override fun initAnimation(animationViewData: NFCAnimationViewData) {
        super.initAnimation(animationViewData)

        val document = createObject(animationViewData)
        // The phone figure is created and registered after the document figure.
        configureObject(animationViewData)

        // Identity cards and driving licences keep this default, because their branches below
        // change nothing.
        var durationOffsetPercentage = 0.46F

        when (animationViewData.internalDocumentType) {
            InternalDocumentType.IDENTITY_CARD_TD1, InternalDocumentType.IDENTITY_CARD_TD2 -> {
                // Identity card
            }
            InternalDocumentType.EU_DRIVING_LICENCE, InternalDocumentType.DRIVING_LICENCE -> {
                // Driving licence
            }
            else -> {
                // Passport
                if (animationViewData.docNFCLocation == DocumentNFCLocation.PASSPORT_INNER_BACK_MIDDLE) {
                    // Open passport
                    durationOffsetPercentage = 0.28F
                } else {
                    // Closed passport
                    durationOffsetPercentage = 0.38F
                }
            }
        }

        instruction.apply {
            // The second move uses the negated offset, so the document ends where it began; for a
            // closed passport that is +0.38 and then -0.38.
            playSequentially(
                ValueAnimator.ofInt(1).setDuration(50L),
                document.moveVertical(durationOffsetPercentage)
                    .setDuration(2000L),
                document.moveVertical(-durationOffsetPercentage)
                    .setDuration(2000L),
                ValueAnimator.ofInt(1).setDuration(1L)
            )
        }
    }

    override fun start() {
        super.start()

        setBottomTip(R.string.readid_carousel_general_slide_up_down)
    }

    /**
     * Chooses the document figure with the same type split used for the offset and the phone, then
     * registers it.
     */
    private fun createObject(nfcAnimationViewData: NFCAnimationViewData): AnimatableSimpleObject {
        val animatableDocument = when (nfcAnimationViewData.internalDocumentType) {
            InternalDocumentType.IDENTITY_CARD_TD1, InternalDocumentType.IDENTITY_CARD_TD2 -> createIdentityCardObject(
                nfcAnimationViewData.uiResources
            )
            InternalDocumentType.EU_DRIVING_LICENCE, InternalDocumentType.DRIVING_LICENCE -> createDrivingLicenceObject(
                nfcAnimationViewData.uiResources
            )
            else -> createPassportObject(
                nfcAnimationViewData.uiResources,
                nfcAnimationViewData.docNFCLocation
            )
        }

        addAnimatableObject(animatableDocument)
        return animatableDocument
    }

    /**
     * Card figure: vertical side view at width 0.21, shifted -0.28 on y; the driving licence below
     * uses the same values with its own image.
     */
    private fun createIdentityCardObject(uiResources: UIResources): AnimatableSimpleObject {
        val animatableIdentityCardCameraObject = AnimatableSimpleObject(context).apply {
            init(uiResources)
            setInitialFrontImageResource(R.drawable.readid_svg_identity_card_front_sideview_vertical)
            setInitialImageWidthPercentage(0.21F)
            setInitialTranslationYPercentage(-0.28F)
        }

        return animatableIdentityCardCameraObject
    }

    private fun createDrivingLicenceObject(uiResources: UIResources): AnimatableSimpleObject {
        val animatableDrivingLicenceCameraObject = AnimatableSimpleObject(context).apply {
            init(uiResources)
            setInitialFrontImageResource(R.drawable.readid_svg_driving_licence_front_sideview_vertical)
            setInitialImageWidthPercentage(0.21F)
            setInitialTranslationYPercentage(-0.28F)
        }

        return animatableDrivingLicenceCameraObject
    }

    private fun createPassportObject(uiResources: UIResources, docNFCLocation: DocumentNFCLocation): AnimatableSimpleObject {
        val animatablePassportCameraObject = AnimatableSimpleObject(context).apply {
            init(uiResources)
            // An open passport is wider and sits lower (width 0.28, y -0.1) than a closed one
            // (width 0.2, y -0.18).
            if (docNFCLocation == DocumentNFCLocation.PASSPORT_INNER_BACK_MIDDLE) {
                // Open passport
                setInitialFrontImageDrawable(PassportDrawables.createOpenVerticalSideviewDrawable(context, uiResources))
                setInitialImageWidthPercentage(0.28F)
                setInitialTranslationYPercentage(-0.1F)
            } else {
                // Closed passport
                setInitialFrontImageDrawable(PassportDrawables.createVerticalSideviewDrawable(context, uiResources))
                setInitialImageWidthPercentage(0.2F)
                setInitialTranslationYPercentage(-0.18F)
            }
        }

        return animatablePassportCameraObject
    }

    /**
     * Builds the phone figure; its x shift and content scale depend on the document, and only an
     * open passport scales it down, to 0.75 with x 0.09.
     */
    private fun configureObject(nfcAnimationViewData: NFCAnimationViewData): AnimatableSimpleObject {
        val animatablePhone = AnimatableSimpleObject(context).apply {
            init(nfcAnimationViewData.uiResources)
            when (nfcAnimationViewData.internalDocumentType) {
                InternalDocumentType.IDENTITY_CARD_TD1, InternalDocumentType.IDENTITY_CARD_TD2 -> {
                    // Identity card
                    setInitialTranslationXPercentage(0.02F)
                    setContentScaleFactor(1.0F)
                }
                InternalDocumentType.EU_DRIVING_LICENCE, InternalDocumentType.DRIVING_LICENCE -> {
                    // Driving licence
                    setInitialTranslationXPercentage(0.02F)
                    setContentScaleFactor(1.0F)
                }
                else -> {
                    // Passport
                    if (nfcAnimationViewData.docNFCLocation == DocumentNFCLocation.PASSPORT_INNER_BACK_MIDDLE) {
                        // Open passport
                        setInitialTranslationXPercentage(0.09F)
                        setContentScaleFactor(0.75F)
                    } else {
                        // Closed passport
                        setInitialTranslationXPercentage(0.01F)
                        setContentScaleFactor(1.0F)
                    }
                }
            }
            // Image and width 0.2 are set after the branch, so every document type shares them.
            setInitialFrontImageResource(R.drawable.readid_svg_phone_front_vertical_sideview)
            setInitialImageWidthPercentage(0.2F)
        }

        addAnimatableObject(animatablePhone)
        return animatablePhone
    }
}
