/*
 * Reads and replaces files through Android AtomicFile, so a replacement either commits fully or
 * leaves the previous content in place. A single static lock covers every file, so opens and
 * replacements of different files also wait for each other.
 */
package com.syrebex.preview.mobile.net;

import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class PublicationStore {
    private static final Object LOCK = new Object();

    private PublicationStore() {}

    public static FileInputStream open(File file) throws IOException {
        synchronized (LOCK) {
            // The lock covers only opening; reading the returned stream happens outside it.
            return new AtomicFile(file).openRead();
        }
    }

    public static void replace(File source, File destination) throws IOException {
        try (var input = new FileInputStream(source)) {
            replace(input, destination);
        }
    }

    static void replace(InputStream input, File destination) throws IOException {
        synchronized (LOCK) {
            var atomic = new AtomicFile(destination);
            FileOutputStream output = null;
            try {
                output = atomic.startWrite();
                var buffer = new byte[32 * 1024];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
                // This forces the written bytes to disk before finishWrite commits them as the new
                // file.
                output.getFD().sync();
                atomic.finishWrite(output);
            } catch (IOException | RuntimeException cause) {
                // failWrite discards the partial write and keeps the old file. If startWrite
                // itself threw, output is still null and there is nothing to discard.
                if (output != null) atomic.failWrite(output);
                throw cause;
            }
        }
    }
}
