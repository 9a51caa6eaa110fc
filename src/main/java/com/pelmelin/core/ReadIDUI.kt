package com.pelmelin.core

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.pelmelin.core.activities.AllOrientationsReadIDActivity
import com.pelmelin.core.activities.InheritOrientationsReadIDActivity
import com.pelmelin.core.activities.LandscapeOnlyReadIDActivity
import com.pelmelin.core.activities.PortraitOnlyReadIDActivity
import com.pelmelin.core.configuration.AccessControlOption
import com.pelmelin.core.configuration.ManualInputMode
import com.pelmelin.core.configuration.ScreenOrientation
import com.pelmelin.core.exceptions.NFCNotSupportedException
import com.pelmelin.core.flows.base.Flow
import com.pelmelin.core.flows.base.NFCFlowInterface
import com.pelmelin.core.flows.base.NFCOnlyFlowInterface
import com.pelmelin.core.flows.base.NFCWithAccessControlFlowInterface
import com.pelmelin.core.flows.base.NFCWithVIZFallbackFlowInterface
import com.pelmelin.core.flows.base.VIZFlowInterface
import com.pelmelin.core.results.BaseResult
import com.pelmelin.core.results.Failure
import com.pelmelin.core.utils.LogUtils
import com.pelmelin.core.utils.NfcUtils
import com.pelmelin.core.utils.ReflectionUtils
import com.pelmelin.core.utils.isClientServerSession
import java.lang.reflect.InvocationTargetException

/**
 * Core object of ReadIDUI. Used to initialize the ReadID engine, create a new intent for the flow,
 * retrieve the results once the flow has finished and clear all data.
 */
object ReadIDUI {

    /**
     * Checks if the Client Server dependencies have been added to the project. If the library has not
     * been found and the flow uses a Client Server session an [IllegalStateException] is thrown.
     *
     * @param flow The flow being initialized.
     */
    private fun checkClientServerDependencies(flow: Flow) {
        // The check only runs for client-server sessions, so other setups do not need this
        // connector module.
        if (flow.isClientServerSession()) {
            try {
                Class.forName("nl.galtatia.iddoc.connector.model.MRTDSessionManager")
            } catch (e: ClassNotFoundException) {
                throw IllegalStateException("Could not find iddoc-connector dependency. Add dependency: " +
                        "nl.galtatia.nfcjmrtd:iddoc-connector")
            }
        }
    }

    /**
     * For NFC flows, checks if NFC is supported on the device (unless the flow has a VIZ fallback), in
     * which case an [NFCNotSupportedException] is thrown otherwise. Also checks if the ReadID UI NFC
     * dependency was added to the project; if not an [IllegalStateException] is thrown.
     *
     * @param flow The flow being initialized.
     * @param context Context used to check if NFC is supported on the device.
     */
    private fun checkNfcDependencies(flow: Flow, context: Context) {
        if (flow is NFCFlowInterface) {
            // Flows with a VIZ fallback may start without NFC hardware, but they still need the
            // NFC module present.
            if (flow !is NFCWithVIZFallbackFlowInterface) {
                if (!with(NfcUtils) { context.isNfcSupported() }) {
                    throw NFCNotSupportedException()
                }
            }

            // Looks the class up by name, so the NFC module stays optional at compile time and a
            // missing module shows up here.
            try {
                Class.forName("com.pelmelin.nfc.fragments.NFCNavigationHelper")
            } catch (e: ClassNotFoundException) {
                throw IllegalStateException("Could not find ReadID UI NFC dependency. Add dependency: " +
                        "com.pelmelin:readid-ui-nfc")
            }
        }
    }

    /**
     * Checks if the VIZ dependencies have been added to the project. If the library has not been
     * found and the VIZ dependency was added to this flow an [IllegalStateException] is thrown.
     *
     * @param flow The flow being initialized.
     */
    private fun checkVizDependencies(flow: Flow) {

        // Check if the ReadID VIZ dependency has been added to this project.
        if (flow is VIZFlowInterface) {
            try {
                Class.forName("com.pelmelin.mrz.fragments.VIZNavigationHelper")
            } catch (e: ClassNotFoundException) {
                throw IllegalStateException("Could not find ReadID UI VIZ dependency. Add dependency: " +
                        "com.pelmelin:readid-ui-viz")
            }

            // Check if the Barcode dependency has been added to this project.
            try {
                Class.forName("com.google.mlkit.vision.barcode.BarcodeScanner")
            } catch (e: ClassNotFoundException) {
                throw IllegalStateException("Could not find barcode-scanning dependency. Add dependency: " +
                        "com.google.mlkit:barcode-scanning or " +
                        "com.google.android.gms:play-services-mlkit-barcode-scanning")
            }

            // Check if the Face Detection dependency has been added to this project.
            try {
                Class.forName("com.google.mlkit.vision.face.FaceDetection")
            } catch (e: ClassNotFoundException) {
                throw IllegalStateException("Could not find face-detection dependency. Add dependency: " +
                        "com.google.mlkit:face-detection or " +
                        "com.google.android.gms:play-services-mlkit-face-detection")
            }
        }
    }

