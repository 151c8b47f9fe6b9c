/*
 * Looks up a track from the intent's extras, shows its title and plays it with one MediaPlayer,
 * which is made with the activity, prepared asynchronously and released in onDestroy.
 */
package com.fenrenex.alanbya.activity

import android.media.MediaPlayer
import android.os.Bundle
import com.fenrenex.alanbya.R
import com.fenrenex.alanbya.utils.UtilFunctions
import kotlinx.android.synthetic.main.activity_player.*

/** Plays the track at "trackPos" of category "categoryId": its downloaded file if there is one, else its url. */
class PlayerActivity : CommonActivity() {

    val player = MediaPlayer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        // Missing extras default to category 0, row 0; a position past the end of the list throws.
        val track = trackService.getTracks(intent.getLongExtra("categoryId", 0))[intent.getIntExtra("trackPos", 0)]
        track_title.text = track.title
        player.setDataSource(if (UtilFunctions.isTrackDownloadedBefore(track)) track.path else track.url)
        // Set before prepareAsync so playback starts as soon as preparation finishes.
        player.setOnPreparedListener { it.start() }
        player.prepareAsync()
    }

    override fun onDestroy() {
        super.onDestroy()
        player.release()
    }
}
