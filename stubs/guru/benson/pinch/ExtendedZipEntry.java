// Stand-in for guru.benson.pinch (not served by any registry): a zip entry read from a remote
// archive's central directory, with the offset of its local header.
package guru.benson.pinch;

import java.util.zip.ZipEntry;

public class ExtendedZipEntry extends ZipEntry {
    long localHeaderOffset;

    public ExtendedZipEntry(String name) {
        super(name);
    }
}
