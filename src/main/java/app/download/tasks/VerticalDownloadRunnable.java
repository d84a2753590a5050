/*
 * Fetches one vertical, named by verticalKey, as a queued task. It builds the entry list from the
 * service's archive directory and downloads it into the issue folder. It then creates the vertical
 * folder and its markers and tells the service. An interrupt ends the run with no callback and no
 * marker.
 */
package app.download.tasks;

import com.alvavex.svenbenny.mibkit.services.download.IssueDirectory;
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;

import guru.benson.pinch.ExtendedZipEntry;
import guru.benson.pinch.Pinch;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads one vertical of a progressive issue (its vertical.xml when missing, and its assets),
 * then writes its .downloaded marker.
 */
public class VerticalDownloadRunnable extends DownloadRunnable {
    public final String verticalKey;

    public VerticalDownloadRunnable(MIBDownloadService service, String issueUrl, String userAgent, String downloadDirectory, String cacheDirectory, String verticalKey,
                                    boolean previewEnabled, boolean productPreviewEnabled, boolean productEntitled, int productPreviewIndex) {
        super(service, issueUrl, userAgent, downloadDirectory, cacheDirectory, previewEnabled, productPreviewEnabled, productEntitled, productPreviewIndex);
        this.verticalKey = verticalKey;
    }

    @Override
    public void run() {
        IssueDirectory directory = service.getIssueDirectory(issueUrl, userAgent);
        Pinch pinch = service.getPinch(issueUrl, userAgent);
        if (directory == null || pinch == null) {
            service.onVerticalDownloadFailed(issueUrl, verticalKey, MIBDownloadService.ERROR_PINCH);
            return;
        }
        File verticalDir = new File(downloadDirectory, "verticals" + File.separator + verticalKey);
        List<ExtendedZipEntry> entries = new ArrayList<>();
        ExtendedZipEntry verticalXml = directory.mVerticalXmls.get(verticalKey);
        // vertical.xml may already be on disk, for example after a full metadata.zip extraction,
        // so it is fetched only when missing.
        if (verticalXml != null && !new File(verticalDir, "vertical.xml").exists()) {
            entries.add(verticalXml);
        }
        if (directory.mVerticalAssets.get(verticalKey) != null) {
            entries.addAll(directory.mVerticalAssets.get(verticalKey));
        }
        // With no vertical.xml to fetch and no assets, the total is 0. download then sends no
        // progress, and the run still marks the vertical as done.
        totalSize = size(entries);
        try {
            download(pinch, entries, downloadDirectory);
        } catch (InterruptedException e) {
            return;
        } catch (IOException e) {
            service.onVerticalDownloadFailed(issueUrl, verticalKey, MIBDownloadService.ERROR_NETWORK);
            return;
        }
        // The folder may not exist yet when nothing was downloaded into it, and the markers are
        // written inside it.
        verticalDir.mkdirs();
        MIBDownloadService.createVerticalDownloadMarkers(verticalDir);
        service.onVerticalDownloaded(issueUrl, verticalKey);
    }

    @Override
    protected void onProgress(long bytesDownloaded, long totalBytes) {
        service.onVerticalProgress(issueUrl, verticalKey, bytesDownloaded, totalBytes);
    }
}
