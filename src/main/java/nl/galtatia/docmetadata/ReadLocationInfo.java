package nl.galtatia.docmetadata;

/**
 * Each constant carries a fixed integer code used as its external representation; getInstance maps
 * codes back, so codes must stay unique and unchanged.
 */
public enum ReadLocationInfo {
    /**
     * The chip was read in the middle of the front side of a passport (location of the MRZ)
     */
    PASSPORT_FRONT_MIDDLE(1),

    /**
     * The chip was read in the front lower left corner of a passport
     */
    PASSPORT_FRONT_LOW(2),

    /**
     * The chip was read in the middle of the inside of the back cover of a passport
     */
    PASSPORT_INNER_BACK_MIDDLE(3),

    /**
     * The chip was read in the middle of an ID card (the embedding location varies per document)
     */
    ID_MIDDLE(4),

    /**
     * The chip was read in the middle of a Driver License
     */
    DL_MIDDLE(5);

    private final int code;

    ReadLocationInfo(int code) {
        this.code = code;
    }

    /**
     * @param code the integer representation of an instance
     * @return the instance referenced by the given code
     * @throws NumberFormatException if no instance has the given code
     */
    public static ReadLocationInfo getInstance(int code) {
        // Linear scan over the five constants; an unknown code such as 0 or 6 falls through to the
        // exception.
        for (ReadLocationInfo i : values()) {
            if (i.getCode() == code) {
                return i;
            }
        }
        throw new NumberFormatException("Invalid code " + code);
    }

    /**
     * @return the integer representation of this instance
     */
    public int getCode() {
        return code;
    }
}
