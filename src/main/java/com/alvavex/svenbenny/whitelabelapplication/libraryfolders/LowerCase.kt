package com.alvavex.svenbenny.whitelabelapplication.libraryfolders

import java.util.Locale

/** The folder searches compare lower-cased text in the device language (the older String.toLowerCase()). */
internal fun String.toLowerCase(): String = lowercase(Locale.getDefault())
