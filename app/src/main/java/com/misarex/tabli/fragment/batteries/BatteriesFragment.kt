/*
 * Shows the batteries registered in the Dal as a list, or a prompt to find batteries when there
 * are none. fetchBatteries loads the list on a background task, then on the UI thread rebuilds the
 * adapter and picks a ScreenState, and setScreenState turns that state into view visibility.
 * Tapping a row opens the control screen for that battery. Long pressing a row asks for
 * confirmation, then deletes the battery and reloads the list. The add and find buttons open a
 * registration dialog, and the list reloads when it is dismissed; taps and searches show an error
 * dialog instead whenever checkForError returns true.
 */
package com.misarex.tabli.fragment.batteries

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.misarex.tabli.R
import com.misarex.tabli.TabApp
import com.misarex.tabli.activity.MainActivity
import com.misarex.tabli.database.Dal
import com.misarex.tabli.database.TabBattery
import com.misarex.tabli.fragment.helper.FragmentTags.Companion.FRAGMENT_TAG_BATTERIES_CONTROL
import com.misarex.tabli.utils.async.AsyncTask
import com.misarex.tabli.utils.async.BackgroundTask
import com.misarex.tabli.utils.ui.BatteryRegistrationDialog
import com.misarex.tabli.utils.ui.ResponseListener
import com.misarex.tabli.utils.ui.YesNoDialog

class BatteriesFragment : BatteriesBaseFragment() {

    /**
     * Each state matches one fixed set of visibilities in setScreenState.
     */
    enum class ScreenState { NO_BATTERIES, SEARCHING, SHOW_REGISTERED }

    val TAG = "BatteriesFragment"

    private lateinit var mainActivity: MainActivity
    lateinit var dal: Dal
    private lateinit var application: TabApp

    private lateinit var findBatteriesRl: RelativeLayout
    private lateinit var findBatteriesButton: Button
    private lateinit var registeredBatteriesRl: RelativeLayout
    private lateinit var registeredBatteriesListview: ListView
    /**
     * fetchBatteries replaces this list as a whole from a background task; the adapter and both
     * click handlers read it by row position, so it must stay in step with what the adapter shows.
     */
    private var registeredBatteries: List<TabBattery> = ArrayList()
    private lateinit var listAdapter: ItemsListAdapter
    private lateinit var addBatteryFab: FloatingActionButton

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = layoutInflater.inflate(R.layout.fragment_batteries, container, false)
        super.onCreateView(true, false)

        // The cast throws if the fragment is hosted by any activity other than MainActivity.
        mainActivity = activity as MainActivity
        application = (activity?.application as TabApp)
        dal = application.dal

        setupView(view)

