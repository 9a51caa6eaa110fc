// Stand-in for a server's TLS identity: a self-signed key and certificate for localhost /
// 127.0.0.1, made at run time with BouncyCastle, for the journey, log and verification server stand-ins.
package com.renvovo.idscan.bento.enterprice.server

import java.io.File
import java.math.BigInteger
import java.net.InetAddress
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class StandInCertificate {
    private val password = CharArray(16) { "abcdefghijklmnopqrstuvwxyz0123456789"[RANDOM.nextInt(36)] }
    private val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048, RANDOM) }.generateKeyPair()

    val certificate: X509Certificate = run {
        val now = System.currentTimeMillis()
        val name = X500Name("CN=localhost")
        val builder = JcaX509v3CertificateBuilder(name, BigInteger(64, RANDOM), Date(now - 60_000),
            Date(now + 24 * 3600_000L), name, keyPair.public)
        builder.addExtension(Extension.subjectAlternativeName, false, GeneralNames(arrayOf(
            GeneralName(GeneralName.dNSName, "localhost"),
            GeneralName(GeneralName.iPAddress, InetAddress.getLoopbackAddress().hostAddress))))
        JcaX509CertificateConverter().getCertificate(
            builder.build(JcaContentSignerBuilder("SHA256withRSA").build(keyPair.private)))
    }

    /** The pin of this certificate in CertificatePinner's form: sha256/ and the Base64 SHA-256 of its public key. */
    val pin: String = "sha256/" + Base64.getEncoder().encodeToString(
        MessageDigest.getInstance("SHA-256").digest(certificate.publicKey.encoded))

    fun sslContext(): SSLContext {
        val keys = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry("server", keyPair.private, password, arrayOf(certificate))
        }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, RANDOM) }
    }

    /**
     * Writes a PKCS12 trust store holding only this certificate, for a device or JVM that is to
     * trust this server (javax.net.ssl.trustStore), and returns its password.
     */
    fun writeTrustStore(file: File): String {
        val trusted = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("journey-server", certificate)
        }
        file.outputStream().use { trusted.store(it, password) }
        return String(password)
    }

    private companion object {
        val RANDOM = SecureRandom()
    }
}
