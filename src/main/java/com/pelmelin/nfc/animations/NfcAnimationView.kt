/*
 * Builds the NFC read instruction by creating a document and a device from the view data,
 * registering each with the view and chaining their animators into one sequence on instruction.
 * The document type picks an identity card, a driving licence or a passport. A passport read from
 * the inner back becomes an openable passport. The device's and the document's chip locations
 * together decide two things: whether the passport or the device flips, and whether the device is
 * marked flipped when it is created. The sequence runs enter, pause, blinking touch points, flip,
 * moving together, sound icon, sweep, pause and checkmark.
 */
package com.pelmelin.nfc.animations

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import com.pelmelin.core.animations.AnimatableDocument
import com.pelmelin.core.animations.AnimatableDrivingLicence
import com.pelmelin.core.animations.AnimatableIdentityCard
import com.pelmelin.core.animations.AnimatableObject
import com.pelmelin.core.animations.AnimatableOpenablePassport
import com.pelmelin.core.animations.AnimatablePassport
import com.pelmelin.core.animations.InstructionView
import com.pelmelin.core.animations.TouchPointLocation
import com.pelmelin.core.configuration.InternalDocumentType
import com.pelmelin.core.configuration.UIResources
import com.pelmelin.core.results.DeviceNFCLocation
import com.pelmelin.core.results.DocumentNFCLocation
import com.pelmelin.core.utils.getPassportInnerCustomPageDrawable
import com.pelmelin.core.utils.getPassportInnerEmptyPageDrawable
import com.pelmelin.core.viewmodels.NFCAnimationViewData
import com.pelmelin.nfc.R

/**
 * Typed to NFCAnimationViewData, which supplies the document type, the UI resources and both chip
 * locations.
 */
