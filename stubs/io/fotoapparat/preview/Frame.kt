// Stand-in for the camera library io.fotoapparat (not served anywhere reachable): only the members this
// project calls. One preview frame as the camera device delivers it (NV21 bytes).
package io.fotoapparat.preview

import io.fotoapparat.parameter.Resolution

class Frame(val size: Resolution, val image: ByteArray, val rotation: Int)

typealias FrameProcessor = (Frame) -> Unit
