/*
 * Answers WebView requests for the one asset endpoint on the configured scheme and host, and
 * returns null for every other URL so the WebView loads it normally. A stored session is required,
 * and without one the request gets an empty 404. Audio and video paths go to PublishedMediaStream
 * with the session token and range. Images are cached per user and URL as a body file plus a
 * ".type" file holding the mime type, and are otherwise downloaded with a bearer token and saved.
 * Any exception along the way ends in the same empty 404.
 */
package com.syrebex.preview.mobile.net;

import android.content.Context;
import android.util.Base64;
import android.webkit.WebResourceResponse;

import com.syrebex.preview.mobile.compat.Streams;
import com.syrebex.preview.mobile.security.SecureSessionStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Locale;

public final class PublishedImageCache {
  private final Context context;
  private final URI base;
  private final SecureSessionStore sessions;

  public PublishedImageCache(Context context, URI base, SecureSessionStore sessions) {
    this.context = context;
    this.base = base;
    this.sessions = sessions;
  }

  public WebResourceResponse intercept(String url) {
    return intercept(url, null);
  }

  /**
   * The range is passed on only for media, and image requests ignore it; null means the request
   * was not taken over.
   */
  public WebResourceResponse intercept(String url, String range) {
    try {
      URI uri = URI.create(url);
      // A null scheme or host on either URI throws here and so yields a 404 through the catch, not
      // null.
      if (!base.getScheme().equals(uri.getScheme())
        || !base.getHost().equals(uri.getHost())
        || !"/api/mobile/v5/asset".equals(uri.getPath())) return null;
      SecureSessionStore.Session session = sessions.readSession();
      if (session == null) return missing();
      if (PublishedMediaStream.supports(uri)) {
        return PublishedMediaStream.open(uri, session.token(), range);
      }
      // Cache entries are keyed per user so one account never sees another's images.
      byte[] urlHash = MessageDigest.getInstance("SHA-256")
        .digest((session.userId() + ":" + url).getBytes(StandardCharsets.UTF_8));
      // URL-safe Base64 with no padding or wrapping turns the 32-byte digest into a 43-character
      // name that is safe to use as a file name.
      String id = Base64.encodeToString(urlHash, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
      File directory = new File(context.getFilesDir(), "published-images");
      directory.mkdirs();
      File file = new File(directory, id);
      File typeFile = new File(directory, id + ".type");
      // Both files must exist, and the type file is written only after the body is renamed into
      // place, so a body left without its type is downloaded again.
      if (file.isFile() && typeFile.isFile()) {
        return new WebResourceResponse(read(typeFile), "UTF-8", new FileInputStream(file));
      }
      HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
      // Redirects are not followed, so a 3xx status fails the check below and becomes a 404.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(7_000);
      connection.setReadTimeout(10_000);
      connection.setRequestProperty("Authorization", "Bearer " + session.token());
      try {
        if (connection.getResponseCode() != 200) return missing();
        // A missing content type throws here and is caught as a 404; for example "Image/PNG;
        // charset=x" becomes "image/png".
        String mime = connection.getContentType().split(";")[0].trim().toLowerCase(Locale.ROOT);
        if (!mime.startsWith("image/")) return missing();
        byte[] body;
        try (InputStream input = connection.getInputStream()) {
          body = Streams.readFully(input);
        }
        // The download runs outside the lock, and only the writes are serialized across every
        // instance in the process by the class-wide lock.
        synchronized (PublishedImageCache.class) {
          // Writing to ".tmp" and then renaming means the body file never appears half-written
          // under its real name.
          File temp = new File(directory, id + ".tmp");
          try (FileOutputStream output = new FileOutputStream(temp)) {
            output.write(body);
          }
          // A failed rename is caught below and gives a 404 even though the body was already
          // downloaded.
          if (!temp.renameTo(file)) throw new IOException("IMAGE_CACHE_SAVE_FAILED");
          try (FileOutputStream output = new FileOutputStream(typeFile)) {
            output.write(mime.getBytes(StandardCharsets.UTF_8));
          }
        }
        // The caller is served from the bytes in memory, not from the file just written.
        return new WebResourceResponse(mime, null, new ByteArrayInputStream(body));
      } finally {
        connection.disconnect();
      }
    } catch (Exception error) {
      return missing();
    }
  }

  private static String read(File file) throws IOException {
    try (InputStream input = new FileInputStream(file)) {
      return new String(Streams.readFully(input), StandardCharsets.UTF_8);
    }
  }

  /**
   * Every failure uses this empty "text/plain" 404 with no headers.
   */
  private static WebResourceResponse missing() {
    return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
  }
}
