/*
 * Downloads one issue and unpacks it into downloadDir, sending progress, extraction start, success
 * and failure to the owning service. doInBackground takes one of three routes. Progressive issues
 * are fetched as a metadata task and then one task per vertical, with listeners that share a
 * semaphore and update bytesDownloaded, totalBytes and errorCode. Other issues go through the
 * system DownloadManager and are polled every 500 ms. On Kindle with Lollipop, an OkHttp download
 * manager is used instead, and its callback hands the file to ExtractionTask. cancelWithCode sets
 * the code a cancelled run reports, and toJson with the JSON constructor saves and restores a
 * task.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import com.coolerfall.download.DownloadCallback;
import com.coolerfall.download.DownloadManager;
import com.coolerfall.download.DownloadRequest;
import com.coolerfall.download.Priority;
import com.alvavex.svenbenny.mibkit.events.CancelDownloadMibEvent;
import com.alvavex.svenbenny.mibkit.utils.CancelDownloadManagerTask;
import com.alvavex.svenbenny.mibkit.utils.CancelDownloadSingleton;
import com.alvavex.svenbenny.mibkit.utils.DownloadManagerOkHttpSingleTon;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.MIBUtils;
import com.alvavex.svenbenny.mibkit.utils.UnzipPdfData;

import app.download.tasks.ArchiveEntryExtractor;
import app.download.tasks.PrioritizedDownloadTask;

import de.greenrobot.event.EventBus;

import guru.benson.pinch.ExtendedZipEntry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task used to download a single issue.
 */
public final class IssueDownloadTask extends AsyncTask<Void, Void, Void>
{
	private static final String TAG = "IssueDownloadTask";

	public final MIBDownloadService service;
	public final String issueUrl;
	public final String userAgent;
	/**
	 * Root that extraction writes into: the "data" copy and the "verticals" subdirectory go under
	 * it, and the whole directory is deleted when extraction fails.
	 */
	public String downloadDir;
	/**
	 * Volatile because setPriority may change it while doInBackground passes it to new metadata
	 * and vertical tasks.
	 */
	public volatile int priority;
	/**
	 * Code reported when a cancellation ends the download. It starts at 4 and cancelWithCode
	 * replaces it. In the polling path, code 6 also clears the stored download id and removes the
	 * system download.
	 */
	public volatile int failureCode;
	
	/**
	 * Both values use -1 for "unknown" until a size is known. The progressive path sets them from
	 * the directory sizes and listeners then adjust them. The polling path overwrites them from
	 * the cursor, and toJson saves them under "progress".
	 */
	public long bytesDownloaded;
	public long totalBytes;
	/**
	 * Set by a listener's onFailed once it stops retrying. A non-zero value after a semaphore wait
	 * makes the whole issue fail with that code.
	 */
	public int errorCode;
	/**
	 * Non-null only while the metadata download runs, so setPriority can retarget it.
	 */
	public PrioritizedDownloadTask metadataTask;
	/**
	 * Keyed by vertical link. A retry replaces the entry with the new task.
	 */
	public HashMap<String, PrioritizedDownloadTask> verticalTasks;
	/**
	 * "pdf", "video" and "grid" each pick their own extraction branch. Any other value, including
	 * this default, goes through archive extraction plus vertical markers.
	 */
	public String fileType = "mib";
	
	/**
	 * These flags and maxDepth are passed to extraction and to the service tasks. The combination
	 * verticals and assets set, video unset and maxDepth above zero also makes the vertical list
	 * come from IssueXmlParser.
	 */
	public boolean includeVerticals;
	public boolean includeAssets;
	public boolean includeVideo;
	public int maxDepth;

	/**
	 * OkHttp id taken from the cancel registry when a cancel event arrives.
	 */
	public int downloadId;
	/**
	 * Assigned only in the Kindle Lollipop branch. While it is non-null, onPostExecute keeps the
	 * EventBus subscription so cancel events can still reach the pending download.
	 */
	public DownloadManager downloadManager;

	/**
	 * Callback for downloads made through the OkHttp download manager.
	 *
	 */
	public final class CoolerDownloadCallback implements DownloadCallback
	{
		CoolerDownloadCallback()
		{
		}

		@Override public void onStart(final int downloadId, final long totalBytes)
		{
		}

		/**
		 * Only logs. The retry count and interval come from the request built in doInBackground.
		 */
		@Override public void onRetry(final int downloadId)
		{
			LogUtils.d(TAG, "retry downloadId: " + downloadId);
		}

		/**
		 * Moves the finished file into the app's external Downloads directory under
		 * getDownloadFileName, then leaves extraction and final bookkeeping to ExtractionTask.
		 */
		@Override public void onSuccess(final int downloadId, final String filePath)
		{
			final File file = new File(filePath);

			final File newFile = new File(service.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + getDownloadFileName());
			// The rename result is not checked here. If the new file does not exist,
			// ExtractionTask reports failure code 1.
			MIBUtils.renameFile(file, newFile);

			DownloadedFileInfo info = new DownloadedFileInfo(downloadId, newFile.getPath());
			new ExtractionTask().execute(info);


		}

		/**
		 * Reports the status code from the manager as the failure code. ExtractionTask never runs
		 * for this download.
		 */
		@Override public void onFailure(final int downloadId, final int statusCode, final String errMsg)
		{
			downloadManager.cancel(downloadId);
			service.onIssueDownloadFailed(issueUrl, statusCode);
			unregisterFromEventBus();
		}

