/*
 * Maps a failed gateway status to a PDF_ code: non-JSON replies give PDF_GATEWAY and 401/403 give
 * PDF_AUTH. Otherwise a PDF_-shaped message wins, then PDF_SERVER for 5xx or PDF_NETWORK.
 */
package com.syrebex.preview;

import java.util.Locale;

final class PdfHttpError {
  static String code(int status, String contentType, String message) {
    boolean json = contentType != null && contentType.toLowerCase(Locale.ROOT)
        .contains("application/json");
    if (!json) return "PDF_GATEWAY";
    if (status == 401 || status == 403) return "PDF_AUTH";
    return message != null && message.matches("PDF_[A-Z_]+") ? message
        : status >= 500 ? "PDF_SERVER" : "PDF_NETWORK";
  }
}
