/*
 * Drawable that stacks child drawables, drawing them in insertion order over the same bounds. Its
 * children live in a DrawableState, which is shared with every drawable created from
 * getConstantState until mutate gives this one a private copy. Size and alpha are read from the
 * first child only, while alpha, color filter and bounds are written to all children.
 */
package com.pelmelin.core.components

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.DrawableCompat

internal class CompositeDrawable private constructor(private var state: DrawableState) : Drawable() {

    constructor() : this(DrawableState())

    private var mutated = false

    private fun getFirstDrawable(): Drawable? {
        val drawables = state.getDrawables()
        return drawables.firstOrNull()
    }

    /**
     * Null is ignored. The child goes into the shared state, so every drawable still sharing it
     * sees the addition.
     */
    fun addDrawable(drawable: Drawable?) {
        drawable?.let {
            state.getDrawables().add(it)
        }
    }

    override fun draw(canvas: Canvas) = state.getDrawables().forEach {
        it.draw(canvas)
    }

    /**
     * With no children, alpha reads as 255; otherwise it is the first child's alpha.
     */
    override fun getAlpha() = getFirstDrawable()?.let {
        DrawableCompat.getAlpha(it)
    } ?: 255

    override fun getConstantState(): ConstantState = state

    /**
     * -1 is the Drawable convention for no intrinsic size, returned here when there are no
     * children.
     */
    override fun getIntrinsicHeight() = getFirstDrawable()?.let {
        it.intrinsicHeight
    } ?: -1

    override fun getIntrinsicWidth() = getFirstDrawable()?.let {
        it.intrinsicWidth
    } ?: -1

    override fun getOpacity() = PixelFormat.UNKNOWN

    /**
     * Runs once, and only when super.mutate() returns this. It copies the state and mutates each
     * copied child, so later changes no longer reach drawables sharing the old state.
     */
    override fun mutate(): Drawable {
        if (!mutated && super.mutate() === this) {
            state = DrawableState(state)
            state.getDrawables().forEach {
                it.mutate()
            }
            mutated = true
        }
        return this
    }

    override fun setAlpha(alpha: Int) = state.getDrawables().forEach {
        it.alpha = alpha
    }

    /**
     * Calls super first so this drawable's own bounds update, then gives every child the same
     * rectangle.
     */
    override fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
        super.setBounds(left, top, right, bottom)
        state.getDrawables().forEach {
            it.setBounds(left, top, right, bottom)
        }
    }

    override fun setColorFilter(colorFilter: ColorFilter?) = state.getDrawables().forEach {
        it.colorFilter = colorFilter
    }

    private class DrawableState() : ConstantState() {

        private val drawables: MutableList<Drawable> = ArrayList()

        fun getDrawables(): MutableList<Drawable> {
            return drawables
        }

        /**
         * Used by mutate; each child is cloned through copyDrawable.
         */
        constructor(state: DrawableState) : this() {
            for (drawable in state.drawables) {
                drawables.add(copyDrawable(drawable))
            }
        }

        /**
         * Drawables created here share this exact state object, including its child list.
         */
        override fun newDrawable() = CompositeDrawable(this)

        override fun getChangingConfigurations() = 0

        /**
         * Clones through the child's ConstantState and carries over layout direction, bounds and
         * level. A child without a ConstantState is reused as is and stays shared.
         */
        private fun copyDrawable(child: Drawable): Drawable {
            val childState = child.constantState
            if (childState != null) {
                val drawable = childState.newDrawable()
                drawable.let {
                    DrawableCompat.setLayoutDirection(
                            it,
                            DrawableCompat.getLayoutDirection(child)
                    )
                    it.bounds = child.bounds
                    it.level = child.level
                }
                return drawable
            }

            return child
        }
    }
}
