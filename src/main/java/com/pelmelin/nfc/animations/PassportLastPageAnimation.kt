/*
 * Instruction for reading a passport at its last page. It builds an opened passport with a barcode
 * contents page and a phone placed for the device's NFC location, then runs one timeline: open,
 * pause, blink both touch points, flip the phone, move both to the canvas center, then the read.
 * Only a FRONT_TOP_LEFT phone skips the sweep and checkmark and is not marked flipped.
 */
package com.pelmelin.nfc.animations

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import com.pelmelin.core.animations.AnimatableObject
import com.pelmelin.core.animations.AnimatableOpenablePassport
import com.pelmelin.core.configuration.UIResources
import com.pelmelin.core.results.DeviceNFCLocation
import com.pelmelin.core.utils.getPassportInnerCustomPageDrawable
import com.pelmelin.core.utils.getPassportInnerEmptyPageDrawable
import com.pelmelin.core.viewmodels.NFCAnimationViewData
import com.pelmelin.nfc.R

class PassportLastPageAnimation @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : NfcInstructionView(context, attrs, defStyleAttr) {

    /**
     * Both objects are created and registered before any animator is built, because each animator
     * comes from an object this method made.
     */
    override fun initAnimation(animationViewData: NFCAnimationViewData) {
        super.initAnimation(animationViewData)
        val deviceNfcLocation = animationViewData.deviceNFCLocation
        val passport = createPassportAnimation(animationViewData.uiResources)
        val phone = createPhoneAnimation(animationViewData.uiResources, deviceNfcLocation)

        val touchPointsBlinkAnimationSet = AnimatorSet().apply {
            playTogether(phone.blinkTouchPoint(), passport.blinkTouchPoint())
        }

        val phoneTouchPointToCanvasAnimationSet = AnimatorSet().apply {
            playTogether(
                phone.moveWithTouchPointToCanvasCenter(),
                passport.moveWithTouchPointToCanvasCenter()
            )
        }

        // FRONT_TOP_LEFT shows only the sound icon (600 ms) and then pauses 800 ms, 1400 ms in
        // all. Other locations run sound 600, sweep 800, a 200 ms pause and the checkmark 2000,
        // 3600 ms in all.
        val nfcReadAnimation = AnimatorSet().apply {
            if (deviceNfcLocation == DeviceNFCLocation.FRONT_TOP_LEFT) {
                playSequentially(
                    phone.createSoundIconAnimation().setDuration(600),
                    ValueAnimator.ofInt(1).setDuration(800)
                )
            } else {
                playSequentially(
                    phone.createSoundIconAnimation().setDuration(600),
                    phone.createSweepAnimation().setDuration(800),
                    ValueAnimator.ofInt(1).setDuration(200),
                    phone.createCheckmarkAnimation().setDuration(2000)
                )
            }
        }

        // The steps before the read take 0+400+800+800+1000 = 3000 ms. The whole timeline lasts
        // 4401 ms for FRONT_TOP_LEFT and 6601 ms for other locations, including the trailing 1 ms
        // step.
        instruction.playSequentially(
            passport.open().setDuration(0),
            ValueAnimator.ofInt(1).setDuration(400),
            touchPointsBlinkAnimationSet.setDuration(800),
            phone.flipHorizontal(false).setDuration(800),
            phoneTouchPointToCanvasAnimationSet.setDuration(1000),
            nfcReadAnimation,
            ValueAnimator.ofInt(1).setDuration(1)
        )
    }

    override fun start() {
        super.start()
        setBottomTip(R.string.readid_carousel_passport_last_page)
    }

    private fun createPhoneAnimation(
        uiResources: UIResources,
        deviceNFCLocation: DeviceNFCLocation
    ): NfcPhoneAnimation {
        val phone = NfcPhoneAnimation(context)
        phone.init(uiResources)
        phone.setCanvasAlignment(AnimatableObject.CanvasAlignment.BOTTOM_RIGHT)
        phone.setContentScaleFactor(0.8f)
        // Marking the phone flipped makes its next reset mirror the content, for every location
        // except FRONT_TOP_LEFT.
        if (deviceNFCLocation != DeviceNFCLocation.FRONT_TOP_LEFT) {
            phone.markFlipped()
        }

        phone.setNfcLocation(deviceNFCLocation)

        addAnimatableObject(phone)
        return phone
    }

    private fun createPassportAnimation(uiResources: UIResources): AnimatableOpenablePassport {
        val passport = AnimatableOpenablePassport(context)
        passport.init(uiResources)
        passport.setCanvasAlignment(AnimatableObject.CanvasAlignment.TOP_LEFT)
        // The left page is empty and the right page carries the barcode page contents.
        // setTouchPointOnRightPage then puts the touch point on that right page.
        passport.setInitialDataPageLeftImageDrawable(
            getPassportInnerEmptyPageDrawable(passport.context, uiResources)
        )
        passport.setInitialDataPageRightImageDrawable(
            getPassportInnerCustomPageDrawable(
                passport.context,
                uiResources,
                R.drawable.readid_svg_passport_barcode_page_contents
            )
        )
        passport.setTouchPointOnRightPage(true)
        passport.setContentScaleFactor(
            0.8f)

        addAnimatableObject(passport)

        return passport
    }
}
