/*
 * Base for the NFC instruction animations, which start hidden. show and hide tie each visibility
 * change to start or stop, and check the current visibility first, so a repeated call does
 * nothing.
 */
package com.pelmelin.nfc.animations

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.pelmelin.core.animations.InstructionView
import com.pelmelin.core.viewmodels.NFCAnimationViewData

abstract class NfcInstructionView(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int
) : InstructionView<NFCAnimationViewData>(context, attrs, defStyleAttr) {

    init {
        this.visibility = View.INVISIBLE
    }

    fun show() {
        if (this.visibility == View.INVISIBLE) {
            start()
            this.visibility = View.VISIBLE
        }
    }

    fun hide() {
        // Any state other than INVISIBLE, including GONE, counts as shown here, so stop still runs
        // before the view is hidden.
        if (this.visibility != View.INVISIBLE) {
            stop()
            this.visibility = View.INVISIBLE
        }
    }
}
