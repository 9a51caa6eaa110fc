/*
 * Shows a phone figure moving onto an identity card, driving licence or passport figure, then
 * switching its front image to a reading picture and a check picture. initAnimation builds the
 * document figure from the document type and the phone figure from the device NFC location, then
 * queues the whole timeline on instruction. It also stores the bottom-tip string that start shows,
 * so initAnimation must run before start for a tip to appear. Both figures are registered through
 * addAnimatableObject, the document first and the phone second.
 */
package com.pelmelin.nfc.animations

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet

import com.pelmelin.core.animations.AnimatableDocument
import com.pelmelin.core.animations.AnimatableDrivingLicence
import com.pelmelin.core.animations.AnimatableIdentityCard
import com.pelmelin.core.animations.AnimatablePassport
import com.pelmelin.core.animations.AnimatablePhone
import com.pelmelin.core.animations.TouchPointLocation
import com.pelmelin.core.configuration.InternalDocumentType
import com.pelmelin.core.configuration.UIResources
import com.pelmelin.core.results.DeviceNFCLocation
import com.pelmelin.core.results.DocumentNFCLocation
import com.pelmelin.core.viewmodels.NFCAnimationViewData
import com.pelmelin.nfc.R

internal class IdentityDocumentAnimation @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : NfcInstructionView(context, attrs, defStyleAttr) {

    /**
     * Resource id of the bottom tip for this document type; 0 means none chosen yet, and start
     * skips the tip while it is still 0.
     */
    private var keepTipResId: Int = 0

    override fun initAnimation(animationViewData: NFCAnimationViewData) {
        super.initAnimation(animationViewData)

        val document = createDocument(animationViewData)
        val phone = createPhone(animationViewData.uiResources, animationViewData.deviceNFCLocation)

        // The move animator is built from both figures' touch points, so both creator calls must
        // have configured them before this line.
        val moveAnimation = phone.moveWithTouchPointTo(document)
        instruction.apply {
            // ValueAnimator.ofInt(1) with a single value changes nothing and only fills time, so
            // the steps are a 666 ms pause, a 1333 ms move, a 333 ms pause, 2000 ms showing the
            // reading image, 1333 ms showing the check image and a 1 ms tail, 5666 ms in total.
            playSequentially(
                ValueAnimator.ofInt(1)
                    .setDuration(666L),
                moveAnimation.setDuration(1333L),
                ValueAnimator.ofInt(1)
                    .setDuration(333L),
                phone.replaceFrontImageResource(R.drawable.readid_svg_phone_front_sideview_read)
                    .setDuration(
                        2000L
                    ),
                phone.replaceFrontImageResource(R.drawable.readid_svg_phone_front_sideview_check)
                    .setDuration(1333L),
                ValueAnimator.ofInt(1).setDuration(1L)
            )
        }

        // Uses the same type grouping as createDocument, so the tip always matches the figure
        // shown; every type not listed, passports included, gets the passport tip.
        keepTipResId = when (animationViewData.internalDocumentType) {
            InternalDocumentType.IDENTITY_CARD_TD1, InternalDocumentType.IDENTITY_CARD_TD2 -> {
                // Identity card
                R.string.readid_carousel_identity_card_keep
            }
            InternalDocumentType.EU_DRIVING_LICENCE, InternalDocumentType.DRIVING_LICENCE -> {
                // Driving licence
                R.string.readid_carousel_driving_licence_keep
            }
            else -> {
                // Passport
                R.string.readid_carousel_passport_keep
            }
        }
    }

    override fun start() {
        super.start()

        // Guards against start running before initAnimation has chosen a tip.
        if (keepTipResId != 0) {
            setBottomTip(keepTipResId)
        }
    }

    /**
     * Picks the figure for the document type and registers it; only the passport path also reads
     * the document NFC location.
     */
    private fun createDocument(nfcAnimationViewData: NFCAnimationViewData): AnimatableDocument {
        val animatableDocument = when (nfcAnimationViewData.internalDocumentType) {
            InternalDocumentType.IDENTITY_CARD_TD1, InternalDocumentType.IDENTITY_CARD_TD2 -> createIdentityCard(
                nfcAnimationViewData
            )
            InternalDocumentType.EU_DRIVING_LICENCE, InternalDocumentType.DRIVING_LICENCE -> createDrivingLicence(
                nfcAnimationViewData.uiResources
            )
            else -> createPassport(nfcAnimationViewData)
        }

        addAnimatableObject(animatableDocument)
        return animatableDocument
    }

