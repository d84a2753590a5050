/*
 * OkHttp callback for a PDF download. On a successful response it streams the body into the file,
 * closes it, and then starts PdfViewTask with the file path, the pager and the layout to show the
 * PDF. onResponse runs on an OkHttp worker thread.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import es.voghdev.pdfviewpager.library.PDFViewPager;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

/**
 * OkHttp callback that writes the response body to the file and then shows it through PdfViewTask.
 */
public final class PdfDownloadCallback implements Callback {

	@NonNull
	public final File file;

	@NonNull
	public final Context context;

	@Nullable
	public final PDFViewPager pager;

	@Nullable
	public final LinearLayout layout;

	/**
	 * pager and layout may be null; they are passed to PdfViewTask as given.
	 */
	public PdfDownloadCallback(@NonNull File file, @NonNull Context context, PDFViewPager viewPager, LinearLayout rootLayout) {
		this.file = file;
		this.context = context;
		this.pager = viewPager;
		this.layout = rootLayout;
	}

	/**
	 * Failures are ignored: nothing is written and no view is updated.
	 */
	@Override
	public void onFailure(Call call, IOException e) {
	}

	@Override
	public void onResponse(Call call, Response response) throws IOException {
		// The body is written only for a successful status code; other responses are ignored.
		// An exception during the write leaves a partial file and the sink unclosed.
		if (!response.isSuccessful()) {
			// Closing the unused response releases its connection.
			response.close();
			return;
		}
		// The file is written in full before the viewer task starts, so the task reads a complete
		// document.
		BufferedSink sink = Okio.buffer(Okio.sink(file));
		sink.writeAll(response.body().source());
		sink.close();
		// Asynchronous task for generating PDF
		new AlvaVexDownloadFileUtils.PdfViewTask(context, file.getAbsolutePath(), pager, layout).execute();
	}

}
