package nl.galtatia.docmetadata;

/**
 * Defines how a program you create supports different NFC-enabled ID documents.
 */
public enum SupportType {
    /**
     * Defines that your program supports the given type of document.
     */
    SUPPORTED(1),
    /**
     * Defines that your program does not support the given type of document.
     */
    UNSUPPORTED(2),
    /**
     * Defines that there is no NFC chip embedded in the given document.
     */
    NO_CHIP(3),
    /**
     * Defines that the functionality in regards to the NFC chip embedded in the given document 
     * in your program is Unknown.
     */
    UNKNOWN(4);

    private final int code;

    /**
     * Codes run 1 to 4 and act as the stable integer form of each constant; reordering the
     * constants does not change them.
     */
    SupportType(int code) {
        this.code = code;
    }

    /** 
     * @param code the integer representation of an instance
     * @return the instance referenced by the given code
     * @throws NumberFormatException if no instance has the given code
     */
    public static SupportType getInstance(int code) {
        // Linear scan; any code outside 1 to 4 reaches the NumberFormatException below rather than
        // returning null.
        for (SupportType i : values()) {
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
