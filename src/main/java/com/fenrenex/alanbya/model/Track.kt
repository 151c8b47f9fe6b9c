package com.fenrenex.alanbya.model

/** A track of a category; [download] marks it as picked in download mode. */
class Track(val id: Long, val title: String?, val url: String?, var path: String?, var downloaded: Boolean,
            var download: Boolean = false)
