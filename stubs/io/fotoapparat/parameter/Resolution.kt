// Stand-in for the camera library io.fotoapparat (not served anywhere reachable): only the members this
// project calls. A size in pixels.
package io.fotoapparat.parameter

data class Resolution(val width: Int, val height: Int)
