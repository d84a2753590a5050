/*
 * Both text views are filled straight from the intent extras, so a missing extra leaves that view
 * empty. finish is overridden so that every exit path, whether the close button or a finish called
 * elsewhere, plays the slide animation.
 */
package com.alvavex.svenbenny.whitelabelapplication.fullpageissuelayout

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import com.alvavex.svenbenny.whitelabelapplication.R

/**
 * Shows the whole title and description of an issue (extras productTitle and productDescription);
 * the close button slides back to the library.
 */
class ProductDetailsActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.product_details_activity)
        findViewById<TextView>(R.id.product_title).text = intent.getStringExtra("productTitle")
        findViewById<TextView>(R.id.product_description).text = intent.getStringExtra("productDescription")
        findViewById<TextView>(R.id.product_details_close).setOnClickListener { finish() }
    }

    override fun finish() {
        super.finish()
        // The transition is set right after super.finish so it replaces the default exit
        // animation.
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
    }
}
