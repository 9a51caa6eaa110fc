package nl.galtatia.nfcjmrtd

import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.TagTechnology
import android.os.Bundle
import net.sf.scuba.smartcards.CardService
import net.sf.scuba.smartcards.CommandAPDU
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep

/**
 * Test helper: a Robolectric shadow of IsoDep whose transceive hands each APDU to a stand-in chip
 * (a scuba CardService from stubs/standin) and returns the chip's answer.
 */
@Implements(IsoDep::class)
class StandInIsoDep : ShadowIsoDep() {

    /**
     * Each APDU goes to chip; it must be set before a tag is used, or the !! throws.
     */
    @Implementation
    public override fun transceive(data: ByteArray): ByteArray = chip!!.transmit(CommandAPDU(data)).bytes

    companion object {
        /**
         * Volatile because the test thread sets chip while the reading thread calls transceive.
         */
        @Volatile
        @JvmStatic
        var chip: CardService? = null

        /** A tag that offers IsoDep, as the reader-mode callback receives it. */
        @JvmStatic
        fun tag(): Tag = Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0L)
    }
}