    /**
     * Driving licence figure: no back image (0), image width 0.35, shifted 0.07 on x, touch point
     * width 0, and touch point at x 0.0, y -0.1.
     */
    private fun createDrivingLicence(uiResources: UIResources): AnimatableDrivingLicence {
        val animatableDrivingLicence = AnimatableDrivingLicence(context)
        animatableDrivingLicence.init(uiResources)
        animatableDrivingLicence.setInitialFrontImageResource(R.drawable.readid_svg_driving_licence_front_sideview)
        animatableDrivingLicence.setInitialBackImageResource(0)
        animatableDrivingLicence.setInitialImageWidthPercentage(0.35F)
        animatableDrivingLicence.setInitialTranslationXPercentage(0.07F)
        animatableDrivingLicence.setInitialTouchPointWidthPercentage(0.0F)
        animatableDrivingLicence.setTouchPointLocation(
            touchPointXPercentage = 0.0F,
            touchPointYPercentage = -0.1F
        )
        return animatableDrivingLicence
    }

    /**
     * Same layout values as the driving licence, but init also receives the document type, so TD1
     * and TD2 cards can be set up differently.
     */
    private fun createIdentityCard(nfcAnimationViewData: NFCAnimationViewData): AnimatableIdentityCard {
        val animatableIdentityCard = AnimatableIdentityCard(context).apply {
            init(nfcAnimationViewData.uiResources, nfcAnimationViewData.internalDocumentType)
            setInitialFrontImageResource(R.drawable.readid_svg_identity_card_front_sideview)
            setInitialBackImageResource(0)
            setInitialImageWidthPercentage(0.35F)
            setInitialTranslationXPercentage(0.07F)
            setInitialTouchPointWidthPercentage(0.0F)
            setTouchPointLocation(
                touchPointXPercentage = 0.0F,
                touchPointYPercentage = -0.1F
            )
        }
        return animatableIdentityCard
    }

    private fun createPassport(nfcAnimationViewData: NFCAnimationViewData): AnimatablePassport {
        val animatablePassport = AnimatablePassport(context).apply {
            val docNFCLocation = nfcAnimationViewData.docNFCLocation
            val deviceNFCLocation = nfcAnimationViewData.deviceNFCLocation
            val uiResources = nfcAnimationViewData.uiResources

            init(nfcAnimationViewData.uiResources)
            // A passport read on its inner back page is drawn open at width 0.5 with its touch
            // point at y 0.325; any other location draws the closed front at width 0.6 with y
            // -0.1.
            if (docNFCLocation == DocumentNFCLocation.PASSPORT_INNER_BACK_MIDDLE) {
                setInitialImageWidthPercentage(0.5F)
                setInitialFrontImageDrawable(
                    PassportDrawables.createOpenSideviewDrawable(
                        context,
                        uiResources
                    )
                )
                setTouchPointLocation(touchPointXPercentage = 0.0F, touchPointYPercentage = 0.325F)
            } else {
                setInitialImageWidthPercentage(0.6F)
                setInitialFrontImageDrawable(
                    PassportDrawables.createFrontSideviewDrawable(
                        context,
                        uiResources
                    )
                )
                setTouchPointLocation(
                    touchPointXPercentage =
                    if (docNFCLocation == DocumentNFCLocation.PASSPORT_FRONT_LOW) {
                        -0.15F
                    } else {
                        0.0F
                    },
                    touchPointYPercentage = -0.1F
                )
            }
            setInitialBackImageResource(0)
            setInitialTouchPointWidthPercentage(0.0F)
            // Set to 0.07 here for every passport so that the branch below can replace it for one
            // case only.
            setInitialTranslationXPercentage(0.07F)

            // A front-low passport paired with a phone whose antenna sits in one of the six back
            // top or above-middle positions is shifted further, to 0.17; all other pairings keep
            // 0.07.
            if (docNFCLocation == DocumentNFCLocation.PASSPORT_FRONT_LOW) {
                when (deviceNFCLocation) {
                    DeviceNFCLocation.BACK_TOP_LEFT,
                    DeviceNFCLocation.BACK_TOP_MIDDLE,
                    DeviceNFCLocation.BACK_TOP_RIGHT,
                    DeviceNFCLocation.BACK_ABOVE_MIDDLE_LEFT,
                    DeviceNFCLocation.BACK_ABOVE_MIDDLE,
                    DeviceNFCLocation.BACK_ABOVE_MIDDLE_RIGHT -> {
                        setInitialTranslationXPercentage(0.17F)
                    }
                    else -> {
                        // NOOP
                    }
                }
            }
        }
        return animatablePassport
    }

