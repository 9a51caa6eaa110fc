package nl.galtatia.logging.data;

/**
 * The NFC tag technologies a chip was reported with, as logged.
 */
public enum ChipType {
    /**
     * These are the same technologies as mrtd.model.ChipType, written as constant-case names.
     */
    ISO_DEP,
    MIFARE_CLASSIC,
    MIFARE_ULTRA_LIGHT,
    NDEF,
    NDEF_FORMATABLE,
    NFC_A,
    NFC_B,
    NFC_BARCODE,
    NFC_F,
    NFC_V,
    UNKNOWN
}
