/*
 * Shows a URL, local HTML file or PDF in a full-window WebView and offers back, forward, reload,
 * share and open-in-browser menu actions. Callers build the extras with one of the createBundle
 * overloads, and onCreate reads them once into the flag fields that decide how the content is
 * loaded and whether the menu is built. The anonymous WebViewClient keeps isLoading current
 * through setLoading, and the reload item reads it to either stop or reload. WebView history
 * survives recreation through saveState and restoreState, so onCreate loads a URL only on a first
 * start.
 */
package com.alvavex.svenbenny.mibkit.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.utils.AlvaVexDownloadFileUtils;
import com.alvavex.svenbenny.mibkit.utils.AlvavexWebViewClient;

import java.io.File;

/**
 * JavaScript is switched on in onCreate for every page, because the bundled PDF viewer and the
 * AndroidPDF bridge need it.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebViewActivity extends Activity {

	/**
	 * Extra keys shared by the createBundle overloads and onCreate; an absent boolean key reads as
	 * false and MIB_ASSETS_PATH reads as null.
	 */
	public static final String URL = "url";
	public static final String ALLOW_SHARE = "allow_share";
	public static final String ALLOW_EXTERNAL = "allow_external";
	public static final String IS_HTML = "html";
	public static final String IS_PDF = "is_pdf";
	public static final String MIB_ASSETS_PATH = "mib_assets_path";
	private boolean isHtml = false;
	/**
	 * Set only when the IS_PDF extra is present, so bundles from the two shorter overloads leave
	 * it false.
	 */
	private boolean isPDF;
	private boolean allowExternal;
	private boolean allowShare;
	private WebView mWebView;
	/**
	 * True between a page start and a finish seen by the WebViewClient; onOptionsItemSelected uses
	 * it to choose stop or reload.
	 */
	private boolean isLoading;
	/**
	 * Always the URL the activity was started with, never the page currently shown; sharing uses
	 * it, and the external browser falls back to it.
	 */
	private String mShareUrl = null;
	private String mMibAssetsPath = null;

	/**
	 * creates a bundle for this activity
	 * 
	 * @param url				- A string containing the URL to the article
	 * @param allowExternal		- flag signifying whether an external browser should be allowed
	 * @param allowShare		- flag signifying whether the URL can be shared
	 * @return 					- the bundle to pass to the activity
	 */
	public static Bundle createBundle(String url, boolean allowExternal, boolean allowShare) {
		Bundle bundle = new Bundle();
		bundle.putString(WebViewActivity.URL, url);
		bundle.putBoolean(WebViewActivity.ALLOW_EXTERNAL, allowExternal);
		bundle.putBoolean(WebViewActivity.ALLOW_SHARE, allowShare);
		return bundle;
	}

	/**
	 * creates a bundle for this activity
	 * 
	 * @param url				- A string containing the URL to the article
	 * @param allowExternal		- flag signifying whether an external browser should be allowed
	 * @param allowShare		- flag signifying whether the URL can be shared
	 * @param isHtml			- flag whether calling html page (if true, disable toolbar features)
	 * @return					- the bundle to pass to the activity
	 */
	public static Bundle createBundle(String url, boolean allowExternal, boolean allowShare, boolean isHtml) {
		// Same as the three-argument overload plus IS_HTML, which makes onCreate resolve non-HTTP
		// URLs as local files and suppresses the options menu.
		Bundle bundle = new Bundle();
		bundle.putString(WebViewActivity.URL, url);
		bundle.putBoolean(WebViewActivity.ALLOW_EXTERNAL, allowExternal);
		bundle.putBoolean(WebViewActivity.ALLOW_SHARE, allowShare);
		bundle.putBoolean(WebViewActivity.IS_HTML, isHtml);
		return bundle;
	}

	/**
	 * creates a bundle for this activity
	 *
	 * @param url					- A string containing the URL to the article
	 * @param allowExternal			- flag signifying whether an external browser should be allowed
	 * @param allowShare			- flag signifying whether the URL can be shared
	 * @param isHtml				- flag whether calling html page (if true, disable toolbar features)
	 * @param isPDF					- flag whether the URL points to a PDF
	 * @param mMibAssetsPath		- path of the MIB assets a remote PDF is downloaded to
	 * @return					-	the bundle to pass to the activity
	 */
	public static Bundle createBundle(String url, boolean allowExternal, boolean allowShare, boolean isHtml, boolean isPDF, String mMibAssetsPath) {
		// Only this overload sets IS_PDF and the assets path; a remote PDF is downloaded only when
		// both are given.
		Bundle bundle = new Bundle();
		bundle.putString(WebViewActivity.URL, url);
		bundle.putBoolean(WebViewActivity.ALLOW_EXTERNAL, allowExternal);
		bundle.putBoolean(WebViewActivity.ALLOW_SHARE, allowShare);
		bundle.putBoolean(WebViewActivity.IS_HTML, isHtml);
		bundle.putBoolean(WebViewActivity.IS_PDF, isPDF);
		bundle.putString(WebViewActivity.MIB_ASSETS_PATH, mMibAssetsPath);
		return bundle;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

        setTheme(android.R.style.Theme_DeviceDefault);
        setTitle(null);

		// Lets a touch outside the window close the activity when it is shown as a dialog.
		setFinishOnTouchOutside(true);

		final Intent intent = getIntent();
		final Bundle extras = intent.getExtras();

		// The extras must carry a non-null URL, because it is parsed and tested below without a
		// null check.
		final String url = extras.getString(URL);
		allowExternal = extras.getBoolean(ALLOW_EXTERNAL);
		allowShare = extras.getBoolean(ALLOW_SHARE);
		isHtml = extras.getBoolean(IS_HTML);
		mShareUrl = url;
		mMibAssetsPath = extras.getString(MIB_ASSETS_PATH);
		if(intent.hasExtra(IS_PDF)) {
			isPDF = extras.getBoolean(IS_PDF);
		}

		setContentView(R.layout.webview_dialog);

		mWebView = (WebView) findViewById(R.id.webview_dialog_webview);
		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.webview_dialog_loading_progress);
		// The client reports page starts and finishes into isLoading and hides the progress bar
		// once the first page has loaded.
		mWebView.setWebViewClient(new AlvavexWebViewClient(this, 0, -1, null) {
			final ProgressBar pb = progressBar;
			// Set to 1 by a page start and to 2 by a URL override, so only a finish that follows a
			// start without an override in between hides the bar and clears isLoading.
			public int pageState;
			@Override
			public final void onPageFinished(WebView webView, String link) {
				if(pageState == 1) {
					pb.setVisibility(ProgressBar.GONE);
					setLoading(WebViewActivity.this, false);
				}
			}

			@Override
			public final void onPageStarted(WebView webView, String link, Bitmap favico) {
				super.onPageStarted(webView, link, favico);
				pageState = 1;
				setLoading(WebViewActivity.this, true);
			}

			@Override
			public final boolean shouldOverrideUrlLoading(WebView webView, String link) {
				pageState = 2;
				return super.shouldOverrideUrlLoading(webView, link);
			}

		});

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public final void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
				super.onShowCustomView(view, callback);
				// Full-screen custom views such as video are not shown in place; the activity
				// closes and hands the starting URL to whatever app handles ACTION_VIEW.
				finish();
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});

		final WebSettings settings = mWebView.getSettings();
		final Resources resources = getResources();

		// A resource flag lets each app choose whether pages are laid out at their wide viewport
		// width and zoomed out to fit the screen.
		if (resources.getBoolean(R.bool.override_zoom_in_web_activity)) {
			settings.setUseWideViewPort(true);
			settings.setLoadWithOverviewMode(true);
		}

		settings.setJavaScriptEnabled(true);

		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		settings.setSupportZoom(true);
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setAllowFileAccess(true);
		settings.setDomStorageEnabled(true);

		/* check if the url is a link (http/-s/www) - otherwise it's a local file stored on device */
		Uri uri = Uri.parse(url);
		// Compares the text after the last dot with "pdf", so "/sdcard/doc.pdf" matches, while
		// "doc.PDF" and "doc.pdf?x=1" do not.
		if(uri.toString().substring(uri.toString().lastIndexOf(".") + 1).equals("pdf")) {
			// Only non-web PDFs get file URL access and the AndroidPDF bridge; a URI without a
			// scheme, such as a plain file path, counts as non-web here.
			if(!"http".equals(uri.getScheme())
					&& !"https".equals(uri.getScheme())
					&& !"www".equals(uri.getScheme())) {
				settings.setAllowFileAccessFromFileURLs(true);
				settings.setAllowUniversalAccessFromFileURLs(true);
				mWebView.addJavascriptInterface(new WebAppInterface(getApplicationContext()), "AndroidPDF");
			}
		}

		// The PDF flag takes precedence over isHtml; a remote PDF is passed to the download
		// utility and nothing is loaded into the WebView.
		if (isPDF) {
			if(URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
				// On recreation the saved WebView state is restored instead, so the download
				// starts only on a first start.
				if (icicle == null) {
					if(mMibAssetsPath != null) {
						if(url != null) {
							AlvaVexDownloadFileUtils.getInstance().downloadFile(getApplicationContext(), url, mMibAssetsPath, null, null);
						}
					}
				}
			} else {
				settings.setAllowFileAccessFromFileURLs(true);
				settings.setAllowUniversalAccessFromFileURLs(true);
				// A local PDF is opened in the pdf.js viewer bundled in assets, with the file's
				// absolute path passed as the file query parameter.
				File f = new File(url);
				mWebView.loadUrl("file:///android_asset/pdfjs/web/viewer.html?file=" + f.getAbsolutePath());
			}
		} else if (isHtml) {
			if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
				if (icicle == null) {
					mWebView.loadUrl(url);
				}
			} else {
				if (icicle == null) {
					if (url.startsWith("file://")) {
						mWebView.loadUrl(url);
					} else {
						mWebView.loadUrl("file://" + url);
					}
				}
			}
		} else {
			if (icicle == null) {
				mWebView.loadUrl(url);
			}
		}
	}
	
	/**
	 * Exposed to page scripts as AndroidPDF; the bundled PDF viewer reports user actions to it
	 * through getAction.
	 */
	public class WebAppInterface {
		public Context mContext;

		/** Instantiate the interface and set the context */
		public WebAppInterface(Context c) {
			mContext = c;
		}

		/** Handles an action reported by the PDF viewer page */
		@JavascriptInterface
		public void getAction(String action) {
			if(action.equals("singletap")) {
				// JavascriptInterface methods run on a WebView background thread, so the toast is
				// posted to the main thread; any action other than "singletap" is ignored.
				new Handler(Looper.getMainLooper()).post(new SingleTapRunnable());
			}
		}

		class SingleTapRunnable implements Runnable {
			@Override
			public void run() {
				Toast.makeText(mContext, "Start PDF Download", Toast.LENGTH_SHORT).show();
			}
		};
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		// HTML mode gets no menu at all, but true is still returned.
		if(!isHtml) {

			getMenuInflater().inflate(R.menu.base_web_menu, menu);

			final MenuItem backItem = menu.findItem(R.id.web_menu_back_item);
			final MenuItem forwardItem = menu.findItem(R.id.web_menu_forward_item);
			final MenuItem reloadItem = menu.findItem(R.id.web_menu_reload_item);

			// The external-browser and share items change only when their flags are set, so their
			// visibility otherwise comes from the menu resource.
			if (this.allowExternal) {
				MenuItem externalBrowserItem = menu.findItem(R.id.web_menu_external_browser_item);
				if (externalBrowserItem != null) {
					externalBrowserItem.setEnabled(true);
					externalBrowserItem.setVisible(true);
				}
			}

			if (this.allowShare) {
				MenuItem shareUrlItem = menu.findItem(R.id.web_menu_share_item);
				if (shareUrlItem != null) {
					shareUrlItem.setEnabled(true);
					shareUrlItem.setVisible(true);
				}
			}

			if (backItem != null) {
				backItem.setEnabled(true);
			}

			if (forwardItem != null) {
				forwardItem.setEnabled(true);
			}

		}
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the WebView's native resources; mWebView must not be used after this.
		mWebView.destroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		if (item.getItemId() == R.id.web_menu_external_browser_item) {
			// Prefers the page currently shown, so the browser opens where the user has navigated
			// to, not the starting URL.
			String externalUrl = mWebView.getUrl() != null ? mWebView.getUrl() : mShareUrl;
			if (externalUrl != null) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(externalUrl)));
			}
		}
		if(item.getItemId() == R.id.web_menu_share_item) {
			// Shares the starting URL as plain text through a chooser; a null or empty URL does
			// nothing.
			if(mShareUrl != null && !TextUtils.isEmpty(mShareUrl) && mShareUrl.length() > 0) {
				final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing Link");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, mShareUrl);
				startActivity(Intent.createChooser(sharingIntent, "Share URL using..."));
			}
		}
		if(item.getItemId() == R.id.web_menu_back_item){
			mWebView.goBack();
		}
		if(item.getItemId() == R.id.web_menu_forward_item){
			mWebView.goForward();
		}
		if(item.getItemId() == R.id.web_menu_reload_item){
			// The reload item toggles between stop and reload, depending on isLoading.
			if(isLoading)
				mWebView.stopLoading();
			else
				mWebView.reload();
		}
		// Handled items still return the superclass result rather than true.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		mWebView.onPause();
	}

	@Override
	public void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if(mWebView != null) {
			// Restores the back/forward history and current page; this is why onCreate skips
			// loadUrl when a saved state exists.
			mWebView.restoreState(savedInstanceState);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mWebView.onResume();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if(mWebView != null) {
			mWebView.saveState(outState);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Forces the window to full width and height on every start, overriding the size a
		// dialog-style window would get.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	/**
	 * Static so the anonymous WebViewClient can write isLoading on a given instance.
	 */
	public static void setLoading(WebViewActivity webViewActivity, boolean b) {
		webViewActivity.isLoading = b;
	}

}
