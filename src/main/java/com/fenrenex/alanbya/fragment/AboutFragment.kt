/*
 * Builds an alert dialog titled with the app's name and showing about_text, with no buttons.
 */
package com.fenrenex.alanbya.fragment

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.fenrenex.alanbya.R

class AboutFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext()).setTitle(R.string.app_name).setMessage(R.string.about_text).create()
}
