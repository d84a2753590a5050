/*
 * Presents a sequence of input streams as one stream. Each stream is opened from its supplier only
 * after the previous one reaches end of stream and has been closed, so at most one is open at a
 * time. A null currentStream means every stream is used up or the whole stream was closed; read,
 * skip and available then report end or zero. The constructor opens the first stream right away,
 * so its IOException reaches the caller.
 */
package io;

import com.google.common.io.InputSupplier;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

public final class ConcatenatedInputStream extends InputStream {

    public Iterator<? extends InputSupplier<? extends InputStream>> streams;
    public InputStream currentStream;

    public ConcatenatedInputStream(
            Iterator<? extends InputSupplier<? extends InputStream>> streams)
            throws IOException {
        this.streams = streams;
        advance();
    }

    @Override
    public final boolean markSupported() {
        return false;
    }

    public final void advance() throws IOException {
        // Closes the finished stream before opening the next one. With no suppliers left,
        // currentStream stays null and the stream is at its end.
        close();
        if (streams.hasNext()) {
            currentStream = streams.next()
                    .getInput();
        }
    }

    @Override
    public final int available() throws IOException {
        if (currentStream == null) {
            return 0;
        }
        return currentStream.available();
    }

    @Override
    public final void close() throws IOException {
        if (currentStream != null) {
            try {
                currentStream.close();
            } finally {
                // Set to null even if close throws, so a failed close still counts as closed.
                // Suppliers not yet reached are never opened.
                currentStream = null;
            }
        }
    }

    @Override
    public final int read() throws IOException {
        if (currentStream == null) {
            return -1;
        }
        int result = currentStream.read();
        if (result == -1) {
            advance();
            // Empty streams are passed over by recursion. With streams "", "" and "ab", the first
            // read advances twice and returns 'a'.
            return read();
        }
        return result;
    }

    @Override
    public final long skip(long n) throws IOException {
        if (currentStream == null || n <= 0) {
            return 0;
        }
        long result = currentStream.skip(n);
        if (result != 0) {
            return result;
        }
        // A skip of 0 could mean the stream is at its end, so one byte is read to tell. -1 means
        // every stream is used up; otherwise that byte counts and the rest is skipped on the
        // stream now current.
        if (read() == -1) {
            return 0;
        }
        return 1 + currentStream.skip(n - 1);
    }

    @Override
    public final int read(
            byte[] b,
            int off,
            int len) throws IOException {
        if (currentStream == null) {
            return -1;
        }
        // With len 0 the underlying read returns 0, not -1, so no advance happens.
        int result = currentStream.read(b, off, len);
        if (result == -1) {
            advance();
            return read(b, off, len);
        }
        return result;
    }
}
