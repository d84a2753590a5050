/*
 * A Gallery that, on each item click, posts a JumpEvent on the default EventBus carrying the
 * clicked adapter position as mVerticalPosition; the subscribers carry out the jump.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;

import com.alvavex.svenbenny.mibkit.events.JumpEvent;

import de.greenrobot.event.EventBus;

/**
 * The issue scrubber: a horizontal strip of vertical thumbnails (ScrubberAdapter). A tapped
 * thumbnail jumps the issue pager to that vertical; the selection follows the pager.
 */
public class ScrubberView extends Gallery {

    public ScrubberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set in the constructor; calling setOnItemClickListener again replaces it and stops the
        // jump events.
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JumpEvent event = new JumpEvent();
                event.mVerticalPosition = position;
                EventBus.getDefault().post(event);
            }
        });
    }
}
