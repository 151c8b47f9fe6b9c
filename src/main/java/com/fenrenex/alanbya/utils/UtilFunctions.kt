/*
 * Small checks shared by the screens: whether a network is connected, and whether a track was
 * saved as downloaded.
 */
package com.fenrenex.alanbya.utils

import android.content.Context
import android.net.ConnectivityManager
import com.fenrenex.alanbya.model.Track

object UtilFunctions {

    fun checkInternetConnection(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null activeNetworkInfo, as when offline, gives false.
        return manager.activeNetworkInfo?.isConnected == true
    }

    /** As TrackService.updateTrackDownloadedStatus saved it. */
    fun isTrackDownloadedBefore(track: Track) = track.downloaded
}
