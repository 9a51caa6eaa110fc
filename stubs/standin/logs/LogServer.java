/*
 * Stand-in for the remote log server that LogPoster posts read logs to (the endpoint behind
 * LoggerConfiguration.url cannot be had): a small HTTPS server on this machine (127.0.0.1, JDK
 * com.sun.net.httpserver.HttpsServer) with a self-signed key pair and certificate made at run time
 * (BouncyCastle). It takes each POSTed JSON LogMessage, answers 200, and keeps what it was sent;
 * anything else is refused. Point the code at it with LoggerConfiguration.setUrl(url()).
 */
package standin.logs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class LogServer implements AutoCloseable {

  private static final char[] PASSWORD = "standin".toCharArray();

  private final X509Certificate certificate;
  private final HttpsServer server;
  private final ExecutorService workers;
  private final LinkedBlockingQueue<JsonObject> received = new LinkedBlockingQueue<>();

  public LogServer() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair keys = generator.generateKeyPair();
    X500Name name = new X500Name("CN=127.0.0.1");
    long now = System.currentTimeMillis();
    JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
        new Date(now - 3_600_000L), new Date(now + 86_400_000L), name, keys.getPublic());
    builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
        new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost") }));
    certificate = new JcaX509CertificateConverter()
        .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));

    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    keyStore.load(null, null);
    keyStore.setKeyEntry("server", keys.getPrivate(), PASSWORD, new X509Certificate[] { certificate });
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keyStore, PASSWORD);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keyManagers.getKeyManagers(), null, null);

    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    server.createContext("/", this::handle);
    workers = Executors.newCachedThreadPool(task -> {
      Thread thread = new Thread(task, "log-server");
      thread.setDaemon(true);
      return thread;
    });
    server.setExecutor(workers);
    server.start();
  }

  /** The https address to give LoggerConfiguration.setUrl. */
  public String url() {
    return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  /** The server's self-signed certificate, for the client's trust store. */
  public X509Certificate certificate() {
    return certificate;
  }

  /** The next LogMessage received, waiting up to the given time; null if none came. */
  public JsonObject next(long timeout, TimeUnit unit) throws InterruptedException {
    return received.poll(timeout, unit);
  }

  /** Every LogMessage received so far and not yet taken. */
  public List<JsonObject> drain() {
    List<JsonObject> messages = new ArrayList<>();
    received.drainTo(messages);
    return messages;
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (InputStream in = exchange.getRequestBody()) {
      byte[] body = in.readAllBytes();
      String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
      int status;
      if (!"POST".equals(exchange.getRequestMethod())) {
        status = 405;
      } else if (contentType == null || !contentType.startsWith("application/json")) {
        status = 415;
      } else {
        try {
          received.add(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
          status = 200;
        } catch (JsonParseException | IllegalStateException e) {
          status = 400;
        }
      }
      exchange.sendResponseHeaders(status, -1);
    } finally {
      exchange.close();
    }
  }

  @Override
  public void close() {
    server.stop(0);
    workers.shutdownNow();
  }
}
