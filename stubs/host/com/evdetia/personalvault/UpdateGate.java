/*
 * Stand-in for the update gate, the server that the web layer's update URL points at: an HTTPS
 * server on this machine that serves one APK to requests carrying "Authorization: Bearer KEY"
 * and answers 401 to others. Its self-signed certificate, made once with the JDK's keytool
 * (setting update.gate.keystore, default target/update-gate.p12), is the one the host trusts.
 * By itself: ./start gate APK KEY [PORT] prints its URL; port 0 (the default) takes a free one.
 */
package com.evdetia.personalvault;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class UpdateGate {
  private static final File KEYSTORE =
      new File(System.getProperty("update.gate.keystore", "target/update-gate.p12"));
  private static final String PASSWORD = "update-gate";
  private final HttpsServer server;

  public UpdateGate(File apk, String key, int port) throws Exception {
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls(true)));
    server.createContext("/", exchange -> {
      if (("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        byte[] body = Files.readAllBytes(apk.toPath());
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
      } else {
        exchange.sendResponseHeaders(401, -1);
      }
      exchange.close();
    });
    server.start();
  }

  public String url() {
    return "https://localhost:" + server.getAddress().getPort() + "/PersonalVault.apk";
  }

  /** TLS with the gate's own key (the server's side), or trusting the gate's certificate. */
  static synchronized SSLContext tls(boolean server) throws Exception {
    if (!KEYSTORE.isFile()) {
      KEYSTORE.getAbsoluteFile().getParentFile().mkdirs();
      Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
          "-genkeypair", "-keystore", KEYSTORE.getPath(), "-storetype", "PKCS12",
          "-storepass", PASSWORD, "-alias", "gate", "-keyalg", "RSA", "-validity", "3650",
          "-dname", "CN=localhost", "-ext", "SAN=dns:localhost").inheritIO().start();
      if (keytool.waitFor() != 0) throw new IOException("keytool failed");
    }
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(KEYSTORE)) {
      store.load(in, PASSWORD.toCharArray());
    }
    SSLContext tls = SSLContext.getInstance("TLS");
    if (server) {
      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(store, PASSWORD.toCharArray());
      tls.init(keys.getKeyManagers(), null, null);
    } else {
      TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trust.init(store);
      tls.init(null, trust.getTrustManagers(), null);
    }
    return tls;
  }

  public static void main(String[] args) throws Exception {
    UpdateGate gate = new UpdateGate(new File(args[0]), args[1], args.length > 2 ? Integer.parseInt(args[2]) : 0);
    System.out.println(gate.url());
  }
}
