/*
 * Connects to one stored battery over Bluetooth and shows its live readings. The battery comes
 * from the fragment arguments, and its type chooses the protocol object that is handed to the
 * shared controller. A timeout task on a private scheduler ends the search when no connection is
 * under way. connectionListener and valueListener drive the screen between the searching,
 * connected and not-found layouts. The connection status is shared between the listener and the
 * timeout task under one lock, and every view change is posted to the activity's UI thread.
 */
package com.misarex.tabli.fragment.batteries

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.content.res.AppCompatResources
import com.misarex.tabli.R
import com.misarex.tabli.TabApp
import com.misarex.tabli.activity.MainActivity
import com.misarex.tabli.bluetooth.BleConnectionStatus
import com.misarex.tabli.bluetooth.BluetoothConnectionListener
import com.misarex.tabli.database.TabBattery
import com.misarex.tabli.database.TabBatteryType
import com.misarex.tabli.tab.TABBatteryValue
import com.misarex.tabli.tab.TABController
import com.misarex.tabli.tab.TABProtocol
import com.misarex.tabli.tab.TABProtocolTypeA
import com.misarex.tabli.tab.TABProtocolTypeB
import com.misarex.tabli.tab.TABValueListener
import com.misarex.tabli.utils.SingleThreadScheduler
import com.misarex.tabli.utils.TaskScheduler
import com.misarex.tabli.utils.ui.CircleProgressView
import com.misarex.tabli.utils.ui.ImageTextLayout
import com.misarex.tabli.utils.ui.UIUtils

/**
 * A fragment that is opened when a user wants to establish a connection with a selected TAB Battery
 * to show real-time-like data.
 */
class BatteriesControlFragment : BatteriesBaseFragment() {

    private val TAG = "BatteriesControlFragment"

    /**
     * Each state makes exactly one of the connected, searching and not-found layouts visible;
     * setScreenState holds that mapping.
     */
    enum class ScreenState {
        SEARCHING,
        CONNECTED,
        NOT_FOUND
    }

    /**
     * The amount of time for the search.
     * After this period, the task will fail.
     */
    private val SEARCH_TIMEOUT = 45000L

    /**
     * Stays null when the arguments carry no "battery" entry, and then tryConnect() returns before
     * any protocol or timeout is created.
     */
    private var battery: TabBattery? = null
    private lateinit var application: TabApp
    private lateinit var controller: TABController
    private lateinit var mainActivity: MainActivity

    private lateinit var notFoundBatteryLayout: LinearLayout
    private lateinit var notFoundBatteryTv: TextView
    private lateinit var searchBatteryLayout: LinearLayout
    private lateinit var searchBatteryTv: TextView
    private lateinit var refreshButton: Button

    private lateinit var batteryNameTv: TextView
    private lateinit var progressView: CircleProgressView
    private lateinit var voltageLayout: ImageTextLayout
    private lateinit var currentLayout: ImageTextLayout
    private lateinit var tempLayout: ImageTextLayout
    private lateinit var chargingCycleLayout: ImageTextLayout
    private lateinit var batteryCapacityLayout: ImageTextLayout
    private lateinit var remainingCapacityLayout: ImageTextLayout

    private lateinit var debugAddressTv: TextView
    private lateinit var debugDesignCapacityTv: TextView
    private lateinit var debugAvgTimeEmptyTv: TextView
    private lateinit var debugAvgTimeFullTv: TextView
    private lateinit var debugSerialNumberTv: TextView
    private lateinit var debugManufacturerTv: TextView

    private lateinit var connectedLayout: RelativeLayout

    /**
     * The one pending timeout check. It is replaced on each connect attempt, cleared on CONNECTED
     * and cancelled in onDestroy().
     */
    private var timeoutTask: TaskScheduler.ScheduledTask? = null

    /**
     * Created on the first tryConnect() from the battery type and kept for later retries, so
     * reconnects reuse the same instance.
     */
    private var protocol: TABProtocol? = null

    private lateinit var imageBatteryFull: Drawable
    private lateinit var imageBatteryMedium: Drawable
    private lateinit var imageBatteryLow: Drawable

    /**
     * Starts as DISCONNECTED so a first DISCONNECTED event is treated as a failed search rather
     * than a lost connection. It is written by connectionListener and read by the timeout task,
     * each time under connectionStatusLock.
     */
    private var connectionStatus = BleConnectionStatus.DISCONNECTED
    private val connectionStatusLock = Any()

    private val scheduler = SingleThreadScheduler()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = layoutInflater.inflate(R.layout.fragment_batteries_control, container, false)
        super.onCreateView(showSettings = false, showBackButton = true)

