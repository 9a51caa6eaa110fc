package nl.galtatia.nfcjmrtd.utils

import java.security.Provider

/**
 * Facilitates loading of the BKS certStore
 */
class SecurityProvider : Provider("ReadID-NFC", 0.1, "ReadID-NFC Security Provider") {

    init {
        // Lets a "BKS" CertStore lookup on this provider load this SPI class.
        put(
            "CertStore.BKS",
            "nl.galtatia.cert.KeyStoreCertStoreSpi"
        )
    }
}
