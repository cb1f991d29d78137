/*
 * Shows a cancelable two-button confirmation dialog whose title is fixed at construction. Yes
 * reports true and no reports false to the ResponseListener, and either button then closes the
 * dialog.
 */
package com.misarex.tabli.utils.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.Button
import android.widget.TextView
import com.misarex.tabli.R

class YesNoDialog(val activity: Context, val title: String, val listener: ResponseListener) : Dialog(activity) {

    private var yesBtn: Button
    private var noBtn: Button

    init {
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setCancelable(true)
        setContentView(R.layout.yes_no_dialog)

        val titleText: TextView = findViewById(R.id.dialog_title)
        titleText.text = title

        yesBtn = findViewById(R.id.dialog_yes)
        noBtn = findViewById(R.id.dialog_no)

        // The listener runs before dismiss. Closing the dialog by back press or outside touch
        // reports no answer, because no cancel listener is set.
        yesBtn.setOnClickListener {
            listener.response(true)
            dismiss()
        }

        noBtn.setOnClickListener {
            listener.response(false)
            dismiss()
        }
    }

    /**
     * The button labels keep the layout's own text unless these setters are called.
     */
    fun setYesText(text: String) {
        yesBtn.text = text
    }

    fun setNoText(text: String) {
        noBtn.text = text
    }
}
