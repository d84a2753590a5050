/*
 * Shows a block's HTML text resource in a transparent, JavaScript-enabled WebView loaded straight
 * from the block's URI. Its WebViewClient watches zoom changes and, after a short delay, sets the
 * page body's width to the window's inner width so the text reflows at the new scale. Rapid scale
 * changes collapse into one pending update. Only the URI is parcelled.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class HtmlTextBlock extends AbstractBlockItem
{

    /**
     * Reads the needed Values from a parcel. Used to restore this object from a transportable parcel.
     *
     * @param in The parcel to read from
     */
    private void readFromParcel(Parcel in)
    {
        // Only the URI is stored, matching writeToParcel.
        mUri = in.readParcelable(Uri.class.getClassLoader());
    }


    public static final Parcelable.Creator<HtmlTextBlock> CREATOR = new Parcelable
            .Creator<HtmlTextBlock>()
    {
        @Override
        public HtmlTextBlock createFromParcel(Parcel in)
        {
            return new HtmlTextBlock(in);
        }


        @Override
        public HtmlTextBlock[] newArray(int size)
        {
            return new HtmlTextBlock[size];
        }
    };

    public HtmlTextBlock()
    {
    }


    /**
     * Returns a view which displays a webview pointing to the html text resource.
     *
     * @param context Context needed for creating the view
     * @return the view displaying the resource of the text resource type
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View getView(Context context)
    {
        // Each call builds a new WebView and keeps no reference to it, so scale tracking lives in
        // its client.
        WebView webView = new WebView(context);
        WebSettings settings = webView.getSettings();
        settings.setAllowFileAccess(true);

        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setAllowUniversalAccessFromFileURLs(true);

        // set the web chrome and the web view client to handle responsibilities
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new ScaleAwareWebViewClient());

        // transparent webview
        webView.setBackgroundColor(0x00000000);
        // Clearing the colour, the drawable and the resource together leaves the view fully
        // transparent, so content behind it shows through.
        webView.setBackground(null);
        webView.setBackgroundResource(0);

        webView.loadUrl(mUri.toString());

        return webView;
    }


    /**
     * This class extends the WebViewClient and listens to scaling changes.
     */
    public final class ScaleAwareWebViewClient extends WebViewClient
    {
        /*
         * Indicates if a event which sets the scale was already passed to the Looper.
         */
        public boolean scalePending = false;

        /*
         * Last received scale value.
         */
        public float lastScale = 0;


        /* (non-Javadoc)
         * @see android.webkit.WebViewClient#onScaleChanged(android.webkit.WebView, float, float)
         */
        @Override
        public final void onScaleChanged(WebView view, float oldScale, final float newScale)
        {

            // Only fire a resize if this webview shows and resize if the scale difference is > 0,01.
            if (view.isShown())
            {
                // allow only one resize message
                if (scalePending)
                {
                    // Any later change that arrives while an update is queued is dropped; the
                    // queued runnable uses the scale captured when it was posted.
                    return;
                }

                // lastScale starts at 0, so the first real change, for example to 1.0, always
                // schedules an update. After that, changes of 0.01 or less are ignored: going from
                // 1.000 to 1.005 does nothing, while going to 1.02 schedules an update.
                if (Math.abs(lastScale - newScale) > 0.01f)
                {
                    @SuppressLint("NewApi")
                    Runnable runnable =
                            new Runnable()
                            {
                                /* (non-Javadoc)
                                 * @see java.lang.Runnable#run()
                                 */
                                @TargetApi(19)
                                @Override
                                public void run()
                                {
                                        /* update the last scale value and fire the resize message */
                                    lastScale = newScale;
                                    // evaluateJavascript needs API 19, hence the TargetApi
                                    // annotation; the script sets the body width in pixels to
                                    // window.innerWidth.
                                    view.evaluateJavascript("javascript:document.body"
                                            + ".style.width=window.innerWidth+'px';", null);
                                    scalePending = false;
                                }
                            };

                    // scalePending takes postDelayed's result, so if the post fails it stays false
                    // and the next scale change tries again. The runnable runs after 100 ms.
                    scalePending = view.postDelayed(runnable, 100);
                }
            }
        }
    }


    /**
     * Constructs a HtmlTextBlock from a parcel.
     *
     * @param in The Parcel to construct from
     */
    private HtmlTextBlock(Parcel in)
    {
        readFromParcel(in);
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeParcelable(mUri, flags);
    }
}
