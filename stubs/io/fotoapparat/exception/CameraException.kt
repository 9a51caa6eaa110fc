// Stand-in for the camera library io.fotoapparat (not served anywhere reachable): only the members this
// project calls. The error handed to the camera error callback.
package io.fotoapparat.exception

class CameraException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
