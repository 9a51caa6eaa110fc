/*
 * Shows a passport cover opening to reveal its inner page, then closing while it and a second
 * passport figure slide apart, paired with a tip to remove document covers. Two figures are built
 * and registered: a plain passport centered at scale 0.8, and an openable passport with cover
 * images starting at x -0.32. The timeline is a 500 ms pause, a 1500 ms opening, a 1500 ms
 * close-and-slide and a 500 ms pause, 4000 ms in all. The plain passport's elevation is set to 0
 * when the timeline starts and to 1 once the opening ends.
 */
package com.pelmelin.nfc.animations

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet

import com.pelmelin.core.animations.AnimatableObject
import com.pelmelin.core.animations.AnimatableOpenablePassport
import com.pelmelin.core.animations.AnimatablePassport
import com.pelmelin.core.configuration.UIResources
import com.pelmelin.core.utils.getPassportFrontDrawable
import com.pelmelin.core.viewmodels.NFCAnimationViewData
import com.pelmelin.nfc.R

internal class PassportCoverAnimation @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : NfcInstructionView(context, attrs, defStyleAttr) {

    override fun initAnimation(animationViewData: NFCAnimationViewData) {
        super.initAnimation(animationViewData)

        val animatablePassport = createPassport(animationViewData.uiResources)
        val animatableOpenablePassport = createOpenablePassport(animationViewData.uiResources)

        // When the opening finishes, a separate animator is started to swap the right data page to
        // the cover inner page; it runs outside the instruction sequence and its timing.
        val openPassportAnimation =
            animatableOpenablePassport.open().apply {
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        animatableOpenablePassport.replaceDataPageRightImageResource(R.drawable.readid_svg_passport_cover_innerpage)
                            .start()
                        // Raised after the opening so the plain passport's elevation differs
                        // between the open and close phases.
                        animatablePassport.setElevation(1.0F)
                    }
                })
            }

        // Closing and both horizontal moves run together, one figure by -0.2 and the other by
        // +0.2; setDuration on an AnimatorSet applies to all of its children, so all three take
        // 1500 ms.
        val closePassportAnimation = AnimatorSet().apply {
            playTogether(
                animatableOpenablePassport.close(),
                animatableOpenablePassport.moveHorizontal(widthInPercentage = -0.2F),
                animatablePassport.moveHorizontal(0.2F)
            )
        }

        instruction.apply {
            addListener(object : AnimatorListenerAdapter() {
                // Resets elevation to 0 on each start of instruction, so every run begins from the
                // same layering.
                override fun onAnimationStart(animation: Animator) {
                    animatablePassport.setElevation(0.0F)
                }
            })
            playSequentially(
                ValueAnimator.ofInt(1)
                    .setDuration(500L),
                openPassportAnimation.setDuration(1500L),
                closePassportAnimation.setDuration(1500L),
                ValueAnimator.ofInt(1)
                    .setDuration(500L)
            )
        }
    }

    override fun start() {
        super.start()

        setBottomTip(R.string.readid_carousel_general_remove_document_covers)
    }

    /**
     * Plain passport: centered, content scaled to 0.8 and touch point scale 0.
     */
    private fun createPassport(uiResources: UIResources): AnimatablePassport {
        val animatablePassport = AnimatablePassport(context)
        animatablePassport.init(uiResources)
        animatablePassport.setCanvasAlignment(AnimatableObject.CanvasAlignment.CENTER)
        animatablePassport.setContentScaleFactor(0.8F)
        animatablePassport.setTouchPointScaleFactor(0.0F)
        addAnimatableObject(animatablePassport)
        return animatablePassport
    }

    private fun createOpenablePassport(uiResources: UIResources): AnimatableOpenablePassport {
        val animatableOpenablePassport = AnimatableOpenablePassport(context)
        animatableOpenablePassport.init(uiResources)
        animatableOpenablePassport.setCanvasAlignment(AnimatableObject.CanvasAlignment.CENTER)
        animatableOpenablePassport.setInitialFrontImageResource(R.drawable.readid_svg_passport_cover)
        animatableOpenablePassport.setInitialDataPageLeftImageResource(R.drawable.readid_svg_passport_cover_innerpage)
        // The right data page starts with the passport front drawable built from the UI resources;
        // the left page and both covers use fixed drawables.
        animatableOpenablePassport.setInitialDataPageRightImageDrawable(
            getPassportFrontDrawable(
                animatableOpenablePassport.context,
                uiResources
            )
        )
        // The back cover reuses the front cover image, mirrored.
        animatableOpenablePassport.setInitialBackImageResource(R.drawable.readid_svg_passport_cover,
            mirror = true)
        animatableOpenablePassport.setInitialTranslationXPercentage(-0.32F)
        animatableOpenablePassport.setContentScaleFactor(0.8F)
        animatableOpenablePassport.setTouchPointScaleFactor(0.0F)
        addAnimatableObject(animatableOpenablePassport)
        return animatableOpenablePassport
    }
}
