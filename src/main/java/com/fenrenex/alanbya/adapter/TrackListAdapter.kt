/*
 * Renders tracks as text rows whose background marks the picked ones while download mode is on.
 */
package com.fenrenex.alanbya.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.fenrenex.alanbya.R
import com.fenrenex.alanbya.model.Track

/** Shows each track's title; in download mode a picked track has the selected_to_download colour. */
class TrackListAdapter(context: Context, layout: Int, list: List<Track>) : ArrayAdapter<Track>(context, layout, list) {

    private var downloadAction = false

    fun setDownloadAction(downloadAction: Boolean) {
        this.downloadAction = downloadAction
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The row layout's root must be a TextView, or this cast throws.
        val view = super.getView(position, convertView, parent) as TextView
        val track = getItem(position)!!
        view.text = track.title
        // Both colours are set on every call because a recycled row keeps its last one; with
        // download mode off, every row gets myTextPrimaryColor.
        view.setBackgroundColor(ContextCompat.getColor(context,
            if (downloadAction && track.download) R.color.selected_to_download else R.color.myTextPrimaryColor))
        return view
    }
}
