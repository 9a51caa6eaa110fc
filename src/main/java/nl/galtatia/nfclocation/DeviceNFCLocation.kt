/*
 * Lists the spots on a phone where the NFC antenna can be, each with a fixed number from 1 to 13.
 */
package nl.galtatia.nfclocation

enum class DeviceNFCLocation(val index: Int) {
    BACK_TOP_LEFT(1),
    BACK_TOP_MIDDLE(2),
    BACK_TOP_RIGHT(3),
    BACK_ABOVE_MIDDLE_LEFT(4),
    BACK_ABOVE_MIDDLE(5),
    BACK_ABOVE_MIDDLE_RIGHT(6),
    BACK_MIDDLE_LEFT(7),
    BACK_MIDDLE(8),
    BACK_MIDDLE_RIGHT(9),
    BACK_BOTTOM_LEFT(10),
    BACK_BOTTOM_MIDDLE(11),
    BACK_BOTTOM_RIGHT(12),
    FRONT_TOP_LEFT(13);

    companion object {
        @JvmStatic
        fun locationAtIndex(index: Int): DeviceNFCLocation? {
            for (location in values()) {
                if (location.index == index)
                    return location
            }
            return null
        }
    }
}
