package nl.galtatia.iddoc.connector

import java.io.InputStream
import java.io.OutputStream
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.security.cert.Certificate
import java.util.TreeMap
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

/**
 * Test helper. On Android, HttpURLConnection.getHeaderFields() looks header names up without regard
 * to case (its map is ordered case-insensitively); the JDK's map keeps the case as sent, and the JDK
 * HttpServer sends "Content-type". URLs made here give the connector's requests Android's behaviour;
 * everything else is the JDK's own HTTPS connection.
 */
object AndroidHeaderCase : URLStreamHandler() {
    /** Made before any factory is set, so URLs made against it keep the JDK's own HTTPS handler. */
    private val jdkHttps = URL("https://localhost/")

    /**
     * Passing this handler directly makes the URL use it whatever factory the JVM has.
     */
    fun url(base: URL): URL = URL(null, base.toString(), this)

    /** For code that makes its URLs from strings: every https URL of this JVM from now on (a JVM takes one factory). */
    fun forAllHttps() {
        // The JDK throws an Error when a factory is already set; runCatching turns a second call
        // into a no-op.
        runCatching { URL.setURLStreamHandlerFactory { if (it == "https") this else null } }
    }

    /**
     * Resolving against jdkHttps takes its handler for the same protocol, so the inner connection
     * is the JDK's own and does not route back here.
     */
    override fun openConnection(u: URL): URLConnection =
        Connection(URL(jdkHttps, u.toString()).openConnection() as HttpsURLConnection)

    /**
     * Only the header map differs from d; every other call listed forwards to d, which carries the
     * real exchange.
     */
    private class Connection(private val d: HttpsURLConnection) : HttpsURLConnection(d.url) {
        override fun getHeaderFields(): Map<String?, List<String>> =
            TreeMap<String?, List<String>>(nullsFirst(String.CASE_INSENSITIVE_ORDER)).apply { putAll(d.headerFields) }
        override fun getCipherSuite(): String = d.cipherSuite
        override fun getLocalCertificates(): Array<Certificate>? = d.localCertificates
        override fun getServerCertificates(): Array<Certificate> = d.serverCertificates
        override fun connect() = d.connect()
        override fun disconnect() = d.disconnect()
        override fun usingProxy(): Boolean = d.usingProxy()
        override fun setSSLSocketFactory(sf: SSLSocketFactory) { d.sslSocketFactory = sf }
        override fun setConnectTimeout(timeout: Int) { d.connectTimeout = timeout }
        override fun setReadTimeout(timeout: Int) { d.readTimeout = timeout }
        override fun setRequestMethod(method: String) { d.requestMethod = method }
        override fun getRequestMethod(): String = d.requestMethod
        override fun setRequestProperty(key: String, value: String?) = d.setRequestProperty(key, value)
        override fun addRequestProperty(key: String, value: String?) = d.addRequestProperty(key, value)
        override fun setDoOutput(dooutput: Boolean) { d.doOutput = dooutput }
        override fun setFixedLengthStreamingMode(contentLength: Int) = d.setFixedLengthStreamingMode(contentLength)
        override fun getOutputStream(): OutputStream = d.outputStream
        override fun getInputStream(): InputStream = d.inputStream
        override fun getResponseCode(): Int = d.responseCode
        override fun getResponseMessage(): String? = d.responseMessage
    }
}
