/*
 * Streams audio and video assets from the server straight to the WebView without caching them.
 * supports picks these requests by their decoded query, and open sends an authenticated request,
 * forwarding the caller's Range header if there is one. A 200 or 206 response with an audio or
 * video type is passed on with its length and range headers, wrapped in a stream that closes the
 * connection when it is closed. Any other outcome disconnects at once and rethrows.
 */
package com.syrebex.preview.mobile.net;

import android.webkit.WebResourceResponse;

import java.io.FilterInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public final class PublishedMediaStream {
  public static boolean supports(URI uri) {
    try {
      // A URI with no query makes decode throw, which gives false. The pattern must match the
      // whole query, so "path=a/b.MP4" matches but "path=b.mp4&v=2" does not.
      String query = URLDecoder.decode(uri.getRawQuery(), "UTF-8");
      return query.matches("(?i)path=.*\\.(mp3|m4a|wav|ogg|mp4|webm)");
    } catch (Exception error) {
      return false;
    }
  }

  public static WebResourceResponse open(URI uri, String token, String range) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(10_000);
    connection.setReadTimeout(20_000);
    connection.setRequestProperty("Authorization", "Bearer " + token);
    connection.setRequestProperty("Cache-Control", "no-cache");
    if (range != null) connection.setRequestProperty("Range", range);
    try {
      int status = connection.getResponseCode();
      // String.valueOf turns a missing type into "null", which fails the prefix check instead of
      // throwing; the prefix check is case-sensitive.
      String mime = String.valueOf(connection.getContentType()).split(";")[0];
      if ((status == 200 || status == 206)
        && (mime.startsWith("audio/") || mime.startsWith("video/"))) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        // Only these three headers are copied, and only when present, while Cache-Control is
        // always set to no-store for the WebView.
        for (String name : new String[] { "Content-Length", "Content-Range", "Accept-Ranges" }) {
          if (connection.getHeaderField(name) != null)
            headers.put(name, connection.getHeaderField(name));
        }
        // The connection stays open while the WebView reads the stream and is released on close.
        FilterInputStream input = new FilterInputStream(connection.getInputStream()) {
          @Override
          public void close() throws IOException {
            try { super.close(); } finally { connection.disconnect(); }
          }
        };
        return new WebResourceResponse(mime, null, status, status == 206 ? "Partial Content" : "OK", headers, input);
      }
      // This exception is caught by the handler below, which disconnects and rethrows it, as it
      // does for failures from the calls above.
      throw new IOException("MEDIA_UNAVAILABLE");
    } catch (IOException | RuntimeException error) {
      connection.disconnect();
      throw error;
    }
  }
}
