/*
 * Maps a link's transition code to its four animation resources. The pop pair mirrors the forward
 * pair, so going back slides the opposite way. For code 1, the new page enters from the right and
 * the old exits left; on back, the old enters from the left and the current exits right.
 */
package com.alvavex.semblekit.activities;

import com.alvavex.semblekit.R;

/**
 * Animations for the transition codes of grid links: 1 slides in from the right, 2 from the left,
 * 3 from the bottom, 4 from the top; any other code fades.
 */
public final class PageTransition {
    private PageTransition() {
    }

    /** @return enter, exit, pop enter and pop exit animation resources */
    public static int[] getTransitionStyle(int transition) {
        // Codes 0 and 5, negatives and anything unknown all land in the fade default; no code
        // raises an error.
        switch (transition) {
            case 1:
                return new int[]{R.anim.semble_in_right, R.anim.semble_out_left, R.anim.semble_in_left, R.anim.semble_out_right};
            case 2:
                return new int[]{R.anim.semble_in_left, R.anim.semble_out_right, R.anim.semble_in_right, R.anim.semble_out_left};
            case 3:
                // Codes 3 and 4 are the vertical counterparts of 1 and 2, with top and bottom
                // swapped the same way.
                return new int[]{R.anim.semble_in_bottom, R.anim.semble_out_top, R.anim.semble_in_top, R.anim.semble_out_bottom};
            case 4:
                return new int[]{R.anim.semble_in_top, R.anim.semble_out_bottom, R.anim.semble_in_bottom, R.anim.semble_out_top};
            default:
                return new int[]{R.anim.semble_fade_in, R.anim.semble_fade_out, R.anim.semble_fade_in, R.anim.semble_fade_out};
        }
    }
}
