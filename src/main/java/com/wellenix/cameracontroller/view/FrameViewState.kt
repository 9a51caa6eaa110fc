package com.wellenix.cameracontroller.view

/** The state the document frame shows: nothing found yet, a quality error, or a good capture. */
enum class FrameViewState {
    DEFAULT, ERROR, SUCCESS
}
