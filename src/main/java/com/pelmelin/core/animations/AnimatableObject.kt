/*
 * Lays out a back image, a front image and a touch point image centered inside an inner content
 * layout, and builds AnimatorSets that flip, move, rotate, zoom and blink that content.
 * setInstructionCanvasSize sizes the canvas and the images from stored percentages and scale
 * factors, then calls reset. onMeasure derives the image height from the measured aspect ratio and
 * resets again when it changes. reset restores images from their stored configs and places the
 * content by alignment and initial translation. Every animation reads its start value in an
 * onAnimationStart listener, so chained sets continue from where the previous one ended rather
 * than from when they were built.
 */
package com.pelmelin.core.animations

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import com.pelmelin.core.R
import com.pelmelin.core.configuration.UIResources
import com.pelmelin.core.utils.getTintedDrawable
import kotlin.math.abs
import kotlin.math.roundToInt

abstract class AnimatableObject : RelativeLayout {
    enum class CanvasAlignment {
        CENTER, TOP_LEFT, TOP_CENTER, BOTTOM_CENTER, BOTTOM_RIGHT
    }

    /**
     * Fraction of the canvas width used for the touch point; with a 1000 px canvas and both scale
     * factors at 1 it gives 175 px.
     */
    private var initialTouchPointWidthPercentage: Float = 0.175f
    private var initialRotation: Float = 0f
    private var initialTranslationXPercentage: Float = 0f
    private var initialTranslationYPercentage: Float = 0f
    private var initialImageWidthPercentage: Float = 0f
    private var mirrorFrontImage: Boolean = false
    private var mirrorBackImage: Boolean = false
    private var canvasAlignment: CanvasAlignment = CanvasAlignment.CENTER

    /**
     * Width is set in setInstructionCanvasSize; height is derived from it in onMeasure using the
     * front image's measured aspect ratio.
     */
    protected var mainImageWidth: Float = 0f
    protected var mainImageHeight: Float = 0f
    private var contentScaleFactor: Float = 1f
    private var touchPointScaleFactor: Float = 1f
    val contentView: RelativeLayout
    val backImage: AppCompatImageView
    val frontImage: AppCompatImageView
    val touchPoint: AppCompatImageView

    /**
     * Image sources stored by the setInitial* methods and applied to the views only on each reset.
     */
    private val frontImageConfig: ImageSource = ImageSource()
    private var backImageConfig: ImageSource = ImageSource()
    private var touchPointImageConfig: ImageSource = ImageSource()

    /**
     * Margins are 10% of the canvas size and are used only by the non-center alignments in reset;
     * right equals left and bottom equals top.
     */
    private val requiredMarginTop: Float get() = instructionCanvasHeight * 0.10f
    private val requiredMarginLeft: Float get() = instructionCanvasWidth * 0.10f
    private val requiredMarginRight: Float get() = requiredMarginLeft
    private val requiredMarginBottom: Float get() = requiredMarginTop

    /**
     * With no location set, both offsets are 0 and the touch point stays centered on the images.
     */
    private var touchPointLocation: TouchPointLocation? = null
    private val touchPointOffsetXPercentage: Float
        get() = touchPointLocation?.offsetXPercentage ?: 0f

    private val touchPointOffsetYPercentage: Float
        get() = touchPointLocation?.offsetYPercentage ?: 0f

    /**
     * One LayoutParams instance shared by frontImage and backImage, so setting frontImage's width
     * in setInstructionCanvasSize also resizes backImage.
     */
    private val sharedImageViewLayoutParams: LayoutParams
    protected var touchPointWidth: Float = 0f

    /** Center of the touch point, in pixels relative to instruction canvas */
    protected val touchCenterX: Float
        get() =
            if (abs(contentView.rotationY) > 90 && abs(contentView.rotationY) < 270)
                /**
                 * When rotationY is between 90 and 270 the content is shown mirrored, so the
                 * center is measured from the opposite edge: with width 1000, touchPoint x 600 and
                 * width 100, the normal center is 650 and the flipped one is 350.
                 */
                x + contentView.x + (contentView.measuredWidth - touchPoint.x) - touchPoint.measuredWidth / 2f
            else
                x + contentView.x + touchPoint.x + touchPoint.measuredWidth / 2f

    //Center of the touch point, in pixels relative to instruction canvas
    protected val touchCenterY: Float
        get() = if (abs(contentView.rotationX) > 90 && abs(contentView.rotationX) < 270)
            /**
             * Same mirroring as touchCenterX, but driven by rotationX and heights.
             */
            y + contentView.y + (contentView.measuredHeight - touchPoint.y) - touchPoint.measuredHeight / 2f
        else
            y + contentView.y + touchPoint.y + touchPoint.measuredHeight / 2f


