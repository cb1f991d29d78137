/*
 * Binds the views of the fragment_batteries_control layout to typed fields, so callers don't have
 * to look each one up by ID. Callers get an instance only from inflate or bind. inflate builds the
 * view tree from the layout resource and hands its root to bind. bind looks up all twenty-two
 * child views by ID and either builds the binding or throws if any one is absent. The private
 * constructor only stores references, so every public field is non-null once the binding exists
 * and keeps pointing at the same view.
 */
package com.misarex.tabli.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.misarex.tabli.R;
import com.misarex.tabli.utils.ui.CircleProgressView;
import com.misarex.tabli.utils.ui.ImageTextLayout;

public final class FragmentBatteriesControlBinding implements ViewBinding {

  @NonNull private final RelativeLayout rootView;

  /**
   * Six fields use the ImageTextLayout type. bind assigns them from a generic lookup, so if the
   * view with this ID in the layout is some other class, bind fails with a ClassCastException
   * rather than a null result.
   */
  @NonNull public final ImageTextLayout batteryCapacityLayout;

  @NonNull public final LinearLayout batteryElementsRow1;

  @NonNull public final LinearLayout batteryElementsRow2;

  @NonNull public final TextView batteryName;

  @NonNull public final ImageTextLayout chargingCycleLayout;

  @NonNull public final RelativeLayout connectedLayout;

  @NonNull public final ImageTextLayout currentLayout;

  @NonNull public final TextView debugAddressTv;

  @NonNull public final TextView debugAvgTimeEmptyTv;

  @NonNull public final TextView debugAvgTimeFullTv;

  @NonNull public final TextView debugDesignCapacityTv;

  @NonNull public final TextView debugManufacturerTv;

  @NonNull public final TextView debugSerialNumberTv;

  @NonNull public final LinearLayout notFoundBatteryLayout;

  @NonNull public final TextView notFoundBatteryTv;

  @NonNull public final CircleProgressView progressView;

  @NonNull public final Button refreshButton;

  @NonNull public final ImageTextLayout remainingCapacityLayout;

  @NonNull public final LinearLayout searchBatteryLayout;

  @NonNull public final TextView searchingForBatteryTv;

  @NonNull public final ImageTextLayout tempLayout;

  @NonNull public final ImageTextLayout voltageLayout;

