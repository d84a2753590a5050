/*
 * Shows the licences of the bundled libraries in a scrolling alert dialog. onCreateDialog parses
 * the raw JSON with Gson into Licenses and joins every entry into one text block. Each entry's
 * template text is looked up by name in the shared templates map. The text goes into a padded
 * TextView whose web addresses become links.
 */
package com.alvavex.svenbenny.applib.fragments

import android.app.Dialog
import android.os.Bundle
import android.text.util.Linkify
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.alvavex.designd.license.License
import com.alvavex.designd.license.LicenseTemplate
import com.alvavex.svenbenny.applib.R
import com.google.gson.Gson
import java.io.InputStreamReader

/**
 * The licences of the libraries the app ships, read from res/raw/licenses.json: each licence names
 * its template (the licence text) and its copyright line.
 */
class LicenseDialogFragment : DialogFragment() {

    /**
     * Gson fills these fields by name, so the JSON needs top-level "templates" and "licenses"
     * keys.
     */
    private class Licenses(val templates: Map<String, LicenseTemplate>, val licenses: List<License>)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        /**
         * use closes the reader, and with it the raw resource stream, even when parsing throws.
         */
        val data = InputStreamReader(resources.openRawResource(R.raw.licenses), Charsets.UTF_8).use {
            Gson().fromJson(it, Licenses::class.java)
        }
        val text = data.licenses.joinToString("\n\n\n") {
            "${it.title}\n${it.url}\n\n${it.template_copyright}\n\n${data.templates[it.license_template]?.text ?: ""}"
        }
        val textView = TextView(requireContext())
        /**
         * 16 dp in pixels; at density 2.0 this gives 32 px on each side.
         */
        val padding = (16 * resources.displayMetrics.density).toInt()
        textView.setPadding(padding, padding, padding, padding)
        textView.text = text
        /**
         * Only web addresses are linked, so the url line of each entry becomes tappable.
         */
        Linkify.addLinks(textView, Linkify.WEB_URLS)
        val scrollView = ScrollView(requireContext())
        scrollView.addView(textView)
        return AlertDialog.Builder(requireContext())
                .setTitle(R.string.license_dialog_title)
                .setView(scrollView)
                .setPositiveButton(android.R.string.ok, null)
                .create()
    }

    companion object {
        fun newInstance() = LicenseDialogFragment()
    }
}
