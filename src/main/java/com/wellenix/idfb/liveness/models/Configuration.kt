package com.wellenix.idfb.liveness.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Configuration @JvmOverloads constructor(
    var actionTimeout: Int = 8, /*!< Action timeout in seconds */
    var numberOfActions: Int = 3, /*!< Number of randomly selected actions */
    var numberOfFaceImages: Int = 1, /*!< Number of face images kept in memory */
    var numberOfMaxFailures: Int = 1, /*!< Maximum number of tries for user */

    // Frame info
    var frameRate: Int = 10, /*!< FPS to consume frames */
    var passFrames: Int = 3, /*!< Number of consecutieve frames needed for pass validation */

    // Jumps detection
    var jumpsAllowed: Int = -1, /*!< Maximum number of jumps allowed for each action. -1 means no checking */
    var jumpsMaxXDiff: Float = 14.0f, /*!< Maximum allowed normalized OX difference between two consecutive measures. 50 means 50 increments on OX scale 0 - 1000, but normalized 0-1 0.05 */
    var jumpsMaxYDiff: Float = 12.0f, /*!< Maximum allowed normalized OY difference between two consecutive measures. 50 means 50 increments on OY scale 0 - 1000, but normalized 0-1 0.05 */

    // Action specific info
    var actionMinTime: Int = 2, /*!< Action predications will not be considered if action was started before that time. This compensates device lags  */

    // SIDE action settings
    var sideAngle: Float = 12.0f, /*!< Side action angle */

    // UP and DOWN action settings
    var upAngle: Float = 10.0f, /*!< Up action angle */
    var downAngle: Float = 10.0f /*!< Down action angle */
) : Parcelable
