/*
 * Hosts the camera screen's overlay controls around a camera view and leaves start(), stop() and
 * getCurrentFacing() to the subclass. onCreate reads photo size, facing and tap-to-focus from
 * saved state or arguments and sets up a device-orientation listener. onCreateView inflates the
 * layout and adapts margins to window insets. onViewCreated applies the button and logo visibility
 * flags and wires the touch handlers. onStart and onStop turn the orientation listener and the
 * camera on and off. The nested Builder puts options into a Bundle that build() sets as the
 * arguments of a new CameraFragmentImpl, and it copies the templates map into that fragment.
 */
package com.wellenix.cameracontroller

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.util.Log
import android.view.DisplayCutout
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.wellenix.cameracontroller.extensions.updateMargin
import com.wellenix.cameracontroller.view.FrameCameraView
import kotlin.properties.Delegates

abstract class CameraFragment : Fragment(), CameraView {

    /**
     * Created in onCreate and enabled only between onStart and onStop.
     */
    private lateinit var orientationListener: OrientationEventListener
    protected var callback: Callback? = null
    private lateinit var rootView: View
    /**
     * Assigned in onCreateView, so reading it before the view is inflated throws for an
     * uninitialized lateinit.
     */
    lateinit var cameraFrameInteraction: CameraFrameInteraction
        private set

    /**
     * Comes from DEFAULT_CAMERA_FACING_PARAM on a fresh start and from CAMERA_FACING_PARAM after a
     * restore. It stays 0 when neither is present.
     */
    protected var defaultFacing : Int = 0
    protected var photoSize : Int = 0

    /**
     * Holds one of 0, 90, 180 or 270 once a reading has matched. -1 means no band has matched yet.
     */
    protected var currentOrientation : Float = - 1f

    /**
     * The observer runs on every assignment, even when the value does not change. Before attach it
     * only stores the value, and onViewCreated applies it later. While the fragment is added,
     * requireView needs an existing view.
     */
    override var isCaptureButtonVisible: Boolean by Delegates.observable(false) { _, _, newValue ->
        if (isAdded) {
            checkViewVisibility(
                newValue, requireView().findViewById<Button>(R.id.captureButton),
                requireView().findViewById<Button>(R.id.idCaptureButton)
            )
        }
    }
    override var isCancelButtonVisible: Boolean by Delegates.observable(false) { _, _, newValue ->
        if (isAdded) checkViewVisibility(newValue, requireView().findViewById<AppCompatImageView>(R.id.cancelButton))
    }
    override var isInfoButtonVisible: Boolean by Delegates.observable(false) { _, _, newValue ->
        if (isAdded) checkViewVisibility(newValue, requireView().findViewById<AppCompatImageView>(R.id.infoButton))
    }
    override var isFacingButtonVisible: Boolean by Delegates.observable(false) { _, _, newValue ->
        if (isAdded) checkViewVisibility(newValue, requireView().findViewById<AppCompatImageView>(R.id.facingButton))
    }
    override var isFlashButtonVisible: Boolean by Delegates.observable(false) { _, _, newValue ->
        if (isAdded) checkViewVisibility(newValue, requireView().findViewById<AppCompatImageView>(R.id.flashButton))
    }
    /**
     * Defaults to true, unlike the other flags. It drives both the default and the ID logo views.
     */
    override var isLogoVisible: Boolean by Delegates.observable(true) { _, _, newValue ->
        if (isAdded) checkViewVisibility(
            newValue, requireView().findViewById<AppCompatImageView>(R.id.defaultCameraLogoImageView),
            requireView().findViewById<AppCompatImageView>(R.id.idLogoImageView)
        )
    }
    /**
     * Sets each individual flag, so each observer updates its own views. Passing false also calls
     * hidePopup and hideTemplate, which use requireView without an isAdded check, so setting false
     * needs a live view. This flag itself is not saved in onSaveInstanceState.
     */
    override var isUIElementsVisible: Boolean by Delegates.observable(false) { _, _, newValue ->
        isCaptureButtonVisible = newValue
        isCancelButtonVisible = newValue
        isInfoButtonVisible = newValue
        isFacingButtonVisible = newValue
        isFlashButtonVisible = newValue
        isLogoVisible = newValue
        if(!newValue){
            hidePopup()
            hideTemplate()
        }
    }