  /**
   * Private, so instances come only from bind, which passes a non-null view for each argument. The
   * argument order must match the call at the end of bind, because adjacent parameters share types
   * (the six debug TextViews in a row) and a swap would still compile.
   */
  private FragmentBatteriesControlBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageTextLayout batteryCapacityLayout, @NonNull LinearLayout batteryElementsRow1,
      @NonNull LinearLayout batteryElementsRow2, @NonNull TextView batteryName,
      @NonNull ImageTextLayout chargingCycleLayout, @NonNull RelativeLayout connectedLayout,
      @NonNull ImageTextLayout currentLayout, @NonNull TextView debugAddressTv,
      @NonNull TextView debugAvgTimeEmptyTv, @NonNull TextView debugAvgTimeFullTv,
      @NonNull TextView debugDesignCapacityTv, @NonNull TextView debugManufacturerTv,
      @NonNull TextView debugSerialNumberTv, @NonNull LinearLayout notFoundBatteryLayout,
      @NonNull TextView notFoundBatteryTv, @NonNull CircleProgressView progressView,
      @NonNull Button refreshButton, @NonNull ImageTextLayout remainingCapacityLayout,
      @NonNull LinearLayout searchBatteryLayout, @NonNull TextView searchingForBatteryTv,
      @NonNull ImageTextLayout tempLayout, @NonNull ImageTextLayout voltageLayout) {
    this.rootView = rootView;
    this.batteryCapacityLayout = batteryCapacityLayout;
    this.batteryElementsRow1 = batteryElementsRow1;
    this.batteryElementsRow2 = batteryElementsRow2;
    this.batteryName = batteryName;
    this.chargingCycleLayout = chargingCycleLayout;
    this.connectedLayout = connectedLayout;
    this.currentLayout = currentLayout;
    this.debugAddressTv = debugAddressTv;
    this.debugAvgTimeEmptyTv = debugAvgTimeEmptyTv;
    this.debugAvgTimeFullTv = debugAvgTimeFullTv;
    this.debugDesignCapacityTv = debugDesignCapacityTv;
    this.debugManufacturerTv = debugManufacturerTv;
    this.debugSerialNumberTv = debugSerialNumberTv;
    this.notFoundBatteryLayout = notFoundBatteryLayout;
    this.notFoundBatteryTv = notFoundBatteryTv;
    this.progressView = progressView;
    this.refreshButton = refreshButton;
    this.remainingCapacityLayout = remainingCapacityLayout;
    this.searchBatteryLayout = searchBatteryLayout;
    this.searchingForBatteryTv = searchingForBatteryTv;
    this.tempLayout = tempLayout;
    this.voltageLayout = voltageLayout;
  }

  /**
   * Overrides ViewBinding.getRoot with the narrower RelativeLayout return type, so callers can use
   * RelativeLayout methods on the root without a cast.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent and no attaching. With no parent, the root's layout_ attributes have nothing
   * to be turned into LayoutParams, and the caller must add the returned root to a container
   * itself.
   */
  @NonNull
  public static FragmentBatteriesControlBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Always inflates with attachToRoot false and adds the root by hand afterwards. This way the
   * parent is still used to build the root's LayoutParams, and the method gets the inflated root
   * back rather than the parent that LayoutInflater returns when it attaches. When attachToParent
   * is true, parent must be non-null or addView throws.
   */
  @NonNull
  public static FragmentBatteriesControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_batteries_control, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after addView, so if an ID is missing, the exception comes after the root has
    // already been added to parent.
    return bind(root);
  }

  /**
   * Looks up each required child inside the labeled block missingId in a fixed order. The first
   * null result breaks out with id still holding that view's ID, and the code after the block
   * turns it into the exception message. Only the first missing ID is reported, even if several
   * are absent.
   */
  @NonNull
  public static FragmentBatteriesControlBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // id is set before each lookup, not after, so at any break it names exactly the view just
      // found missing.
      id = R.id.battery_capacity_layout;
      // ViewBindings.findChildViewById searches the views below rootView, not rootView itself, and
      // returns null when nothing matches.
      ImageTextLayout batteryCapacityLayout = ViewBindings.findChildViewById(rootView, id);
      if (batteryCapacityLayout == null) {
        break missingId;
      }

      id = R.id.battery_elements_row_1;
      LinearLayout batteryElementsRow1 = ViewBindings.findChildViewById(rootView, id);
      if (batteryElementsRow1 == null) {
        break missingId;
      }

      id = R.id.battery_elements_row_2;
      LinearLayout batteryElementsRow2 = ViewBindings.findChildViewById(rootView, id);
      if (batteryElementsRow2 == null) {
        break missingId;
      }

      id = R.id.battery_name;
      TextView batteryName = ViewBindings.findChildViewById(rootView, id);
      if (batteryName == null) {
        break missingId;
      }

      id = R.id.charging_cycle_layout;
      ImageTextLayout chargingCycleLayout = ViewBindings.findChildViewById(rootView, id);
      if (chargingCycleLayout == null) {
        break missingId;
      }

      id = R.id.connected_layout;
      RelativeLayout connectedLayout = ViewBindings.findChildViewById(rootView, id);
      if (connectedLayout == null) {
        break missingId;
      }

      id = R.id.current_layout;
      ImageTextLayout currentLayout = ViewBindings.findChildViewById(rootView, id);
      if (currentLayout == null) {
        break missingId;
      }

      id = R.id.debug_address_tv;
      TextView debugAddressTv = ViewBindings.findChildViewById(rootView, id);
      if (debugAddressTv == null) {
        break missingId;
      }

      id = R.id.debug_avg_time_empty_tv;
      TextView debugAvgTimeEmptyTv = ViewBindings.findChildViewById(rootView, id);
      if (debugAvgTimeEmptyTv == null) {
        break missingId;
      }

      id = R.id.debug_avg_time_full_tv;
      TextView debugAvgTimeFullTv = ViewBindings.findChildViewById(rootView, id);
      if (debugAvgTimeFullTv == null) {
        break missingId;
      }

      id = R.id.debug_design_capacity_tv;
      TextView debugDesignCapacityTv = ViewBindings.findChildViewById(rootView, id);
      if (debugDesignCapacityTv == null) {
        break missingId;
      }

      id = R.id.debug_manufacturer_tv;
      TextView debugManufacturerTv = ViewBindings.findChildViewById(rootView, id);
      if (debugManufacturerTv == null) {
        break missingId;
      }

      id = R.id.debug_serial_number_tv;
      TextView debugSerialNumberTv = ViewBindings.findChildViewById(rootView, id);
      if (debugSerialNumberTv == null) {
        break missingId;
      }

      id = R.id.not_found_battery_layout;
      LinearLayout notFoundBatteryLayout = ViewBindings.findChildViewById(rootView, id);
      if (notFoundBatteryLayout == null) {
        break missingId;
      }

      id = R.id.not_found_battery_tv;
      TextView notFoundBatteryTv = ViewBindings.findChildViewById(rootView, id);
      if (notFoundBatteryTv == null) {
        break missingId;
      }

      id = R.id.progress_view;
      CircleProgressView progressView = ViewBindings.findChildViewById(rootView, id);
      if (progressView == null) {
        break missingId;
      }

      id = R.id.refresh_button;
      Button refreshButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshButton == null) {
        break missingId;
      }

      id = R.id.remaining_capacity_layout;
      ImageTextLayout remainingCapacityLayout = ViewBindings.findChildViewById(rootView, id);
      if (remainingCapacityLayout == null) {
        break missingId;
      }

      id = R.id.search_battery_layout;
      LinearLayout searchBatteryLayout = ViewBindings.findChildViewById(rootView, id);
      if (searchBatteryLayout == null) {
        break missingId;
      }

      id = R.id.searching_for_battery_tv;
      TextView searchingForBatteryTv = ViewBindings.findChildViewById(rootView, id);
      if (searchingForBatteryTv == null) {
        break missingId;
      }

      id = R.id.temp_layout;
      ImageTextLayout tempLayout = ViewBindings.findChildViewById(rootView, id);
      if (tempLayout == null) {
        break missingId;
      }

      id = R.id.voltage_layout;
      ImageTextLayout voltageLayout = ViewBindings.findChildViewById(rootView, id);
      if (voltageLayout == null) {
        break missingId;
      }

      // Reached only when all twenty-two lookups returned views. The cast requires the layout's
      // root to be a RelativeLayout and throws ClassCastException otherwise.
      return new FragmentBatteriesControlBinding((RelativeLayout) rootView, batteryCapacityLayout,
          batteryElementsRow1, batteryElementsRow2, batteryName, chargingCycleLayout,
          connectedLayout, currentLayout, debugAddressTv, debugAvgTimeEmptyTv, debugAvgTimeFullTv,
          debugDesignCapacityTv, debugManufacturerTv, debugSerialNumberTv, notFoundBatteryLayout,
          notFoundBatteryTv, progressView, refreshButton, remainingCapacityLayout,
          searchBatteryLayout, searchingForBatteryTv, tempLayout, voltageLayout);
    }
    // getResourceName gives the full package:type/entry form. For example, if voltage_layout was
    // the first one missing, the message ends in <package>:id/voltage_layout.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never receive a partly bound object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
