/*
 * Provides a SwitchCompat whose checked state can be changed without notifying its listener. The
 * switch keeps its own copy of the listener so it can detach the listener and reattach it around a
 * quiet change.
 */
package com.wellenix.cameracontroller.view

import android.content.Context
import android.util.AttributeSet
import android.widget.CompoundButton

import androidx.appcompat.widget.SwitchCompat

class SilentSwitch @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : SwitchCompat(context, attrs) {

    /**
     * Copy of the listener given to super, kept so it can be restored after a quiet change.
     */
    private var listener: CompoundButton.OnCheckedChangeListener? = null

    override fun setOnCheckedChangeListener(listener: CompoundButton.OnCheckedChangeListener?) {
        this.listener = listener
        super.setOnCheckedChangeListener(listener)
    }

    // Without notification the listener is detached while the state changes.
    fun setChecked(checked: Boolean, alsoNotify: Boolean = true) {
        if (!alsoNotify) {
            super.setOnCheckedChangeListener(null)
            super.setChecked(checked)
            // Restores the saved listener, so callbacks resume for later user toggles.
            super.setOnCheckedChangeListener(listener)
        } else {
            super.setChecked(checked)
        }
    }

    /**
     * Shorthand for a change that fires no callback.
     */
    fun setQuietCheck(checked: Boolean) = setChecked(checked, alsoNotify = false)
}
