/*
 * Builds progress and fade animations for views. The progress animator is returned unstarted, so
 * the caller starts it. The fade-out starts at once.
 */
package com.alvavex.svenbenny.applib.util

import android.animation.Animator
import android.animation.ObjectAnimator
import android.view.View
import android.widget.ProgressBar

/**
 * Animations of the library's download progress.
 */
object AlvaVexAnimationUtils {
    /** Moves the bar from its current progress to progressFinal. */
    fun createProgressAnimator(progressBar: ProgressBar, progressFinal: Int, duration: Int): ObjectAnimator =
        ObjectAnimator.ofInt(progressBar, "progress", progressBar.progress, progressFinal).setDuration(duration.toLong())

    /**
     * Fades from the current alpha to 0. The view remains in the layout, fully transparent, and
     * the listener decides what happens next.
     */
    fun animateFadeOut(view: View, duration: Int, listener: Animator.AnimatorListener) {
        val animator = ObjectAnimator.ofFloat(view, "alpha", view.alpha, 0f).setDuration(duration.toLong())
        animator.addListener(listener)
        animator.start()
    }
}