		@SuppressLint("onProgress")
		@Override
		public void onProgress(final int downloadId, final long bytesDownloaded, final long totalBytes)
		{
			// Forwards raw byte counts. In this path there is no delta bookkeeping like the
			// listeners do.
			service.onIssueProgress(issueUrl, bytesDownloaded, totalBytes);
		}
	}

	/**
	 * Carries the OkHttp id and the renamed file path into ExtractionTask.
	 */
	public final class DownloadedFileInfo
	{
		public int downloadId;
		public String filePath;

		public DownloadedFileInfo(int downloadId, String filePath){
			this.downloadId = downloadId;
			this.filePath = filePath;

		}

	}

	/**
	 * Returned by ExtractionTask only on success; null stands for a failure that has already been
	 * reported.
	 */
	public final class ExtractionResult
	{
		public int downloadId;
		public String filePath;

		public ExtractionResult(int downloadId, String filePath){
			this.downloadId = downloadId;
			this.filePath = filePath;

		}

	}

	/**
	 * Does the same per-type extraction as the polling path, but stops the download through the
	 * OkHttp manager instead of the system one.
	 */
	public final class ExtractionTask extends AsyncTask<DownloadedFileInfo, Void, ExtractionResult>
	{


		ExtractionTask() {

		}

		@Override
		public ExtractionResult doInBackground(DownloadedFileInfo... downloadedFileInfo) {

			// Only the first argument is read.
			int downloadId = downloadedFileInfo[0].downloadId;
			String filePath = downloadedFileInfo[0].filePath;

			final File file = new File(filePath);

			if (file.exists() == false)
			{
				downloadManager.cancel(downloadId);
				service.onIssueDownloadFailed(issueUrl, 1);
				return null;
			}
			// PDF: the file is copied to downloadDir/data. On API 21 and above it is also unpacked
			// by PDFContentUnziper, while older systems keep only the copy.
			if(fileType.equals("pdf")) {

				try
				{
					service.onIssueExactionStarted(issueUrl);
					final String destinationDataZip = downloadDir + "/data";
					final File dataZip = new File(destinationDataZip);

					org.apache.commons.io.FileUtils.copyFile(file, dataZip);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						PDFContentUnziper pdfContentUnziper = new PDFContentUnziper(destinationDataZip, service.getApplicationContext());
						pdfContentUnziper.unZipPDF(downloadDir);
					}

				}
				catch (IOException ioEx)
				{
					LogUtils.w(TAG, "Issue extraction failed", ioEx);
					downloadManager.cancel(downloadId);
					org.apache.commons.io.FileUtils.deleteQuietly(new File(downloadDir));
					service.onIssueDownloadFailed(issueUrl, 5);
					return null;
				}
			}
			else if(fileType.equals("video")){

				// Video: only copied to downloadDir/data, with no unpacking.
				final String destinationDataZip = downloadDir + "/data";
				service.onIssueExactionStarted(issueUrl);
				try {
					org.apache.commons.io.FileUtils.copyFile(file, new File(destinationDataZip));
				} catch (IOException e) {
					LogUtils.w(TAG, "Issue extraction failed", e);
					downloadManager.cancel(downloadId);
					org.apache.commons.io.FileUtils.deleteQuietly(new File(downloadDir));
					service.onIssueDownloadFailed(issueUrl, 5);
					return null;
				}

			}
			else if(fileType.equals("grid"))
			{
				try
				{
					service.onIssueExactionStarted(issueUrl);
					// Grid archives are extracted without creating vertical markers.
					ArchiveEntryExtractor.extract(file, downloadDir,
							service.getApplicationContext(),
							includeVerticals, includeAssets, includeVideo, maxDepth);
				}
				catch (InterruptedException intEx)
				{
					// An interrupt during extraction counts as a cancel, so failureCode is
					// reported instead of 5.
					LogUtils.w(TAG, "Issue extraction canceled", intEx);
					downloadManager.cancel(downloadId);
					org.apache.commons.io.FileUtils.deleteQuietly(new File(downloadDir));
					service.onIssueDownloadFailed(issueUrl, failureCode);
					return null;
				}
				catch (ArchiveException | IOException ex)
				{
					LogUtils.w(TAG, "Issue extraction failed", ex);
					downloadManager.cancel(downloadId);
					org.apache.commons.io.FileUtils.deleteQuietly(new File(downloadDir));
					service.onIssueDownloadFailed(issueUrl, 5);
					return null;
				}
			}
			else
			{
				try
				{
					service.onIssueExactionStarted(issueUrl);
					ArchiveEntryExtractor.extract(file, downloadDir,
							service.getApplicationContext(),
							includeVerticals, includeAssets, includeVideo, maxDepth);

					// Each subdirectory found under "verticals" after extraction is passed to the
					// service to get a download marker.
					final File verticalDir = new File(downloadDir, "verticals");
					final File[] verticals = verticalDir.listFiles(new DirectoryFileFilter());

					MIBDownloadService.createVerticalDownloadMarkers(verticals);
				}
				catch (InterruptedException intEx)
				{
					LogUtils.w(TAG, "Issue extraction canceled", intEx);
					downloadManager.cancel(downloadId);
					org.apache.commons.io.FileUtils.deleteQuietly(new File(downloadDir));
					service.onIssueDownloadFailed(issueUrl, failureCode);
					return null;
				}
				catch (ArchiveException | IOException ex)
				{
					LogUtils.w(TAG, "Issue extraction failed", ex);
					downloadManager.cancel(downloadId);
					org.apache.commons.io.FileUtils.deleteQuietly(new File(downloadDir));
					service.onIssueDownloadFailed(issueUrl, 5);
					return null;
				}
			}