        return view
    }

    private fun setupView(view: View) {
        findBatteriesRl = view.findViewById(R.id.find_batteries_rl)
        findBatteriesButton = view.findViewById(R.id.find_batteries_button)
        registeredBatteriesRl = view.findViewById(R.id.registered_batteries_rl)
        registeredBatteriesListview = view.findViewById(R.id.batteries_listview)
        addBatteryFab = view.findViewById(R.id.add_battery_fab)

        // Keeps row children from taking focus, so presses reach the list's item click and long
        // click listeners.
        registeredBatteriesListview.itemsCanFocus = false
        registeredBatteriesListview.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->
                if (checkForError()) {
                    openErrorDialog()
                } else {
                    val args = Bundle()
                    // The battery travels to the control fragment under the key "battery", so
                    // TabBattery must be Serializable.
                    args.putSerializable("battery", registeredBatteries[position])
                    mainActivity.switchFragment(FRAGMENT_TAG_BATTERIES_CONTROL, args)
                }
            }
        // Long press asks for confirmation before deleting the battery
        registeredBatteriesListview.onItemLongClickListener =
            AdapterView.OnItemLongClickListener { _, _, position, _ ->
                if (mainActivity.isFinishing) {
                    // Returning true consumes the long press, so no item click follows it.
                    true
                } else {
                    // The battery is read now, so the later confirmation acts on this battery even
                    // if the list is reloaded in between.
                    val battery = registeredBatteries[position]
                    mainActivity.runOnUiThread {
                        YesNoDialog(
                            mainActivity,
                            getString(R.string.delete_tab_battery_prompt),
                            object : ResponseListener {
                                override fun response(result: Boolean) {
                                    if (result) {
                                        Log.d(TAG, "Confirmed removal of battery " + battery.name)
                                        // The delete runs off the UI thread; fetchBatteries then
                                        // starts its own task, which updates the views on the UI
                                        // thread.
                                        BackgroundTask {
                                            dal.deleteBattery(battery)
                                            fetchBatteries()
                                        }.execute()
                                    }
                                }
                            }).show()
                    }
                    true
                }
            }

        addBatteryFab.setOnClickListener { searchForNewBatteries() }
        findBatteriesButton.setOnClickListener { searchForNewBatteries() }

        // Initial load; until it finishes, the views keep whatever visibility the layout gives
        // them.
        fetchBatteries()
    }

    fun fetchBatteries() {
        AsyncTask({
            registeredBatteries = dal.getRegisteredBatteries().toMutableList()
        }) {
            mainActivity.runOnUiThread {
                // A new adapter is built on every load, so it reads the freshly assigned list from
                // the first row.
                listAdapter = ItemsListAdapter()
                registeredBatteriesListview.adapter = listAdapter
                listAdapter.notifyDataSetChanged()
                if (registeredBatteries.isEmpty()) {
                    setScreenState(ScreenState.NO_BATTERIES)
                } else {
                    setScreenState(ScreenState.SHOW_REGISTERED)
                }
            }
        }.execute()
    }

    private fun searchForNewBatteries() {
        if (checkForError()) {
            openErrorDialog()
        } else {
            // SEARCHING hides every section while the dialog is open; only the reload in the
            // dismiss listener leaves this state.
            setScreenState(ScreenState.SEARCHING)
            activity?.runOnUiThread {
                val dialog = BatteryRegistrationDialog(
                    application,
                    mainActivity,
                    registeredBatteries
                )
                // Any dismissal triggers a reload, whether or not a battery was registered.
                dialog.setOnDismissListener {
                    Log.d(TAG, "BatteryRegistrationDialog dismissed")
                    fetchBatteries()
                }
                dialog.show()
            }
        }
    }

    /**
     * Each branch posts its work to the UI thread, so this can be called from a background
     * callback; when the fragment has no activity, nothing changes.
     */
    private fun setScreenState(screen: ScreenState) {
        when (screen) {
            ScreenState.NO_BATTERIES -> {
                activity?.runOnUiThread {
                    findBatteriesRl.visibility = View.VISIBLE
                    findBatteriesButton.visibility = View.VISIBLE
                    registeredBatteriesRl.visibility = View.GONE
                    addBatteryFab.visibility = View.GONE
                }
            }
            ScreenState.SEARCHING -> {
                activity?.runOnUiThread {
                    findBatteriesRl.visibility = View.GONE
                    findBatteriesButton.visibility = View.GONE
                    registeredBatteriesRl.visibility = View.GONE
                    addBatteryFab.visibility = View.GONE
                }
            }
            ScreenState.SHOW_REGISTERED -> {
                activity?.runOnUiThread {
                    findBatteriesRl.visibility = View.GONE
                    findBatteriesButton.visibility = View.GONE
                    registeredBatteriesRl.visibility = View.VISIBLE
                    addBatteryFab.visibility = View.VISIBLE
                }
            }
        }
    }

    inner class ItemsListAdapter : BaseAdapter() {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val currentView: View?
            val holder: ViewHolder

            if (convertView == null) {
                // Inflating with a null parent means the layout params on the root of
                // battery_element are not applied.
                currentView = mainActivity.layoutInflater.inflate(R.layout.battery_element, null)
                holder = ViewHolder()
                holder.name = currentView!!.findViewById(R.id.name)
                currentView.tag = holder
            } else {
                currentView = convertView
                // A recycled row already carries its holder in its tag, so the name view is not
                // looked up again.
                holder = currentView.tag as ViewHolder
            }

            val battery = registeredBatteries[position]

            holder.name?.text = battery.name

            return currentView
        }

        override fun getItem(position: Int): TabBattery {
            return registeredBatteries[position]
        }

        override fun getItemId(position: Int): Long {
            // The row position serves as the id, so ids are not stable across reloads.
            return position.toLong()
        }

        override fun getCount(): Int {
            return registeredBatteries.size
        }

    }

    /**
     * Caches the name TextView of one row so that getView can reuse it.
     */
    private class ViewHolder {
        var name: TextView? = null
    }

}
