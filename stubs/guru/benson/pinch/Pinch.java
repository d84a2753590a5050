// Stand-in for guru.benson.pinch (not served by any registry): reads the central directory of a
// remote zip and single entries from it with HTTP range requests.
package guru.benson.pinch;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;

public class Pinch {
    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int CEN_SIGNATURE = 0x02014b50;
    private static final int EOCD_SEARCH = 22 + 65535;

    private final URL mUrl;
    private final String mUserAgent;

    public Pinch(URL url, String userAgent) {
        mUrl = url;
        mUserAgent = userAgent;
    }

    /** Returns the entries of the remote archive, or null when it cannot be read. */
    public ArrayList<ExtendedZipEntry> parseCentralDirectory() {
        try {
            ByteBuffer tail = ByteBuffer.wrap(read("bytes=-" + EOCD_SEARCH)).order(ByteOrder.LITTLE_ENDIAN);
            int eocd = -1;
            for (int i = tail.limit() - 22; i >= 0; i--) {
                if (tail.getInt(i) == EOCD_SIGNATURE) {
                    eocd = i;
                    break;
                }
            }
            if (eocd < 0) {
                return null;
            }
            int count = tail.getShort(eocd + 10) & 0xFFFF;
            long size = tail.getInt(eocd + 12) & 0xFFFFFFFFL;
            long offset = tail.getInt(eocd + 16) & 0xFFFFFFFFL;
            ByteBuffer cd = ByteBuffer.wrap(read("bytes=" + offset + "-" + (offset + size - 1))).order(ByteOrder.LITTLE_ENDIAN);
            ArrayList<ExtendedZipEntry> entries = new ArrayList<>(count);
            int p = 0;
            for (int i = 0; i < count && cd.getInt(p) == CEN_SIGNATURE; i++) {
                int nameLength = cd.getShort(p + 28) & 0xFFFF;
                int extraLength = cd.getShort(p + 30) & 0xFFFF;
                int commentLength = cd.getShort(p + 32) & 0xFFFF;
                ExtendedZipEntry entry = new ExtendedZipEntry(new String(cd.array(), p + 46, nameLength, StandardCharsets.UTF_8));
                entry.setMethod(cd.getShort(p + 10) & 0xFFFF);
                entry.setCrc(cd.getInt(p + 16) & 0xFFFFFFFFL);
                entry.setCompressedSize(cd.getInt(p + 20) & 0xFFFFFFFFL);
                entry.setSize(cd.getInt(p + 24) & 0xFFFFFFFFL);
                entry.localHeaderOffset = cd.getInt(p + 42) & 0xFFFFFFFFL;
                entries.add(entry);
                p += 46 + nameLength + extraLength + commentLength;
            }
            return entries;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Writes one entry of the remote archive to dir/<entry name>, creating folders as needed. */
    public void downloadFile(ExtendedZipEntry entry, String dir) throws IOException, InterruptedException {
        File target = new File(dir, entry.getName());
        if (entry.isDirectory()) {
            target.mkdirs();
            return;
        }
        target.getParentFile().mkdirs();
        ByteBuffer header = ByteBuffer.wrap(read("bytes=" + entry.localHeaderOffset + "-" + (entry.localHeaderOffset + 29))).order(ByteOrder.LITTLE_ENDIAN);
        long start = entry.localHeaderOffset + 30 + (header.getShort(26) & 0xFFFF) + (header.getShort(28) & 0xFFFF);
        HttpURLConnection connection = open("bytes=" + start + "-" + (start + entry.getCompressedSize() - 1));
        try (InputStream raw = connection.getInputStream();
             InputStream in = entry.getMethod() == ZipEntry.DEFLATED ? new InflaterInputStream(raw, new Inflater(true)) : raw;
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                out.write(buffer, 0, n);
            }
        } finally {
            connection.disconnect();
        }
    }

    private HttpURLConnection open(String range) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) mUrl.openConnection();
        connection.setRequestProperty("Range", range);
        if (mUserAgent != null) {
            connection.setRequestProperty("User-Agent", mUserAgent);
        }
        if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
            connection.disconnect();
            throw new IOException("Range request refused: " + connection.getResponseCode());
        }
        return connection;
    }

    private byte[] read(String range) throws IOException {
        HttpURLConnection connection = open(range);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
