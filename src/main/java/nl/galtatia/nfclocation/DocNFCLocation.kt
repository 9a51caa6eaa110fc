package nl.galtatia.nfclocation

/**
 * Where the chip sits in a document, as the document metadata's read locations map onto it.
 */
enum class DocNFCLocation {
    PASSPORT_FRONT_LOW,
    PASSPORT_FRONT_MIDDLE,
    PASSPORT_INNER_BACK_MIDDLE,
    /**
     * ID_CARD and EDL each have one location, unlike passports.
     */
    ID_CARD,
    EDL
}
