package com.melvinia.beacon.internal.presentation.ui.article.rating

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import com.melvinia.beacon.ui.R

/** Offers to search again or to talk to the team after a not-helpful rating. */
internal class RatingDialog(private val context: Context) {

    /**
     * onClose runs only on a cancel, such as back or a touch outside, not after a button.
     */
    fun show(onSearchClick: (View) -> Unit, onTalkClick: (View) -> Unit, onClose: () -> Unit) {
        AlertDialog.Builder(context)
            .setPositiveButton(R.string.hs_beacon_rating_search, choice(onSearchClick))
            .setNegativeButton(R.string.hs_beacon_rating_talk, choice(onTalkClick))
            .setOnCancelListener { onClose() }
            .show()
    }

    // The dialog closes itself after a button's click
    private fun choice(onClick: (View) -> Unit) =
        DialogInterface.OnClickListener { dialog, which -> onClick((dialog as AlertDialog).getButton(which)) }
}
