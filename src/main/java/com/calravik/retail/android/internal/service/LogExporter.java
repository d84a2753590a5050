/*
 * Contract for gathering the debug log into one compressed file.
 */
package com.calravik.retail.android.internal.service;

import java.io.File;

public interface LogExporter {
    /** The gzipped debug log of the last days, or null when there is none. */
    File collectLog();
}
