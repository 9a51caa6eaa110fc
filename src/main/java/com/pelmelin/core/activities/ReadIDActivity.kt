/*
 * Hosts the document-reading screens: it sets up the shared services and window, shows the first
 * fragment, and reacts to NFC tag intents and configuration changes. onCreate initialises
 * ServiceLocator and the window before showing the start fragment, and finish tears ServiceLocator
 * down again. Foreground NFC dispatch is turned on in onResume and off in onPause, but only for
 * NFC flows. The ReadIDViewModel supplies every choice the activity makes: screenshot policy,
 * start fragment, dialog rule and bar colours.
 */
package com.pelmelin.core.activities

import android.content.Intent
import android.content.res.Configuration
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowInsetsController
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import com.pelmelin.core.R
import com.pelmelin.core.ReadIDData
import com.pelmelin.core.ReadIDUI
import com.pelmelin.core.ServiceLocator
import com.pelmelin.core.configuration.Language
import com.pelmelin.core.configuration.UIResources
import com.pelmelin.core.configuration.UIResources.ReadIDBoolean
import com.pelmelin.core.configuration.UIResources.ReadIDColor
import com.pelmelin.core.fragments.RotatableFragment
import com.pelmelin.core.utils.LogUtils
import com.pelmelin.core.utils.setScreenSecure
import com.pelmelin.core.viewmodels.ReadIDViewModel

private const val TAG = "ReadIDActivity"

abstract class ReadIDActivity : BaseActivity() {

    /**
     * Scoped to this activity, so the same instance survives a recreate() after a configuration
     * change.
     */
    private val viewModel by viewModels<ReadIDViewModel>()
    private var removeDocumentDialog: AlertDialog? = null

    /**
     * Null when ReadIDData has no current flow.
     */
    override val language: Language? get() = ReadIDData.flow?.language

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so the services are ready when the base class and restored
        // fragments start; the flag is true only on a fresh start, not after recreation.
        ServiceLocator.init(this, savedInstanceState == null)

        // Set before super.onCreate, so the window is already secured, or not, when the base
        // class's onCreate runs.
        window?.setScreenSecure(secure = !viewModel.getAllowScreenshots())

        super.onCreate(savedInstanceState)

        viewModel.preloadDeviceNFCLocation()

        // On recreation the fragment manager restores the previous fragments, so navigating again
        // here would add a second copy.
        if (savedInstanceState == null) {
            goTo(viewModel.getStartingFragment(), true, null)
        }
        window?.applySystemBarColors(viewModel.getUIResources())
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs after super.onDestroy; the dialog reference is cleared in every case.
        dismissRemoveDocumentDialog()
    }

    override fun onNewIntent(intent: Intent?) {
        LogUtils.i(TAG, "On new intent")
        super.onNewIntent(intent)

        // Tag intents arrive through the foreground dispatch enabled in onResume; the view model
        // decides whether the user must be told to take the document away.
        if (intent?.action == NfcAdapter.ACTION_TAG_DISCOVERED &&
            viewModel.shouldShowRemoveDocumentDialog()
        ) {
            showRemoveDocumentDialog()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Picks the first visible fragment that implements RotatableFragment; other fragments are
        // ignored.
        val rotatableFragment = supportFragmentManager.fragments.firstOrNull {
            it.isVisible && it is RotatableFragment
        }

        // With no such fragment the whole activity is rebuilt for the new configuration; onCreate
        // then sees saved state, so it skips the start fragment and passes false to
        // ServiceLocator.init.
        if (rotatableFragment == null) {
            recreate()
        }
    }

    override fun finish(overridePendingTransition: Boolean) {
        // Services are released before the base class finishes the activity.
        ServiceLocator.destroy()
        super.finish(overridePendingTransition)
    }

    override fun onResume() {
        super.onResume()
        if (viewModel.isNfcFlow()) {
            ReadIDUI.enableForegroundDispatcher(this)
        }
    }

    override fun onPause() {
        // Mirrors onResume, and it is disabled before super.onPause runs.
        if (viewModel.isNfcFlow()) {
            ReadIDUI.disableForegroundDispatcher(this)
        }
        super.onPause()
    }

    @Suppress("Deprecation")
    private fun Window.applySystemBarColors(uiResources: UIResources) {
        statusBarColor = uiResources[this@ReadIDActivity, ReadIDColor.OS_STATUS_BAR_COLOR]
        navigationBarColor = uiResources[this@ReadIDActivity, ReadIDColor.OS_NAVIGATION_BAR_COLOR]

        // The divider colour property exists only from API 28.
        if (Build.VERSION.SDK_INT >= 28) {
            navigationBarDividerColor =
                uiResources[this@ReadIDActivity, ReadIDColor.OS_NAVIGATION_BAR_DIVIDER_COLOR]
        }

        if (Build.VERSION.SDK_INT >= 30) {
            decorView.windowInsetsController?.run {
                // The second argument is the mask, so the light bit is set when the flag is true
                // and cleared when it is false: true gives APPEARANCE_LIGHT_STATUS_BARS, false
                // gives 0.
                setSystemBarsAppearance(
                    if (uiResources[
                            this@ReadIDActivity,
                            ReadIDBoolean.OS_WINDOW_LIGHT_STATUS_BAR
                        ]
                    ) {
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    } else {
                        0
                    },
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                )

                setSystemBarsAppearance(
                    if (uiResources[
                            this@ReadIDActivity,
                            ReadIDBoolean.OS_WINDOW_LIGHT_NAVIGATION_BAR
                        ]
                    ) {
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                    } else {
                        0
                    },
                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                )
            }
        } else {
            // Light flags are only added here, never cleared
            var systemUiVisibility = decorView.systemUiVisibility
            if (uiResources[this@ReadIDActivity, ReadIDBoolean.OS_WINDOW_LIGHT_STATUS_BAR]) {
                systemUiVisibility = systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
            // The light navigation bar flag exists only from API 26; below that, only the status
            // bar flag can be added.
            decorView.systemUiVisibility =
                if (uiResources[
                        this@ReadIDActivity,
                        ReadIDBoolean.OS_WINDOW_LIGHT_NAVIGATION_BAR
                    ] && Build.VERSION.SDK_INT >= 26
                ) {
                    systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                } else {
                    systemUiVisibility
                }
        }
    }

    private fun showRemoveDocumentDialog() {
        // Repeated tag intents must not stack a second dialog on top of a visible one.
        if (removeDocumentDialog?.isShowing == true) {
            return
        }

        // A null listener leaves the OK button with the default behaviour of closing the dialog.
        removeDocumentDialog = AlertDialog.Builder(this)
            .setMessage(R.string.readid_remove_document_message)
            .setPositiveButton(R.string.readid_ok, null)
            .show()
    }

    private fun dismissRemoveDocumentDialog() {
        // Dismisses only while the dialog is showing and the activity is still alive.
        if (removeDocumentDialog?.isShowing == true &&
            !isDestroyed &&
            !isFinishing
        ) {
            removeDocumentDialog?.dismiss()
        }

        removeDocumentDialog = null
    }
}
