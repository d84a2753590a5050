/*
 * Builds its page in code: a black vertical LinearLayout holding the vertical's name, a horizontal
 * progress bar that starts indeterminate, and a status line. Every download callback goes through
 * show, which posts the update onto the view's message queue so the widgets are changed on the
 * main thread. show drops the update once the view is gone. Completion fills the bar, failure
 * turns it back to indeterminate with the failure text, and progress sets it in thousandths of the
 * total.
 */
package com.alvavex.svenbenny.mibkit.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;

/**
 * The page shown for a vertical of an issue read from a URL while the vertical downloads: its
 * name and the download progress (the other arguments serve the download request the pager
 * posts along with it). The download service reports to it as a listener; when the
 * vertical is in, the pager replaces this page (VerticalDownloadedEvent).
 */
public class VerticalLoadingFragment extends Fragment implements MIBDownloadService.DownloadListener {
    /**
     * Argument key under which newInstance stores the name shown on the page.
     */
    private static final String NAME = "name";

    private ProgressBar mProgressBar;
    private TextView mStatus;

    public static VerticalLoadingFragment newInstance(String name, String link, boolean compact, int position, String mibPath,
                                                      String issueUrl, String userAgent, int priority, int maxPriority,
                                                      boolean previewEnabled, boolean productPreview, boolean productEntitled,
                                                      int productVerticalIndex) {
        VerticalLoadingFragment fragment = new VerticalLoadingFragment();
        Bundle args = new Bundle();
        args.putString(NAME, name);
        // The name travels in the arguments, not in a field, so it survives the system recreating
        // the fragment.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.BLACK);
        TextView name = new TextView(getActivity());
        name.setTextColor(Color.WHITE);
        name.setGravity(Gravity.CENTER);
        // Guarded because a fragment created without newInstance has no arguments; the name is
        // then blank.
        name.setText(getArguments() != null ? getArguments().getString(NAME) : null);
        layout.addView(name);
        mProgressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setIndeterminate(true);
        layout.addView(mProgressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mStatus = new TextView(getActivity());
        mStatus.setTextColor(Color.WHITE);
        mStatus.setGravity(Gravity.CENTER);
        mStatus.setText(R.string.vertical_loading);
        layout.addView(mStatus);
        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared with the view, so late callbacks, which check mProgressBar, stop touching the
        // widgets of a destroyed view.
        mProgressBar = null;
        mStatus = null;
    }

    @Override
    public void onComplete(String downloadPath) {
        // A full bar: 100 of 100 becomes 1000 thousandths.
        show(100, 100, R.string.vertical_loading);
    }

    @Override
    public void onFailed(String downloadPath, int error) {
        // A total of -1 puts the bar back to indeterminate while the text switches to the failure
        // message.
        show(-1, -1, R.string.vertical_loading_failed);
    }

    @Override
    public void onProgress(String downloadPath, long bytesDownloaded, long totalBytes) {
        show(bytesDownloaded, totalBytes, R.string.vertical_loading);
    }

    /** Updates the page on the main thread; a total of 0 or less keeps the bar indeterminate. */
    private void show(final long done, final long total, final int status) {
        final View view = getView();
        // With no view, either not yet or no longer, the update is dropped rather than queued.
        if (view == null) {
            return;
        }
        view.post(new Runnable() {
            @Override
            public void run() {
                // Checked again inside the runnable because the view may be destroyed between
                // posting and running.
                if (mProgressBar == null) {
                    return;
                }
                mProgressBar.setIndeterminate(total <= 0);
                if (total > 0) {
                    // The bar counts in thousandths, and done * 1000 is computed in long, so byte
                    // counts near the int limit do not overflow before the division. Example:
                    // 250000 of 1000000 bytes sets 250.
                    mProgressBar.setMax(1000);
                    mProgressBar.setProgress((int) (done * 1000 / total));
                }
                mStatus.setText(status);
            }
        });
    }
}
