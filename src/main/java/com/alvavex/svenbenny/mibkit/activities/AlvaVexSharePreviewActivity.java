/*
 * Shows a preview of one local file named in the launch extras and lets the user share it.
 * onCreate guesses the file's MIME type from its name and tries PDF, image, audio and video in
 * that order. It then shows the matching layout, which a PDF page adapter, Glide, a VideoView or a
 * MediaPlayer fills. The type flags set during that check later choose the share intent's type in
 * onOptionsItemSelected and the branch taken in the saved-state methods. Audio playback shares one
 * Handler and Runnable that poll the player every 100 ms; initializeAudioView and play start them,
 * and pause and onDestroy stop them.
 */
package com.alvavex.svenbenny.mibkit.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;

import es.voghdev.pdfviewpager.library.PDFViewPager;
import es.voghdev.pdfviewpager.library.adapter.BasePDFPagerAdapter;
import es.voghdev.pdfviewpager.library.adapter.PDFPagerAdapter;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import callbacks.PurchaseQueryRunnable;

public class AlvaVexSharePreviewActivity extends Activity{

    private static final String     LOG_TAG = AlvaVexSharePreviewActivity.class.getSimpleName();
    /**
     * Extra keys written by createBundle and read back in onCreate; FILEPATH must be present,
     * while SHARINGURL may be absent.
     */
    public static final String      SHARINGURL = "mSharingUrl";
    public static final String      FILEPATH = "mFilePath";
    /**
     * Set as a side effect of isPdfFile; onCreate's else-if chain stops at the first match, so
     * flags for types checked later stay false and at most one flag ends up true.
     */
    public boolean isPdfFile;
    /**
     * Used as the window title in onCreate whatever the file type.
     */
    public String preview = "Preview";
    private PDFViewPager            pdfViewPager;
    private FrameLayout             videoLayout;
    private RelativeLayout          imageLayout;
    private RelativeLayout          pdfLayout;
    private LinearLayout            audioLayout;
    private ImageView               imageView;
    private MediaController         mediaControls;
    private ProgressDialog          progressDialog;
    private String                  mTitle;
    private String                  mShareUrl;
    private Uri                     mShareUri;
    private File                    mFile;
    public boolean isImageFile;
    public boolean 	isAudioFile;
    public boolean 	isVideoFile;
    /**
     * Keys for the playback position in ms and the playing state, stored in onSaveInstanceState
     * and read in onRestoreInstanceState.
     */
    public static final String      IS_MEDIA_PLAYING = "mediaPlaying";
    public static final String      MEDIA_POSITION = "MediaPosition";
    private MediaPlayer             mediaPlayer;
    /**
     * Both in milliseconds: finalTime is the audio duration and timeElapsed the last polled player
     * position.
     */
    private double 	                timeElapsed = 0, finalTime = 0;
    private int 	                forwardTime = 2000, backwardTime = 2000;
    /**
     * Created with no looper argument on the thread that constructs the activity, so the seek bar
     * updater runs on the main thread.
     */
    private Handler 	            durationHandler = new Handler();
    public ImageButton 	            pauseAudioBtn, playAudioBtn;
    public TextView 	            songName, duration, noPreviewTxt;
    private SeekBar 	            seekbar;
    private VideoView 		        myVideoView;
    /**
     * Position in ms restored from saved state; the video prepared listener seeks to it and keeps
     * the video paused when it is non-zero.
     */
    private int                     position = 0;

    public AlvaVexSharePreviewActivity(){}

