/*
 * Animates a passport cover opening to its data page, or on to the back of that page, by turning
 * stacked page images about their left edges. reset places the cover, each page, the touch point
 * and the back, and their elevations set the stacking. It places the touch point by
 * touchPointOnRightPage. open then builds an AnimatorSet that turns the cover and pages to -180
 * degrees and, for DATA_PAGE_BACK, turns two pages back again. Page images sit in ImageSource
 * configs filled by init(uiResources) or the setters, and reach the views only in reset, so
 * setters, setPageToOpen and setTouchPointOnRightPage take effect after the next reset.
 */
package com.pelmelin.core.animations

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.animation.Interpolator
import com.pelmelin.core.configuration.UIResources
import com.pelmelin.core.utils.getPassportInnerDataPageDrawable
import com.pelmelin.core.utils.getPassportInnerEmptyPageDrawable

internal class AnimatableOpenablePassport @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AnimatablePassport(context, attrs, defStyleAttr) {

  /**
   * Chooses where open stops: DATA_PAGE_FRONT runs only the first turn, DATA_PAGE_BACK also runs
   * the second-page turn.
   */
  enum class Page {
    DATA_PAGE_FRONT, DATA_PAGE_BACK
  }

  /**
   * These four views are added to contentView in init, but their stacking comes from the
   * elevations reset assigns rather than from child order.
   */
  private val dataPageLeftImage = createImageViewWithSharedLayoutParams()
  private val dataPageRightImage = createImageViewWithSharedLayoutParams()
  private val dataPageBackLeftImage = createImageViewWithSharedLayoutParams()
  private val dataPageBackRightImage = createImageViewWithSharedLayoutParams()

  /**
   * Read by both reset and open: it decides on which side reset parks touchPoint and in which
   * phase open rotates it.
   */
  private var touchPointOnRightPage = false
  /**
   * When set, reset shifts contentView by the touch point's translation.
   */
  private var translateContentViewToTouchPoint = false

  /**
   * Each holds a drawable or resource until reset applies it to the matching view.
   */
  private val dataPageLeftImageConfig = ImageSource()
  private val dataPageRightImageConfig = ImageSource()
  private val dataPageBackLeftImageConfig = ImageSource()
  private val dataPageBackRightImageConfig = ImageSource()

  /**
   * Used as open's default argument and to pick touchPoint's resting elevation in reset.
   */
  private var pageToOpen = Page.DATA_PAGE_FRONT

  init {
    contentView.addView(dataPageLeftImage)
    contentView.addView(dataPageRightImage)
    contentView.addView(dataPageBackLeftImage)
    contentView.addView(dataPageBackRightImage)
  }

  private fun setInitialDataPageBackLeftImageDrawable(imageDrawable: Drawable) {
    dataPageBackLeftImageConfig.setDrawable(imageDrawable)
  }

  private fun setInitialDataPageBackRightImageDrawable(imageDrawable: Drawable) {
    dataPageBackRightImageConfig.setDrawable(imageDrawable)
  }

  /**
   * Always reverses the DATA_PAGE_FRONT opening, whatever pageToOpen holds, so its second phase is
   * empty and the same end listener restores the touch point pivot.
   */
  fun close(): AnimatorSet {
    // Closing plays the opening animation in reverse.
    return open(Page.DATA_PAGE_FRONT).apply {
      // Maps fraction 0 to 1 and 1 to 0, so each property runs from its end value to its start,
      // e.g. the cover goes from -180 back to 0 degrees.
      interpolator = Interpolator { v -> 1F - v }
    }
  }

  /**
   * One empty-page drawable goes to three pages and the data-page drawable to the left data page;
   * views show them only after the next reset.
   */
  override fun init(uiResources: UIResources) {
    super.init(uiResources)
    getPassportInnerEmptyPageDrawable(context, uiResources).let {
      setInitialDataPageBackLeftImageDrawable(it)
      setInitialDataPageBackRightImageDrawable(it)
      setInitialDataPageLeftImageDrawable(getPassportInnerDataPageDrawable(context, uiResources))
      setInitialDataPageRightImageDrawable(it)
    }
  }

