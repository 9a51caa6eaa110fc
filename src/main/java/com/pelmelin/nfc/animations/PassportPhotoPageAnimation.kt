/*
 * Instruction for reading a passport at its photo page, with the same timeline and phone setup as
 * the last page instruction. This passport keeps its default pages and touch point position and
 * has a different bottom tip. The read step plays sound, sweep and checkmark except for
 * FRONT_TOP_LEFT, which shows only the sound icon.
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
import com.pelmelin.core.viewmodels.NFCAnimationViewData
import com.pelmelin.nfc.R

class PassportPhotoPageAnimation @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : NfcInstructionView(context, attrs, defStyleAttr) {

    /**
     * The passport and phone are added to the view before the animators that depend on them are
     * built.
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

        // FRONT_TOP_LEFT runs sound 600 plus an 800 ms pause, 1400 ms in all. Other locations run
        // sound 600, sweep 800, pause 200 and checkmark 2000, 3600 ms in all.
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

        // 3000 ms of opening, blinking, flipping and moving come before the read, so the full run
        // is 4401 or 6601 ms including the final 1 ms step.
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
        setBottomTip(R.string.readid_carousel_passport_photo_page)
    }

    private fun createPhoneAnimation(
        uiResources: UIResources,
        deviceNFCLocation: DeviceNFCLocation
    ): NfcPhoneAnimation {
        val phone = NfcPhoneAnimation(context)
        phone.init(uiResources)
        phone.setCanvasAlignment(AnimatableObject.CanvasAlignment.BOTTOM_RIGHT)
        phone.setContentScaleFactor(0.8f)
        // Every location except FRONT_TOP_LEFT marks the phone flipped, which reset applies later.
        if (deviceNFCLocation != DeviceNFCLocation.FRONT_TOP_LEFT) {
            phone.markFlipped()
        }

        phone.setNfcLocation(deviceNFCLocation)

        addAnimatableObject(phone)
        return phone
    }

    /**
     * Unlike the last page version, no page drawables are set and the touch point keeps the
     * passport's default position.
     */
    private fun createPassportAnimation(uiResources: UIResources): AnimatableOpenablePassport {
        val passport = AnimatableOpenablePassport(context)
        passport.init(uiResources)
        passport.setCanvasAlignment(AnimatableObject.CanvasAlignment.TOP_LEFT)
        passport.setContentScaleFactor(
            0.8f)

        addAnimatableObject(passport)

        return passport
    }
}