    /**
     * Clear all data (including [Failure]).
     */
    @JvmStatic
    fun clearAllData() {
        ReadIDData.setReadIDSession(null)
        ReadIDData.resetData(clearFailure = true, clearSelectedInternalDocumentTypes = true)
    }

    /**
     * Create an [Intent] to start from an [Activity].
     *
     * @param context Context of the application being navigated from.
     * @param flow Flow used for configuring the session.
     */
    @JvmStatic
    fun createIntent(context: Context, flow: Flow): Intent {
        // All dependency checks run before any shared data is cleared, so a failing check leaves
        // the previous flow's data and results untouched.
        checkClientServerDependencies(flow)
        checkVizDependencies(flow)
        checkNfcDependencies(flow, context)

        if (flow is NFCWithAccessControlFlowInterface) {
            val manualInputMode = flow.manualInputMode
            val accessControlOption = flow.accessControlOption

            // CAN entry needs PACE, so CAN_ONLY or ALL manual input is refused when only BAC is
            // allowed.
            require(!((manualInputMode == ManualInputMode.CAN_ONLY || manualInputMode == ManualInputMode.ALL) &&
                    accessControlOption == AccessControlOption.BAC_ONLY)) {
                "Manual input for CAN cannot be enabled in combination with AccessControlOption.BAC_ONY!"
            }
        }

        // Clearing first sets the session to null while the old flow is still set, so the old
        // flow's NFC-only key is restored before the new flow replaces it.
        clearAllData()

        ReadIDData.flow = flow
        // Drops the snapshot left by clearing, so the snapshot saved for the new session is the
        // first state every restore returns to.
        ReadIDData.clearReadIDSessionStates()
        ReadIDData.setReadIDSession(flow.readIDSession)

        // Set again here because clearAllData reset them while the previous flow was still
        // current.
        if (flow is NFCOnlyFlowInterface) {
            ReadIDData.documentInfo = flow.documentInfo
            ReadIDData.nfcAccessKey = flow.nfcAccessKey
        }

        // Each orientation option maps to its own activity class, since the orientation is fixed
        // per activity.
        val intentClass = when (flow.screenOrientation) {
            ScreenOrientation.ALLOW_ALL -> AllOrientationsReadIDActivity::class.java
            ScreenOrientation.PORTRAIT_ONLY -> PortraitOnlyReadIDActivity::class.java
            ScreenOrientation.LANDSCAPE_ONLY -> LandscapeOnlyReadIDActivity::class.java
            ScreenOrientation.INHERIT -> InheritOrientationsReadIDActivity::class.java
        }

        return Intent(context, intentClass)
    }

    /**
     * Disable NFC foreground dispatch for [activity].
     */
    @JvmStatic
    fun disableForegroundDispatcher(activity: Activity) {
        try {
            LogUtils.i(TAG, "Disable foreground dispatcher")
            with(NfcUtils) { activity.applicationContext.getNfcAdapter() }?.disableForegroundDispatch(activity)
                ?: LogUtils.e(TAG, "Unable to disable foreground dispatcher! NfcAdapter == null")
        } catch (e: IllegalStateException) {
            LogUtils.e(TAG, e.message)
        }
    }

    /**
     * Enable NFC foreground dispatch for [activity].
     */
    @JvmStatic
    fun enableForegroundDispatcher(activity: Activity) {
        try {
            LogUtils.i(TAG, "Enable foreground dispatcher")
            // FLAG_MUTABLE is needed because the system fills the tag into this intent; SINGLE_TOP
            // sends it to the running activity rather than a new one.
            with(NfcUtils) { activity.applicationContext.getNfcAdapter() }?.enableForegroundDispatch(
                activity,
                PendingIntent.getActivity(
                    activity,
                    0,
                    Intent(activity, activity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_MUTABLE
                ),
                null,
                null
            ) ?: LogUtils.e(TAG, "Unable to enable foreground dispatcher! NfcAdapter == null")
        } catch (e: IllegalStateException) {
            LogUtils.e(TAG, e.message)
        }
    }

    /**
     * Get the [Failure] of the last flow, if any.
     */
    @JvmStatic
    fun getFailure(): Failure? = ReadIDData.failure

    /**
     * Get the stored [BaseResult] of the given class.
     *
     * @param clazz Class of the requested result.
     * @param data Not used.
     */
    @JvmStatic
    fun <T : BaseResult> getResult(clazz: Class<T>, data: Intent?): T? = ReadIDData.getResult(clazz)

    /**
     * Initialize the engine of ReadID.
     *
     * @param context Context of the application using the ReadID engine.
     */
    @JvmStatic
    fun initEngine(context: Context?) {
        try {
            ReflectionUtils.invokeStaticMethod(
                "nl.galtatia.ocr.vizcapture.api.VIZCaptureView",
                "initEngine",
                Void::class.java,
                arrayOf<Class<*>>(Context::class.java),
                arrayOf<Any?>(context),
                true
            )
        } catch (e: InvocationTargetException) {
            LogUtils.w(TAG, "Unable to init ReadID engine!", e)
        }
    }

    private const val TAG = "ReadIDUI"
}
