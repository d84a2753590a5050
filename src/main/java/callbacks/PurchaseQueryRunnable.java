/*
 * Forwards clicks on a view to a static handler of the activity it was built with, and the action
 * code picks the handler.
 */
package callbacks;

import android.view.View;

import com.alvavex.svenbenny.mibkit.activities.AlvaVexSharePreviewActivity;

/**
 * Click listener that AlvaVexSharePreviewActivity builds for its play button (action 1): it routes
 * the click to AlvaVexSharePreviewActivity.handlePlayClick.
 */
public final class PurchaseQueryRunnable implements View.OnClickListener {
    private final AlvaVexSharePreviewActivity mActivity;
    private final int mAction;

    public PurchaseQueryRunnable(AlvaVexSharePreviewActivity activity, int action) {
        mActivity = activity;
        mAction = action;
    }

    @Override
    public void onClick(View view) {
        // With any action other than 1, the click does nothing.
        if (mAction == 1) {
            AlvaVexSharePreviewActivity.handlePlayClick(mActivity, view);
        }
    }
}