  /**
   * The default is read at call time, so it follows the latest setPageToOpen; the returned set is
   * not started here.
   */
  fun open(page: Page = pageToOpen): AnimatorSet {
    // Phase one turns the cover, both back pages and the left data page together while their
    // elevations cross, e.g. cover 6 to 0 and left data page 2 to 4.
    val rotateAnimation = AnimatorSet().apply {
      playTogether(
        ObjectAnimator.ofFloat(frontImage, View.ROTATION_Y, 0f, -180f),
        ObjectAnimator.ofFloat(frontImage, "elevation", 6f, 0f),
        ObjectAnimator.ofFloat(dataPageBackLeftImage, View.ROTATION_Y, 0f, -180f),
        ObjectAnimator.ofFloat(dataPageBackLeftImage, "elevation", 5f, 1f),
        ObjectAnimator.ofFloat(dataPageBackRightImage, View.ROTATION_Y, 0f, -180f),
        ObjectAnimator.ofFloat(dataPageBackRightImage, "elevation", 4f, 2f),
        ObjectAnimator.ofFloat(dataPageLeftImage, View.ROTATION_Y, 0f, -180f),
        ObjectAnimator.ofFloat(dataPageLeftImage, "elevation", 2f, 4f)
      )
      // A left-side touch point was left at 180 degrees by reset and turns to 0 with the pages,
      // ending at elevation 5 for DATA_PAGE_FRONT, above the left data page's 4, or at 2 for
      // DATA_PAGE_BACK.
      if (!touchPointOnRightPage) {
        if (page == Page.DATA_PAGE_FRONT) {
          playTogether(
            ObjectAnimator.ofFloat(touchPoint, View.ROTATION_Y, 180f, 0f),
            ObjectAnimator.ofFloat(touchPoint, "elevation", 2f, 5f)
          )
        } else {
          playTogether(
            ObjectAnimator.ofFloat(touchPoint, View.ROTATION_Y, 180f, 0f),
            ObjectAnimator.ofFloat(touchPoint, "elevation", 0f, 2f)
          )
        }
      }
    }
    // Empty for DATA_PAGE_FRONT; for DATA_PAGE_BACK it turns the right back page and the left data
    // page from -180 back to 0, swapping their elevations 2 and 4.
    val secondPageAnimation = AnimatorSet().apply {
      if (page == Page.DATA_PAGE_BACK) {
        playTogether(
          ObjectAnimator.ofFloat(dataPageBackRightImage, View.ROTATION_Y, -180f, 0f),
          ObjectAnimator.ofFloat(dataPageBackRightImage, "elevation", 2f, 4f),
          ObjectAnimator.ofFloat(dataPageLeftImage, View.ROTATION_Y, -180f, 0f),
          ObjectAnimator.ofFloat(dataPageLeftImage, "elevation", 4f, 2f)
        )
        // A right-side touch point stays unrotated through phase one and turns only here, rising
        // to elevation 5.
        if (touchPointOnRightPage) {
          playTogether(
            ObjectAnimator.ofFloat(touchPoint, View.ROTATION_Y, -180f, 0f),
            ObjectAnimator.ofFloat(touchPoint, "elevation", 1f, 5f)
          )
        }
      }
    }
    return AnimatorSet().apply {
      // Sequential play makes the second-page turn start only when the first turn ends.
      playSequentially(rotateAnimation, secondPageAnimation)
      addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
          // Moves the pivot back to the touch point's centre, replacing the offset pivot reset set
          // for the turn; both axes use touchPointWidth.
          touchPoint.pivotX = touchPointWidth / 2f
          touchPoint.pivotY = touchPointWidth / 2f
        }
      })
    }
  }

  /**
   * Only the view changes, not dataPageRightImageConfig, so the next reset restores the initial
   * right-page image.
   */
  fun replaceDataPageRightImageResource(resId: Int): AnimatorSet {
    return replaceImageResource(dataPageRightImage, resId)
  }

  /**
   * Every page view gets pivotX 0 and pivotY mainImageHeight, so rotationY turns it about its left
   * edge, and translationX mainImageWidth moves that edge one page width right. Resting elevations
   * from top: cover 6, back left 5, back right 4, left data 3, touch point 2 or 0, right data 1,
   * back 0.
   */
  override fun reset() {
    super.reset()
    frontImage.apply {
      elevation = 6f
      pivotX = 0f
      pivotY = mainImageHeight
      rotationY = 0f
      translationX = mainImageWidth
      translationY = 0f
    }
    dataPageLeftImage.apply {
      dataPageLeftImageConfig.applyTo(this)
      pivotX = 0f
      pivotY = mainImageHeight
      rotationY = 0f
      translationX = mainImageWidth
      translationY = 0f
    }
    dataPageRightImage.apply {
      dataPageRightImageConfig.applyTo(this)
      pivotX = 0f
      pivotY = mainImageHeight
      rotationY = 0f
      translationX = mainImageWidth
      translationY = 0f
    }
    dataPageBackLeftImage.apply {
      dataPageBackLeftImageConfig.applyTo(this)
      elevation = 5f
      pivotX = 0f
      pivotY = mainImageHeight
      rotationY = 0f
      translationX = mainImageWidth
      translationY = 0f
    }
    dataPageBackRightImage.apply {
      dataPageBackRightImageConfig.applyTo(this)
      elevation = 4f
      pivotX = 0f
      pivotY = mainImageHeight
      rotationY = 0f
      translationX = mainImageWidth
      translationY = 0f
    }
    // This second pass gives the left data page its resting elevation 3 after the config was
    // applied above.
    dataPageLeftImage.apply {
      elevation = 3f
      pivotX = 0f
      pivotY = mainImageHeight
      rotationY = 0f
      translationX = mainImageWidth
      translationY = 0f
    }
    touchPoint.apply {
      if (pageToOpen == Page.DATA_PAGE_FRONT) {
        elevation = 2f
      } else {
        elevation = 0f
      }
      // With mainImageWidth 200 and touchPointWidth 40: on the right, translationX 200 and pivotX
      // -80; on the left, translationX 0, pivotX 120 and rotationY 180, the angle open's first
      // phase starts from.
      if (touchPointOnRightPage) {
        translationX = mainImageWidth
        pivotX = -mainImageWidth / 2 + touchPointWidth / 2
        rotationY = 0f
      } else {
        translationX = 0f
        pivotX = mainImageWidth / 2 + touchPointWidth / 2
        rotationY = 180f
      }
      pivotY = mainImageHeight / 2 + touchPointWidth / 2
    }
    dataPageRightImage.apply {
      elevation = 1f
      pivotX = 0f
      pivotY = mainImageHeight
      rotationY = 0f
      translationX = mainImageWidth
      translationY = 0f
    }
    backImage.apply {
      elevation = 0f
      pivotX = 0f
      pivotY = mainImageHeight
      rotationY = 0f
      translationX = mainImageWidth
      translationY = 0f
    }
    // The pivot follows the touch point's offset, so a right-side touch point moves it
    // mainImageWidth right of centre.
    contentView.pivotX = contentView.measuredWidth / 2f + touchPoint.translationX
    contentView.pivotY = contentView.measuredHeight / 2f + touchPoint.translationY
    // Moves contentView by minus the touch point's offset, e.g. 200 px left when it sits on the
    // right page with mainImageWidth 200.
    if (translateContentViewToTouchPoint) {
      contentView.translationX -= touchPoint.translationX
      contentView.translationY -= touchPoint.translationY
    }
  }

  /**
   * Like the other setters, this only updates the config; the view changes on the next reset.
   */
  fun setInitialDataPageLeftImageDrawable(imageDrawable: Drawable) {
    dataPageLeftImageConfig.setDrawable(imageDrawable)
  }

  fun setInitialDataPageLeftImageResource(imageResource: Int) {
    dataPageLeftImageConfig.setResource(imageResource)
  }

  fun setInitialDataPageRightImageDrawable(imageDrawable: Drawable) {
    dataPageRightImageConfig.setDrawable(imageDrawable)
  }

  fun setPageToOpen(pageToOpen: Page) {
    this.pageToOpen = pageToOpen
  }

  /**
   * Call reset after this and before open, so touchPoint's starting rotation matches the phase in
   * which open turns it.
   */
  @JvmOverloads
  fun setTouchPointOnRightPage(
    touchPointOnRightPage: Boolean,
    translateContentViewToTouchPoint: Boolean = false
  ) {
    this.touchPointOnRightPage = touchPointOnRightPage
    this.translateContentViewToTouchPoint = translateContentViewToTouchPoint
  }
}
