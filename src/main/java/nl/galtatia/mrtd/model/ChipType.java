package nl.galtatia.mrtd.model;

/** The NFC technology of a tag; the names are the simple class names of android.nfc.tech. */
public enum ChipType {
  /**
   * The names match android.nfc.tech simple class names, so valueOf can map them.
   */
  IsoDep, MifareClassic, MifareUltralight, Ndef, NdefFormatable, NfcA, NfcB, NfcBarcode, NfcF, NfcV, Unknown
}
