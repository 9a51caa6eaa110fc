package com.renvovo.idscan.bento.enterprice.data.liveness

/**
 * Why a passive liveness check could not judge the selfie. The server names these in the
 * answer's Error field.
 */
enum class PassiveLivenessError {
    /**
     * getEnumByString compares exact constant names, so "face_not_found" gives UNKNOWN. Renaming a
     * constant changes which server value maps to it.
     */
    FACE_TOO_CLOSE,
    FACE_CLOSE_TO_BORDER,
    FACE_NOT_FOUND,
    FACE_TOO_SMALL,
    FACE_ANGLE_TOO_LARGE,
    TOO_MANY_FACES,
    FACE_CROPPED,
    FACE_IS_OCCLUDED,
    UNKNOWN,
    INTERNAL;

    companion object {
        /** A missing or unknown name is UNKNOWN. */
        fun getEnumByString(value: String?): PassiveLivenessError = values().firstOrNull { it.name == value } ?: UNKNOWN
    }
}
