package nl.galtatia.logging;

/**
 * The phases of an NFC read that communication figures are logged for.
 */
public enum NFCReaderPhase {
    ACCESS_CONTROL,
    /**
     * LDS_BUFFERING is the phase in which data groups are read into memory.
     */
    LDS_BUFFERING,
    VERIFICATION,
    DOCUMENT
}