    /**
     * Phone figure: width 0.6, shifted -0.07 on x and -0.2 on y, with a touch point offset looked
     * up from the device NFC location captured here.
     */
    private fun createPhone(uiResources: UIResources, deviceNFCLocation: DeviceNFCLocation): AnimatablePhone {
        val animatablePhone = AnimatablePhone(context)
        animatablePhone.init(uiResources)
        animatablePhone.setInitialFrontImageResource(R.drawable.readid_svg_phone_front_sideview)
        animatablePhone.setInitialImageWidthPercentage(0.6F)
        animatablePhone.setInitialTranslationXPercentage(-0.07F)
        animatablePhone.setInitialTranslationYPercentage(-0.2F)
        animatablePhone.setInitialTouchPointWidthPercentage(0.0F)
        animatablePhone.setTouchPointLocation(object : TouchPointLocation {
            // Examples: BACK_TOP_RIGHT gives x 0.425 and y -0.3, and FRONT_TOP_LEFT shares that
            // same pair; BACK_TOP_MIDDLE gives x 0.375 with the fallback y -0.075; any location
            // not listed here or below gets x 0.0 and y -0.075.
            override val offsetXPercentage: Float
                get() = when (deviceNFCLocation) {
                    DeviceNFCLocation.BACK_TOP_LEFT -> 0.325F
                    DeviceNFCLocation.BACK_TOP_MIDDLE -> 0.375F
                    DeviceNFCLocation.BACK_TOP_RIGHT,
                    DeviceNFCLocation.FRONT_TOP_LEFT -> 0.425F
                    DeviceNFCLocation.BACK_ABOVE_MIDDLE_LEFT -> 0.2F
                    DeviceNFCLocation.BACK_ABOVE_MIDDLE -> 0.25F
                    DeviceNFCLocation.BACK_ABOVE_MIDDLE_RIGHT -> 0.3F
                    DeviceNFCLocation.BACK_MIDDLE_LEFT -> -0.05F
                    DeviceNFCLocation.BACK_MIDDLE_RIGHT -> 0.05F
                    DeviceNFCLocation.BACK_BOTTOM_LEFT,
                    DeviceNFCLocation.BACK_BOTTOM_MIDDLE,
                    DeviceNFCLocation.BACK_BOTTOM_RIGHT -> -0.2F
                    else -> 0.0F
                }
            override val offsetYPercentage: Float
                get() = when (deviceNFCLocation) {
                    // Left-side back positions share y 0.25, right-side ones plus FRONT_TOP_LEFT
                    // share y -0.3, and the rest fall back to -0.075.
                    DeviceNFCLocation.BACK_TOP_LEFT,
                    DeviceNFCLocation.BACK_ABOVE_MIDDLE_LEFT,
                    DeviceNFCLocation.BACK_MIDDLE_LEFT,
                    DeviceNFCLocation.BACK_BOTTOM_LEFT -> 0.25F
                    DeviceNFCLocation.BACK_TOP_RIGHT,
                    DeviceNFCLocation.FRONT_TOP_LEFT,
                    DeviceNFCLocation.BACK_ABOVE_MIDDLE_RIGHT,
                    DeviceNFCLocation.BACK_MIDDLE_RIGHT,
                    DeviceNFCLocation.BACK_BOTTOM_RIGHT -> -0.3F
                    else -> -0.075F
                }
        })
        addAnimatableObject(animatablePhone)

        return animatablePhone
    }
}