    protected var isTapToFocusAllowed = true
    /**
     * Makes sure the arguments are applied only on the first onViewCreated of this instance. Later
     * view re-creations without saved state keep the flags changed at runtime instead of resetting
     * them to the arguments.
     */
    private var isFirstRun: Boolean = true

    /**
     * Read by onResume to show the template again when its container has no children.
     */
    protected var lastTemplateKey: String? = null
    /**
     * -1 is the value that stands for no timed hide.
     */
    protected var templateDuration: Long = -1
    protected var popupDuration: Long = -1

    /**
     * Filled by Builder.build and looked up by key in showTemplate.
     */
    protected val templates = mutableMapOf<String, Template>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The facing is restored from CAMERA_FACING_PARAM, the key onSaveInstanceState writes,
        // so the camera chosen before a restore is kept.
        if (savedInstanceState != null) {
            photoSize = savedInstanceState.getInt(IMAGE_SIZE_PARAM)
            defaultFacing = savedInstanceState.getInt(CAMERA_FACING_PARAM)
            // Tap-to-focus falls back to true when the key is missing. Photo size and facing fall
            // back to 0.
            isTapToFocusAllowed = savedInstanceState.getBoolean(TAP_TO_FOCUS_PARAM, true)
        } else {
            arguments?.let {
                photoSize = it.getInt(IMAGE_SIZE_PARAM)
                defaultFacing = it.getInt(DEFAULT_CAMERA_FACING_PARAM)
                isTapToFocusAllowed = it.getBoolean(TAP_TO_FOCUS_PARAM, true)
            }
        }

