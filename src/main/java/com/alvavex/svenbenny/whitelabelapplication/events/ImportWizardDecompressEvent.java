package com.alvavex.svenbenny.whitelabelapplication.events;

import com.alvavex.svenbenny.mibkit.events.DecompressEvent;

/**
 * Decompression of an imported issue: once done the issue manager builds a new product from
 * the decompressed folder.
 */
public class ImportWizardDecompressEvent extends DecompressEvent {
}