        // Both casts assume the fragment sits in MainActivity inside a TabApp application; another
        // host fails here with a ClassCastException.
        mainActivity = activity as MainActivity
        application = activity?.application as TabApp
        controller = application.tabController

        // The battery is read once here, before setupView(), because setupView() starts the search
        // and needs the name and type.
        if (arguments?.containsKey("battery") == true) {
            battery = arguments!!.getSerializable("battery") as TabBattery
        }

        setupView(view)
        return view
    }

    /**
     * Tears down in order: the protocol first, then the controller's search and connection, then
     * the pending timeout and the scheduler thread, so no late timeout runs after the view is
     * gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        protocol?.destroy()
        controller.stopSearch()
        controller.destroy()
        timeoutTask?.cancel()
        scheduler.stop()
    }

    /**
     * Method to setup the basic UI after fragment creation.
     */
    private fun setupView(view: View) {
        notFoundBatteryLayout = view.findViewById(R.id.not_found_battery_layout)
        notFoundBatteryTv = view.findViewById(R.id.not_found_battery_tv)
        searchBatteryLayout = view.findViewById(R.id.search_battery_layout)
        searchBatteryTv = view.findViewById(R.id.searching_for_battery_tv)
        refreshButton = view.findViewById(R.id.refresh_button)
        // Retrying reruns the same error check and connect path as the first search, reusing the
        // existing protocol.
        refreshButton.setOnClickListener { searchBattery() }
        connectedLayout = view.findViewById(R.id.connected_layout)

        batteryNameTv = view.findViewById(R.id.battery_name)
        progressView = view.findViewById(R.id.progress_view)
        voltageLayout = view.findViewById(R.id.voltage_layout)
        currentLayout = view.findViewById(R.id.current_layout)
        tempLayout = view.findViewById(R.id.temp_layout)
        chargingCycleLayout = view.findViewById(R.id.charging_cycle_layout)
        batteryCapacityLayout = view.findViewById(R.id.battery_capacity_layout)
        remainingCapacityLayout = view.findViewById(R.id.remaining_capacity_layout)

        batteryNameTv.text = battery?.name ?: ""

        debugAddressTv = view.findViewById(R.id.debug_address_tv)
        debugDesignCapacityTv = view.findViewById(R.id.debug_design_capacity_tv)
        debugAvgTimeEmptyTv = view.findViewById(R.id.debug_avg_time_empty_tv)
        debugAvgTimeFullTv = view.findViewById(R.id.debug_avg_time_full_tv)
        debugSerialNumberTv = view.findViewById(R.id.debug_serial_number_tv)
        debugManufacturerTv = view.findViewById(R.id.debug_manufacturer_tv)

        // The !! asserts that the three icons resolve. They are loaded once and swapped by
        // updateProgressView() according to charge level.
        imageBatteryFull = AppCompatResources.getDrawable(mainActivity, R.drawable.battery_full)!!
        imageBatteryMedium = AppCompatResources.getDrawable(mainActivity, R.drawable.battery_medium)!!
        imageBatteryLow = AppCompatResources.getDrawable(mainActivity, R.drawable.battery_low)!!

        // The search starts as soon as the views are bound, so every lateinit view is set before
        // any listener can touch it.
        searchBattery()
    }

    /**
     * Method to start an active search function for the given TAB Battery.
     */
    private fun searchBattery() {
        // When the base check reports a problem, no connection is attempted and the error dialog
        // is shown over the not-found layout.
        if (checkForError()) {
            setScreenState(ScreenState.NOT_FOUND)
            openErrorDialog()
            return
        }

        setScreenState(ScreenState.SEARCHING)
        tryConnect()
    }

    /**
     * Method to update the UI with the given battery value.
     *
     * @param value The value to update the UI with.
     */
    private fun updateUI(value: TABBatteryValue) {
        // Each helper below skips its own null field on its own, so a partial value still
        // refreshes the fields it does carry.
        Log.d(TAG, "updateUI called with $value")
        showConnectedUI(value)
        updateProgressView(value.soc)
        updateImageTextLayout(value.voltage, voltageLayout, R.string.formatter_volts)
        updateImageTextLayout(value.current, currentLayout, R.string.formatter_ampers)
        updateImageTextLayout(value.temperature, tempLayout, R.string.formatter_celsius_float)
        updateImageTextLayout(value.chargingCycles, chargingCycleLayout, null)
        updateImageTextLayout(value.batteryCapacity, batteryCapacityLayout, R.string.formatter_battery_capacity_ah)
        updateImageTextLayout(value.remainingCapacity, remainingCapacityLayout, R.string.formatter_battery_capacity_ah)
    }

    private fun showConnectedUI(value: TABBatteryValue) {
        // The screen switches to CONNECTED only once a value carries all seven readings. Until
        // then it stays on SEARCHING, although the hidden fields are still updated.
        if (value.soc == null || value.voltage == null || value.current == null || value.temperature == null ||
            value.chargingCycles == null || value.batteryCapacity == null || value.remainingCapacity == null) return
        runOnUiThread {
            // The visibility check avoids posting the same state change again on every later value
            // update.
            if (connectedLayout.visibility != View.VISIBLE) {
                setScreenState(ScreenState.CONNECTED)
            }
        }
    }

    private fun updateProgressView(value: Int?) {
        if (value == null) return
        runOnUiThread {
            progressView.setProgress(value)
            // The thresholds are inclusive at the lower bound. For example, a charge of 80 shows
            // the full icon, 25 shows medium and 24 shows low.
            if (value >= 75) {
                progressView.setDrawable(imageBatteryFull)
            } else if (value >= 25) {
                progressView.setDrawable(imageBatteryMedium)
            } else {
                progressView.setDrawable(imageBatteryLow)
            }
        }
    }

    private fun updateImageTextLayout(value: Number?, layout: ImageTextLayout, formatter: Int?) {
        if (value == null) return
        runOnUiThread {
            // The formatter is a string resource used with String.format in the default locale.
            // Passing null, as for charging cycles, falls back to plain toString().
            val text = if (formatter != null) {
                String.format(getString(formatter), value)
            } else value.toString()
            layout.updateTopText(text)
        }
    }

    /**
     * Method to update the text of a given TextView with a given prefix and value.
     */
    private fun updateTextView(prefix: String, value: String?, tv: TextView) {
        if (value == null || value == "null") return
        runOnUiThread {
            tv.text = "$prefix$value"
            tv.visibility = View.VISIBLE
        }
    }

    /**
     * Convenience method for getting the activity and then performing the 'runOnUiThread()' method.
     */
    private fun runOnUiThread(runnable: Runnable) {
        // Work is dropped when the fragment is detached or the activity is finishing, so late
        // Bluetooth callbacks do not touch dead views.
        val activity = this.activity ?: return
        if (activity.isFinishing) return
        activity.runOnUiThread { runnable.run() }
    }

    /**
     * Method that will try and connect to the set TAB Battery.
     */
    private fun tryConnect() {
        if (battery == null) return
        if (protocol == null) {
            // Types A and B each get their own protocol class bound to the shared controller and
            // the battery name. Any other type ends the search at once with no timeout scheduled.
            if (battery!!.type == TabBatteryType.A) {
                Log.d(TAG, "tryConnect() called, initializing TABProtocolTypeA")
                protocol = TABProtocolTypeA(controller, battery!!.name)
            } else if (battery!!.type == TabBatteryType.B) {
                Log.d(TAG, "tryConnect() called, initializing TABProtocolTypeB")
                protocol = TABProtocolTypeB(controller, battery!!.name)
            } else {
                // Unsupported type
                setScreenState(ScreenState.NOT_FOUND)
                return
            }
        }

        if (protocol != null) {
            // These listeners are added on every call to tryConnect, even when the protocol is
            // reused; a timeout's destroy() unregistered its receiver, so it is registered again.
            protocol!!.initReceiver()
            protocol!!.addConnectionListener(connectionListener)
            protocol!!.addValueUpdateListener(valueListener)
            tryTimeoutConnect()
        } else {
            Log.e(TAG, "TABProtocol is null, won't proceed to establish connection to TAB battery!")
        }
    }

    /**
     * Method that will try and connect to the set TAB Battery while also waiting for a timeout.
     * If no connection is in progress when the timeout passes, the search is stopped and the
     * battery is shown as not found.
     */
    private fun tryTimeoutConnect() {
        if (battery == null || protocol == null) {
            Log.e(TAG, "tryTimeoutConnect() called with battery or protocol null!")
            return
        }
        // The connection is started before the new timeout is scheduled. Any earlier timeout is
        // cancelled first, so a retry always gets a full SEARCH_TIMEOUT of 45 seconds.
        controller.tryConnect(battery!!, protocol!!)
        timeoutTask?.cancel()
        timeoutTask = scheduler.executeAfterDelay(
            {
                // Reads the status under the same lock that the listener writes it under.
                val connected = synchronized(connectionStatusLock) {
                    // Any in-progress stage counts as success here, so a connection that is still
                    // discovering services after 45 seconds is left alone.
                    connectionStatus == BleConnectionStatus.CONNECTED
                            || connectionStatus == BleConnectionStatus.CONNECTING
                            || connectionStatus == BleConnectionStatus.DISCOVERING_SERVICES
                }
                if (!connected) {
                    // The teardown matches onDestroy() apart from the scheduler, which stays alive
                    // so the refresh button can schedule another timeout.
                    protocol?.destroy()
                    controller.stopSearch()
                    controller.destroy()
                    setScreenState(ScreenState.NOT_FOUND)
                }
            },
            SEARCH_TIMEOUT
        )
    }

    /**
     * Convenience method for changing the UI to a desired state.
     */
    private fun setScreenState(state: ScreenState) {
        when (state) {
            ScreenState.SEARCHING -> {
                // This runs from both the UI thread and callback threads, so each branch posts its
                // view changes. Unlike runOnUiThread() above, it only skips the work when the
                // activity is null.
                activity?.runOnUiThread {
                    connectedLayout.visibility = View.GONE
                    searchBatteryLayout.visibility = View.VISIBLE
                    // The battery name is filled into the resource string. An empty name is used
                    // when no battery was passed.
                    searchBatteryTv.text = String.format(
                        getString(R.string.searching_for_tab_battery_name),
                        battery?.name ?: ""
                    )
                    notFoundBatteryLayout.visibility = View.GONE
                }
            }
            ScreenState.CONNECTED -> {
                activity?.runOnUiThread {
                    connectedLayout.visibility = View.VISIBLE
                    searchBatteryLayout.visibility = View.GONE
                    notFoundBatteryLayout.visibility = View.GONE
                }
            }
            ScreenState.NOT_FOUND -> {
                activity?.runOnUiThread {
                    connectedLayout.visibility = View.GONE
                    searchBatteryLayout.visibility = View.GONE
                    notFoundBatteryLayout.visibility = View.VISIBLE
                    notFoundBatteryTv.text = String.format(
                        getString(R.string.battery_not_found),
                        battery?.name ?: ""
                    )
                }
            }
            else -> {
                // NO-OP
            }
        }
    }

    /**
     * A listener to receive updates related to the connection status. It will perform UI updates
     * after connection state changes. In the case where a connected device disconnects,
     * the connection will be attempted again.
     */
    private val connectionListener: BluetoothConnectionListener = object : BluetoothConnectionListener {
        override fun onConnectionChange(status: BleConnectionStatus) {
            // The status is swapped under the lock and the old value is returned by also, so a
            // disconnect is judged against the status that was current just before it.
            val previousStatus = synchronized(connectionStatusLock) {
                connectionStatus.also { connectionStatus = status }
            }
            Log.d(TAG, "onConnectionChange() to $connectionStatus in $TAG")
            if (status == BleConnectionStatus.CONNECTED) {
                Log.d(TAG, "Received TAB battery CONNECTED event")
                // Removing the pending timeout means no teardown check can run against an
                // established connection. The next attempt schedules a new one.
                timeoutTask?.cancel()
                timeoutTask = null
            } else if (status == BleConnectionStatus.DISCONNECTED) {
                Log.d(TAG, "Received TAB battery DISCONNECTED event")
                // A drop from CONNECTED counts as a lost link. The user is told with a toast, and
                // searchBattery() shows SEARCHING again and reconnects through the same protocol
                // with a fresh timeout.
                if (previousStatus == BleConnectionStatus.CONNECTED) {
                    Log.d(TAG, "Received disconnect event, but previous state was 'CONNECTED'. Trying to connect again.")
                    UIUtils.showToast(mainActivity, R.string.lost_connection_to_battery, Toast.LENGTH_LONG)
                    searchBattery()
                } else {
                    Log.d(TAG, "Received disconnect event from the battery. Previous status is $previousStatus")
                    // A disconnect from any other status, such as during connecting, ends the
                    // search at once without waiting for the timeout.
                    setScreenState(ScreenState.NOT_FOUND)
                }
            }
        }
    }

    /**
     * A listener to receive updates related to the battery values. They will be used to update the
     * values on the UI.
     */
    private val valueListener: TABValueListener = object : TABValueListener {
        // Called for each update the protocol delivers. updateUI() posts each view change to the
        // UI thread itself, so this callback may arrive on any thread.
        override fun onValueChange(value: TABBatteryValue) {
            Log.d(TAG, "onValueChange(): $value")
            updateUI(value)
        }
    }
}
