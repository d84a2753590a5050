/*
 * Extends the service's listener that has empty defaults, so a subclass overrides only the
 * callbacks it needs but must implement handleEvent.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import com.alvavex.svenbenny.serviceplus.pojos.Product;

/**
 * Issue download listener of the library views: the service's callbacks with empty defaults, and
 * an event hook for a product of the library.
 */
public abstract class IssueDownloadListener extends MIBDownloadService.SimpleIssueDownloadListener {
    public abstract void handleEvent(Product data, int event, int index, int buffered, int skipped);
}