    /**
     * Builds the view tree once; sizes stay zero until setInstructionCanvasSize runs.
     */
    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
    ) : super(context, attrs, defStyleAttr) {
        // Wraps content and is centered; setInstructionCanvasSize later gives it the full canvas
        // size.
        contentView = RelativeLayout(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                addRule(CENTER_IN_PARENT)
            }
        }

        // Width 0 until setInstructionCanvasSize sets it; wrap-content height with
        // adjustViewBounds keeps the drawable's aspect ratio.
        sharedImageViewLayoutParams = LayoutParams(
            0,
            LayoutParams.WRAP_CONTENT
        ).apply {
            addRule(CENTER_IN_PARENT)
        }

        frontImage = createImageViewWithSharedLayoutParams()
        backImage = createImageViewWithSharedLayoutParams()

        touchPoint = AppCompatImageView(context).apply {
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_XY
            layoutParams = LayoutParams(
                0,
                LayoutParams.WRAP_CONTENT
            ).apply {
                addRule(CENTER_IN_PARENT)
            }
            // A large camera distance reduces perspective distortion when the views rotate around
            // the Y axis during a flip.
            cameraDistance = 10000f
        }

        // Child order front, back, touch point; reset then sets elevations 2, 0 and 4 so the front
        // covers the back and the touch point covers both.
        contentView.addView(frontImage)
        contentView.addView(backImage)
        contentView.addView(touchPoint)
        addView(contentView)
    }

    /**
     * Reads the touch point color from UIResources and passes it with the touch point drawable to
     * getTintedDrawable.
     */
    private fun getTouchPointDrawable(context: Context, uiResources: UIResources) : Drawable? {
        val touchPointColor = uiResources.get(context, UIResources.ReadIDColor.NFC_TOUCH_POINT_COLOR)
        return context.resources.getTintedDrawable(R.drawable.readid_svg_touch_point, touchPointColor)
    }

    /**
     * Only stores the tinted drawable; it appears on the touch point at the next reset.
     */
    open fun init(uiResources: UIResources) {
        setInitialTouchPointImageDrawable(getTouchPointDrawable(context, uiResources))
    }

    /** Just blink touch point in place */
    fun blinkTouchPoint() = AnimatorSet().apply {
        playTogether(
            ObjectAnimator.ofFloat(touchPoint, SCALE_X, 1f, 0f, 1f).apply {
                repeatCount = 1
                repeatMode = ObjectAnimator.REVERSE
            },
            ObjectAnimator.ofFloat(touchPoint, SCALE_Y, 1f, 0f, 1f).apply {
                repeatCount = 1
                repeatMode = ObjectAnimator.REVERSE
            }
        )
    }

    /** Create an image view and set the shared layout parameters */
    protected fun createImageViewWithSharedLayoutParams(): AppCompatImageView {
        return AppCompatImageView(context).apply {
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_XY
            layoutParams = sharedImageViewLayoutParams
            cameraDistance = 10000f
        }
    }

    /** Flip the card 180 degrees around its vertical axis, counter-clockwise or clockwise */
    fun flipHorizontal(counterClockWise: Boolean): AnimatorSet {
        return AnimatorSet().apply {
            val frontView = frontImage
            val frontImageElevationAnimator =
                ObjectAnimator.ofFloat(frontView, "elevation", frontView.elevation)

            val touchPointElevationAnimator =
                ObjectAnimator.ofFloat(touchPoint, "elevation", touchPoint.elevation)

            val rotationAnimator = ObjectAnimator.ofFloat(
                contentView,
                ROTATION_Y,
                contentView.rotationY
            )

            playTogether(
                frontImageElevationAnimator,
                touchPointElevationAnimator,
                rotationAnimator
            )

            addListener(
                FlipHorizontalListener(
                    frontImageElevationAnimator,
                    this@AnimatableObject,
                    touchPointElevationAnimator,
                    rotationAnimator,
                    counterClockWise
                )
            )
        }
    }

    /** Move horizontally for a width represented by widthInPercentage param */
    fun moveHorizontal(widthInPercentage: Float): AnimatorSet {
        return AnimatorSet().apply {
            val translationAnimator =
                ObjectAnimator.ofFloat(contentView, TRANSLATION_X, contentView.translationX)

            play(translationAnimator)

            addListener(
                MoveHorizontalListener(
                    translationAnimator,
                    this@AnimatableObject,
                    widthInPercentage
                )
            )
        }
    }

    /** Move vertically for a height represented by heightInPercentage param */
    fun moveVertical(heightInPercentage: Float): AnimatorSet {
        return AnimatorSet().apply {
            val translationAnimator =
                ObjectAnimator.ofFloat(contentView, TRANSLATION_Y, contentView.translationY)

            play(translationAnimator)

            addListener(
                MoveVerticalListener(
                    translationAnimator,
                    this@AnimatableObject,
                    heightInPercentage
                )
            )
        }
    }

    /** Move with touch point to target AnimatableObject, this animatable object must have a measured width and height */
    @JvmOverloads
    fun moveWithTouchPointTo(other: AnimatableObject, partial: Boolean = false): AnimatorSet {
        return AnimatorSet().apply {
            val translationXAnimator =
                ObjectAnimator.ofFloat(contentView, TRANSLATION_X, contentView.translationX)

            val translationYAnimator =
                ObjectAnimator.ofFloat(contentView, TRANSLATION_Y, contentView.translationY)

            playTogether(
                translationXAnimator,
                translationYAnimator
            )

            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    val xDiff = (touchCenterX + other.touchCenterX) / 2f - touchCenterX
                    val yDiff = (touchCenterY + other.touchCenterY) / 2f - touchCenterY

                    val translationX = contentView.translationX + (if (partial) xDiff else 2 * xDiff)
                    val translationY = contentView.translationY + (if (partial) yDiff else 2 * yDiff)

                    translationXAnimator.setFloatValues(contentView.translationX, translationX)
                    translationYAnimator.setFloatValues(contentView.translationY, translationY)
                }
            })
        }
    }

    /** Move with touch point to the center of the canvas */
    fun moveWithTouchPointToCanvasCenter(): AnimatorSet {
        return AnimatorSet().apply {
            val translationXAnimator =
                ObjectAnimator.ofFloat(contentView, TRANSLATION_X, contentView.translationX)

            val translationYAnimator =
                ObjectAnimator.ofFloat(contentView, TRANSLATION_Y, contentView.translationY)

            playTogether(
                translationXAnimator,
                translationYAnimator
            )

            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animator: Animator) {
                    val xDistance = touchPoint.translationX
                    val yDistance = touchPoint.translationY

                    translationXAnimator.setFloatValues(
                        contentView.translationX,
                        if (abs(contentView.rotationY) > 90 && abs(contentView.rotationY) < 270)
                            xDistance
                        else
                            -xDistance
                    )

                    translationYAnimator.setFloatValues(
                        contentView.translationY,
                        if (abs(contentView.rotationX) > 90 && abs(contentView.rotationX) < 270)
                            yDistance
                        else
                            -yDistance
                    )
                }
            })
        }
    }

    /**
     * Keeps the front image aspect ratio: measured 400 x 250 with mainImageWidth 400 gives height
     * 250; a changed height triggers reset so positions that depend on it are recomputed.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val mainImageHeight = frontImage.measuredHeight * mainImageWidth / frontImage.measuredWidth
        if (mainImageHeight != this.mainImageHeight) {
            this.mainImageHeight = mainImageHeight
            reset()
        }
    }

    /** Replace the back image resource */
    fun replaceBackImageResource(resId: Int) = replaceImageResource(backImage, resId)

    /** Replace the front image resource */
    fun replaceFrontImageResource(resId: Int) = replaceImageResource(frontImage, resId)

    /** Replace the "frontImage" or "backImage" image resource */
    protected fun replaceImageResource(imageView: ImageView?, resId: Int) = AnimatorSet().apply {
        play(ValueAnimator.ofInt(1))
        addListener(ImageResourceListener(imageView, resId))
    }

    /** Reset all variables to initial state, so the object return to initial position */
    open fun reset() {
        //Touch point reset
        touchPointImageConfig.applyTo(touchPoint)
        // Elevations touch point 4, front 2, back 0 restore the stacking order that a flip
        // reverses.
        touchPoint.elevation = 4f
        // Offsets are fractions of the main image size: a 400 x 250 image with offsets 0.25 and
        // -0.1 gives 100 and -25 px.
        touchPoint.translationX = mainImageWidth * touchPointOffsetXPercentage
        touchPoint.translationY = mainImageHeight * touchPointOffsetYPercentage
        touchPoint.scaleX = 1f
        touchPoint.scaleY = 1f
        touchPoint.alpha = 1f

        //Front image reset
        frontImageConfig.applyTo(frontImage)
        frontImage.elevation = 2f
        if (mirrorFrontImage)
            frontImage.scaleX = -1f

        //Back image reset
        backImageConfig.applyTo(backImage)
        backImage.elevation = 0f
        // The back image is pre-mirrored by default because a 180-degree Y rotation shows it
        // mirrored; passing mirror true leaves its scaleX as it is.
        if (!mirrorBackImage)
            backImage.scaleX = -1f

        contentView.apply {
            val alignOffsetX: Float
            val alignOffsetY: Float

            // Offsets move the centered content toward an edge: canvas height 1000, image height
            // 300 and margin 100 give -(700)/2 + 100 = -250 for TOP_CENTER, putting the image top
            // 100 px from the canvas top.
            when (canvasAlignment) {
                CanvasAlignment.TOP_CENTER -> {
                    alignOffsetX = 0f
                    alignOffsetY = -(instructionCanvasHeight - mainImageHeight) / 2f + requiredMarginTop
                }

                CanvasAlignment.TOP_LEFT -> {
                    alignOffsetX = -(instructionCanvasWidth - mainImageWidth) / 2f + requiredMarginLeft
                    alignOffsetY = -(instructionCanvasHeight - mainImageHeight) / 2f + requiredMarginTop
                }

                CanvasAlignment.BOTTOM_RIGHT -> {
                    alignOffsetX = (instructionCanvasWidth - mainImageWidth) / 2f - requiredMarginRight
                    alignOffsetY = (instructionCanvasHeight - mainImageHeight) / 2f - requiredMarginBottom
                }

                CanvasAlignment.BOTTOM_CENTER -> {
                    alignOffsetX = 0f
                    alignOffsetY = (instructionCanvasHeight - mainImageHeight) / 2f - requiredMarginBottom
                }

                else -> {
                    alignOffsetX = 0f
                    alignOffsetY = 0f
                }
            }

            // Initial translations are fractions of the canvas size added on top of the alignment
            // offset.
            translationX = alignOffsetX + initialTranslationXPercentage * instructionCanvasWidth
            translationY = alignOffsetY + initialTranslationYPercentage * instructionCanvasHeight

            rotation = initialRotation
            // Clears any flips; rotationX is not touched here.
            rotationY = 0f

            scaleX = 1f
            scaleY = 1f
        }

        visibility = View.VISIBLE
    }

    /** Rotate by the given degree relative to the current rotation, so each time "rotate" is called we add to the last value set */
    fun rotate(degree: Float): AnimatorSet {
        return AnimatorSet().apply {
            val rotationAnimator =
                ObjectAnimator.ofFloat(contentView, ROTATION, contentView.rotation)

            play(rotationAnimator)

            addListener(RotateListener(rotationAnimator, this@AnimatableObject, degree))
        }
    }

    /** Set canvas alignment used when resetting */
    fun setCanvasAlignment(canvasAlignment: CanvasAlignment) {
        this.canvasAlignment = canvasAlignment
    }

    /** Set content scale factor, applied when the instruction canvas size is set */
    fun setContentScaleFactor(contentScaleFactor: Float) {
        this.contentScaleFactor = contentScaleFactor
    }

    /** Set back image drawable that shall be set when resetting */
    @JvmOverloads
    fun setInitialBackImageDrawable(drawable: Drawable?, mirror: Boolean = false) {
        backImageConfig.setDrawable(drawable)
        mirrorBackImage = mirror
    }

    /** Set back image resource that shall be set when resetting */
    @JvmOverloads
    open fun setInitialBackImageResource(@DrawableRes imageResource: Int, mirror: Boolean = false) {
        backImageConfig.setResource(imageResource)
        mirrorBackImage = mirror
    }

    /** Set front image drawable that shall be set when resetting */
    @JvmOverloads
    fun setInitialFrontImageDrawable(drawable: Drawable?, mirror: Boolean = false) {
        frontImageConfig.setDrawable(drawable)
        mirrorFrontImage = mirror
    }

    /** Set front image resource that shall be set when resetting */
    @JvmOverloads
    fun setInitialFrontImageResource(@DrawableRes imageResource: Int, mirror: Boolean = false) {
        frontImageConfig.setResource(imageResource)
        mirrorFrontImage = mirror
    }

    /** Set initial image width in percentage (0-1) of the instruction canvas width */
    fun setInitialImageWidthPercentage(initialImageWidthPercentage: Float) {
        this.initialImageWidthPercentage = initialImageWidthPercentage
    }

    /** Set initial rotation, to be set on reset */
    fun setInitialRotation(initialRotation: Float) {
        this.initialRotation = initialRotation
    }

    /** Set touch point drawable that shall be set when resetting */
    fun setInitialTouchPointImageDrawable(drawable: Drawable?) {
        touchPointImageConfig.setDrawable(drawable)
    }

    /** Set touch point resource that shall be set when resetting */
    fun setInitialTouchPointImageResource(@DrawableRes imageResource: Int) {
        touchPointImageConfig.setResource(imageResource)
    }

    /** Set initial touch point width in percentage (0-1) of the instruction canvas width */
    fun setInitialTouchPointWidthPercentage(initialTouchPointWidthPercentage: Float) {
        this.initialTouchPointWidthPercentage = initialTouchPointWidthPercentage
    }

    /** Set initial horizontal translation for the cards */
    fun setInitialTranslationXPercentage(initialTranslationXPercentage: Float) {
        this.initialTranslationXPercentage = initialTranslationXPercentage
    }

    /** Set initial vertical translation for the cards */
    fun setInitialTranslationYPercentage(initialTranslationYPercentage: Float) {
        this.initialTranslationYPercentage = initialTranslationYPercentage
    }

    /**
     * Canvas size in pixels; the base for every percentage in this class.
     */
    protected var instructionCanvasWidth = 0f
    protected var instructionCanvasHeight = 0f
    /**
     * Expects this view to have layout params already. Returns without resetting when the size is
     * unchanged, so width, percentage or factor changes made since need a new size to apply.
     */
    fun setInstructionCanvasSize(width: Int, height: Int) {
        if (width.toFloat() != instructionCanvasWidth || height.toFloat() != instructionCanvasHeight) {
            instructionCanvasWidth = width.toFloat()
            instructionCanvasHeight = height.toFloat()
        } else {
            return
        }

        layoutParams.width = width
        layoutParams.height = height

        // contentView spans the whole canvas, so the mirrored touch center uses the canvas
        // dimensions.
        contentView.layoutParams.width = width
        contentView.layoutParams.height = height

        //Touch point size
        touchPointWidth =
            initialTouchPointWidthPercentage * contentScaleFactor * touchPointScaleFactor * instructionCanvasWidth
        touchPoint.layoutParams?.width = touchPointWidth.roundToInt()

        //Image size
        mainImageWidth = initialImageWidthPercentage * contentScaleFactor * instructionCanvasWidth
        frontImage.layoutParams?.width = mainImageWidth.roundToInt()

        // mainImageHeight may still be stale here; the next onMeasure recomputes it and resets
        // again if it changed.
        reset()
    }

    /** Set touch point location */
    fun setTouchPointLocation(touchPointLocation: TouchPointLocation) {
        this.touchPointLocation = touchPointLocation
    }

    /** Set touch point location as offsets relative to the main image size */
    fun setTouchPointLocation(touchPointXPercentage: Float, touchPointYPercentage: Float) {
        this.touchPointLocation = OffsetTouchPointLocation(touchPointXPercentage, touchPointYPercentage)
    }

    /** Set touch point size */
    fun setTouchPointScaleFactor(touchPointScaleFactor: Float) {
        this.touchPointScaleFactor = touchPointScaleFactor
    }

    /** Zoom top value (1 means not affected, 2 means 2 times bigger) */
    fun zoom(targetValue: Float): AnimatorSet {
        return AnimatorSet().apply {
            val scaleXAnimator =
                ObjectAnimator.ofFloat(contentView, SCALE_X, contentView.scaleX)

            val scaleYAnimator =
                ObjectAnimator.ofFloat(contentView, SCALE_Y, contentView.scaleY)

            playTogether(
                scaleXAnimator,
                scaleYAnimator
            )

            addListener(
                ZoomListener(
                    scaleXAnimator,
                    this@AnimatableObject,
                    targetValue,
                    scaleYAnimator
                )
            )
        }
    }

    /**
     * Reads the translation at start, so chained horizontal moves add up.
     */
    internal class MoveHorizontalListener(
        private val animator: ObjectAnimator,
        private val animatableObject: AnimatableObject,
        private val widthInPercentage: Float
    ) : AnimatorListenerAdapter() {
        override fun onAnimationStart(animation: Animator) {
            animator.setFloatValues(
                animatableObject.contentView.translationX,
                animatableObject.contentView.translationX + widthInPercentage * animatableObject.instructionCanvasWidth
            )
        }
    }

    /**
     * Vertical counterpart of MoveHorizontalListener, scaled by the canvas height.
     */
    internal class MoveVerticalListener(
        private val animator: ObjectAnimator,
        private val animatableObject: AnimatableObject,
        private val heightInPercentage: Float
    ) : AnimatorListenerAdapter() {
        override fun onAnimationStart(animation: Animator) {
            animator.setFloatValues(
                animatableObject.contentView.translationY,
                animatableObject.contentView.translationY + heightInPercentage * animatableObject.instructionCanvasHeight
            )
        }
    }
}