internal class NfcAnimationView(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : InstructionView<NFCAnimationViewData>(context, attrs, defStyleAttr) {
    override fun initAnimation(animationViewData: NFCAnimationViewData) {
        super.initAnimation(animationViewData)

        val internalDocumentType = animationViewData.internalDocumentType
        val uiResources = animationViewData.uiResources
        val docNFCLocation = animationViewData.docNFCLocation
        val deviceNFCLocation = animationViewData.deviceNFCLocation

        // Both objects are built before any animator, because the touch and move steps need each
        // other's touch points.
        val animatableDocument = createDocument(internalDocumentType, uiResources, docNFCLocation)
        val animatableDevice = createDeviceAnimatable(uiResources, deviceNFCLocation, docNFCLocation)

        // enter stays empty unless the document is an openable passport. flip and deviceFlip are
        // filled below, and at most one of them gets an animation.
        val enter = AnimatorSet()
        // Both touch points blink at the same time. The 800 ms set later applies to each child.
        val touch = AnimatorSet().apply {
            playTogether(
                animatableDevice.blinkTouchPoint(),
                animatableDocument.blinkTouchPoint()
            )
        }
        val flip = AnimatorSet()
        val deviceFlip = AnimatorSet()
        // Each object moves toward the other's touch point so that the two points meet.
        val move = AnimatorSet().apply {
            playTogether(
                animatableDevice.moveWithTouchPointTo(animatableDocument, true),
                animatableDocument.moveWithTouchPointTo(animatableDevice, true)
            )
        }

        //Passport that is read from the inner back and device is rotated, no need to flip the passport
        if (deviceNFCLocation == DeviceNFCLocation.FRONT_TOP_LEFT && docNFCLocation != DocumentNFCLocation.PASSPORT_INNER_BACK_MIDDLE) {
            // Hide the device when it is moving from beyond the passport
            animatableDevice.setElevation(-1f)
            // In this branch the device location was left at FRONT_TOP_LEFT, so the device is not
            // marked flipped. Only a passport flips here, so an identity card or licence gets no
            // flip at all.
            if (internalDocumentType == InternalDocumentType.PASSPORT) {
                flip.play(animatableDocument
                    .flipHorizontal(true).setDuration(800))
            }
        } else {
            // This branch is reached when the device is not FRONT_TOP_LEFT, or when the passport
            // is read from the inner back. In both cases createDeviceAnimatable has already marked
            // the device flipped, and here it gets its flip animation.
            animatableDevice.run {
                deviceFlip.play(flipHorizontal(false).setDuration(800))
            }
        }

        // An openable passport opens in 1 ms at the start. Moves of both objects to the canvas
        // center are added to the move set and run alongside their moves toward each other.
        if (animatableDocument is AnimatableOpenablePassport) {
            enter.play(animatableDocument.open().setDuration(1))
            move.playTogether(
                animatableDevice.moveWithTouchPointToCanvasCenter(),
                animatableDocument.moveWithTouchPointToCanvasCenter(),
            )
        }

        // Created here but played after move. The setDuration(600) in the sequence applies to it.
        val touch2 = animatableDevice.createSoundIconAnimation()

        // Steps run one after another. The ValueAnimator.ofInt(1) steps only take time, acting as
        // pauses of 400, 200 and 1 ms. Example: a passport read from the front with a
        // FRONT_TOP_LEFT device runs 400+800+800 (flip)+1000+600+800+200+2000 ms, about 6.6 s.
        instruction.playSequentially(
            enter,
            ValueAnimator.ofInt(1).setDuration(400),
            touch.setDuration(800),
            flip,
            deviceFlip,
            move.setDuration(1_000),
            touch2.setDuration(600),
            animatableDevice.createSweepAnimation().setDuration(800),
            ValueAnimator.ofInt(1).setDuration(200),
            animatableDevice.createCheckmarkAnimation().setDuration(2_000),
            ValueAnimator.ofInt(1).setDuration(1),
        )
    }

    /**
     * The top tip is set after the base start has run.
     */
    override fun start() {
        super.start()
        setTopTip(R.string.readid_touch_to_read)
    }

    /**
     * Returns the device animatable, aligned bottom-right opposite the document's top-left
     * alignment, and registers it with the view.
     */
    private fun createDeviceAnimatable(
        uiResources: UIResources,
        deviceNFCLocation: DeviceNFCLocation,
        docNFCLocation: DocumentNFCLocation
    ) : NfcPhoneAnimation {
        // Example: FRONT_TOP_LEFT paired with PASSPORT_INNER_BACK_MIDDLE becomes BACK_TOP_RIGHT.
        // Any other pair keeps the given device location.
        val deviceNfcLocationValue: DeviceNFCLocation =
            if (deviceNFCLocation == DeviceNFCLocation.FRONT_TOP_LEFT && docNFCLocation == DocumentNFCLocation.PASSPORT_INNER_BACK_MIDDLE) {
                DeviceNFCLocation.BACK_TOP_RIGHT
            } else {
                deviceNFCLocation

            }

        return NfcPhoneAnimation(context, ).apply {
            init(uiResources)
            setCanvasAlignment(AnimatableObject.CanvasAlignment.BOTTOM_RIGHT)
            // Scaled by 0.8, like the openable passport built for the same location.
            if (docNFCLocation == DocumentNFCLocation.PASSPORT_INNER_BACK_MIDDLE) {
                setContentScaleFactor(0.8f)
            }
            // The flipped state follows the adjusted value, which matches the branch in
            // initAnimation that plays the device flip.
            if (deviceNfcLocationValue != DeviceNFCLocation.FRONT_TOP_LEFT) {
                markFlipped()
            }
            setNfcLocation(deviceNfcLocationValue)

            addAnimatableObject(this)
        }
    }

    /**
     * Picks the animatable by document type and registers it. Types other than the identity card
     * and licence types fall through to the passport.
     */
    private fun createDocument(
        internalDocumentType: InternalDocumentType,
        uiResources: UIResources,
        docNFCLocation: DocumentNFCLocation,
    ): AnimatableDocument {
        val animatableDocument = when (internalDocumentType) {
            InternalDocumentType.IDENTITY_CARD_TD1,
            InternalDocumentType.IDENTITY_CARD_TD2 -> createIdentityCard(
                uiResources,
                docNFCLocation,
                internalDocumentType
            )
            InternalDocumentType.EU_DRIVING_LICENCE -> createDrivingLicence(uiResources, docNFCLocation)
            InternalDocumentType.DRIVING_LICENCE -> createDrivingLicence(uiResources, docNFCLocation)
            else -> createPassport(uiResources, docNFCLocation)
        }

        addAnimatableObject(animatableDocument)
        return animatableDocument
    }

    /**
     * The chip location decides the class. Only PASSPORT_INNER_BACK_MIDDLE gives an openable
     * passport, and that is what makes initAnimation add the open step and the moves to the
     * center.
     */
    private fun createPassport(
        uiResources: UIResources,
        docNFCLocation: DocumentNFCLocation,
    ): AnimatablePassport {
        return when (docNFCLocation) {
            DocumentNFCLocation.PASSPORT_INNER_BACK_MIDDLE -> {
                AnimatableOpenablePassport(context).apply {
                    init(uiResources)
                    setTouchPointLocation(createTouchPointLocation(docNFCLocation))
                    setCanvasAlignment(AnimatableObject.CanvasAlignment.TOP_LEFT)

                    // The open passport shows an empty left page and a barcode page on the right,
                    // where the touch point sits.
                    setInitialDataPageLeftImageDrawable(
                        getPassportInnerEmptyPageDrawable(this.context, uiResources)
                    )

                    setInitialDataPageRightImageDrawable(
                        getPassportInnerCustomPageDrawable(
                            this.context,
                            uiResources,
                            R.drawable.readid_svg_passport_barcode_page_contents
                        )
                    )

                    setTouchPointOnRightPage(true)
                    setContentScaleFactor(0.8f)
                }
            }
            else -> {
                // Any other location, including PASSPORT_FRONT_LOW, gives a closed passport whose
                // touch-point offset comes from DocumentTouchPointLocation.
                AnimatablePassport(context).apply {
                    init(uiResources)
                    setTouchPointLocation(createTouchPointLocation(docNFCLocation))
                    setCanvasAlignment(AnimatableObject.CanvasAlignment.TOP_LEFT)
                }

            }
        }
    }

    /**
     * Unlike the licence, init also receives the document type, so TD1 and TD2 share this one
     * class.
     */
    private fun createIdentityCard(
        uiResources: UIResources,
        docNFCLocation: DocumentNFCLocation,
        internalDocumentType: InternalDocumentType,
    ): AnimatableIdentityCard {
        return AnimatableIdentityCard(context).apply {
            init(
                uiResources,
                internalDocumentType,
            )
            setTouchPointLocation(createTouchPointLocation(docNFCLocation))
            setCanvasAlignment(AnimatableObject.CanvasAlignment.TOP_LEFT)
        }
    }

    private fun createDrivingLicence(
        uiResources: UIResources,
        docNFCLocation: DocumentNFCLocation
    ): AnimatableDrivingLicence {
        return AnimatableDrivingLicence(context).apply {
            init(
                uiResources,
            )
            setTouchPointLocation(createTouchPointLocation(docNFCLocation))
            setCanvasAlignment(AnimatableObject.CanvasAlignment.TOP_LEFT)
        }
    }

    /**
     * Each call makes a new DocumentTouchPointLocation.
     */
    private fun createTouchPointLocation(docNFCLocation: DocumentNFCLocation): TouchPointLocation {
        return DocumentTouchPointLocation(docNFCLocation)
    }
}
