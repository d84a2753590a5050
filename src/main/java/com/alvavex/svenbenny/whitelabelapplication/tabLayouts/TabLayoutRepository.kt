/*
 * Loads categories from FulfillmentService, converts them with parentListItem into
 * LibraryTabParentItem rows, and publishes them through one lazily created LiveData shared by
 * getData and getDataNew. Both methods return that LiveData at once; the value arrives later via
 * postValue when the fetch succeeds. On success CategoriesManager is initialized, cleared and
 * refilled in that order; failures are only logged. When no service exists nothing is fetched and
 * the LiveData keeps its previous value.
 */
package com.alvavex.svenbenny.whitelabelapplication.tabLayouts

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.alvavex.fulfillmentkit.model.Categories
import com.alvavex.svenbenny.applib.util.RxUtils
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import java.util.TreeSet

class TabLayoutRepository(private val mApplication: Application) {

    var set: TreeSet<ProductInfo>?=null
    var mFilteredData: TreeSet<ProductInfo>?=null
    /**
     * Last converted list, replaced on each successful fetch.
     */
    private var list: ArrayList<LibraryTabParentItem> = ArrayList()

    /**
     * The JvmName keeps this property's generated getter from clashing on the JVM with the
     * getData() function below.
     */
    @get:JvmName("liveData")
    private val data : MutableLiveData<ArrayList<LibraryTabParentItem>> by lazy {
        MutableLiveData<ArrayList<LibraryTabParentItem>>()
    }

    fun getData () : MutableLiveData<ArrayList<LibraryTabParentItem>> {
        // Each call starts a new subscription; postValue lets the result be set off the main
        // thread, and observers see only the latest posted list.
        FulfillmentService.getService()?.getCategories()?.compose(RxUtils.applySchedulers<Categories>())?.subscribe(
                { categories ->
                    list = parentListItem(categories.categories, mApplication.applicationContext)
                    data.postValue(list)
                    CategoriesManager.init(mApplication.applicationContext)
                    CategoriesManager.clearCategories()
                    CategoriesManager.setCategories(categories)
                },
                { throwable ->
                    LogUtils.e(LOG_TAG, "Unable to get categories", throwable)
                })

        return data
    }


    fun getDataNew() : MutableLiveData<ArrayList<LibraryTabParentItem>>{
        // Same flow as getData but sourced from getCategoriesNew, publishing to the same LiveData
        // and CategoriesManager.
        FulfillmentService.getService()?.getCategoriesNew()?.compose(RxUtils.applySchedulers<Categories>())?.subscribe( {
            categories ->
            list = parentListItem(categories.categories, mApplication.applicationContext!!)

            data.postValue(list)
            CategoriesManager.init(mApplication.applicationContext)
            CategoriesManager.clearCategories()
            CategoriesManager.setCategories(categories)

        }, {
        ex ->
            LogUtils.e(LOG_TAG, "Unable to get categories", ex)
        })

        return data
    }

    companion object {

        private const val LOG_TAG = "TabLayoutRepository"
    }
}
