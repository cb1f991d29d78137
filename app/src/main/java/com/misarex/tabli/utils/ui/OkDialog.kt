/*
 * Shows a cancelable single-button message dialog with a transparent window background. The button
 * closes the dialog by default. setButtonClickListener replaces that with a handler that closes
 * the dialog and then runs a callback.
 */
package com.misarex.tabli.utils.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.Button
import android.widget.TextView
import com.misarex.tabli.R

class OkDialog(val activity: Context, title: String, buttonText: String) : Dialog(activity) {

    private var button: Button

    init {
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setCancelable(true)
        setContentView(R.layout.ok_dialog)

        val titleText: TextView = findViewById(R.id.dialog_title)
        titleText.text = title

        button = findViewById(R.id.dialog_confirm)
        button.text = buttonText

        button.setOnClickListener { dismiss() }
    }

    /**
     * Replaces the default listener, so only the latest runnable is kept; the dialog is dismissed
     * before the runnable runs.
     */
    fun setButtonClickListener(runnable: Runnable) {
        button.setOnClickListener {
            dismiss()
            runnable.run()
        }
    }
}
