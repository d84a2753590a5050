/*
 * create returns a LatestStoriesViewModel whatever class is asked for, so this factory should be
 * used only to request that type.
 */
package com.alvavex.svenbenny.whitelabelapplication.tabLayouts

import android.app.Application
import android.widget.ProgressBar
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Builds a LatestStoriesViewModel for one feed URL.
 */
class LatestStoriesViewModelFactory(
    private val application: Application,
    private val progressBar: ProgressBar,
    private val url: String
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return LatestStoriesViewModel(application, progressBar, url) as T
    }
}
