/*
 * An image view that works as a two-state favorite toggle: a checked flag chooses between the
 * pressed and the plain favorite drawable. The flag's starting value comes from the first
 * styleable attribute during construction. Each click flips the flag, swaps the image and then
 * notifies the registered listener. Setting the state in code swaps the image without notifying.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.alvavex.svenbenny.whitelabelapplication.R

class FavoriteFullPageIssueView : AppCompatImageView, View.OnClickListener {

    /**
     * Nullable, but only non-null values are ever stored, which the !! reads depend on.
     */
    private var checked: Boolean? = false

    companion object {
        interface OnCheckedChangeListener {
            fun onCheckedChanged(buttonView: View, isChecked: Boolean)
        }
    }

    private var onCheckedChangeListener: OnCheckedChangeListener? = null

    /**
     * This constructor skips init, so no image is set and no click listener is attached.
     */
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs, -1)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs, defStyle)
    }

    @SuppressLint("ResourceType")
    private fun init(attributeSet: AttributeSet?, defStyle: Int) {
        var array: TypedArray
        // A defStyle of -1 marks the two-argument constructor, which uses the overload without a
        // style.
        array = if (defStyle != -1) {
            context.obtainStyledAttributes(attributeSet, R.styleable.FavoriteFullPageIssueView, defStyle, 0)
        } else {
            context.obtainStyledAttributes(attributeSet, R.styleable.FavoriteFullPageIssueView)
        }
        // Index 0 is the first attribute of the styleable; if it is absent, the view starts
        // unchecked.
        checked = array.getBoolean(0, false)
        array.recycle()
        if (checked!!) {
            setImageResource(R.drawable.full_page_cover_issue_favorite_pressed)
        } else {
            this@FavoriteFullPageIssueView.setImageResource(R.drawable.full_page_cover_issue_favorite)
        }

        setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        checked = !checked!!
        if (checked!!) {
            setImageResource(R.drawable.full_page_cover_issue_favorite_pressed)
        } else {
            setImageResource(R.drawable.full_page_cover_issue_favorite)
        }
        onCheckedChangeListener?.onCheckedChanged(this, checked!!)
    }

    /**
     * Unlike onClick, this never calls the listener, so code can set the state without a callback.
     */
    fun setChecked(checked: Boolean) {
        this.checked = checked
        if (this.checked!!) {
            setImageResource(R.drawable.full_page_cover_issue_favorite_pressed)
        } else {
            setImageResource(R.drawable.full_page_cover_issue_favorite)
        }
    }

    var isChecked: Boolean?
        @JvmName("checkedValue") get() = checked
        /**
         * Assigning null is stored as false, because value == true is false for null.
         */
        @JvmName("setCheckedValue") set(value) = setChecked(value == true)

    fun isChecked(): Boolean?{
        return checked
    }

    fun setOnCheckedChangeListener(onCheckedChangeListener: OnCheckedChangeListener?){
        this.onCheckedChangeListener = onCheckedChangeListener
    }
}
