package com.syrebex.preview.stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Harness for the stand-ins: installs the AndroidKeyStore stand-in in the Robolectric sandbox,
 * starts the backend stand-in (stubs/backend.py) when nothing listens on 127.0.0.1:443, and calls
 * the stand-in's own endpoints (its outbox, its usage log, its billing switch).
 */
public final class StandIns {
  private StandIns() {}

  public static void install() throws Exception {
    AndroidKeyStoreStandIn.install();
    startBackend();
  }

  private static synchronized void startBackend() throws Exception {
    if (listening()) return;
    String stubs = System.getProperty("stubs.dir", "stubs"), tls = System.getProperty("tls.dir", "target/stub-tls");
    Process backend = new ProcessBuilder("python3", stubs + "/backend.py", tls + "/cert.pem", tls + "/key.pem")
        .redirectErrorStream(true).redirectOutput(new File(tls, "backend.log")).start();
    Runtime.getRuntime().addShutdownHook(new Thread(backend::destroy));
    for (int tries = 0; tries < 100 && !listening(); tries++) {
      if (!backend.isAlive()) throw new IOException("backend stand-in stopped; see " + tls + "/backend.log");
      Thread.sleep(100);
    }
  }

  private static boolean listening() {
    try (Socket socket = new Socket()) {
      socket.connect(new InetSocketAddress("127.0.0.1", 443), 500);
      return true;
    } catch (IOException refused) {
      return false;
    }
  }

  /** The last code that the stand-in "mailed" to this address. */
  public static String outbox(String email) throws Exception {
    return new JSONObject(call("GET", "/stub/outbox?email=" + URLEncoder.encode(email, "UTF-8"), null)).getString("code");
  }

  public static String call(String method, String path, String body) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL("https://backend.example" + path).openConnection();
    connection.setRequestMethod(method);
    if (body != null) {
      connection.setDoOutput(true);
      try (OutputStream output = connection.getOutputStream()) { output.write(body.getBytes(StandardCharsets.UTF_8)); }
    }
    int status = connection.getResponseCode();
    try (InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
      String reply = new String(input.readAllBytes(), StandardCharsets.UTF_8);
      if (status >= 400) throw new IOException(status + " " + reply);
      return reply;
    }
  }
}
