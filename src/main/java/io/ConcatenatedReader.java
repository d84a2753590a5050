/*
 * Does the same for character readers. Suppliers are opened one at a time, and each reader is
 * closed once it reaches end of input. A null currentReader marks the end or a closed reader,
 * after which read gives -1, ready gives false and skip gives 0.
 */
package io;

import com.google.common.base.Preconditions;
import com.google.common.io.InputSupplier;

import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;

public final class ConcatenatedReader extends Reader {

    public final Iterator<? extends InputSupplier<? extends Reader>> readers;
    public Reader currentReader;

    public ConcatenatedReader(
            Iterator<? extends InputSupplier<? extends Reader>> readers)
            throws IOException {
        this.readers = readers;
        advance();
    }

    public final void advance() throws IOException {
        close();
        if (readers.hasNext()) {
            currentReader = readers.next()
                    .getInput();
        }
    }

    @Override
    public final boolean ready() throws IOException {
        // Checks only the current reader, so it can return false even when later readers have
        // data.
        return currentReader != null && currentReader.ready();
    }

    @Override
    public final void close() throws IOException {
        if (currentReader != null) {
            try {
                currentReader.close();
            } finally {
                currentReader = null;
            }
        }
    }

    @Override
    public final int read(
            char[] cbuf,
            int off,
            int len) throws IOException {
        if (currentReader == null) {
            return -1;
        }
        int result = currentReader.read(cbuf, off, len);
        if (result == -1) {
            advance();
            // Readers that are empty are passed over by recursion until one gives characters or
            // none remain.
            return read(cbuf, off, len);
        }
        return result;
    }

    @Override
    public final long skip(long n) throws IOException {
        // A negative count throws IllegalArgumentException; a count of 0 skips nothing and keeps
        // the current reader.
        Preconditions.checkArgument(n >= 0, "n is negative");
        if (n > 0) {
            while (currentReader != null) {
                long result = currentReader.skip(n);
                if (result > 0) {
                    return result;
                }
                // A reader that skips nothing is closed and the next one opened. The loop stops at
                // the first reader that skips at least one character, or returns 0 after the last.
                advance();
            }
        }
        return 0;
    }
}
