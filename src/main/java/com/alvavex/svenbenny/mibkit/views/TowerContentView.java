/*
 * A FrameLayout that also carries a Tower model. Callers set and read it, the view itself does
 * nothing with it, and it stays null until setTowerModel is called.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.model.Tower;

/**
 * The content frame of a tower (R.id.towerFrame) inside the TowerScrollView: it holds the block
 * views the TowerScrollAdapter places and the tower model they come from.
 */
public class TowerContentView extends FrameLayout {

    private Tower mTowerModel;

    public TowerContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Tower getTowerModel() {
        return mTowerModel;
    }

    public void setTowerModel(Tower towerModel) {
        mTowerModel = towerModel;
    }
}