    /**
     * Builds the extras onCreate expects; for example, createBundle with a PDF path and a null
     * share URL gives a preview whose share action sends the file itself rather than a link.
     */
    public static Bundle createBundle(String filepath, String shareurl)
    {
        Bundle bundle = new Bundle();
        bundle.putString(FILEPATH, filepath);
        bundle.putString(SHARINGURL, shareurl);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(android.R.style.Theme_DeviceDefault);
        setFinishOnTouchOutside(true);
        setContentView(R.layout.share_preview_activity);
        // getExtras and the file path must both be non-null, otherwise the next lines throw
        // NullPointerException.
        Bundle extras = getIntent().getExtras();
        String filepath = extras.getString(FILEPATH);
        String shareurl = extras.getString(SHARINGURL);
        // Last path segment; for example, "/x/y/report.pdf" gives "report.pdf", and a path without
        // "/" gives the whole string because lastIndexOf returns -1.
        mTitle = filepath.substring(filepath.lastIndexOf("/") + 1);
        this.setTitle(preview);
        // mShareUrl stays null when no link was passed; onBackPressed and PDF sharing branch on
        // that.
        if(shareurl != null)
        {
            mShareUrl = shareurl;
        }
        mFile = new File(filepath);
        mShareUri = Uri.fromFile(mFile);

        //Layouts
        pdfLayout = (RelativeLayout) findViewById(R.id.pdf_viewer);
        audioLayout = (LinearLayout) findViewById(R.id.audio_viewer);
        videoLayout = (FrameLayout) findViewById(R.id.video_viewer);
        imageLayout = (RelativeLayout) findViewById(R.id.image_viewer);
        noPreviewTxt = (TextView) findViewById(R.id.no_preview_txt);

        // The type checks run in order and stop at the first match; each one sets its flag field,
        // which the share menu and saved-state methods read later.
        if(isPdfFile(filepath)) {
            initializePdfView();
        }
        else if(isImageFile(filepath)) {
            initializeImageView();
        }
        else if(isAudioFile(filepath)) {
            initializeAudioView();
        }
        else if(isVideoFile(filepath)) {
            initializeVideoView();
        }
        else
        {
            // For an unknown type this branch hides only the PDF layout and shows the no-preview
            // text.
            pdfLayout.setVisibility(View.GONE);
            noPreviewTxt.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a page adapter for the file's absolute path; onDestroy closes it through the pager.
     */
    public void initializePdfView() {
        pdfViewPager = (PDFViewPager) findViewById(R.id.pdfViewPager);
        PDFPagerAdapter adapter = new PDFPagerAdapter.Builder(this)
                .setPdfPath(mFile.getAbsolutePath())
                .create();
        pdfViewPager.setAdapter(adapter);
    }

    public boolean isPdfFile(String path) {
        // guessContentTypeFromName looks only at the name and returns null for unknown extensions,
        // which counts as not a PDF; "report.pdf" gives "application/pdf", whose suffix matches.
        String type = URLConnection.guessContentTypeFromName(path);
        isPdfFile = (type != null && type.endsWith("pdf"));
        return isPdfFile;
    }

    public boolean isImageFile(String path) {
        String type = URLConnection.guessContentTypeFromName(path);
        isImageFile = (type != null && type.startsWith("image"));
        return isImageFile;
    }

    public boolean isAudioFile(String path) {
        String type = URLConnection.guessContentTypeFromName(path);
        isAudioFile = (type != null && type.startsWith("audio"));
        return isAudioFile;
    }

    public boolean isVideoFile(String path) {
        String type = URLConnection.guessContentTypeFromName(path);
        isVideoFile = (type != null && type.startsWith("video"));
        return isVideoFile;
    }

    public void initializeImageView()
    {
        imageView = (ImageView) findViewById(R.id.image_preview);
        imageLayout.setVisibility(View.VISIBLE);
        videoLayout.setVisibility(View.GONE);
        audioLayout.setVisibility(View.GONE);
        pdfLayout.setVisibility(View.GONE);
        // Glide loads asynchronously; the listener swaps in the no-preview text if the load fails.
        Glide.with(this).load(mShareUri).listener(new ImageLoadListener()).into(imageView);
    }

    public void initializeVideoView()
    {
        // Reuses an existing controller if this method runs again.
        if (mediaControls == null)
        {
            mediaControls = new MediaController(AlvaVexSharePreviewActivity.this);
        }

        imageLayout.setVisibility(View.GONE);
        videoLayout.setVisibility(View.VISIBLE);
        audioLayout.setVisibility(View.GONE);
        pdfLayout.setVisibility(View.GONE);

        myVideoView = (VideoView) findViewById(R.id.video_view);
        // A cancelable loading dialog that stays up until the video is prepared.
        progressDialog = new ProgressDialog(AlvaVexSharePreviewActivity.this);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(true);
        progressDialog.show();

        // A failure while attaching the controller or URI is logged, and setup continues with the
        // prepared listener below.
        try {
            myVideoView.setMediaController(mediaControls);
            myVideoView.setVideoURI(Uri.fromFile(mFile));

        } catch (Exception e) {
            LogUtils.e("Error", e.getMessage());
            e.printStackTrace();
        }

        myVideoView.requestFocus();
        // Runs once the video is prepared: it dismisses the dialog and seeks to position, which is
        // 0 on a fresh start or the restored value, and a non-zero position keeps the video
        // paused.
        myVideoView.setOnPreparedListener(player -> {
            progressDialog.dismiss();
            myVideoView.seekTo(position);
            if (position != 0) {
                myVideoView.pause();
            }
        });
    }

    public void initializeAudioView()
    {
        imageLayout.setVisibility(View.GONE);
        videoLayout.setVisibility(View.GONE);
        pdfLayout.setVisibility(View.GONE);
        audioLayout.setVisibility(View.VISIBLE);

        songName = (TextView) findViewById(R.id.audio_name);
        // prepare below is synchronous, so the duration is known as soon as it returns.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            // If loading fails, the player is released and the "no preview" text is shown instead.
            mediaPlayer.setDataSource(getApplicationContext(), mShareUri);
            mediaPlayer.prepare();
        }catch(IOException e){
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
            audioLayout.setVisibility(View.GONE);
            noPreviewTxt.setVisibility(View.VISIBLE);
            return;
        }
        // Duration in ms, which is also the seek bar's maximum, so progress values map one-to-one
        // to player positions.
        finalTime = mediaPlayer.getDuration();
        duration = (TextView) findViewById(R.id.audio_duration);
        seekbar = (SeekBar)findViewById(R.id.seekBar);

        playAudioBtn = (ImageButton) findViewById(R.id.media_play);
        pauseAudioBtn = (ImageButton) findViewById(R.id.media_pause);

        // Click handling for the play button is delegated to PurchaseQueryRunnable, constructed
        // with this activity.
        playAudioBtn.setOnClickListener(new PurchaseQueryRunnable(this, 1));
        // Pausing stops the updater before pausing the player.
        pauseAudioBtn.setOnClickListener(b -> {
            pause();
        });

        seekbar = (SeekBar)findViewById(R.id.seekBar);
        songName.setText(mFile.getName());

        seekbar.setMax((int) finalTime);
        seekbar.setClickable(false);

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) { }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            // The player seeks only when the user releases the thumb, not on every progress
            // change, so a drag produces a single seek.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mediaPlayer.seekTo(seekBar.getProgress());
            }
        });

        // At the end the player rewinds to 0 and the buttons return to the play state; the updater
        // is not removed, so it keeps polling and shows the full duration remaining.
        mediaPlayer.setOnCompletionListener(player -> {
            seekbar.setMax((int) finalTime);
            mediaPlayer.seekTo(0);
            pauseAudioBtn.setVisibility(View.INVISIBLE);
            playAudioBtn.setVisibility(View.VISIBLE);
        });


        // Starts polling before playback begins, so the remaining time shows at once; the runnable
        // reposts itself until it is removed.
        durationHandler.postDelayed(updateSeekBarTime, 100);
    }

    /**
     * Polls the player, moves the seek bar to its position and shows the remaining time; for
     * example, finalTime 125000 and timeElapsed 0 give 125000 ms, which is 2 minutes and 125 - 120
     * = 5 seconds, shown as "2 min, 5 sec".
     */
    private Runnable updateSeekBarTime = new Runnable() {
        @Override
        public void run() {
            //get current position
            timeElapsed = mediaPlayer.getCurrentPosition();
            //set seekbar progress
            seekbar.setProgress((int) timeElapsed);
            //set time remaining
            double timeRemaining = finalTime - timeElapsed;
            duration.setText(String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes((long) timeRemaining),
                    TimeUnit.MILLISECONDS.toSeconds((long) timeRemaining) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) timeRemaining))));
            //repeat again in 100 milliseconds
            durationHandler.postDelayed(this, 100);
        }
    };

    /**
     * Static entry point that forwards a play click to the given activity's play.
     */
    public static void handlePlayClick(AlvaVexSharePreviewActivity activity, View view) {

        activity.play();
    }

    /**
     * Needs initializeAudioView to have completed; on its failure path mediaPlayer, the buttons
     * and the seek bar stay null.
     */
    public void play(){

        pauseAudioBtn.setVisibility(View.VISIBLE);
        playAudioBtn.setVisibility(View.INVISIBLE);
        mediaPlayer.start();
        timeElapsed = mediaPlayer.getCurrentPosition();
        seekbar.setProgress((int) timeElapsed);
        // Restarts the 100 ms updater that pause removed.
        durationHandler.postDelayed(updateSeekBarTime, 100);
    }

    public void pause(){

        // Removes every pending post of the updater, so the display freezes at the paused
        // position.
        durationHandler.removeCallbacks(updateSeekBarTime);
        playAudioBtn.setVisibility(View.VISIBLE);
        pauseAudioBtn.setVisibility(View.INVISIBLE);
        mediaPlayer.pause();
    }

    /**
     * Finishes the activity first; then, only when a share URL was given, it deletes the directory
     * that holds the previewed file along with its contents.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (mShareUrl != null) {
            // Directory part of the file's path, as returned by FilenameUtils.getPath.
            String path = FilenameUtils.getPath(mShareUri.getPath());
            File dir = new File(path);
            if(dir.exists()){
                if (dir.exists()) {
                    dir.delete();
                    try {
                        // deleteDirectory removes the directory recursively, while File.delete
                        // above succeeds only on an empty directory.
                        FileUtils.deleteDirectory(dir);
                    } catch (IOException e) {
                        e.printStackTrace();
                        LogUtils.e(LOG_TAG, e.getMessage());
                    }
                }
            }
        }
    }

    private Uri getFileUri() {
        Uri uri;
        if (Build.VERSION.SDK_INT < 24) {
            uri = mShareUri;
        } else {
            uri = FileProvider.getUriForFile(
                    AlvaVexSharePreviewActivity.this,
                    getPackageName() + ".provider",
                    mFile);
        }
        return uri;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.base_pdf_share_menu, menu);
        MenuItem menuItem = menu.findItem(R.id.pdfShareActionItem);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts as back, so the share-URL directory cleanup in onBackPressed runs here too.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.pdfShareActionItem) {
            Intent intentShareFile = new Intent();
            intentShareFile.setAction(Intent.ACTION_SEND);
            // Lets the receiving app read the content URI that getFileUri returns.
            intentShareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The type flags set in onCreate choose the MIME type; a PDF with a share URL sends
            // the link as plain text instead of the file.
            if(isPdfFile) {
                if (mShareUrl != null) {
                    intentShareFile.setType("text/plain");
                    intentShareFile.putExtra(Intent.EXTRA_SUBJECT, "Sharing Pdf Link");
                    intentShareFile.putExtra(Intent.EXTRA_TEXT, mShareUrl);
                    startActivity(Intent.createChooser(intentShareFile, "Share URL using..."));
                } else {
                    intentShareFile.setType("application/pdf");
                    intentShareFile.putExtra(Intent.EXTRA_SUBJECT, "Sharing Pdf Content");
                    intentShareFile.putExtra(Intent.EXTRA_STREAM, getFileUri());
                    startActivity(Intent.createChooser(intentShareFile, "Share Pdf using..."));
                }
            } else if (isVideoFile) {
                intentShareFile.setType("video/*");
                intentShareFile.putExtra(Intent.EXTRA_STREAM, getFileUri());
                startActivity(Intent.createChooser(intentShareFile, "Share Video using..."));
            } else if (isAudioFile) {
                intentShareFile.setType("audio/*");
                intentShareFile.putExtra(Intent.EXTRA_STREAM, getFileUri());
                startActivity(Intent.createChooser(intentShareFile, "Share Audio using..."));
            } else if(isImageFile) {
                intentShareFile.setType("image/jpeg");
                intentShareFile.putExtra(Intent.EXTRA_STREAM, getFileUri());
                startActivity(Intent.createChooser(intentShareFile, "Share Image using..."));
            } else {
                intentShareFile.setType("file/*");
                intentShareFile.putExtra(Intent.EXTRA_STREAM, getFileUri());
                startActivity(Intent.createChooser(intentShareFile, "Share File using..."));
            }
        }
        // Every item, handled or not, is also passed to the base class.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves position and playing state, then pauses; the video branch uses myVideoView, which only
     * initializeVideoView sets, and the audio branch skips a player released after a failed load.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (isVideoFile) {
            savedInstanceState.putInt(MEDIA_POSITION, myVideoView.getCurrentPosition());
            savedInstanceState.putBoolean(IS_MEDIA_PLAYING, myVideoView.isPlaying());
            myVideoView.pause();
        } else if (isAudioFile && mediaPlayer != null) {
            savedInstanceState.putInt(MEDIA_POSITION, mediaPlayer.getCurrentPosition());
            savedInstanceState.putBoolean(IS_MEDIA_PLAYING, mediaPlayer.isPlaying());
            pause();
        }
    }

    /**
     * Runs after onCreate has rebuilt the views, between onStart and onResume; it seeks the new
     * view or player to the saved position and restarts playback if it was playing.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (isVideoFile) {
            position = savedInstanceState.getInt(MEDIA_POSITION);
            myVideoView.seekTo(position);
            if (savedInstanceState.getBoolean(IS_MEDIA_PLAYING))
                myVideoView.start();
        } else if (isAudioFile && mediaPlayer != null) {
            position = savedInstanceState.getInt(MEDIA_POSITION);
            mediaPlayer.seekTo(position);
            if (savedInstanceState.getBoolean(IS_MEDIA_PLAYING))
                play();
        }
    }

    /**
     * Stops the updater before releasing the player, so a pending post cannot query a released
     * MediaPlayer; the PDF adapter is closed only when a PDF was shown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        durationHandler.removeCallbacks(updateSeekBarTime);
        if (mediaPlayer != null)
            mediaPlayer.release();
        if (pdfViewPager != null) {
            ((BasePDFPagerAdapter)pdfViewPager.getAdapter()).close();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /** An image that cannot be loaded leaves the "no preview" text in its place. */
    private class ImageLoadListener implements RequestListener<Drawable> {
        /**
         * Returning false lets Glide go on to notify the target as usual after the no-preview text
         * is shown.
         */
        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            imageLayout.setVisibility(View.GONE);
            noPreviewTxt.setVisibility(View.VISIBLE);
            return false;
        }

        /**
         * Returning false leaves Glide's default handling, which puts the drawable into imageView.
         */
        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            return false;
        }
    }
}
