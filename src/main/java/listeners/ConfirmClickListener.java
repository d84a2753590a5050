/*
 * One click listener class serves four screens. kind picks which static handler gets the stored
 * target and the clicked view: 0, 1 and 2 each map to a specific handler, and any other value
 * falls through to the library folder dialog's search expansion. The target is cast only when a
 * click arrives, so a target of the wrong type for its kind fails then with ClassCastException.
 */
package listeners;

import android.view.View;

import com.alvavex.svenbenny.applib.views.PlaylistView;
import com.alvavex.svenbenny.whitelabelapplication.FullScreenBrandImageOnLibrary;
import com.alvavex.svenbenny.whitelabelapplication.SingleIssueActivity;
import com.alvavex.svenbenny.whitelabelapplication.libraryfolders.LibraryFolderViewDialog;

public final class ConfirmClickListener implements View.OnClickListener {
    public final Object target;
    public final int kind;

    public ConfirmClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                PlaylistView.onPreviousClicked((PlaylistView) target, view);
                return;
            case 1:
                FullScreenBrandImageOnLibrary.handleSetupClick((FullScreenBrandImageOnLibrary) target, view);
                return;
            case 2:
                SingleIssueActivity.onContinueDownloadClick((SingleIssueActivity) target, view);
                return;
            default:
                LibraryFolderViewDialog.expandSearch((LibraryFolderViewDialog) target, view);
                return;
        }
    }
}
