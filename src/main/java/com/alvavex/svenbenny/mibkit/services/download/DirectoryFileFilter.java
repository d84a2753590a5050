package com.alvavex.svenbenny.mibkit.services.download;

import java.io.File;
import java.io.FileFilter;

/**
 * A file filter that accepts only directories.
 */
public final class DirectoryFileFilter implements FileFilter {
    @Override
    public final boolean accept(File file) {
        // Keeps only entries that are directories.
        return file.isDirectory();
    }
}
