/*
 * Reads a stream to its end into one byte array through an 8 KB buffer, leaving the stream open.
 */
package com.syrebex.preview.mobile.compat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Streams {
    private Streams() {}

    public static byte[] readFully(InputStream stream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (true) {
            int read = stream.read(buffer);
            if (read == -1) return output.toByteArray();
            // A zero-byte read makes no progress; a single-byte read either advances or detects
            // end of stream.
            if (read == 0) {
                int single = stream.read();
                if (single == -1) return output.toByteArray();
                output.write(single);
            } else {
                output.write(buffer, 0, read);
            }
        }
    }
}