			// The path is kept so onPostExecute can delete the downloaded file once extraction is
			// done.
			return new ExtractionResult(downloadId, filePath);

		}

		@Override
		public void onPostExecute(ExtractionResult result) {
			super.onPostExecute(result);
			// Unregistering comes before the null check, so failed extractions also drop the
			// subscription.
			unregisterFromEventBus();

			// A null result means the failure was already reported
			if (result == null) {
				return;
			}

			// The downloaded file is deleted only after onIssueDownloaded. The extracted content
			// in downloadDir stays.
			service.removeIssueDownload(issueUrl);

			downloadManager.cancel(result.downloadId);
			service.onIssueDownloaded(issueUrl);
			FileUtils.deleteQuietly(new File(result.filePath));

			CancelDownloadSingleton.getInstance().setShowArchiveButton(1);
			// Removes only the first registry entry equal to the key. The key is built the same
			// way as in cancelKey.
			if (issueUrl.indexOf("session_token")!= -1) {
				String key = issueUrl.substring(0, issueUrl.indexOf("?"));
				for (Iterator<Map.Entry<String, Integer>> it = CancelDownloadSingleton.getInstance().getArray().entrySet().iterator(); it.hasNext(); ) {
					Map.Entry<String, Integer> entry = it.next();
					if (entry.getKey().equals(key)) {
						it.remove();
						break;
					}
				}
			} else {
				for (Iterator<Map.Entry<String, Integer>> it = CancelDownloadSingleton.getInstance().getArray().entrySet().iterator(); it.hasNext(); ) {
					Map.Entry<String, Integer> entry = it.next();
					if (entry.getKey().equals(issueUrl)) {
						it.remove();
						break;
					}
				}
			}
		}
	}





	/**
	 * Creates a new issue download task.
	 * 
	 * @param theService Service that will launch this task.
	 * @param theIssueUrl Url of the issue to download.
	 * @param theUserAgent User agent for download request.
	 * @param theDownloadDir Download directory.
	 * @param thePriority Priority of the first task.
	 */
	public IssueDownloadTask(final MIBDownloadService theService, final String theIssueUrl,
			final String theUserAgent, final String theDownloadDir, final int thePriority,
			final String theFileType,
			final boolean theIncludeVerticals,
			final boolean theIncludeAssets,
			final boolean theIncludeVideo,
			final int theMaxDepth)
	{
		// Sizes start at -1 (unknown) and failureCode at 4 until a cancel sets another code.
		service = theService;
		issueUrl = theIssueUrl;
		userAgent = theUserAgent;
		downloadDir = theDownloadDir;
		bytesDownloaded = -1;
		totalBytes = -1;
		errorCode = 0;
		priority = thePriority;
		verticalTasks = new HashMap<String, PrioritizedDownloadTask>();
		failureCode = 4;
		fileType = theFileType;
		includeVerticals = theIncludeVerticals;
		includeAssets = theIncludeAssets;
		includeVideo = theIncludeVideo;
		maxDepth = theMaxDepth;
		// Registration comes last and lets onEventMainThread receive CancelDownloadMibEvent. The
		// JSON constructor does not register.
		EventBus.getDefault().register(this);
	}

	/**
	 * Creates a new issue download task from the given JSON.
	 * 
	 * @param theService Service that will launch this task.
	 * @param json JSON representing this task.
	 * @throws JSONException if unable to parse JSON.
	 */
	public IssueDownloadTask(final MIBDownloadService theService, final JSONObject json)
		throws JSONException
	{
		// Reads the keys toJson writes. Missing required keys throw JSONException, and optional
		// ones fall back to false or 0.
		service = theService;
		issueUrl = json.getString("issue_url");
		userAgent = json.getString("user_agent");
		downloadDir = json.getString("download_dir");

		JSONObject progress = json.getJSONObject("progress");
		bytesDownloaded = progress.getLong("progress");
		totalBytes = progress.getLong("total");
		errorCode = 0;
		priority = json.getInt("priority");
		verticalTasks = new HashMap<String, PrioritizedDownloadTask>();
		failureCode = 4;
		// The field initializer has already set "mib", so a missing "file_type" keeps that type.
		fileType = json.optString("file_type", fileType);
		includeVerticals = json.optBoolean("include_verticals");
		includeAssets = json.optBoolean("include_assets");
		includeVideo = json.optBoolean("include_video");
		maxDepth = json.optInt("max_depth");
	}

	/**
	 * Cancels this task with the given failure code.
	 * 
	 * @param mayInterruptIfRunning True if the thread executing this task should be interrupted;
	 * otherwise, in-progress tasks are allowed to complete.
	 * @param code Failure code to return on cancel.
	 * @return False if the task could not be cancelled, typically because it has already completed
	 * normally; true otherwise.
	 * @see android.os.AsyncTask#cancel(boolean)
	 */
	public boolean cancelWithCode(final boolean mayInterruptIfRunning, final int code)
	{
		// The code is stored before cancelling, so any isCancelled check in doInBackground that
		// fires after this reports the new code.
		failureCode = code;
		return cancel(mayInterruptIfRunning);
	}

	/**
	 * The key of this download in the cancel registry: tokenised URLs are registered under the
	 * part before "?", matching the key that cancel events and the extraction cleanup use.
	 */
	private String cancelKey()
	{
		// For example, "a/b.mib?session_token=t" gives the key "a/b.mib", while a URL without a
		// token is its own key.
		return issueUrl.indexOf("session_token") != -1 ? issueUrl.substring(0, issueUrl.indexOf("?")) : issueUrl;
	}

	private void unregisterFromEventBus()
	{
		// The check makes repeated calls harmless. onFailure, ExtractionTask, onCancelled,
		// onPostExecute and the cancel event can each reach this.
		if (EventBus.getDefault().isRegistered(this))
		{
			EventBus.getDefault().unregister(this);
		}
	}

	/**
	 * Gets the filename for the download.
	 * 
	 * @return Filename for the temporary download file.
	 */
	public String getDownloadFileName()
	{
		// The same URL always gives the same name, so the rename target and the system download
		// destination can be predicted. hashCode can be negative, as in ".download_-42.mib".
		if(fileType != null && fileType.equals("pdf"))
			return ".download_" + issueUrl.hashCode() + ".pdf";
		else if(fileType != null && fileType.equals("video"))
			return ".download_" + issueUrl.hashCode() + ".mp4";
		else if(fileType != null && fileType.equals("grid"))
			return ".download_" + issueUrl.hashCode() + ".grid";
		else
			return ".download_" + issueUrl.hashCode() + ".mib";
	}

	/**
	 * Converts this task to a JSON representation.
	 * 
	 * @return JSON representation of this task.
	 */
	public JSONObject toJson()
	{
		try
		{
			// The keys mirror the JSON constructor. On failure this logs and returns null, so
			// callers must handle a null result.
			return new JSONObject()
				.put("issue_url", issueUrl)
				.put("user_agent", userAgent)
				.put("download_dir", downloadDir)
				.put("progress", new JSONObject()
				                 .put("progress", bytesDownloaded)
					             .put("total", totalBytes))
				.put("priority", priority)
				.put("file_type", fileType)
				.put("include_verticals", includeVerticals)
				.put("include_assets", includeAssets)
				.put("include_video", includeVideo)
				.put("max_depth", maxDepth);
		}
		catch (JSONException jsonEx)
		{
			LogUtils.e(TAG, "Unable to save state", jsonEx);
			return null;
		}
	}

	/**
	 * Sets the priority of the download.
	 * 
	 * @param newPriority New priority of the download.
	 */
	public void setPriority(final int newPriority)
	{
		// Changes only tasks whose priority differs. Verticals that are done or cancelled are
		// skipped.
		priority = newPriority;
		if (metadataTask != null && metadataTask.getPriority() != newPriority)
		{
			metadataTask.setPriority(priority);
		}
		for (final PrioritizedDownloadTask vertical: verticalTasks.values())
		{
			if (vertical.isDone() == false
			&& vertical.isCancelled() == false
			&& vertical.getPriority() != newPriority)
			{
				vertical.setPriority(priority);
			}
		}
	}

	@Override
	public Void doInBackground(final Void... arg0)
	{
		// Starts with no permits. Each listener releases once when its download ends, so the
		// thread waits for one release for metadata and then N releases for N verticals.
		final Semaphore downloadLock = new Semaphore(0);

		if (isCancelled())
		{
			service.onIssueDownloadFailed(issueUrl, failureCode);
			return null;
		}

		// show in download surface
		service.onIssueProgress(issueUrl, 0, -1);


		if(service.isProgressiveDownloadAllowed() && service.isIssueProgressive(issueUrl, userAgent))
		{
			IssueDirectory directory = service.getIssueDirectory(issueUrl, userAgent);
			if (directory == null)
			{
				LogUtils.e(TAG, "Directory is null");
				service.onIssueDownloadFailed(issueUrl, 3);
				return null;
			}

			// Total = issue XML + metadata zip (or, without a zip, vertical XMLs and thumbnails) +
			// all vertical assets. For example, 10 + 200 + 50 + 40 = 300.
			long downloadSize = 0;

			downloadSize += directory.mIssueXml.getSize();
			if (directory.mMetadataZip != null)
			{
				downloadSize += directory.mMetadataZip.getSize();
			}
			else
			{
				for (final ExtendedZipEntry vertical: directory.mVerticalXmls.values())
				{
					downloadSize += vertical.getSize();
				}

				for (final ExtendedZipEntry thumbnail: directory.mThumbnails)
				{
					downloadSize += thumbnail.getSize();
				}
			}

			for (final ArrayList<ExtendedZipEntry> verticalAssets: directory.mVerticalAssets.values())
			{
				for (final ExtendedZipEntry verticalAsset : verticalAssets)
				{
					downloadSize += verticalAsset.getSize();
				}
			}

			// A restored task with a saved total must match the recomputed size, or it fails with
			// code 5. A fresh task starts counting at 0 of that size.
			if (totalBytes != -1)
			{
				if(totalBytes != downloadSize){
					// error
					service.onIssueDownloadFailed(issueUrl, 5);
					return null;
				}
			} else {
				bytesDownloaded = 0;
				totalBytes = downloadSize;
			}


			final String path = Environment.getExternalStorageDirectory().getAbsolutePath();

			// Only the bytes still missing must fit. For example, a total of 300 with 120
			// downloaded needs 180.
			if (MIBDownloadService.isSpaceAvailable(path, (totalBytes - bytesDownloaded) ) == false)
			{
				service.onIssueDownloadFailed(issueUrl,	11);
				return null;
			}

			if (isCancelled())
			{
				service.onIssueDownloadFailed(issueUrl, failureCode);
				return null;
			}

			service.onIssueProgress(issueUrl, bytesDownloaded, totalBytes);

			// Check if metadata download is needed
			if (MIBDownloadService.isMetadataDownloaded(downloadDir, includeVerticals,
					includeAssets, includeVideo, maxDepth) == false) {
				// Metadata archive not downloaded
				metadataTask = service.downloadMetadata(issueUrl, userAgent, downloadDir,
						new IssueDownloadListener(downloadLock), priority,
							includeVerticals, includeAssets, includeVideo, maxDepth);

				try {
					// Blocks until the listener releases, which happens on completion or on a
					// failure that is no longer retried.
					downloadLock.acquire();
				} catch (InterruptedException intEx) {
					LogUtils.e(TAG, "Issue download interrupted", intEx);
					metadataTask.cancel(false);

					service.onIssueDownloadFailed(issueUrl, failureCode);
					service.stopSelf();

					return null;
				}

				if (errorCode != 0) {
					service.onIssueDownloadFailed(issueUrl, errorCode);
					return null;
				}


				// Cleared so setPriority stops touching a finished task.
				metadataTask = null;
			}


			// Create vertical download tasks
			if (isCancelled()) {
				service.onIssueDownloadFailed(issueUrl, failureCode);
				return null;
			} else {

				// This flag combination takes vertical links from IssueXmlParser's list. Otherwise
				// they are parsed from issue.xml in downloadDir.
				if (includeVerticals && includeAssets && includeVideo == false && maxDepth > 0) {
					for (int iVertical = 0; iVertical < IssueXmlParser.getVerticalLinks().size(); iVertical++) {
						String vertical = (String) IssueXmlParser.getVerticalLinks().get(iVertical);
						// The argument after priority is size minus index, so three links get 3, 2
						// and 1 in list order.
						verticalTasks.put(vertical, service.downloadVertical(issueUrl, userAgent,
								downloadDir, vertical, new IssueDownloadListener(downloadLock, vertical),
								priority, IssueXmlParser.getVerticalLinks().size() - iVertical,
								includeVerticals, includeAssets, includeVideo, maxDepth));
					}

					try {
						// Waits for one release per vertical. With no links it returns at once.
						downloadLock.acquire(IssueXmlParser.getVerticalLinks().size());
					} catch (InterruptedException intEx) {
						LogUtils.w(TAG, "Issue download interrupted", intEx);
						for (final PrioritizedDownloadTask vertical : verticalTasks.values()) {
							vertical.cancel(false);
						}

						service.onIssueDownloadFailed(issueUrl, failureCode);
						service.stopSelf();

						return null;
					}
				}
				else
				{
					// A separator is added only when downloadDir does not already end with one.
					List<String> verticalLinks = MIBDownloadService.getVerticalLinks(
							new File(downloadDir +
									(downloadDir.endsWith(File.separator)
											? ""
											: File.separator) +
									"issue.xml"), true);
					for (int iVertical = 0; iVertical < verticalLinks.size(); iVertical++) {
						String vertical = verticalLinks.get(iVertical);
						verticalTasks.put(vertical, service.downloadVertical(issueUrl, userAgent,
								downloadDir, vertical, new IssueDownloadListener(downloadLock, vertical),
								priority, verticalLinks.size() - iVertical, includeVerticals,
									includeAssets, includeVideo, maxDepth));
					}

					try {
						downloadLock.acquire(verticalLinks.size());
					} catch (InterruptedException intEx) {
						LogUtils.w(TAG, "Issue download interrupted", intEx);
						for (final PrioritizedDownloadTask vertical : verticalTasks.values()) {
							vertical.cancel(false);
						}

						service.onIssueDownloadFailed(issueUrl, failureCode);
						service.stopSelf();

						return null;
					}
				}

				// errorCode holds the code from whichever listener gave up last, if any did.
				if (errorCode != 0)
				{
					service.onIssueDownloadFailed(issueUrl, errorCode);
				}
				else
				{
					UnzipPdfData.UnzipPdfData(service.getApplicationContext(), downloadDir);
					service.onIssueDownloaded(issueUrl);

					// delete list from memory of IssueXmlParser class
					if (includeVerticals && includeAssets && includeVideo == false && maxDepth > 0) {
						// The static list is cleared only when it was the source of the links.
						IssueXmlParser.clearVerticalList();
					}
				}
			}
		}
		else
		{
			if (isCancelled())
			{
				service.onIssueDownloadFailed(issueUrl, failureCode);
				return null;
			}
			
			// Every device except a Kindle on Lollipop uses the system DownloadManager.
			if(!MIBUtils.isKindle() || !MIBUtils.isVersionLollipop()) {
				// The download id is kept per URL, so a restarted task resumes polling an existing
				// download instead of enqueuing the URL again.
				SharedPreferences sharedPref = service.getSharedPreferences("IssueDownloadTask.downloadIds", Context.MODE_PRIVATE);
				long downloadId = sharedPref.getLong(issueUrl, -1);

				android.app.DownloadManager mgr = (android.app.DownloadManager) service.getSystemService(Context.DOWNLOAD_SERVICE);
				if (downloadId == -1) {

					// Tokenised URLs go into the CancelDownloadManagerTask registry, and the full
					// URL is removed again after a successful extraction.
					if (issueUrl.indexOf("session_token") != -1) {
						CancelDownloadManagerTask.getInstance().addToArray(issueUrl);
					}

					android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(
							Uri.parse(issueUrl));

					// Hidden from notifications and the downloads UI, and written to the app's
					// external Downloads directory under getDownloadFileName.
					request.addRequestHeader("User-agent", userAgent)
							.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_HIDDEN)
							.setVisibleInDownloadsUi(false).setDestinationInExternalFilesDir(
							service,
							Environment.DIRECTORY_DOWNLOADS,
							getDownloadFileName());

					downloadId = mgr.enqueue(request);

					sharedPref.edit().putLong(issueUrl, downloadId).apply();
				}

				android.app.DownloadManager.Query q = new android.app.DownloadManager.Query();
				q.setFilterById(downloadId);

				boolean downloading = true;
				boolean error = false;
				String filePath = null;
				int reason = 0;
				int status = android.app.DownloadManager.STATUS_PENDING;

				// Each pass first acts on the status from the previous query, then queries and
				// sleeps. The loop ends only by returning after a terminal status or by
				// cancellation.
				do {
					if (downloading == false) {
						// The stored id is dropped once the download has ended, whether it
						// succeeded or failed.
						sharedPref.edit().remove(issueUrl).apply();

						if (error) {
							mgr.remove(downloadId);
							int failure;
							// Maps system failure reasons to the app's codes, with unknown reasons
							// becoming 1. For example, ERROR_INSUFFICIENT_SPACE becomes 11, the
							// same code the progressive space check reports.
							switch (reason) {
								case android.app.DownloadManager.ERROR_CANNOT_RESUME:
									failure = 13;
									break;
								case android.app.DownloadManager.ERROR_DEVICE_NOT_FOUND:
									failure = 12;
									break;
								case android.app.DownloadManager.ERROR_FILE_ALREADY_EXISTS:
									failure = 14;
									break;
								case android.app.DownloadManager.ERROR_TOO_MANY_REDIRECTS:
									failure = 10;
									break;
								case android.app.DownloadManager.ERROR_HTTP_DATA_ERROR:
									failure = 9;
									break;
								case android.app.DownloadManager.ERROR_INSUFFICIENT_SPACE:
									failure = 11;
									break;
								case android.app.DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
									failure = 8;
									break;
								default:
									failure = 1;
									break;
							}
							service.onIssueDownloadFailed(issueUrl, failure);
							return null;
						}
						// The path stays null when no cursor row or local URI was returned.
						if (filePath == null) {
							mgr.remove(downloadId);
							service.onIssueDownloadFailed(issueUrl, 1);
							return null;
						}
						final File file = new File(filePath);
						if (file.exists() == false)
						{
							mgr.remove(downloadId);
							service.onIssueDownloadFailed(issueUrl, 1);
							return null;
						}


						// Same branches as ExtractionTask, but the system download is removed
						// instead of cancelling an OkHttp download.
						if (fileType.equals("pdf")) {

							try {
								service.onIssueExactionStarted(issueUrl);
								final String destinationDataZip = downloadDir + "/data";
								final File dataZip = new File(destinationDataZip);

								FileUtils.copyFile(file, dataZip);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
									PDFContentUnziper pdfContentUnziper = new PDFContentUnziper(destinationDataZip, service.getApplicationContext());
									pdfContentUnziper.unZipPDF(downloadDir);
								}

							} catch (IOException ioEx) {
								LogUtils.w(TAG, "Issue extraction failed", ioEx);
								mgr.remove(downloadId);
								org.apache.commons.io.FileUtils.deleteQuietly(new File(downloadDir));
								service.onIssueDownloadFailed(issueUrl, 5);
								return null;
							}
						} else if (fileType.equals("video")) {

							final String destinationDataZip = downloadDir + "/data";
							service.onIssueExactionStarted(issueUrl);
							try {
								org.apache.commons.io.FileUtils.copyFile(file, new File(destinationDataZip));
							} catch (IOException e) {
								LogUtils.w(TAG, "Issue extraction failed", e);
								mgr.remove(downloadId);
								org.apache.commons.io.FileUtils.deleteQuietly(new File(downloadDir));
								service.onIssueDownloadFailed(issueUrl, 5);
								return null;
							}

						} else if (fileType.equals("grid")) {

							try {
								service.onIssueExactionStarted(issueUrl);
								ArchiveEntryExtractor.extract(file, downloadDir,
										service.getApplicationContext(),
										includeVerticals, includeAssets, includeVideo, maxDepth);
							} catch (InterruptedException intEx) {
								LogUtils.w(TAG, "Issue extraction canceled", intEx);
								mgr.remove(downloadId);
								org.apache.commons.io.FileUtils.deleteQuietly(new File(downloadDir));
								service.onIssueDownloadFailed(issueUrl, failureCode);
								return null;
							} catch (ArchiveException | IOException ex) {
								LogUtils.w(TAG, "Issue extraction failed", ex);
								mgr.remove(downloadId);
								org.apache.commons.io.FileUtils.deleteQuietly(new File(downloadDir));
								service.onIssueDownloadFailed(issueUrl, 5);
								return null;
							}
						} else {
							try {
								service.onIssueExactionStarted(issueUrl);
								ArchiveEntryExtractor.extract(file, downloadDir,
										service.getApplicationContext(), includeVerticals,
										includeAssets, includeVideo, maxDepth);

								final File verticalDir = new File(downloadDir, "verticals");
								final File[] verticals = verticalDir.listFiles(new DirectoryFileFilter());

								MIBDownloadService.createVerticalDownloadMarkers(verticals);


							} catch (InterruptedException intEx) {
								LogUtils.w(TAG, "Issue extraction canceled", intEx);
								mgr.remove(downloadId);
								org.apache.commons.io.FileUtils.deleteQuietly(new File(downloadDir));
								service.onIssueDownloadFailed(issueUrl, failureCode);
								return null;
							} catch (ArchiveException | IOException ex) {
								LogUtils.w(TAG, "Issue extraction failed", ex);
								mgr.remove(downloadId);
								org.apache.commons.io.FileUtils.deleteQuietly(new File(downloadDir));
								service.onIssueDownloadFailed(issueUrl, 5);
								return null;
							}
						}
						// For a completed download, removing the entry also deletes its downloaded
						// file, after extraction has used it.
						mgr.remove(downloadId);
						service.onIssueDownloaded(issueUrl);

						// Compares full URLs and removes only the first match.
						if (CancelDownloadManagerTask.getInstance().getArray().size() > 0) {
							for (int i = 0; i < CancelDownloadManagerTask.getInstance().getArray().size(); i++) {
								if (CancelDownloadManagerTask.getInstance().getArray().get(i).equals(issueUrl)) {
									CancelDownloadManagerTask.getInstance().getArray().remove(i);
									break;
								}
							}
						}

						return null;
					}

					// If no row comes back, the values from the last pass stay, and status starts
					// as pending.
					Cursor c = mgr.query(q);
					if (c.moveToFirst()) {
						bytesDownloaded = c.getLong(c.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
						totalBytes = c.getLong(c.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
						status = c.getInt(c.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_STATUS));
						reason = c.getInt(c.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_REASON));

						// Before API 24 the local file name column is read. From API 24 the local
						// URI is turned into a path.
						if (Build.VERSION.SDK_INT < 24)
							filePath = c.getString(c.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_LOCAL_FILENAME));
						else {
							String uriString = c.getString(c.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_LOCAL_URI));

							if (uriString != null) {
								Uri uri = Uri.parse(uriString);
								filePath = new File(uri.getPath()).getAbsolutePath();

							}
						}

					}
					c.close();
					// Paused, pending and running keep the loop going and report progress.
					// Success, failure and any other status end it on the next pass.
					switch (status) {
						case android.app.DownloadManager.STATUS_PAUSED:
						case android.app.DownloadManager.STATUS_PENDING:
						case android.app.DownloadManager.STATUS_RUNNING:
							service.onIssueProgress(issueUrl, bytesDownloaded, totalBytes);

							break;

						case android.app.DownloadManager.STATUS_SUCCESSFUL:
							downloading = false;

							break;

						case android.app.DownloadManager.STATUS_FAILED:
							downloading = false;
							error = true;
							break;

						default:
							downloading = false;
							break;
					}

					try {
						Thread.sleep(500l);
					} catch (InterruptedException intEx) {
						LogUtils.w(TAG, "Issue download interrupted: ", intEx);
						// An interrupt during the sleep cancels with code 4, which ends the loop; a
						// cancel that interrupted it keeps its own code.
						if (!isCancelled()) cancelWithCode(false, 4);
					}
				} while (isCancelled() == false);

				// Only code 6 removes the stored id and the system download. With other codes both
				// are kept, so a later task for the same URL resumes that download.
				if (failureCode == 6) {
					sharedPref.edit().remove(issueUrl).apply();

					mgr.remove(downloadId);
				}
				service.onIssueDownloadFailed(issueUrl, failureCode);
				return null;

			} else {

				// Kindle Lollipop: the download is handed to the OkHttp singleton and
				// doInBackground returns at once. CoolerDownloadCallback carries on from there.
				String userAgentNew = userAgent;
				Context tempContext = service.getApplicationContext();
				downloadManager = DownloadManagerOkHttpSingleTon.getInstance(userAgentNew,
						tempContext).getService();

				// Up to 5 retries, 3 seconds apart, with progress every second at high priority.
				DownloadRequest downloadRequest = new DownloadRequest.Builder()
						.url(issueUrl)
						.retryTime(5)
						.retryInterval(3, TimeUnit.SECONDS)
						.progressInterval(1, TimeUnit.SECONDS)
						.priority(Priority.HIGH)
						.downloadCallback(new CoolerDownloadCallback())
						.build();
				int tempDownloadId = downloadManager.add(downloadRequest);
				// Registered under cancelKey so the cancel event and ExtractionTask can find and
				// remove the entry.
				CancelDownloadSingleton.getInstance().addToArray(cancelKey(), tempDownloadId);


			}
		}
		
		return null;
	}

	@Override
	public void onCancelled(Void result)
	{
		// AsyncTask calls this instead of onPostExecute after a cancel, so the issue is removed
		// from the service here.
		service.removeIssueDownload(issueUrl);
		unregisterFromEventBus();
	}

	/**
	 * Cancels the matching OkHttp download when the user cancels an issue.
	 *
	 * @param event Cancel event.
	 */
	public void onEventMainThread(CancelDownloadMibEvent event)
	{
		// Acts only on Kindle Lollipop with cancel flag 1. Events for other issues are ignored by
		// comparing keys.
		if (MIBUtils.isKindle() && MIBUtils.isVersionLollipop() && event.getCancelTask() == 1)
		{
			if (!cancelKey().equals(event.getIssueUrlKey()))
			{
				return;
			}
			// Takes the OkHttp id out of the registry. Without a matching entry, downloadId keeps
			// its previous value.
			Iterator<Map.Entry<String, Integer>> it = CancelDownloadSingleton.getInstance().getArray().entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry<String, Integer> entry = it.next();
				if (entry.getKey().equals(event.getIssueUrlKey()))
				{
					downloadId = entry.getValue().intValue();
					it.remove();
					break;
				}
			}
			if (downloadManager != null && downloadManager.isDownloading(downloadId))
			{
				downloadManager.cancel(downloadId);
			}
			// Reports code 6 through a notification change rather than onIssueDownloadFailed.
			service.changeNotificationIssueDownloadFailed(issueUrl, 6);
			unregisterFromEventBus();
		}
	}

	@Override
	public void onPostExecute(Void result)
	{
		super.onPostExecute(result);
		// On Kindle Lollipop, removal is left to ExtractionTask, because doInBackground returns
		// before the OkHttp download has finished.
		if (!MIBUtils.isKindle() || !MIBUtils.isVersionLollipop())
		{
			// In the other paths the whole download finished inside doInBackground, so the issue
			// can be removed now.
			service.removeIssueDownload(issueUrl);
		}
		// With no OkHttp download pending, the subscription is no longer needed.
		if (downloadManager == null)
		{
			unregisterFromEventBus();
		}
	}

	/**
	 * Listener for receiving events from metadata and vertical tasks.
	 *
	 */
	public final class IssueDownloadListener implements MIBDownloadService.DownloadListener
	{
		/**
		 * The semaphore is shared with doInBackground. Mode 0 handles metadata and mode 1 handles
		 * a vertical, with key as its link.
		 */
		private final Semaphore semaphore;
		private final int mode;
		private final String key;

		/**
		 * The last progress of the current attempt, so that only differences reach the issue-wide
		 * bytesDownloaded.
		 */
		private long lastBytes = 0;
		private long lastTotal = -1;
		/**
		 * Counts across retries, since the same listener is handed to each new task.
		 */
		private int retryCount;

		/**
		 * Creates a listener handling metadata events.
		 * 
		 * @param sem Semaphore to release when the metadata download ends.
		 */
		IssueDownloadListener(final Semaphore sem)
		{
			semaphore = sem;
			mode = 0;
			key = null;
		}

		/**
		 * Creates a listener handling vertical events.
		 * 
		 * @param sem Semaphore to release when the vertical download ends.
		 * @param theKey Key of the vertical on whose events the instance is listening.
		 */
		IssueDownloadListener(final Semaphore sem, final String theKey)
		{
			semaphore = sem;
			mode = 1;
			key = theKey;
		}
		
		@Override
		public void onProgress(final String theKey, final long bytes, final long total)
		{
			// Repeated values and progress after a cancel are ignored.
			if (bytes == lastBytes || isCancelled())
			{
				return;
			}

			// A smaller count means the transfer restarted. For example, after 400 a report of 100
			// withdraws the 400 and then adds 100.
			if (bytes < lastBytes)
			{
				bytesDownloaded -= lastBytes;
				lastBytes = 0;
			}
			
			// Adds only the growth. For example, going from 100 to 250 adds 150.
			bytesDownloaded += bytes - lastBytes;
			service.onIssueProgress(issueUrl, bytesDownloaded, totalBytes);

			lastBytes = bytes;
			lastTotal = total;
		}
		
		@Override
		public void onFailed(final String theKey, final int error)
		{
			// Withdraws the bytes this attempt had added to the issue total.
			bytesDownloaded -= lastBytes;

			// retry up to five times on failure code 2
			if (error == 2 && retryCount < 5)
			{
				++retryCount;

				// Retries start a new task with this same listener. After five retries, or on any
				// code other than 2, the error is stored and the waiting thread is released.
				if (mode == 0)
				{
					metadataTask = service.downloadMetadata(issueUrl, userAgent, downloadDir,
							this, priority, includeVerticals, includeAssets, includeVideo, maxDepth);
				}
				else if (mode == 1)
				{
					verticalTasks.put(key, service.downloadVertical(issueUrl, userAgent,
							downloadDir, key, this, priority, includeVerticals, includeAssets,
							includeVideo, maxDepth));
				}
			}
			else
			{
				errorCode = error;
				semaphore.release();
			}
		}
		
		@Override
		public void onComplete(final String theKey)
		{
			// Releases even when cancelled, so the waiting thread is not left blocked.
			if (isCancelled() == true)
			{
				semaphore.release();
				return;
			}

			// Tops the count up to the reported total. For example, a total of 500 with 450 last
			// reported adds 50.
			if (lastTotal != -1 && lastBytes != lastTotal)
			{
				bytesDownloaded += lastTotal - lastBytes;
				service.onIssueProgress(issueUrl, bytesDownloaded, totalBytes);
			}
			
			semaphore.release();
		}
	}

}
