// Stand-in for the camera library io.fotoapparat (not served anywhere reachable): only the members this
// project calls. Selectors pick a lens and a flash mode out of what the camera device offers.
package io.fotoapparat.selector

import android.hardware.Camera

/**
 * Fotoapparat's own selectors pick its LensPosition and Flash values; this stub picks Camera
 * facing ints and flash-mode strings.
 */
typealias LensPositionSelector = Iterable<Int>.() -> Int?
typealias FlashSelector = Iterable<String>.() -> String?

/** Lenses are named by android.hardware.Camera.CameraInfo facing values. */
fun back(): LensPositionSelector = { firstOrNull { it == Camera.CameraInfo.CAMERA_FACING_BACK } }
fun front(): LensPositionSelector = { firstOrNull { it == Camera.CameraInfo.CAMERA_FACING_FRONT } }

fun off(): FlashSelector = { firstOrNull { it == Camera.Parameters.FLASH_MODE_OFF } }
fun torch(): FlashSelector = { firstOrNull { it == Camera.Parameters.FLASH_MODE_TORCH } }
