package app.encoding2;

/**
 * Simple class to write bytes into a preallocated byte array while tracking the current position.
 */
public final class ByteArrayWriter {
    public final byte[] data;
    /**
     * Next write index into data, starting at 0.
     */
    public int current;

    public ByteArrayWriter(int size) {
        this.current = 0;
        // Allocated once; data is final, so its capacity never changes.
        this.data = new byte[size];
    }
}
