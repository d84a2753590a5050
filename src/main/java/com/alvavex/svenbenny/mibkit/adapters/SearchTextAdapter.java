/*
 * Binds each search hit to a row built from the layout resource given to the constructor, filling
 * three text views with the hit's name, its text and its page. The text is parsed as HTML, so
 * markup in the snippet shows as styled text.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.model.SearchText;

import java.util.List;

/**
 * The search hits of an issue: the vertical's name, the text around the hit and its page.
 */
public class SearchTextAdapter extends ArrayAdapter<SearchText> {
    /**
     * The row layout, kept here because ArrayAdapter's own copy is private.
     */
    private final int mResource;

    public SearchTextAdapter(Context context, int resource, List<SearchText> objects) {
        super(context, resource, objects);
        mResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when the list offers one; the ids are looked up on every call,
        // so any row built from mResource works.
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(mResource, parent, false);
        SearchText item = getItem(position);
        ((TextView) view.findViewById(R.id.searched_name)).setText(item.getName());
        ((TextView) view.findViewById(R.id.searched_text)).setText(Html.fromHtml(item.getText()));
        ((TextView) view.findViewById(R.id.searched_page)).setText(item.getPage());
        return view;
    }
}
