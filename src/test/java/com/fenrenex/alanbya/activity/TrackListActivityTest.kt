/*
 * Robolectric tests of the track list screen as it opens: with no extras it shows category 0,
 * titled Lessons, with Lesson 1 to 3; the about menu item opens the about dialog; and back
 * finishes the screen.
 */
package com.fenrenex.alanbya.activity

import android.widget.ListView
import android.widget.TextView
import com.fenrenex.alanbya.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TrackListActivityTest {

    private val activity = Robolectric.buildActivity(TrackListActivity::class.java).setup().get()

    /**
     * Titles are read from rendered rows, so they go through TrackListAdapter.getView rather than
     * just the data.
     */
    private fun titles(list: ListView) = (0 until list.adapter.count).map { (list.adapter.getView(it, null, list) as TextView).text.toString() }

    @Test
    fun launcherOpensCategoryZero() {
        assertEquals("Lessons", activity.supportActionBar!!.title)
        assertEquals(listOf("Lesson 1", "Lesson 2", "Lesson 3"), titles(activity.findViewById(R.id.track_list_view)!!))
    }

    @Test
    fun aboutShowsDialog() {
        shadowOf(activity).clickMenuItem(R.id.action_about)
        // Idling lets the dialog fragment's transaction run so the dialog is showing.
        shadowOf(activity.mainLooper).idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.about_text), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun backClosesScreen() {
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
