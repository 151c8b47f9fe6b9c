/*
 * Robolectric tests of TrackListActivity's download mode on category 0, whose tracks are Lesson 1
 * to 3. Each test builds a fresh activity, gets storage permission, opens the download list from
 * the menu, picks rows by tapping and presses the same menu item again to queue the picks with the
 * shadow DownloadManager. It then checks the queued requests, the visible lists and what
 * TrackService saved.
 */
package com.fenrenex.alanbya.activity

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.fenrenex.alanbya.R
import com.fenrenex.alanbya.model.Track
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadTest {

    /**
     * JUnit makes a new instance per test, so each test starts from a newly created, resumed
     * activity.
     */
    private val activity = Robolectric.buildActivity(TrackListActivity::class.java).setup().get()
    /**
     * The shadow records each enqueued request; the tests read them by ids 0, 1 and 2 in order.
     */
    private val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
    private val downloadList get() = activity.findViewById<ListView>(R.id.download_list_view)!!

    private fun visible(id: Int) = activity.findViewById<View>(id)!!.visibility == View.VISIBLE
    private fun menuDownload() = shadowOf(activity).clickMenuItem(R.id.action_download)
    private fun tracks() = (0 until downloadList.adapter.count).map { downloadList.adapter.getItem(it) as Track }
    /**
     * The row is built before the click and passed to it, so the colour read from it is whatever
     * the click leaves on that view.
     */
    private fun tap(row: Int) = downloadList.adapter.getView(row, null, downloadList).also { downloadList.performItemClick(it, row, 0) }
    private fun colour(view: View) = (view.background as ColorDrawable).color
    private fun enterDownloadMode() {
        // Granting first lets the menu item open download mode without any permission prompt.
        shadowOf(activity.application).grantPermissions(WRITE_EXTERNAL_STORAGE)
        menuDownload()
    }

    @Test
    fun downloadModeListsTracksNotDownloaded() {
        // Entering, backing out and entering again must still swap the track list for the download
        // list, with all three tracks since none is downloaded yet.
        enterDownloadMode()
        activity.onBackPressed()
        enterDownloadMode()
        assertEquals(listOf(false, true), listOf(visible(R.id.track_list_view), visible(R.id.download_list_view)))
        assertEquals(listOf("Lesson 1", "Lesson 2", "Lesson 3"), tracks().map { it.title })
    }

    @Test
    fun permissionIsRequestedThenAnswered() {
        // With the rationale flag on, the menu item first shows an explanation dialog, and only
        // its positive button leads to the permission request.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true)
        menuDownload()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(activity.mainLooper).idle()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(activity.STORAGE_REQUEST_CODE, WRITE_EXTERNAL_STORAGE), listOf(request.requestCode, request.requestedPermissions[0]))
        // A denial keeps the download list hidden; a later grant shows it.
        activity.onRequestPermissionsResult(activity.STORAGE_REQUEST_CODE, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(false, visible(R.id.download_list_view))
        activity.onRequestPermissionsResult(activity.STORAGE_REQUEST_CODE, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(true, visible(R.id.download_list_view))
    }

    @Test
    fun tapPicksAndSecondTapDeselects() {
        enterDownloadMode()
        val first = tap(0)
        tap(1)
        // Tapping rows 0 and 1 picks both, giving true, true, false, and the floating button
        // appears once anything is picked.
        assertEquals(listOf(true, true, false), tracks().map { it.download })
        assertEquals(activity.getColor(R.color.selected_to_download), colour(first))
        assertEquals(true, visible(R.id.download_floating_button))
        assertEquals(activity.getColor(R.color.myTextPrimaryColor), colour(tap(0)))
        assertEquals(listOf(false, true, false), tracks().map { it.download })
    }

    @Test
    fun offlineQueuesNothing() {
        // No active network makes checkInternetConnection false, so the second menu press only
        // shows network_connection_error.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        enterDownloadMode()
        tap(0)
        menuDownload()
        assertEquals(activity.getString(R.string.network_connection_error), ShadowToast.getTextOfLatestToast())
        assertEquals(0, downloads.requestCount)
    }

    @Test
    fun downloadQueuesPickedTracks() {
        enterDownloadMode()
        tap(0)
        tap(2)
        menuDownload()
        // Each file goes to the Alanbya folder of the external files dir, named title plus ".mp3";
        // after queueing, the track list shows again.
        val folder = File(activity.getExternalFilesDir(null), "Alanbya")
        val requests = (0L until downloads.requestCount).map { shadowOf(downloads.getRequest(it)) }
        assertEquals(listOf("Lesson 1", "Lesson 3"), requests.map { it.title })
        assertEquals(Uri.fromFile(File(folder, "Lesson 3.mp3")), requests[1].destination)
        assertEquals(listOf(true, false), listOf(visible(R.id.track_list_view), visible(R.id.download_list_view)))
    }

    @Test
    fun completedBatchSavesOnlyItsSuccesses() {
        enterDownloadMode()
        tap(0)
        tap(1)
        menuDownload()
        // Request 0 succeeds and request 1 fails, so only Lesson 1 is saved, with its path and
        // downloaded set.
        shadowOf(downloads.getRequest(0)).status = DownloadManager.STATUS_SUCCESSFUL
        shadowOf(downloads.getRequest(1)).status = DownloadManager.STATUS_FAILED
        // Each completion broadcast carries one id; idling the looper lets the receiver handle
        // both.
        for (id in 0L..1L) activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        shadowOf(activity.mainLooper).idle()
        assertEquals(activity.getString(R.string.download_completed), ShadowToast.getTextOfLatestToast())
        // Read fresh from the database, not from the adapter's objects.
        val saved = activity.trackService.getTracks(0)
        assertEquals(File(activity.getExternalFilesDir(null), "Alanbya/Lesson 1.mp3").path, saved[0].path)
        assertEquals(listOf(true, false), listOf(saved[0].downloaded, saved[1].downloaded))
        enterDownloadMode()
        // With Lesson 1 saved, the list holds Lesson 2 and 3, so row 1 is Lesson 3 and queueing it
        // makes the third request, id 2.
        assertEquals(listOf("Lesson 2", "Lesson 3"), tracks().map { it.title })
        tap(1)
        menuDownload()
        assertEquals(listOf(3, "Lesson 3"), listOf(downloads.requestCount, shadowOf(downloads.getRequest(2)).title))
    }
}
