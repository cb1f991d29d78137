/*
 * A modal dialog that searches for batteries through the application's tab controller, lists each
 * result by name (or address when the name is empty), and inserts the tapped battery through the
 * data layer unless a registered battery has the same normalized name. init binds the views and
 * starts the first search. searchCallback fills detectedSensors and the list adapter, and the
 * item-click listener maps a tapped label back to a battery in that list. Every view change is
 * posted through activity.runOnUiThread, so the callback can apply results from whatever thread it
 * runs on.
 */
package com.misarex.tabli.utils.ui

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.misarex.tabli.R
import com.misarex.tabli.TabApp
import com.misarex.tabli.activity.MainActivity
import com.misarex.tabli.database.TabBattery
import com.misarex.tabli.utils.async.AsyncCallback
import com.misarex.tabli.utils.async.AsyncTask

class BatteryRegistrationDialog(
    val application: TabApp,
    val activity: MainActivity,
    val registeredBatteries: List<TabBattery>
) : Dialog(activity) {
    private lateinit var title: TextView
    private lateinit var editTextError: TextView
    private lateinit var progressSpinner: ProgressBar
    private lateinit var selectDeviceTv: TextView
    private lateinit var refreshButton: Button
    private lateinit var listView: ListView
    /**
     * Set by an item tap and cleared by startSearch, so it never refers to a result from an
     * earlier search.
     */
    private var selectedDevice: TabBattery? = null

    /**
     * Emptied by searchBattery before each search and replaced when results arrive; the click
     * listener resolves tapped labels against this list, not against the adapter.
     */
    private var detectedSensors: ArrayList<TabBattery> = arrayListOf()

    // Must be initialized before init, which starts the first search with it
    private val searchCallback = object : AsyncCallback<Set<TabBattery>> {
        override fun onCallback(response: Set<TabBattery>) {
            Log.d(TAG, "Battery search returned ${response.size} results.")
            if (!isShowing) return //Dialog was closed before search finished
            showProgressDialog(false)
            if (response.isEmpty()) {
                showVisibleError(activity.getString(R.string.no_battery_found_try_again))
            } else {
                //This could result in some devices disappearing if they have the same name....
                val usableNames = response.map { if (it.name.isNotEmpty()) it.name else it.address }
                    .toSet().toTypedArray()
                // Every device is kept here even when labels collapse in the set above. For
                // example, two devices both named "B1" show as one row, and a tap picks the first
                // device with that name.
                detectedSensors = ArrayList(response)
                val listAdapter = ArrayAdapter<String>(
                    activity, android.R.layout.simple_list_item_1, usableNames
                )
                // Both steps are posted to the UI thread in this order, so the adapter is in place
                // before the list is made visible.
                updateListview(listAdapter)
                setScreenState(ScreenState.SENSOR_FOUND)
            }
        }

        override fun onError(t: Throwable) {
            Log.e(TAG, "Battery search failed with exception!", t)
            if (!isShowing) return //Dialog was closed before search finished
            showVisibleError(activity.getString(R.string.error_searching_for_battery_try_again))
        }
    }

    init {
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.battery_registration_dialog)
        // With both kinds of cancel disabled, the dialog closes only through the close button or
        // after a successful insert.
        setCanceledOnTouchOutside(false)
        setCancelable(false)
        title = findViewById(R.id.title)
        editTextError = findViewById(R.id.text_input_error_textview)
        progressSpinner = findViewById(R.id.progress)
        selectDeviceTv = findViewById(R.id.text_select_device)
        refreshButton = findViewById(R.id.refresh_button)
        refreshButton.setOnClickListener { startSearch() }
        listView = findViewById(R.id.list_view)
        listView.onItemClickListener =
            AdapterView.OnItemClickListener { parent, _, position, _ ->
                val selectedName = parent.getItemAtPosition(position).toString()
                // A label can be a name or an address, so both are matched; with no match the
                // result is null.
                this.selectedDevice = detectedSensors.filter {
                    it.name == selectedName || it.address == selectedName
                }.firstOrNull()
                // Names are compared case-insensitively and without colons, e.g. "ab:cd" and
                // "AB:CD" both become "ABCD". With no selection this is null, the check below
                // cannot match, and the elvis further down returns.
                val selectedDeviceName = this.selectedDevice?.name?.uppercase()?.replace(":", "")
                Log.d(TAG, "Selected BLE device with name $selectedDeviceName")
                if (registeredBatteries.any { it.name.uppercase().replace(":", "") == selectedDeviceName }) {
                    UIUtils.showToast(
                        activity,
                        R.string.sensor_with_this_name_already_registered,
                        Toast.LENGTH_LONG
                    )
                    return@OnItemClickListener
                }
                // The tapped device is kept here, as a refresh or another tap may change
                // selectedDevice before the insert runs. dismiss runs after the insert runnable.
                val device = selectedDevice ?: return@OnItemClickListener
                AsyncTask(backgroundRunnable = {
                    application.dal.insertBattery(device)
                }, mainRunnable = {
                    dismiss()
                }).execute()
            }

        val closeButton: Button = findViewById(R.id.close_button)
        closeButton.setOnClickListener { dismiss() }

        showProgressDialog(false)
        // Shows the spinner and hides the list before the search starts; startSearch then shows
        // the spinner again and resets the selection.
        setScreenState(ScreenState.SEARCHING_FOR_SENSOR)
        startSearch()
    }

    enum class ScreenState {
        SEARCHING_FOR_SENSOR, SENSOR_FOUND
    }


    /**
     * Clears the error text, forgets the previous selection and shows the spinner; if
     * searchBattery reports that no search was started, it hides the spinner and shows a toast
     * instead.
     */
    private fun startSearch() {
        showVisibleError("")
        selectedDevice = null
        showProgressDialog(true)
        if (!searchBattery(searchCallback)) {
            showProgressDialog(false)
            UIUtils.showToast(
                activity,
                R.string.searching_for_battery_in_progress,
                Toast.LENGTH_SHORT
            )
        }
    }

    /**
     * The list and its label are hidden in both cases; a false argument makes the spinner
     * INVISIBLE, so it still takes up layout space, unlike the GONE used elsewhere.
     */
    private fun showProgressDialog(isShow: Boolean) {
        activity.runOnUiThread {
            listView.visibility = View.GONE
            selectDeviceTv.visibility = View.GONE
            progressSpinner.visibility = if (isShow) View.VISIBLE else View.INVISIBLE
        }
    }

    private fun setScreenState(state: ScreenState) {
        when (state) {
            ScreenState.SEARCHING_FOR_SENSOR -> {
                activity.runOnUiThread {
                    listView.visibility = View.GONE
                    selectDeviceTv.visibility = View.GONE
                    progressSpinner.visibility = View.VISIBLE
                }
            }

            ScreenState.SENSOR_FOUND -> {
                activity.runOnUiThread {
                    listView.visibility = View.VISIBLE
                    selectDeviceTv.visibility = View.VISIBLE
                    progressSpinner.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Always leaves the error view visible; startSearch passes an empty string, which blanks the
     * error while keeping its space.
     */
    private fun showVisibleError(errorText: String) {
        activity.runOnUiThread {
            editTextError.text = errorText
            editTextError.visibility = View.VISIBLE
            progressSpinner.visibility = View.GONE
            selectDeviceTv.visibility = View.GONE
            listView.visibility = View.GONE
        }
    }

    /**
     * A null argument keeps the current adapter; visibility of the list and its label then follows
     * whether that adapter has any rows.
     */
    private fun updateListview(listAdapter: ArrayAdapter<String>? = null) {
        activity.runOnUiThread {
            listAdapter?.let { listView.adapter = it }
            if (listView.adapter.isEmpty) {
                listView.visibility = View.GONE
                selectDeviceTv.visibility = View.GONE
            } else {
                listView.visibility = View.VISIBLE
                selectDeviceTv.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Results come back only through the callback; the list is cleared first so stale devices
     * cannot be matched while a search runs.
     */
    private fun searchBattery(callback: AsyncCallback<Set<TabBattery>>): Boolean {
        detectedSensors.clear()
        application.tabController.searchSensors(callback)
        return true
    }

    companion object {
        private const val TAG = "BatteryRegistrationDialog"
    }

}
