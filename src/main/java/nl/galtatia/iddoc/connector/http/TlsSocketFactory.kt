/*
 * Wraps an SSLSocketFactory so that every socket it creates is limited to TLSv1.1 and TLSv1.2. The
 * delegate comes either from a supplied SSLContext or from a fresh "TLS" context set up with
 * default managers. Each createSocket overload passes its arguments unchanged to the delegate and
 * runs the result through enableTlsProtocols before returning it. The cipher-suite queries are
 * passed to the delegate untouched.
 */
package nl.galtatia.iddoc.connector.http

import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Allows the enabling of TLS 1.1 and 1.2 on the standard SSLSocketFactory
 */
class TlsSocketFactory : SSLSocketFactory {

    /**
     * Set once by either constructor, and every method of this class delegates to it.
     */
    private val internalSSLSocketFactory: SSLSocketFactory

    constructor(context: SSLContext) {
        internalSSLSocketFactory = context.socketFactory
    }

    @Throws(KeyManagementException::class, NoSuchAlgorithmException::class)
    constructor() {
        val context = SSLContext.getInstance("TLS")
        // Passing null for all three arguments makes the context use the default key managers,
        // trust managers and SecureRandom.
        context.init(null, null, null)
        internalSSLSocketFactory = context.socketFactory
    }

    @Throws(IOException::class)
    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket {
        // Layers TLS over the already connected socket s, and autoClose decides whether closing
        // the returned socket also closes s.
        return enableTlsProtocols(internalSSLSocketFactory.createSocket(s, host, port, autoClose))
    }

    override fun getDefaultCipherSuites(): Array<String> {
        return internalSSLSocketFactory.defaultCipherSuites
    }

    override fun getSupportedCipherSuites(): Array<String> {
        return internalSSLSocketFactory.supportedCipherSuites
    }

    @Throws(IOException::class)
    override fun createSocket(host: String, port: Int): Socket {
        return enableTlsProtocols(internalSSLSocketFactory.createSocket(host, port))
    }

    @Throws(IOException::class)
    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket {
        return enableTlsProtocols(internalSSLSocketFactory.createSocket(host, port, localHost, localPort))
    }

    @Throws(IOException::class)
    override fun createSocket(host: InetAddress, port: Int): Socket {
        return enableTlsProtocols(internalSSLSocketFactory.createSocket(host, port))
    }

    @Throws(IOException::class)
    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket {
        return enableTlsProtocols(internalSSLSocketFactory.createSocket(address, port, localAddress, localPort))
    }

    private fun enableTlsProtocols(socket: Socket): Socket {
        // A socket that is not an SSLSocket is returned untouched, so the protocol list only
        // affects TLS sockets.
        if (socket is SSLSocket) {
            // This replaces, rather than adds to, the protocols the delegate enabled, so any other
            // protocol is switched off for this socket.
            socket.enabledProtocols = arrayOf("TLSv1.1", "TLSv1.2")
        }

        return socket
    }

}
