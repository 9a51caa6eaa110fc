package nl.galtatia.nfcjmrtd

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.util.Date
import net.sf.scuba.data.Gender
import net.sf.scuba.tlv.TLVOutputStream
import nl.galtatia.euedl.lds.COMFile as LicenceCOMFile
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.jmrtd.lds.LDSFile
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.icao.COMFile
import org.jmrtd.lds.icao.DG15File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.MRZInfo
import standin.edl.DrivingLicenceChip
import standin.icao.IcaoChipService

/** Test helper: one passport and one driving licence, made here, each behind its stand-in chip. */
object TestDocuments {
    const val DOCUMENT_NUMBER = "XA0123456"
    const val DATE_OF_BIRTH = "850312"
    const val DATE_OF_EXPIRY = "310101"
    const val SAI = "D1NLD15123456789ABCDEFGHIJKL4"

    fun passportChip(): IcaoChipService {
        val dg1 = DG1File(MRZInfo("P<", "NLD", "JANSEN", "ANNA MARIA", DOCUMENT_NUMBER, "NLD",
            DATE_OF_BIRTH, Gender.FEMALE, DATE_OF_EXPIRY, "")).encoded
        val aaKeys = rsaKeys()
        val dg15 = DG15File(aaKeys.public).encoded
        val com = COMFile("1.7", "4.0.0", intArrayOf(LDSFile.EF_DG1_TAG, LDSFile.EF_DG15_TAG)).encoded
        val files = mapOf<Short, ByteArray>(0x011E.toShort() to com, 0x011D.toShort() to sod(1 to dg1, 15 to dg15),
            0x0101.toShort() to dg1, 0x010F.toShort() to dg15)
        return IcaoChipService(files, DOCUMENT_NUMBER, DATE_OF_BIRTH, DATE_OF_EXPIRY, aaKeys.private)
    }

    fun licenceChip(): DrivingLicenceChip {
        val dg1 = ByteArrayOutputStream()
        TLVOutputStream(dg1).apply {
            writeTag(0x61)
            text(0x5F01, "e1-NLD")
            writeTag(0x5F02)
            text(0x5F03, "NLD")
            text(0x5F04, "DE VRIES")
            text(0x5F05, "JAN PIETER")
            bytes(0x5F06, 0x15, 0x03, 0x19, 0x85)
            text(0x5F07, "UTRECHT")
            bytes(0x5F0A, 0x01, 0x06, 0x20, 0x20)
            bytes(0x5F0B, 0x01, 0x06, 0x20, 0x30)
            text(0x5F0C, "RDW")
            text(0x5F0E, "5123456789")
            writeValueEnd()
            writeTag(0x7F63)
            bytes(0x02, 1)
            text(0x87, "B;12092005;01062030;;;")
            writeValueEnd()
            writeValueEnd()
            flush()
        }
        val dg12 = ByteArrayOutputStream()
        TLVOutputStream(dg12).apply {
            writeTag(0x71)
            text(0x80, "BAP-1")
            text(0x81, SAI)
            writeValueEnd()
            flush()
        }
        val com = ByteArrayOutputStream().also { LicenceCOMFile(1, 0, listOf(0x61, 0x71)).writeContent(it) }
        val files = mapOf<Short, ByteArray>(0x001E.toShort() to com.toByteArray(),
            0x001D.toShort() to sod(1 to dg1.toByteArray(), 12 to dg12.toByteArray()),
            0x0001.toShort() to dg1.toByteArray(), 0x000C.toShort() to dg12.toByteArray())
        return DrivingLicenceChip(files, SAI)
    }

    private fun rsaKeys() = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()

    /** EF.SOD over the data groups, signed by a document signer made here. */
    private fun sod(vararg dataGroups: Pair<Int, ByteArray>): ByteArray {
        val keys = rsaKeys()
        val name = X500Name("CN=Test signer,C=NL")
        val certificate = JcaX509CertificateConverter().getCertificate(JcaX509v3CertificateBuilder(name, BigInteger.ONE,
            Date(System.currentTimeMillis() - 86_400_000L), Date(System.currentTimeMillis() + 86_400_000L), name, keys.public)
            .build(JcaContentSignerBuilder("SHA256withRSA").build(keys.private)))
        val hashes = dataGroups.associate { (number, bytes) -> number to MessageDigest.getInstance("SHA-256").digest(bytes) }
        return SODFile("SHA-256", "SHA256withRSA", hashes, keys.private, certificate).encoded
    }

    private fun TLVOutputStream.text(tag: Int, value: String) {
        writeTag(tag)
        writeValue(value.toByteArray(Charsets.ISO_8859_1))
    }

    private fun TLVOutputStream.bytes(tag: Int, vararg values: Int) {
        writeTag(tag)
        writeValue(ByteArray(values.size) { values[it].toByte() })
    }
}
