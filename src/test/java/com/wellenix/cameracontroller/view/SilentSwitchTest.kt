/*
 * Checks that SilentSwitch changes its checked state in two ways: setQuietCheck does so without
 * calling the OnCheckedChangeListener, and setChecked calls the listener with the new value.
 */
package com.wellenix.cameracontroller.view

import android.view.ContextThemeWrapper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SilentSwitchTest {

    @Test
    fun quietCheckChangesStateWithoutTheListenerAndLoudCheckNotifies() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(),
            androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        val switch = SilentSwitch(context)
        val heard = mutableListOf<Boolean>()
        switch.setOnCheckedChangeListener { _, checked -> heard += checked }

        // The state turns true, yet the listener list stays empty.
        switch.setQuietCheck(true)
        assertTrue(switch.isChecked)
        assertEquals(emptyList<Boolean>(), heard)

        switch.setChecked(false)
        assertEquals(listOf(false), heard)
    }
}