        // Example readings: 95 gives 270, 180 gives 180, 270 gives 90, and 10 or 350 give 0. A
        // reading in a gap such as 45 or 135 changes nothing, so the last state holds until a band
        // is hit. ORIENTATION_UNKNOWN (-1) also fails the range test, so it resets a non-zero
        // state to 0. Once the state is 0, it is neither reset nor reported again until the
        // reading falls in one of the three bands.
        orientationListener = object : OrientationEventListener(requireContext()) {
            override fun onOrientationChanged(orientation: Int) {
                if ((orientation >= 20 && orientation < 340) || currentOrientation == 0f) {
                    if (orientation in 70 until 111 && currentOrientation != 270f) {
                        currentOrientation = 270f
                        onDeviceRotate(currentOrientation)
                    } else if (orientation in 160 until 201 && currentOrientation != 180f) {
                        currentOrientation = 180f
                        onDeviceRotate(currentOrientation)
                    } else if (orientation in 250 until 291 && currentOrientation != 90f) {
                        currentOrientation = 90f
                        onDeviceRotate(currentOrientation)

                    }
                } else {
                    currentOrientation = 0f
                    onDeviceRotate(currentOrientation)
                }
            }
        }
    }

    /**
     * The inset listener is registered only on API 28 and above. Below that, the layout margins
     * stay as inflated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_camera, container, false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            rootView.findViewById<ConstraintLayout>(R.id.mainCameraLayout).setOnApplyWindowInsetsListener { v, insets ->
                val cutout: DisplayCutout? = insets.displayCutout
                if (cutout != null) {
                    // Pushes the default logo below the display cutout using its safe top inset.
                    requireView().findViewById<AppCompatImageView?>(R.id.defaultCameraLogoImageView)?.updateMargin(top = cutout.safeInsetTop)
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val bottomInsets = insets.systemGestureInsets

                    // Small gesture insets are kept as margins and large ones are dropped to 0. A
                    // bottom inset of 48 px gives a margin of 48, and 120 px gives 0.
                    val bottomMargin = if (bottomInsets.bottom > 60) 0 else bottomInsets.bottom
                    requireView().findViewById<AppCompatImageView?>(R.id.cancelButton)?.updateMargin(bottom = bottomMargin)
                    requireView().findViewById<AppCompatImageView?>(R.id.infoButton)?.updateMargin(bottom = bottomMargin)
                    requireView().findViewById<Button?>(R.id.captureButton)?.updateMargin(bottom = bottomMargin)
                    requireView().findViewById<io.fotoapparat.view.CameraView?>(R.id.idCameraView)?.updateMargin(top = bottomInsets.top)
                }
                // The listener returns the insets it received.
                insets
            }

        }
        // The FrameCameraView inside mainCameraLayout is stored as the CameraFrameInteraction, so
        // FrameCameraView has to implement that type.
        cameraFrameInteraction = rootView.findViewById<ConstraintLayout>(R.id.mainCameraLayout)
            .findViewById<FrameCameraView>(R.id.frameCameraView)
        return rootView
    }

    override fun onStart() {
        super.onStart()
        orientationListener.enable()
        // Posting to the main looper runs start() in a later message, after onStart has returned.
        Handler(Looper.getMainLooper()).post {
            start()
        }
    }

    override fun onStop() {
        super.onStop()
        orientationListener.disable()
        // stop() runs right away, unlike the posted start().
        stop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Chooses where the flags come from. A restore uses the saved state, the first creation
        // uses the arguments, and a later re-creation of the view in the same instance uses null.
        val parameters = if (savedInstanceState != null) {
            savedInstanceState
        } else if (isFirstRun) {
            isFirstRun = false
            arguments
        } else {
            null
        }

        parameters?.let {
            // A missing key keeps the current value because it is passed as the default. The
            // assignment still fires the observer, so every view gets updated.
            isCancelButtonVisible = it.getBoolean(CANCEL_BUTTON_VISIBILITY_PARAM, isCancelButtonVisible)
            isCaptureButtonVisible = it.getBoolean(CAPTURE_BUTTON_VISIBILITY_PARAM, isCaptureButtonVisible)
            isInfoButtonVisible = it.getBoolean(INFO_BUTTON_VISIBILITY_PARAM, isInfoButtonVisible)
            isFlashButtonVisible = it.getBoolean(FLASH_BUTTON_VISIBILITY_PARAM, isFlashButtonVisible)
            isLogoVisible = it.getBoolean(LOGO_VISIBILITY_PARAM, isLogoVisible)
            isFacingButtonVisible = it.getBoolean(FACING_BUTTON_VISIBILITY_PARAM, isFacingButtonVisible)
        } ?: run {
            checkViewVisibility(isCaptureButtonVisible, requireView().findViewById<Button>(R.id.captureButton),
                requireView().findViewById<Button>(R.id.idCaptureButton))
            checkViewVisibility(isCancelButtonVisible, requireView().findViewById<AppCompatImageView>(R.id.cancelButton))
            checkViewVisibility(isInfoButtonVisible, requireView().findViewById<AppCompatImageView>(R.id.infoButton))
            checkViewVisibility(isFlashButtonVisible, requireView().findViewById<AppCompatImageView>(R.id.flashButton))
            checkViewVisibility(isLogoVisible, requireView().findViewById<AppCompatImageView>(R.id.defaultCameraLogoImageView),
                requireView().findViewById<AppCompatImageView>(R.id.idLogoImageView))
            checkViewVisibility(isFacingButtonVisible, requireView().findViewById<AppCompatImageView>(R.id.facingButton))
        }

        // Tapping the popup area dismisses it.
        requireView().findViewById<FrameLayout>(R.id.popupContainerView).setOnClickListener {
            hidePopup()
        }
        requireView().findViewById<AppCompatImageView>(R.id.cancelButton).setOnClickListener {
            callback?.onCancel()
        }
        // Returning true consumes every event, so the popup shows only while the finger is down or
        // moving. Up, cancel and any other action hide it again.
        requireView().findViewById<AppCompatImageView>(R.id.infoButton).setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                    requireView().findViewById<AppCompatImageView>(R.id.infoButton).isPressed = true
                    showView(requireView().findViewById<FrameLayout>(R.id.popupContainerView))
                }
                else -> {
                    requireView().findViewById<AppCompatImageView>(R.id.infoButton).isPressed = false
                    hidePopup()
                }
            }
            true
        }
        initIDLogoDescriptionUpdate()
        val idCameraView = requireView().findViewById<io.fotoapparat.view.CameraView?>(R.id.idCameraView)
        val listener = idCameraView?.viewTreeObserver
        // Sets the ID frame margins to 10% of the camera view size. A 1080×1920 view gives 108 px
        // horizontal and 192 px vertical margins. The listener stays registered while both margins
        // are 0, which happens before the view is measured, and removes itself after the first
        // non-zero result.
        listener?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                requireView().findViewById<io.fotoapparat.view.CameraView?>(R.id.idCameraView)?.let {
                    val horizontalMargin = (it.width * CAMERA_OVERLAY_MARGIN).toInt()
                    val verticalMargin = (it.height * CAMERA_OVERLAY_MARGIN).toInt()
                    requireView().findViewById<View>(R.id.idCameraFrame)
                        .updateMargin(verticalMargin, verticalMargin, horizontalMargin, horizontalMargin)
                    if(horizontalMargin > 0 || verticalMargin > 0) {
                        requireView().findViewById<io.fotoapparat.view.CameraView>(R.id.idCameraView)
                            .viewTreeObserver
                            .removeOnGlobalLayoutListener(this)
                    }

                }
            }
        })
    }

    override fun setDefaultCameraLogoContentDescription(contentDescription: String) {
        requireView().findViewById<AppCompatImageView>(R.id.defaultCameraLogoImageView).contentDescription =
            contentDescription
    }

    /**
     * The ID logo starts out described as auto-capture active. Each state change reported by the
     * FrameCameraView then rewrites the description in the form "<logo description>: <state>".
     */
    private fun initIDLogoDescriptionUpdate() {
        requireView().findViewById<AppCompatImageView>(R.id.idLogoImageView).contentDescription =
            "${getString(R.string.MJCS_document_scanning_logo_description)}: " +
                    getString(R.string.MJCS_auto_capture_active)


        rootView.findViewById<ConstraintLayout>(R.id.mainCameraLayout)
            .findViewById<FrameCameraView>(R.id.frameCameraView)
            .setOnAutoCaptureStateChanged {
                requireView().findViewById<AppCompatImageView>(R.id.idLogoImageView).contentDescription =
                    getLogoDescriptionByAutoCaptureState(it)
            }
    }

    /**
     * Builds the same "<logo description>: <state>" text, choosing the active or inactive string
     * from the flag.
     */
    private fun getLogoDescriptionByAutoCaptureState(isAutoCaptureEnabled: Boolean): String {
        val autoCaptureActivityDescription = if (isAutoCaptureEnabled) {
            getString(R.string.MJCS_auto_capture_active)
        } else {
            getString(R.string.MJCS_auto_capture_inactive)
        }

        return "${getString(R.string.MJCS_document_scanning_logo_description)}: " +
                autoCaptureActivityDescription
    }

    override fun onResume() {
        super.onResume()
        // A recreated view starts with an empty template container, so the last template is
        // inflated again. After hideTemplate the children remain, so nothing is shown again.
        if (requireView().findViewById<FrameLayout>(R.id.templateContainerView)
                .childCount < 1) lastTemplateKey?.let {
            showTemplate(it, templateDuration)
        }
    }

    /**
     * Only the flags, the photo size and the facing are written here. Templates and the last
     * template key exist only in fields.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(TAP_TO_FOCUS_PARAM, isTapToFocusAllowed)
        outState.putBoolean(INFO_BUTTON_VISIBILITY_PARAM, isInfoButtonVisible)
        outState.putBoolean(CANCEL_BUTTON_VISIBILITY_PARAM, isCancelButtonVisible)
        outState.putBoolean(CAPTURE_BUTTON_VISIBILITY_PARAM, isCaptureButtonVisible)
        outState.putBoolean(FLASH_BUTTON_VISIBILITY_PARAM, isFlashButtonVisible)
        outState.putBoolean(LOGO_VISIBILITY_PARAM, isLogoVisible)
        outState.putBoolean(FACING_BUTTON_VISIBILITY_PARAM, isFacingButtonVisible)
        outState.putInt(IMAGE_SIZE_PARAM, photoSize)
        // Saves the facing in use at this moment, not the builder default, under a separate key.
        outState.putInt(CAMERA_FACING_PARAM, getCurrentFacing())
    }

    /**
     * A single callback is held at a time, and registering another replaces it. The cancel button
     * reaches it through a null-safe call.
     */
    override fun registerCallback(callback: Callback) {
        this.callback = callback
    }

    override fun unregisterCallback() {
        callback = null
    }

    /**
     * A null view returns without changing anything. The container's old content is replaced, the
     * container is shown, and a hide is scheduled unless duration is -1. With duration 3000, the
     * container disappears about 3 s later. Hides posted by earlier calls are not cancelled.
     */
    override fun showPopup(view: View?, duration: Long) {
        view ?: return
        hideView(requireView().findViewById<FrameLayout>(R.id.popupContainerView))
        requireView().findViewById<FrameLayout>(R.id.popupContainerView).removeAllViews()
        requireView().findViewById<FrameLayout>(R.id.popupContainerView).addView(view)

        showView(requireView().findViewById<FrameLayout>(R.id.popupContainerView))
        hideView(requireView().findViewById<FrameLayout>(R.id.popupContainerView), duration)
        popupDuration = duration
    }

    /**
     * The plain text goes into popupText, while instructionText shows the string parsed as HTML.
     * Calling toString first drops any spans the CharSequence carried. Both views get the same
     * timed hide, and the title group is hidden.
     */
    override fun showPopup(text: CharSequence, duration: Long) {
        requireView().findViewById<TextView>(R.id.popupText).let {
            it.text = text
        }
        requireView().findViewById<TextView>(R.id.instructionText).let {
            it.text = Html.fromHtml(text.toString())
            showView(it)
            hideView(it, duration)
        }

        showView(requireView().findViewById<FrameLayout>(R.id.popupContainerView))
        hideView(requireView().findViewById<FrameLayout>(R.id.popupContainerView), duration)
        popupDuration = duration
        hideTitle()
    }

    /**
     * Hides only the container. instructionText keeps its own visibility.
     */
    override fun hidePopup() {
        hideView(requireView().findViewById<FrameLayout>(R.id.popupContainerView))
    }

    /**
     * Showing the title hides the popup, and the text form of showPopup hides the title.
     */
    override fun showTitle(title: String, subTitle: String) {
        requireView().findViewById<TextView>(R.id.cameraViewTitle).text = title
        requireView().findViewById<TextView>(R.id.cameraViewSubtitle).text = subTitle
        showView(requireView().findViewById<LinearLayout>(R.id.cameraViewTextGroup))
        hidePopup()
    }

    override fun hideTitle() {
        hideView(requireView().findViewById<LinearLayout>(R.id.cameraViewTextGroup))
    }

    /**
     * Searches inside defaultCameraView through rootView, so it works as soon as onCreateView has
     * run. The duration is recorded for onResume, and no timed hide is scheduled here.
     */
    override fun showTemplate(templateKey: String, duration: Long) {
        //Clear previous templates
        hideView(rootView.findViewById<View>(R.id.defaultCameraView).findViewById<FrameLayout>(R.id.templateContainerView))
        lastTemplateKey = templateKey
        templateDuration = duration
        rootView.findViewById<View>(R.id.defaultCameraView).findViewById<FrameLayout?>(R.id.templateContainerView)?.removeAllViews()
        // An unknown key adds no child. The container is still shown, and lastTemplateKey
        // still records the key.
        templates[templateKey]?.getTemplateInflated(layoutInflater)?.let { templateView ->
            rootView.findViewById<View>(R.id.defaultCameraView).findViewById<FrameLayout?>(R.id.templateContainerView)?.addView(templateView)
        }
        showView(rootView.findViewById<View>(R.id.defaultCameraView).findViewById<FrameLayout>(R.id.templateContainerView))
    }

    /**
     * Hides the container but keeps its children and lastTemplateKey.
     */
    override fun hideTemplate() {
        hideView(requireView().findViewById<FrameLayout>(R.id.templateContainerView))
    }


    /**
     * Only 0 and 90 rotate the buttons. A value of 180 or 270 is just logged, so the buttons keep
     * their previous rotation.
     */
    internal fun onDeviceRotate(rotation: Float) {
        when (rotation) {
            0f -> { rotateViews(0f) }
            90f -> { rotateViews(90f) }
            else -> { Log.d(TAG, rotation.toString()) }
        }
    }

    /**
     * Animates to an absolute angle, so repeated calls with the same degree do not add up. The
     * capture button and the logos are not rotated.
     */
    private fun rotateViews(degree: Float) {
        requireView().findViewById<AppCompatImageView>(R.id.infoButton).animate().rotation(degree)
        requireView().findViewById<AppCompatImageView>(R.id.cancelButton).animate().rotation(degree)
        requireView().findViewById<AppCompatImageView>(R.id.flashButton).animate().rotation(degree)
        requireView().findViewById<AppCompatImageView>(R.id.facingButton).animate().rotation(degree)
    }

    /**
     * Null entries are skipped, which lets callers pass views that may be missing from the layout.
     */
    private fun checkViewVisibility(isVisible: Boolean, vararg view: View?) {
        view.forEach { item ->
            item?.let { if (isVisible) showView(item) else hideView(item) }
        }
    }

    /**
     * -1 means stay visible. Any other value, including 0, posts a hide to the main thread, and
     * the posted task holds the view until it runs.
     */
    private fun hideView(view: View?, duration: Long) {
        if (duration == -1L) return
        Handler(Looper.getMainLooper()).postDelayed({
            hideView(view)
        }, duration)
    }

    private fun showView(view: View?) {
        view?.let { view.visibility = View.VISIBLE }
    }

    private fun hideView(view: View?) {
        // GONE also removes the view from layout, unlike INVISIBLE.
        view?.let { view.visibility = View.GONE }
    }

    /**
     * Each setter writes into the Bundle and returns the same Builder for chaining. Templates go
     * into a separate map because they hold View objects.
     */
    class Builder private constructor(private val bundle: Bundle) : CameraView.Builder {
        private val templates = mutableMapOf<String, Template>()

        constructor() : this(Bundle())

        override fun allowTapToFocus(isAllowed: Boolean): Builder {
            bundle.putBoolean(TAP_TO_FOCUS_PARAM, isAllowed)
            return this
        }

        override fun setPhotoSize(photoSize: Int): Builder {
            bundle.putInt(IMAGE_SIZE_PARAM, photoSize)
            return this
        }

        override fun setDefaultFacing(cameraFacing: Int): Builder {
            bundle.putInt(DEFAULT_CAMERA_FACING_PARAM, cameraFacing)
            return this
        }

        override fun setPopupLayoutResourceId(popupLayoutResourceId: Int): Builder {
            bundle.putInt(POPUP_LAYOUT_RESOURCE_ID_PARAM, popupLayoutResourceId)
            return this
        }

        override fun setDefaultTemplates(vararg keys: String): Builder {
            // Every key has to be a default key, with no duplicates and at least one given. For
            // example, passing the same default key twice gives an intersection of size 1 against
            // 2 keys, which throws. Passing no keys also throws.
            val intersection = keys.intersect(Constants.DEFAULT_TEMPLATE_KEYS_LIST)
            if (intersection.isEmpty() || intersection.size != keys.size)
                throw IllegalArgumentException("All values used in templateKeys should be from DefaultTemplateKeys")
            intersection.forEach {
                templates[it] = Template(Template.getDefaultTemplateLayoutId(it))
            }
            return this
        }

        override fun setCustomTemplates(keyTemplateMap: Map<String, View>): Builder {
            // An empty map is accepted. A key that is already stored is overwritten by a later
            // call.
            val intersection = keyTemplateMap.keys.intersect(Constants.DEFAULT_TEMPLATE_KEYS_LIST)
            if (!intersection.isEmpty())
                throw IllegalArgumentException("Map keys contains similar to DefaultTemplateKeys keys, which is: $intersection")

            keyTemplateMap.forEach {
                templates[it.key] = Template(0, it.value)
            }
            return this
        }

        override fun setCancelButtonVisibility(isCancelButtonVisible: Boolean): Builder {
            bundle.putBoolean(CANCEL_BUTTON_VISIBILITY_PARAM, isCancelButtonVisible)
            return this
        }

        override fun setCaptureButtonVisibility(isCaptureButtonVisible: Boolean): Builder {
            bundle.putBoolean(CAPTURE_BUTTON_VISIBILITY_PARAM, isCaptureButtonVisible)
            return this
        }

        override fun setInfoButtonVisibility(isInfoButtonVisible: Boolean): Builder {
            bundle.putBoolean(INFO_BUTTON_VISIBILITY_PARAM, isInfoButtonVisible)
            return this
        }

        override fun setFacingButtonVisibility(isFacingButtonVisible: Boolean): Builder {
            bundle.putBoolean(FACING_BUTTON_VISIBILITY_PARAM, isFacingButtonVisible)
            return this
        }

        override fun setFlashButtonVisibility(isFlashButtonVisible: Boolean): Builder {
            bundle.putBoolean(FLASH_BUTTON_VISIBILITY_PARAM, isFlashButtonVisible)
            return this
        }

        override fun build(): CameraFragment {
            val cameraFragmentImpl = CameraFragmentImpl()
            cameraFragmentImpl.arguments = bundle
            // Copies the builder's entries into the fragment's own map. The Template objects
            // themselves are shared.
            cameraFragmentImpl.templates.putAll(templates)
            return cameraFragmentImpl
        }
    }

    companion object {
        const val TAP_TO_FOCUS_PARAM = "tap_to_focus"
        const val IMAGE_SIZE_PARAM = "image_size"
        /**
         * Kept separate from CAMERA_FACING_PARAM so a builder default and a restored facing never
         * share a key.
         */
        const val DEFAULT_CAMERA_FACING_PARAM = "default_camera_facing"
        const val POPUP_LAYOUT_RESOURCE_ID_PARAM = "popup_layout_resource_id"
        const val CANCEL_BUTTON_VISIBILITY_PARAM = "cancel_button_visibility"
        const val CAPTURE_BUTTON_VISIBILITY_PARAM = "capture_button_visibility"
        const val INFO_BUTTON_VISIBILITY_PARAM = "info_button_visibility"
        const val FACING_BUTTON_VISIBILITY_PARAM = "facing_button_visibility"
        const val FLASH_BUTTON_VISIBILITY_PARAM = "flash_button_visibility"
        const val LOGO_VISIBILITY_PARAM = "logo_visibility"
        const val CAMERA_FACING_PARAM = "camera_facing"
        private const val TAG = "CameraFragment"
        /**
         * The fraction of the camera view's width and height used as the ID frame margin on each
         * side.
         */
        private const val CAMERA_OVERLAY_MARGIN = 0.1
    }
}
