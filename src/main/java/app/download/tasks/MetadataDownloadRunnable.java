/*
 * Runs as a queued task. It gets the remote archive's directory and a Pinch from the service. When
 * metadata.zip is present, it fetches that file into the cache and unpacks it into the issue
 * folder. It then fetches issue.xml and any loose entries. A run ends in onMetadataDownloaded or
 * onMetadataDownloadFailed, but an interrupt ends it with no callback.
 */
package app.download.tasks;

import com.alvavex.svenbenny.mibkit.services.download.IssueDirectory;
import com.alvavex.svenbenny.mibkit.services.download.IssueXmlParser;
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;

import guru.benson.pinch.ExtendedZipEntry;
import guru.benson.pinch.Pinch;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.io.FileUtils;

/**
 * Downloads the metadata of a progressive issue: issue.xml, and metadata.zip extracted into the
 * issue folder (or, without it, every vertical.xml and the thumbnails).
 */
public class MetadataDownloadRunnable extends DownloadRunnable {

    public MetadataDownloadRunnable(MIBDownloadService service, String issueUrl, String userAgent, String downloadDirectory, String cacheDirectory,
                                    boolean previewEnabled, boolean productPreviewEnabled, boolean productEntitled, int productPreviewIndex) {
        super(service, issueUrl, userAgent, downloadDirectory, cacheDirectory, previewEnabled, productPreviewEnabled, productEntitled, productPreviewIndex);
    }

    @Override
    public void run() {
        IssueDirectory directory = service.getIssueDirectory(issueUrl, userAgent);
        Pinch pinch = service.getPinch(issueUrl, userAgent);
        // A missing issue.xml entry is reported with the same ERROR_PINCH code as a missing
        // directory or Pinch.
        if (directory == null || directory.mIssueXml == null || pinch == null) {
            service.onMetadataDownloadFailed(issueUrl, MIBDownloadService.ERROR_PINCH);
            return;
        }
        List<ExtendedZipEntry> entries = new ArrayList<>();
        entries.add(directory.mIssueXml);
        if (directory.mMetadataZip == null) {
            entries.addAll(directory.mVerticalXmls.values());
            entries.addAll(directory.mThumbnails);
        }
        // The total spans both download calls, so progress reaches it only after the second call.
        // For example, a 50000-byte zip plus a 2000-byte issue.xml gives 52000.
        totalSize = size(entries) + (directory.mMetadataZip != null ? directory.mMetadataZip.getSize() : 0);
        try {
            if (directory.mMetadataZip != null) {
                download(pinch, Collections.singletonList(directory.mMetadataZip), cacheDirectory);
                // Looks the zip up under its entry name in the cache directory, where the download
                // above put it.
                File metadataZip = new File(cacheDirectory, directory.mMetadataZip.getName());
                // With every flag false and an index of 0, the extractor takes its whole-archive
                // path.
                ArchiveEntryExtractor.extract(metadataZip, downloadDirectory, service, false, false, false, 0);
                FileUtils.deleteQuietly(metadataZip);
            }
            download(pinch, entries, downloadDirectory);
        } catch (InterruptedException e) {
            return;
        } catch (IOException e) {
            // Extraction errors arrive here too, including an entry that resolves outside the
            // folder, and all are reported as network errors.
            service.onMetadataDownloadFailed(issueUrl, MIBDownloadService.ERROR_NETWORK);
            return;
        } catch (ArchiveException e) {
            // Thrown when the format of the downloaded zip cannot be recognised.
            service.onMetadataDownloadFailed(issueUrl, MIBDownloadService.ERROR_CORRUPTED_DATA);
            return;
        }
        if (isPartialDownload()) {
            IssueXmlParser.getVerticalLinksList(new File(downloadDirectory, "issue.xml"), productPreviewIndex);
        }
        service.onMetadataDownloaded(issueUrl);
    }

    @Override
    protected void onProgress(long bytesDownloaded, long totalBytes) {
        service.onMetadataProgress(issueUrl, bytesDownloaded, totalBytes);
    }
}
