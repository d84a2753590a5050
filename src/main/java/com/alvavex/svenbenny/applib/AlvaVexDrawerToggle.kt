/*
 * Extends ActionBarDrawerToggle; both overrides keep the base indicator handling, then reset the
 * toolbar background and ask the activity to rebuild its options menu.
 */
package com.alvavex.svenbenny.applib

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout

/**
 * Drawer toggle of the main toolbar: the options menu is rebuilt when the drawer opens or closes
 * (it is hidden while the drawer is open), and the toolbar keeps the action bar colour.
 */
class AlvaVexDrawerToggle(
    private val mActivity: Activity, drawerLayout: DrawerLayout, private val mToolbar: Toolbar,
    openDrawerContentDescRes: Int, closeDrawerContentDescRes: Int, private val mActionBarDrawable: ColorDrawable
) : ActionBarDrawerToggle(mActivity, drawerLayout, mToolbar, openDrawerContentDescRes, closeDrawerContentDescRes) {

    override fun onDrawerOpened(drawerView: View) {
        super.onDrawerOpened(drawerView)
        // The same drawable is set on open and on close, so any other background set on the
        // toolbar in between is replaced.
        mToolbar.background = mActionBarDrawable
        // invalidateOptionsMenu makes the activity recreate the menu for the new drawer state.
        mActivity.invalidateOptionsMenu()
    }

    override fun onDrawerClosed(drawerView: View) {
        super.onDrawerClosed(drawerView)
        mToolbar.background = mActionBarDrawable
        mActivity.invalidateOptionsMenu()
    }
}
