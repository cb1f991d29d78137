/*
 * Static helpers that show a custom-styled toast, centered horizontally, built from an inflated
 * layout, and that convert dp to pixels using the system display density.
 */
package com.misarex.tabli.utils.ui

import android.app.Activity
import android.content.res.Resources
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.misarex.tabli.R
import kotlin.math.roundToInt

class UIUtils {

    companion object {

        fun showToast(
            activity: Activity?,
            message: Int,
            length: Int,
            background: Int = R.drawable.radius_shape_tab
        ) {
            // A null activity silently shows nothing.
            activity ?: return

            val layout = activity.layoutInflater.inflate(
                R.layout.toast_layout,
                activity.findViewById<ViewGroup>(R.id.toast_layout_root)
            )
            layout.background = ContextCompat.getDrawable(activity, background)

            val text = layout.findViewById<TextView>(R.id.text)

            // The layout is inflated on the calling thread, but setting the text and building and
            // showing the toast happen on the UI thread.
            activity.runOnUiThread {
                text.text = activity.getString(message)

                val toast = Toast(activity)
                toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0)
                toast.duration = length
                toast.view = layout

                toast.show()
            }
        }

        /**
         * Scales by densityDpi over the default of 160 and rounds to the nearest pixel; at 480
         * dpi, 10 dp gives 10 * 3.0 = 30 px.
         */
        fun dpToPx(dp: Int): Int {
            val displayMetrics = Resources.getSystem().displayMetrics
            val px = dp * (displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
            return px.roundToInt()
        }
    }
}
