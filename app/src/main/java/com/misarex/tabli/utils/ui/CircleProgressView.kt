/*
 * A compound view that inflates an icon and an ArcProgress into itself and forwards every
 * progress-related call to that ArcProgress. Each constructor runs init, so both children are
 * bound before any setter or getter is used. Progress, max, text size, alarm level and gradient
 * direction are all held by the ArcProgress, not by this view.
 */
package com.misarex.tabli.utils.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import com.misarex.tabli.R

class CircleProgressView : RelativeLayout {
    private lateinit var icon: ImageView
    private lateinit var progress: ArcProgress

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context, attrs)
    }

    /**
     * The layout is inflated with this view as its parent, so findViewById can find the children
     * immediately afterwards; attrs is accepted but not read.
     */
    private fun init(context: Context, attrs: AttributeSet?) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        Log.d(LTAG, "inflating CircleProgressView")
        inflater.inflate(R.layout.circle_progress_view, this)
        icon = findViewById(R.id.arc_progress_image)
        progress = findViewById(R.id.arc_progress_circle)
    }

    fun setDrawable(drawable: Drawable) {
        icon.setImageDrawable(drawable)
    }

    /**
     * Progress is stored directly on the child with no clamping in this method; any range rules
     * belong to ArcProgress.
     */
    fun setProgress(progress: Int) {
        this.progress.progress = progress
    }

    fun getProgress(): Int {
        return this.progress.progress
    }

    fun getMax(): Int {
        return this.progress.max
    }

    fun setMax(max: Int) {
        this.progress.max = max
    }

    fun setTextSize(textSize: Float) {
        this.progress.textSize = textSize
    }

    fun setAlarmLevel(alarmLevel: Int) {
        this.progress.setAlarmLevel(alarmLevel)
    }

    fun setUseGradientInverted(useGradientInverted: Boolean) {
        this.progress.setInvertedGradient(useGradientInverted)
    }

    companion object {
        private const val LTAG = "CircleProgressView"
    }
}
