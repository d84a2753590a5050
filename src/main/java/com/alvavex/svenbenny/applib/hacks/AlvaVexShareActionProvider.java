/*
 * Turns a menu item into a share menu. Each time the sub menu opens, it lists the activities that
 * can handle the current share intent, with their labels and icons. Tapping an entry copies the
 * intent, aims it at that activity, and offers it to the listener. If no listener takes the copy,
 * the provider starts the activity itself.
 */
package com.alvavex.svenbenny.applib.hacks;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.core.view.ActionProvider;

import java.util.List;

/**
 * Share menu item: its sub menu lists the apps that take the share intent; picking one tells the
 * listener first, then starts the chosen app with the intent.
 */
public class AlvaVexShareActionProvider extends ActionProvider {

    /**
     * Returning false lets the provider start the activity itself.
     */
    public interface OnShareTargetSelectedListener {
        /** @return true when the listener started the share itself */
        boolean onShareTargetSelected(AlvaVexShareActionProvider source, Intent intent);
    }

    private final Context mContext;
    /**
     * With no intent set, the sub menu opens empty.
     */
    private Intent mShareIntent;
    private OnShareTargetSelectedListener mListener;

    public AlvaVexShareActionProvider(Context context) {
        super(context);
        mContext = context;
    }

    public void setShareIntent(Intent shareIntent) {
        mShareIntent = shareIntent;
    }

    public void setOnShareTargetSelectedListener(OnShareTargetSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateActionView() {
        // Returning no action view makes the item show as a plain entry that opens the sub menu.
        return null;
    }

    @Override
    public boolean hasSubMenu() {
        return true;
    }

    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        // The sub menu is cleared before refilling, so repeated openings do not duplicate entries
        // and always reflect the current intent.
        subMenu.clear();
        if (mShareIntent == null) {
            return;
        }
        PackageManager pm = mContext.getPackageManager();
        // Flags of 0 mean no filtering of the matches.
        List<ResolveInfo> targets = pm.queryIntentActivities(mShareIntent, 0);
        for (final ResolveInfo info : targets) {
            subMenu.add(info.loadLabel(pm)).setIcon(info.loadIcon(pm))
                    .setOnMenuItemClickListener((MenuItem item) -> {
                        // The shared intent is copied, so setting a component does not change what
                        // later taps start from.
                        Intent intent = new Intent(mShareIntent);
                        intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                        if (mListener == null || !mListener.onShareTargetSelected(this, intent)) {
                            // NEW_TASK lets startActivity work when mContext is not an Activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(intent);
                        }
                        // Returning true marks the tap as handled, whatever the listener decided.
                        return true;
                    });
        }
    }
}
