/*
 * Exposes the library rows through a repository created with the application.
 */
package com.alvavex.svenbenny.whitelabelapplication.tabLayouts

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

/** Holds the rows of the tabbed library; the categories are requested on each read. */
class TabLayoutViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = TabLayoutRepository(application)

    /**
     * A custom getter, so every read calls getDataNew again instead of caching one LiveData.
     */
    val dataNew: MutableLiveData<ArrayList<LibraryTabParentItem>> get() = repository.getDataNew()
}
