/*
 * Robolectric tests that a track reaches PlayerActivity and plays. Tapping a row in
 * TrackListActivity starts the player with that row's position, and a track marked downloaded
 * plays from its saved path instead of its url.
 */
package com.fenrenex.alanbya.activity

import android.content.Intent
import android.widget.ListView
import android.widget.TextView
import com.fenrenex.alanbya.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {

    /**
     * The shadow player needs media info for a source before the activity's onCreate sets it; here
     * that is a length of 60000 ms and no preparation delay. Idling the looper lets the async
     * prepare finish so the prepared listener starts playback, which the STARTED state confirms.
     */
    private fun play(intent: Intent, source: String): ActivityController<PlayerActivity> {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), MediaInfo(60000, 0))
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
        shadowOf(controller.get().mainLooper).idle()
        val player = shadowOf(controller.get().player)
        assertEquals(listOf(State.STARTED, DataSource.toDataSource(source)), listOf(player.state, player.dataSource))
        return controller
    }

    @Test
    fun tapPlaysTrack() {
        val list = Robolectric.buildActivity(TrackListActivity::class.java).setup().get()
        val view = list.findViewById<ListView>(R.id.track_list_view)!!
        // Row 1 of category 0 is Lesson 2, so the player must load its url and show its title.
        view.performItemClick(view.adapter.getView(1, null, view), 1, 1)
        val intent = shadowOf(list).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        val controller = play(intent, "https://example.com/alanbya/lesson-2.mp3")
        val player = controller.get()
        assertEquals("Lesson 2", player.findViewById<TextView>(R.id.track_title)!!.text)
        player.onBackPressed()
        // Destroying runs onDestroy, whose release puts the shadow player in the END state.
        controller.pause().stop().destroy()
        assertEquals(State.END, shadowOf(player.player).state)
    }

    @Test
    fun downloadedTrackPlaysFromFile() {
        val list = Robolectric.buildActivity(TrackListActivity::class.java).setup().get()
        // Saving a path with the downloaded flag makes PlayerActivity use that path; with no
        // trackPos extra it defaults to row 0, the track changed here.
        val track = list.trackService.getTracks(1)[0]
        track.path = "/sdcard/Story 1.mp3"
        list.trackService.updateTrackDownloadedStatus(track, true)
        play(Intent(list, PlayerActivity::class.java).putExtra("categoryId", 1L), track.path!!)
    }
}
