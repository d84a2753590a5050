package io;

import com.google.common.io.LineReader$a;

import java.io.IOException;

public abstract class LineAccumulator {

    public StringBuilder line = new StringBuilder();
    public boolean pendingCr;

    /**
     * Works only when this object is a LineReader$a. It stores the line, then clears the buffer
     * and the CR flag so the next line starts fresh.
     */
    public final boolean finishLine(boolean r) throws IOException {
        // Hands the finished line to the owning reader's line list
        ((LineReader$a) this).this$0.lines.add(line.toString());
        line = new StringBuilder();
        pendingCr = false;
        return r;
    }

}
