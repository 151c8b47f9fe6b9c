/*
 * Shows the tracks of one category as a list, opens the player when a track is tapped, and runs a
 * select-and-download mode through the system DownloadManager. The download menu action first
 * checks the storage permission, then swaps in a second list that holds only tracks not yet
 * downloaded, where each tap toggles a track's download flag. Pressing the action again turns the
 * flagged tracks into positions in trackList, keeps them in downloadList, and enqueues one request
 * per position, recording each returned id in downloadedIds. The completion receiver, registered
 * in onCreate and unregistered in onDestroy, removes those ids as they finish and marks the batch
 * downloaded once the last id arrives.
 */
package com.fenrenex.alanbya.activity

import android.Manifest
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.fenrenex.alanbya.R
import com.fenrenex.alanbya.adapter.TrackListAdapter
import com.fenrenex.alanbya.fragment.AboutFragment
import com.fenrenex.alanbya.model.Settings
import com.fenrenex.alanbya.model.Track
import com.fenrenex.alanbya.utils.UtilFunctions

import kotlinx.android.synthetic.main.activity_track_list.*

import java.io.File

class TrackListActivity : CommonActivity() {

    private lateinit var trackList: ArrayList<Track>
    /**
     * Holds references to the same Track objects as trackList, so a download flag set through this
     * list is also seen through trackList.
     */
    private val downloadTrackList: ArrayList<Track> =  ArrayList()
    private var categoryId: Long = 0
    /**
     * Ids returned by enqueue for the current batch; the receiver treats an empty list as the end
     * of the batch.
     */
    private val downloadedIds = ArrayList<Long>()
    private lateinit var settings: Settings
    private lateinit var listAdapter: TrackListAdapter
    /**
     * True while the selection list is shown; it decides which list a tapped position refers to
     * and what the download action does.
     */
    private var isDownloadActionPressed = false
    private var selectToDownload = false
    /**
     * Positions in trackList, not in downloadTrackList. It is filled when the download action is
     * pressed a second time, read by beginDownload and the receiver, and cleared when a batch
     * finishes.
     */
    private var downloadList: MutableList<Int> = ArrayList()
    val STORAGE_REQUEST_CODE = 1000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_track_list)

        settings = settingsService.load()
        // Registered before any request can be enqueued, so no completion of this activity's
        // downloads is missed while it is alive.
        registerReceiver(onDownloadComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        initInterstitial()

        // A missing extra gives category 0.
        categoryId = intent.getLongExtra("categoryId", 0)
        this.trackList = ArrayList(trackService.getTracks(categoryId))
        // Expects getCategory to return at least one entry, because an empty list would throw at
        // index 0.
        setToolbarTitle(trackService.getCategory(categoryId)[0].title)
        setSupportActionBar(mToolbar)

        // instance an adapter
        this.listAdapter = TrackListAdapter(this, R.layout.track_list, trackList)
        this.track_list_view.adapter = listAdapter

        // Both lists route taps to onClickAction, which resolves the position against the list
        // that matches the current mode.
        this.track_list_view.setOnItemClickListener { _, v, position, _ ->
            onClickAction(position, v)
        }

        this.download_list_view.setOnItemClickListener { parent, v, position, id ->
            onClickAction(position, v)
        }
    }

    /**
     * Listens for every finished download on the system, and ids not in downloadedIds are ignored.
     * Tracks are marked as downloaded only when the last id of the batch arrives, and then all of
     * downloadList that did not fail is marked at once.
     */
    private val onDownloadComplete = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Falls back to -1 when the broadcast carries no id.
            val id = intent!!.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            if (downloadedIds.contains(id)) {
                downloadedIds.remove(id)
                // A failed download sends this broadcast too, so its track is left out of the batch.
                val cursor = (getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).query(DownloadManager.Query().setFilterById(id))
                if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_SUCCESSFUL) {
                    val title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE))
                    // Removal is matched by title, so every queued position whose track has the
                    // failed title is dropped.
                    downloadList.removeAll { trackList[it].title == title }
                }
                cursor.close()
                if (downloadedIds.isEmpty()) {
                    for (i in 0..downloadList.size - 1) {
                        val track = trackList[downloadList[i]]
                        // Rebuilds the destination that beginDownload used: the app_name folder
                        // under the external files directory plus the title and ".mp3". For
                        // example, a track titled Intro maps to .../<app_name>/Intro.mp3.
                        track.path = File(context!!.getExternalFilesDir(null), context.getString(R.string.app_name)).absolutePath + "/" + track.title + ".mp3"
                        trackService.updateTrackDownloadedStatus(track,true)
                        // The toast sits inside the loop, so it appears once per completed track.
                        Toast.makeText(context, getString(R.string.download_completed), Toast.LENGTH_SHORT).show()
                    }
                    downloadList.clear()
                }
            }
        }
    }

    private fun initInterstitial() {
        // Stored in a shared static field on CommonActivity, and reloaded after each close so that
        // a fresh ad is ready.
        CommonActivity.mInterstitialAd = InterstitialAd(this)
        CommonActivity.mInterstitialAd.adUnitId = getString(R.string.admob_interstitial_id)
        CommonActivity.mInterstitialAd.loadAd(AdRequest.Builder().build())
        CommonActivity.mInterstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                CommonActivity.mInterstitialAd.loadAd(AdRequest.Builder().build())
            }
        }
    }

    private fun onClickAction(position: Int, v: View) {
        // In selection mode the position indexes downloadTrackList, otherwise it indexes
        // trackList.
        val track: Track = if (isDownloadActionPressed) downloadTrackList[position] else trackList[position]
        if (isDownloadActionPressed && track.download) {
            track.download = false
            download_floating_button.visibility = View.GONE
            download_start_floating_button.visibility = View.VISIBLE
            track_image_view.visibility = View.GONE
            v.setBackgroundColor(ContextCompat.getColor(this, R.color.myTextPrimaryColor))
            // Scans from the first track and stops at the first one still selected. Only when no
            // track is selected does it reach the last index and reset the mode state. For
            // example, with three tracks and only index 1 selected: i=0 continues, i=1 breaks, and
            // nothing is reset. An empty list skips the loop.
            for (i in 0..downloadTrackList.size - 1) {
                if (!downloadTrackList[i].download) {
                    if (i == downloadTrackList.size - 1) {
                        selectToDownload = false
                        listAdapter.notifyDataSetChanged()
                    }
                    continue
                }
                break
            }
        } else if (isDownloadActionPressed) { // select track for download
            track.download = true
            download_floating_button.visibility = View.VISIBLE
            download_start_floating_button.visibility = View.GONE
            track_image_view.visibility = View.GONE
            v.setBackgroundColor(ContextCompat.getColor(this, R.color.selected_to_download))
        } else { // play track
            val bundle = Bundle()
            bundle.putInt("trackPos", position)
            bundle.putLong("categoryId", this.categoryId)
            // The position is a trackList index here, because the selection mode is off.
            startActivity(PlayerActivity::class.java, bundle)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            // The first press enters selection mode once permission is held; the next press
            // downloads whatever is selected.
            R.id.action_download -> if (!isDownloadActionPressed) {
                setupPermissions()
            } else { // download selected tracks
                isDownloadActionPressed = false
                for (i in 0..downloadTrackList.size - 1) {
                    if (downloadTrackList[i].download) {
                        // Because tracks are matched by title, every trackList entry that shares
                        // the title is queued, so repeated titles add several positions.
                        for (j in 0..trackList.size - 1) {
                            if (trackList[j].title.equals(downloadTrackList[i].title)) {
                                downloadList.add(j)
                            }
                        }
                        downloadTrackList[i].download = false
                    }
                }

                this.track_list_view.visibility = View.VISIBLE
                this.download_list_view.visibility = View.GONE

                // update flags
                listAdapter.notifyDataSetChanged()
                selectToDownload = false

                // When offline, nothing is enqueued and downloadList keeps the positions it was
                // given.
                if (!UtilFunctions.checkInternetConnection(this)) {
                    Toast.makeText(this, resources.getString(R.string.network_connection_error), Toast.LENGTH_LONG).show()
                } else if (!downloadList.isEmpty()) {
                    beginDownload()
                }
                listAdapter.setDownloadAction(false)

                // update flags
                listAdapter.notifyDataSetChanged()
            }
            R.id.action_about -> AboutFragment().show(supportFragmentManager, "dialog")
        }
        return super.onOptionsItemSelected(item)
    }

    private fun completeDownloadProcessAfterRequestPermission() {
        isDownloadActionPressed = true
        listAdapter.setDownloadAction(true)
        // Rebuilt on each entry, so tracks that were downloaded since the last time are left out.
        downloadTrackList.clear()
        for (i in 0..trackList.size - 1) {
            if (!UtilFunctions.isTrackDownloadedBefore(trackList[i])) {
                downloadTrackList.add(trackList[i])
            }
        }
        val downloadListAdapter = TrackListAdapter(this, R.layout.track_list, downloadTrackList)
        this.download_list_view.adapter = downloadListAdapter
        downloadListAdapter.setDownloadAction(true)

        this.track_list_view.visibility = View.GONE
        this.download_list_view.visibility = View.VISIBLE
    }

    /**
     * With permission already granted, it goes straight to selection mode. Otherwise it requests
     * permission, first showing a rationale dialog when the platform asks for one. The answer
     * comes back in onRequestPermissionsResult.
     */
    private fun setupPermissions() {
        val permission = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                val builder = AlertDialog.Builder(this)
                builder.setMessage("Permission to access the storage is required for this app to download tracks.")
                    .setTitle("Permission required")

                builder.setPositiveButton("OK") { dialog, id ->
                    makeRequest()
                }

                builder.create().show()
            } else {
                makeRequest()
            }
        } else {
            completeDownloadProcessAfterRequestPermission()
        }
    }

    private fun makeRequest() {
        ActivityCompat.requestPermissions(this,
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            STORAGE_REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {

            STORAGE_REQUEST_CODE -> {

                // An empty result array is treated the same as a denial, and the view stays in
                // normal mode.
                if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Log.i("permissions" ,"Permission has been denied by user")
                } else {
                    completeDownloadProcessAfterRequestPermission()
                }
                return
            }

        }
    }

    private fun beginDownload() {
        val directory = File(this.getExternalFilesDir(null),
            this.getString(R.string.app_name))
        // Creates the folder before enqueueing, so each destination path has a parent directory.
        if(!directory.exists()) {
            directory.mkdirs()
        }

        if (!downloadList.isEmpty()) {
            for (i in 0..downloadList.size - 1) {
                val track = trackList[downloadList[i]]
                // A null title throws here. The file name must match the path the receiver later
                // stores for the track.
                val file = File(directory, track.title!! + ".mp3")
                val uri = Uri.parse(track.url)
                val request = DownloadManager.Request(uri)
                    .setTitle(track.title)
                    .setDescription(getString(R.string.common_downloading))
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                    .setDestinationUri(Uri.fromFile(file))
                    .setAllowedOverMetered(true)
                    .setAllowedOverRoaming(true)
                val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                // Only ids recorded here are acted on by the receiver.
                downloadedIds.add(downloadManager.enqueue(request))
            }
        }
    }

    override fun onBackPressed() {
        var back = false
        // Clears any pending selection first. Because the Track objects are shared, this also
        // clears selections that were made in the download list.
        for (i in 0..trackList.size - 1) {
            if (trackList[i].download) {
                back = true
                trackList[i].download = false
                listAdapter.notifyDataSetChanged()
                selectToDownload = false
            }
        }
        // In selection mode, back only returns to the full list and does not leave the activity.
        if (isDownloadActionPressed) {
            this.track_list_view.visibility = View.VISIBLE
            this.download_list_view.visibility = View.GONE
            isDownloadActionPressed = false
            listAdapter.setDownloadAction(false)
            // update flags
            listAdapter.notifyDataSetChanged()
        } else if (!back) {
            // Back is passed on when a back stack entry exists, or when the lookup throws
            // NullPointerException or IndexOutOfBoundsException. Any other exception is swallowed,
            // and the press is ignored.
            try {
                supportFragmentManager.getBackStackEntryAt(0)
                super.onBackPressed()
            } catch (e: Exception) {
                when (e) {
                    is NullPointerException, is IndexOutOfBoundsException -> super.onBackPressed()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate, so completions that arrive after this point are
        // not handled.
        unregisterReceiver(onDownloadComplete)
    }

}
