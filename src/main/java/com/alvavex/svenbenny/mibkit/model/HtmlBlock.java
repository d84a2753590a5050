/*
 * Builds and drives the view for one content block whose URI points either at a PDF or at a web
 * page. getView picks the view from the text after the URI's last dot: "pdf" yields a
 * PDFViewPager, fed by a download for remote URIs, and anything else yields a JavaScript-enabled
 * WebView. The WebView's first URL comes from the saved search value, the login session token or
 * the shared per-block URL list. Touches on the WebView pass through a gesture detector that may
 * post long-press or single-tap events on EventBus. The setters must be called before getView,
 * because it reads them only then; pause, play, refreshView and notifyInView act only once getView
 * has created the WebView.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent;
import com.alvavex.svenbenny.mibkit.utils.ChromeClient;
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences;
import com.alvavex.svenbenny.mibkit.utils.MIBUtils;
import com.alvavex.svenbenny.mibkit.utils.AlvaVexDownloadFileUtils;
import com.alvavex.svenbenny.mibkit.utils.AlvaVexSingletonManager;
import com.alvavex.svenbenny.mibkit.utils.AlvavexWebViewClient;

import de.greenrobot.event.EventBus;

import es.voghdev.pdfviewpager.library.PDFViewPager;

import java.util.HashMap;
import java.util.Map;

public class HtmlBlock extends AbstractBlockItem
{

    /**
     * These are the two values stored in mTransparencyFlag; only TRANSPARENCY_FLAG_BACKGROUND
     * changes anything, making the WebView background fully transparent in getView.
     */
    public static final int TRANSPARENCY_FLAG_BACKGROUND = 1;
    public static final int TRANSPARENCY_FLAG_NONE = 0;
    /**
     * These JavaScript URLs are loaded into the page by notifyInView; the call does nothing unless
     * the page defines the named function.
     */
    public static final String JS_INSIDE = "javascript:onViewEnteredInside(true)";
    public static final String JS_OUTSIDE = "javascript:onViewEnteredOutside(true)";
    public static final String JS_SAFEZONE = "javascript:onViewEnteredSafeZone(true)";
    /**
     * These name the private SharedPreferences file and the key inside it whose string getView
     * loads as a URL in place of the block's own URI.
     */
    private static final String PREFS_PAN_AMERICANO_SEARCH_FILE = "search_file";
    private static final String PREFS_PAN_AMERICANO_SEARCHED_DATA = "searched_data";

    private GestureDetector mGestureDetector;
    private LoginPreferences mLoginPreferences;
    private SharedPreferences mSharedPreferences;
    private boolean mResizeOnRotate;
    private boolean mScalePageToFit;
    private int mTransparencyFlag = TRANSPARENCY_FLAG_NONE;
    /**
     * This is only ever compared with 1. A value of 1 selects the search-value or session-token
     * loading path and enables refreshView; any other value uses the URL list or the plain URI. It
     * is also passed to AlvavexWebViewClient.
     */
    private int mAllowAdditionalParameters = 0;
    /**
     * When true, the touch listener skips its intercept decisions and lets the parent take over
     * gestures again.
     */
    private boolean mBlockTouch = false;
    private WebView mWebView = null;
    private PDFViewPager pdfViewPager = null;
    private String mSearchedValue = null;
    private Activity mActivity = null;
    private String mMibAssetsPath = null;
    /**
     * Together with mBlockId this forms the "blockId-position" key into the singleton URL list; -1
     * means unset and turns that lookup off.
     */
    private int mPosition = -1;
    private String mBlockId = null;



    /**
     * New instances neither scale the page to fit nor resize on rotate; the URI and the other
     * settings come from the setters or from AbstractBlockItem.
     */
    public HtmlBlock()
    {
        mScalePageToFit = false;
        mResizeOnRotate = false;
    }


    /**
     * Reads the needed Values from a parcel. Used to restore this object from a transportable parcel.
     *
     * @param in The parcel to read from
     */
    private void readFromParcel(Parcel in)
    {
        // The read order must match writeToParcel exactly: URI, two flag bytes, transparency flag,
        // additional-parameters flag. The activity, position, block id, assets path and touch
        // blocking are not parcelled, so after a restore they are back at their defaults.
        mUri = in.readParcelable(Uri.class.getClassLoader());
        mScalePageToFit = in.readByte() > 0;
        mResizeOnRotate = in.readByte() > 0;
        mTransparencyFlag = in.readInt();
        mAllowAdditionalParameters = in.readInt();
    }


    public static final Parcelable.Creator<HtmlBlock> CREATOR = new Parcelable
            .Creator<HtmlBlock>()
    {
        @Override
        public HtmlBlock createFromParcel(Parcel in)
        {
            return new HtmlBlock(in);
        }


        @Override
        public HtmlBlock[] newArray(int size)
        {
            return new HtmlBlock[size];
        }
    };


    /**
     * Returns a view which displays a webview pointing to the needed resource.
     *
     * @param context Context needed for creating the view
     * @return the view displaying the resource of the resource type
     */
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    @Override
    public View getView(Context context)
    {
        String uriString = mUri.toString();

        // When an Activity has been set it is used to build the WebView; the PDF viewer always
        // uses the passed context and the path part of the URI.
        if (mActivity != null) {
            if (mUri.toString().substring(
                    mUri.toString().lastIndexOf(".") + 1).equals("pdf")) {

                pdfViewPager = new PDFViewPager(context, mUri.getPath());
            } else {
                mWebView = new WebView(mActivity);
            }
        } else {
            if (mUri.toString().substring(
                    mUri.toString().lastIndexOf(".") + 1).equals("pdf")) {

                pdfViewPager = new PDFViewPager(context, mUri.getPath());
            } else {
                mWebView = new WebView(context);
            }
        }

        // The preferences are read on every call, so a search value saved after an earlier getView
        // takes effect on the next one.
        mSharedPreferences = context.getSharedPreferences(PREFS_PAN_AMERICANO_SEARCH_FILE,
                Context.MODE_PRIVATE);
        mLoginPreferences = new LoginPreferences(context);

        if (mSharedPreferences.contains(PREFS_PAN_AMERICANO_SEARCHED_DATA))
        {
            mSearchedValue = mSharedPreferences.getString(
                    PREFS_PAN_AMERICANO_SEARCHED_DATA,
                    null);
        }

        if (!mUri.toString().substring(
                mUri.toString().lastIndexOf(".") + 1).equals("pdf")) {

            WebSettings settings = mWebView.getSettings();

            settings.setAllowFileAccess(true);
            settings.setJavaScriptEnabled(true);
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);
            settings.setSupportZoom(true);
            settings.setPluginState(WebSettings.PluginState.ON);
            settings.setDomStorageEnabled(true);

            /** Allow Cross Domain Access for this Webview */
            settings.setAllowFileAccessFromFileURLs(true);
            settings.setAllowUniversalAccessFromFileURLs(true);

            // This exposes WebAppInterface to page JavaScript under the name "AndroidPDF", so the
            // page can report a single tap.
            mWebView.addJavascriptInterface(new WebAppInterface(context), "AndroidPDF");

            /** Allow this Webview to handle universal urls outside of the MiB container */
            settings.setAllowUniversalAccessFromFileURLs(true);

            /** Allow the MiB to handle and display new windows */
            settings.setSupportMultipleWindows(true);


            // The chrome client receives mActivity, which is null if setActivity was never called.
            mWebView.setWebChromeClient(new ChromeClient(mActivity, mWebView));

            mWebView.setWebViewClient(new AlvavexWebViewClient(context,
                    mAllowAdditionalParameters, mPosition, mBlockId));

            if (mTransparencyFlag == TRANSPARENCY_FLAG_BACKGROUND)
            {
                mWebView.setBackgroundColor(0x00000000);
                mWebView.setBackground(null);
                mWebView.setBackgroundResource(0);
            }

            // The detector is created on each call and shared with the touch listener below;
            // PageGestureListener decides which gestures end the handling early.
            mGestureDetector = new GestureDetector(context, new PageGestureListener());

            // set on touch listener
            mWebView.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // A gesture the detector consumes, such as the second tap of a double tap,
                    // never reaches the WebView.
                    if (mGestureDetector.onTouchEvent(event))
                        return true;

                    // With touch blocking on, the parent may intercept again and the event is
                    // still forwarded to the view. Returning false lets the event keep
                    // propagating.
                    if (mBlockTouch) {
                        mWebView.requestDisallowInterceptTouchEvent(false);

                        v.onTouchEvent(event);
                        return false;
                    }


                    WebView webView = (WebView) v;
                    WebView.HitTestResult result = webView.getHitTestResult();


                    // Pages whose original URL contains either marker keep every gesture inside
                    // the WebView. Otherwise only a drag that starts on a link is kept, and every
                    // other touch lets the parent intercept.
                    if (mWebView.getOriginalUrl() != null
                            && (mWebView.getOriginalUrl().contains("get_user_specific_issue.panamericano") || mWebView.getOriginalUrl().contains("fromMIB"))) {

                        mWebView.requestDisallowInterceptTouchEvent(true);

                    } else

                        // moving
                        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE)
                            mWebView.requestDisallowInterceptTouchEvent(true);

                        else if (mUri.toString().substring(
                                mUri.toString().lastIndexOf(".") + 1).equals("pdf")) {

                            mWebView.requestDisallowInterceptTouchEvent(true);
                        } else
                            mWebView.requestDisallowInterceptTouchEvent(false);

                    // After the intercept decision the WebView handles the event normally, and its
                    // result is returned.
                    return v
                            .onTouchEvent(event);
                }
            });


            // This lays the page out with a wide viewport, zoomed out to show its full width.
            if (mScalePageToFit)
            {
                settings.setUseWideViewPort(true);
                settings.setLoadWithOverviewMode(true);
            }

            // On this path a non-empty saved search URL is loaded first. Failing that, the URI is
            // loaded with the session token key and value added by MIBUtils.addPostEntriesToUrl.
            // If there is neither, nothing is loaded.
            if (mAllowAdditionalParameters == 1) {


                if (mSearchedValue != null && !TextUtils.isEmpty(mSearchedValue) && mSearchedValue.length() > 0) {

                    mWebView.loadUrl(mSearchedValue);
                } else {

                    if (mLoginPreferences.getSessionTokenKey() != null && mLoginPreferences.getSessionTokenKey().length() > 0 &&
                            mLoginPreferences.getSessionToken() != null && mLoginPreferences.getSessionToken().length() > 0) {

                        HashMap<String, String> headers = new HashMap<>();
                        headers.put(mLoginPreferences.getSessionTokenKey(), mLoginPreferences.getSessionToken());

                        mWebView.loadUrl(MIBUtils.addPostEntriesToUrl(uriString, headers));
                    }

                }
            } else {
                // Otherwise a per-block override is looked up: for block "7" at position 3 the key
                // is "7-3", and if it is present the URL stored under it is loaded. Every other
                // case loads the block's own URI.
                if (!AlvaVexSingletonManager.getInstance().getUrlList().isEmpty() && mPosition != -1 && mBlockId != null) {


                    if (AlvaVexSingletonManager.getInstance().getUrlList().containsKey(mBlockId + "-" + mPosition)) {
                        for (Map.Entry<String, String> entry : AlvaVexSingletonManager.getInstance().getUrlList()
                                .entrySet()) {

                            // containsKey only shows that a match exists; the loop finds it by
                            // splitting each key at "-" and comparing the parts with the block id
                            // and the parsed position.
                            String[] keyEntry = entry.getKey().split("-");

                            if (mPosition == Integer.parseInt(keyEntry[1]) && mBlockId.equals(keyEntry[0])) {

                                mWebView.loadUrl(entry.getValue());
                                break;
                            }
                        }

                    } else {

                        mWebView.loadUrl(uriString);

                    }


                }else
                    mWebView.loadUrl(uriString);

            }

        } else {

            if (mUri.toString().substring(
                    mUri.toString().lastIndexOf(".") + 1).equals("pdf")){

                // Only http, https or www URIs are downloaded into the assets path and handed to
                // the viewer. Local PDFs, and remote ones without an assets path, rely on the
                // viewer opened from the URI path.
                if ((mUri.getScheme().equals("http") || mUri.getScheme().equals("https") || mUri.getScheme().equals("www")) && mMibAssetsPath != null) {

                    AlvaVexDownloadFileUtils.getInstance().downloadFile(context, mUri.toString(), mMibAssetsPath, pdfViewPager, null);

                }
            }
        }

        // Either flag wraps the view in a RelativeLayout with the child sized to the full display
        // in pixels and centred. On a 1080x1920 display, for example, the child gets exactly
        // 1080x1920.
        if (mScalePageToFit || isResizeOnRotate())
        {
            RelativeLayout parent = new RelativeLayout(context);
            parent.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));

            DisplayMetrics metrics = new DisplayMetrics();

            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getMetrics(metrics);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    metrics.widthPixels,
                    metrics.heightPixels);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);

            if (mUri.toString().substring(
                    mUri.toString().lastIndexOf(".") + 1).equals("pdf")) {
                pdfViewPager.setLayoutParams(params);
                parent.addView(pdfViewPager);
            } else {
                mWebView.setLayoutParams(params);
                parent.addView(mWebView);
            }

            return parent;
        }
        // Without wrapping, whichever view this call created is returned on its own.
        if (mUri.toString().substring(
                mUri.toString().lastIndexOf(".") + 1).equals("pdf")) {

            return pdfViewPager;
        } else

            return mWebView;
    }


    /**
     * Methods marked JavascriptInterface run on a WebView background thread, so getAction hands
     * its work to the main looper before posting to EventBus.
     */
    public class WebAppInterface {
        public Context mContext;

        public WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void getAction(String event) {

            // Only the exact string "singletap" is acted on; any other action name is ignored.
            if (event.equals("singletap")){

                new Handler(Looper.getMainLooper()).post(
                        new Runnable() {
                            @Override
                            public void run() {
                                EventBus.getDefault().post(new SingleTapEvent());
                            }
                        });
            }
        }
    }




    /**
     * Notifies the view about it's inside analytic event.
     */
    public void notifyInView(boolean isInSafeZone)
    {
        // Before getView, or for a PDF block, there is no WebView and this does nothing.
        if (mWebView != null)
        {
            if (isInSafeZone)
                mWebView.loadUrl(JS_INSIDE);
            else
                mWebView.loadUrl(JS_SAFEZONE);
        }
    }


    /**
     * Pauses the webview behaviour (JavaScript, ...) on release pause
     */
    public void onPause()
    {
        // For PDF blocks, or before getView has run, this does nothing.
        if (mWebView != null)
            mWebView.onPause();
    }


    /**
     * Continues the webview behaviour (JavaScript, ...) on release resume
     */
    public void onResume()
    {
        if (mWebView != null)
            mWebView.onResume();
    }

    /** Pauses the webview when its vertical is left. */
    public void pause()
    {
        onPause();
    }

    /** Resumes the webview when its vertical is shown again. */
    public void play()
    {
        onResume();
    }

    /**
     * This reloads the block's URI with the current session token added. It needs
     * mAllowAdditionalParameters set to 1 and an earlier getView, which creates mLoginPreferences
     * and mWebView. Unlike getView, it ignores any saved search value.
     */
    public void refreshView(){

        if (mAllowAdditionalParameters == 1) {

            if (mLoginPreferences != null) {

                if (mLoginPreferences.getSessionTokenKey() != null && mLoginPreferences.getSessionTokenKey().length() > 0 &&
                        mLoginPreferences.getSessionToken() != null && mLoginPreferences.getSessionToken().length() > 0) {

                    if (mWebView != null) {

                        HashMap<String, String> headers = new HashMap<>();
                        headers.put(mLoginPreferences.getSessionTokenKey(), mLoginPreferences.getSessionToken());

                        mWebView.loadUrl(MIBUtils.addPostEntriesToUrl(mUri.toString(), headers));

                    }

                }
            }
        }
    }

    /**
     * Writes this objects data to a transportable parcel.
     *
     * @param dest  The Parcel to write to
     * @param flags Additional flags about how the object should be written.
     *              May be 0 or PARCELABLE_WRITE_RETURN_VALUE.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // readFromParcel reads back in this same order; booleans travel as single bytes, 1 for
        // true and 0 for false.
        dest.writeParcelable(mUri, flags);
        dest.writeByte((byte) (mScalePageToFit ? 1 : 0));
        dest.writeByte((byte) (mResizeOnRotate ? 1 : 0));
        dest.writeInt(mTransparencyFlag);
        dest.writeInt(mAllowAdditionalParameters);
    }

    /**
     * Only CREATOR uses this; fields that are not in the parcel keep their declared defaults.
     */
    private HtmlBlock(Parcel in)
    {
        readFromParcel(in);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }


    public int getAllowAdditionalParameters() {
        return mAllowAdditionalParameters;
    }


    public int getTransparencyFlag()
    {
        return mTransparencyFlag;
    }


    public boolean isResizeOnRotate()
    {
        return mResizeOnRotate;
    }


    public boolean isScalePageToFit()
    {
        return mScalePageToFit;
    }


    public void setActivity(Activity act) {
        mActivity = act;
    }


    public void setAllowAdditionalParameters(int allowAdditionalParameters) {
        mAllowAdditionalParameters = allowAdditionalParameters;
    }

    public void setBlockId(String blockId){
        mBlockId = blockId;
    }

    public void setBlockTouch(boolean touch){
        mBlockTouch = touch;
    }


    public void setMibAssetsPath(String path) {
        mMibAssetsPath = path;
    }

    public void setPosition(int position){
        mPosition = position;
    }


    public void setResizeOnRotate(boolean resizeOnRotate) {
        mResizeOnRotate = resizeOnRotate;
    }

    public void setScalePageToFit(boolean scalePageToFit)
    {
        mScalePageToFit = scalePageToFit;
    }


    public void setTransparencyFlag(int transparencyFlag)
    {
        mTransparencyFlag = transparencyFlag;
    }



    /**
     * getView attaches this listener to the WebView, and its return values decide whether the
     * touch listener returns early.
     */
    public final class PageGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public final boolean onDoubleTap(MotionEvent event)
        {

            // Consuming the double tap means the WebView never receives that event.
            return true;
        }

        @Override
        public final void onLongPress(MotionEvent event)
        {
            // A long press is reported but not consumed, so the touch still continues through the
            // listener.
            EventBus.getDefault().post(new LongPressEvent());
        }


        @Override
        public final boolean onSingleTapUp(MotionEvent event){

            // Only a remote PDF URI (http, https or www scheme) posts a single-tap event and
            // consumes the tap; every other tap returns false and goes on to the WebView.
            if (mUri.toString().substring(
                    mUri.toString().lastIndexOf(".") + 1).equals("pdf") && (mUri.getScheme().equals("http") || mUri.getScheme().equals("https") || mUri.getScheme().equals("www"))) {

                EventBus.getDefault().post(new SingleTapEvent());

                return true;

            }

            return false;
        }


    }
}
