/*
 * Unpacks an archive into a folder, either whole or, for an unentitled interactive preview, in two
 * passes over the same file. Every pass streams entries in order through the private extract. That
 * method filters names with a predicate, rejects paths outside the folder, makes directories and
 * copies data. The second preview pass must follow the first, because it parses issue.xml from the
 * folder.
 */
package app.download.tasks;

import android.content.Context;

import com.alvavex.svenbenny.mibkit.services.download.IssueXmlParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.io.IOUtils;

/**
 * Extracts a downloaded issue archive into the issue folder. An unentitled interactive preview
 * (preview enabled, product preview, not entitled, preview index > 0) gets everything outside
 * verticals/ and only the verticals of the preview.
 */
public final class ArchiveEntryExtractor {
    private static final String VERTICALS = "verticals/";

    private ArchiveEntryExtractor() {
    }

    public static void extract(File archive, String directory, Context context, boolean previewEnabled, boolean productPreview,
                               boolean productEntitled, int previewIndex) throws IOException, ArchiveException, InterruptedException {
        if (!(previewEnabled && productPreview && !productEntitled && previewIndex > 0)) {
            extract(archive, directory, name -> true);
            return;
        }
        // Runs first so that issue.xml, which lies outside verticals/, is already written when the
        // next line parses it.
        extract(archive, directory, name -> !name.startsWith(VERTICALS));
        final Set<String> verticals = new HashSet<>(IssueXmlParser.getVerticalLinksList(new File(directory, "issue.xml"), previewIndex));
        // For verticals/abc/page.jpg the slash search from index 10 finds 13, so the key is abc. A
        // name such as verticals/abc has no later slash, so the search gives -1 and the entry is
        // skipped.
        extract(archive, directory, name -> name.startsWith(VERTICALS) && name.indexOf('/', VERTICALS.length()) > 0
                && verticals.contains(name.substring(VERTICALS.length(), name.indexOf('/', VERTICALS.length()))));
    }

    private static void extract(File archive, String directory, Predicate<String> accept) throws IOException, ArchiveException, InterruptedException {
        // Format detection needs a stream that supports mark, hence the buffer. Both streams close
        // on every exit, normal or thrown.
        try (InputStream file = new BufferedInputStream(new FileInputStream(archive));
             ArchiveInputStream<? extends ArchiveEntry> in = new ArchiveStreamFactory().createArchiveInputStream(file)) {
            ArchiveEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Checked once per entry, so a cancel lands between entries and never inside a
                // copy.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                if (!accept.test(entry.getName())) {
                    continue;
                }
                File target = new File(directory, entry.getName());
                String base = new File(directory).getCanonicalPath();
                String path = target.getCanonicalPath();
                // Canonical paths resolve .. segments, so an entry named ../x fails here. The
                // separator suffix stops a sibling folder such as issue2 from passing as a child
                // of issue.
                if (!path.equals(base) && !path.startsWith(base + File.separator)) {
                    throw new IOException("Archive entry outside target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    IOUtils.copy(in, out);
                }
            }
        }
    }
}
