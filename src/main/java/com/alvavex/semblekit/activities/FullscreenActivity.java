/*
 * Plays one video fullscreen in a WebView, either through an HTML5 video element or a YouTube
 * embed iframe, chosen by a one-character prefix on the launching intent's string extra. Playback
 * starts at a position sent in milliseconds. On large and extra-large screens the activity also
 * passes its pause and resume to the WebView through reflection, and destroys the WebView when
 * back is pressed.
 */
package com.alvavex.semblekit.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alvavex.semblekit.R;

import java.lang.reflect.InvocationTargetException;

public class FullscreenActivity extends Activity {

    public String video_url;
    public String lYouTubeId;
    public String video_type;
    public WebView webView;
    /**
     * Holds the raw extra: a type character followed by the URL, which video_url keeps without
     * that first character.
     */
    public String video_url_type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen);
        Intent intent = getIntent();
        // The extra must be present and non-empty, because charAt(0) below throws on null or "".
        video_url_type = intent.getStringExtra("MYVIDEO_URL");
        video_type = video_url_type.charAt(0)+"";//first character decides whether the URL is played in a video tag or as a YouTube embed.
        video_url = video_url_type.substring(1);
        int current_position = intent.getIntExtra("current_position", 0);
        // Integer division turns milliseconds into whole seconds, so 65500 becomes 65. Both the
        // video tag and the embed URL take seconds.
        current_position = current_position / 1000;
        webView = (WebView) findViewById(R.id.fullscreen_video);
        WebSettings webSettings = webView.getSettings();
        // JavaScript is needed for the inline script that seeks the video once its metadata has
        // loaded.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // Only "0" selects the video tag. Any other first character is treated as a YouTube link.
        if(video_type.equals("0")){
            String mime = "<html>\n" +
                    "<body>\n" +
                    "<video id=\"vid1\" width=\"100%\" height=\"100%\" autobuffer controls >\n" +
                    "  <source src=\""+TextUtils.htmlEncode(video_url)+"\">\n" +
                    "  Your browser does not support the video\n" +
                    "</video>\n" +
                    " <script>\n" +
                    "  window.onload=function(){\n" +
                    "                  document.getElementById('vid1').addEventListener('loadedmetadata', function() {\n" +
                    "            this.currentTime = "+current_position+";\n" +
                    "            }, false  );\n" +
                    "\n" +
                    "       };\n" +
                    "\n" +
                    "$('video').bind('contextmenu', function(e) {\n" +
                    "    return false;\n" +
                    "});\n" +
                    "</script>\n" +
                    "</body> \n" +
                    "</html>\n";

            webView.loadData(mime, "text/html", "utf-8");
        }
        else{
            // Takes the last 11 characters of the URL as the video ID. A 43-character URL yields
            // characters 32 to 42, and a URL shorter than 11 characters throws.
            String vidId1 = video_url.substring(video_url.length() - 11);
            lYouTubeId = vidId1;

            String video = "<html><body><iframe width=\"100%\" height=\"100%\" scrolling=\"no\" frameborder=0  style=\"border:none;\"\n" +
                    "  src=\"https://www.youtube.com/embed/"+TextUtils.htmlEncode(lYouTubeId)+"?start="+current_position+"&autoplay=1&showinfo=0&rel=0&modestbranding=1&fs=0\"></iframe></body></html>";
            webView.loadData(video, "text/html", "utf-8");

        }
    }
    /**
     * Only tablets pause WebView media here, and this happens before the activity itself pauses.
     */
    @Override
    public void onPause() {
        if(isTablet(this)){
            handleWebViewMedia();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if(isTablet(this)){
            handleWebViewMediaResume();
        }
        super.onResume();
    }
    /**
     * Calls WebView.onPause by name through reflection. Each failure, including a null webView, is
     * caught and ignored, so the pause is best-effort.
     */
    private void handleWebViewMedia() {
        //pause media
        try {
            Class.forName("android.webkit.WebView").getMethod("onPause").invoke(webView, (Object[]) null);

        } catch (ClassNotFoundException cnfe) {

        } catch (NoSuchMethodException nsme) {

        } catch (InvocationTargetException ite) {

        } catch (IllegalAccessException iae) {

        } catch (NullPointerException e) {
        }
    }
    /**
     * Same reflective pattern as handleWebViewMedia, but it invokes onResume. All errors are
     * swallowed.
     */
    private void handleWebViewMediaResume(){ //resume media
        try {
            Class.forName("android.webkit.WebView").
                    getMethod("onResume").invoke(
                    webView,
                    (Object[]) null);

        } catch (ClassNotFoundException cnfe) {

        } catch (NoSuchMethodException nsme) {

        } catch (InvocationTargetException ite) {

        } catch (IllegalAccessException iae) {

        } catch (NullPointerException e) {
        }
    }
    /**
     * Masks the screen-size bits of screenLayout and reports true when they match either of the
     * two compared size values.
     */
    public boolean isTablet(Context context) {
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }
    @Override
    public void onBackPressed() {
        // The WebView is destroyed after the activity begins finishing, and only on tablets, which
        // matches where pause and resume are forwarded.
        super.onBackPressed();
        if(isTablet(this)){
            if(webView != null){
                webView.destroy();
            }
        }
    }
}
