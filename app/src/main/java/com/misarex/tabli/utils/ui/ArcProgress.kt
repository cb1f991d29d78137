/*
 * Draws a circular progress ring with a centred number and suffix, as a custom Android View. The
 * constructors read colours, sizes, arc angle, max, progress and suffix from styled attributes,
 * falling back to resource defaults. They then build the paints and sweep gradients, which every
 * invalidate rebuilds. onMeasure fixes the oval that all arcs share. onDraw chooses colours from
 * progress, alarm level, the inverted-gradient flag and error mode, then paints the background
 * arc, an optional alarm gradient arc, the finished arc and the text, in that order. Part of the
 * state is kept in a Bundle across instance-state save and restore.
 */
package com.misarex.tabli.utils.ui

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.os.Bundle
import android.os.Parcelable
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import com.misarex.tabli.R

/**
 * Only max, progress and textSize have public setters; the other visual properties come from XML
 * attributes or restored state, and error and alarm behaviour is set through the three set
 * functions.
 */
class ArcProgress : View {

    /**
     * The drawable area used to draw the arc.
     */
    private val rectF = RectF()
    /**
     * the paint of the background arc
     */
    private lateinit var paint: Paint
    /**
     * Replaced by a new TextPaint on every invalidate; onDraw reapplies colour and size before
     * drawing the number, because drawing the suffix changes textSize.
     */
    protected var textPaint: TextPaint? = null
    /**
     * the angle of unfinished arc, default value is {@link #DEFAULT_ARC_ANGLE}
     */
    var arcAngle = 0f
        /**
         * Sweep in degrees of the background arc, which always starts at -90 (the top); the
         * default 360 gives a full ring.
         */
        private set
    /**
     * the max value of progress, default value is {@link #DEFAULT_MAX}
     */
    var max = 0
        set(value) {
            // Zero or negative values are ignored and the previous max is kept; an attribute or a
            // restored value of 0 therefore leaves max unchanged.
            if (value > 0) {
                field = value
                invalidate()
            }
        }
    /**
     * the progress value of arc, wrapped around {@link #max} when it is larger
     */
    var progress = 0
        set(value) {
            field = value
            // Values above max wrap: with max 100, 250 becomes 50, while 100 itself stays 100
            // because the check is strict.
            if (value > max) {
                field %= max
            }
            invalidate()
        }
    /**
     * The width of the finished and unfinished arcs
     */
    var strokeWidth = 0f
        private set
    var suffixTextSize = 0f
        private set
    var suffixText: String? = "%"
        private set
    private val default_suffix_text: String = "%"
    private val default_finished_color: Int
    private val default_finished_color_end: Int
    private val default_unfinished_color: Int
    private val default_error_color: Int
    private val default_text_color: Int
    private val default_text_size: Float
    /**
     * Returned as both suggested minimum width and height, 100dp converted to pixels.
     */
    private val min_size: Int
    private val default_suffix_text_size: Float
    private val default_stroke_width: Float
    var textSize = 0f
        set(value) {
            field = value
            invalidate()
        }

    var textColor = 0
        private set
    /**
     * The color of the finished arc
     */
    var finishedStrokeColor = 0
        private set
    /**
     * The color of the unfinished arc
     */
    var unfinishedStrokeColor = 0
        private set

    /**
     * Used for the gradient arcs; its shader is swapped between the alarm and finished gradients
     * during each draw.
     */
    private lateinit var gradientPaint: Paint
    private lateinit var gradient: Shader
    private lateinit var gradientFinished: Shader
    /**
     * Recreated by every initPaintersAndMatrix and set to a rotation in onDraw, so that each sweep
     * gradient's colour start sits near its arc's start angle.
     */
    private lateinit var gradientMatrix: Matrix

    private var finishedStrokeColorEnd = 0
    private var errorColor: Int = 0

    /**
     * While this is -1, onDraw skips all alarm colouring.
     */
    private var alarmLevel = INVALID_ERROR_LEVEL

    private var isErrorMode: Boolean = false
    private var useInvertedGradient = false

    /**
     * The constructors for the ArcProgress
     */
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    /**
     * All constructors end here. Defaults must be set before initByAttributes, which uses them as
     * fallbacks.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        // convert dp to px
        default_finished_color = resources.getColor(R.color.tab_green)
        default_finished_color_end = resources.getColor(R.color.tab_green)
        default_unfinished_color = resources.getColor(R.color.gray)
        default_error_color = resources.getColor(R.color.red)
        default_text_color = resources.getColor(R.color.white)
        default_text_size = UIUtils.dpToPx(18).toFloat()
        default_suffix_text_size = UIUtils.dpToPx(18).toFloat()
        default_stroke_width = UIUtils.dpToPx(2).toFloat()

        min_size = UIUtils.dpToPx(100)

        val attributes = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.arc_progress, defStyle, 0
        )
        initByAttributes(attributes)
        // Recycling releases the TypedArray, so it must come after every read in initByAttributes.
        attributes.recycle()

        // The max, progress and textSize setters already called invalidate during
        // initByAttributes, before strokeWidth was read. This final call rebuilds the paints with
        // all attribute values in place.
        initPaintersAndMatrix()
    }


    /**
     * init painters and matrix after attributes were initialized
     */
    protected fun initPaintersAndMatrix() {
        textPaint = TextPaint()
        textPaint!!.color = textColor
        textPaint?.textSize = textSize
        textPaint?.isAntiAlias = true

        // Background-arc paint; its colour is overwritten in every onDraw with the chosen
        // unfinished colour.
        paint = Paint()
        paint.color = default_unfinished_color
        paint.isAntiAlias = true
        paint.strokeWidth = strokeWidth
        paint.style = Paint.Style.STROKE
        // Round caps extend each arc end by half the stroke width beyond its sweep.
        paint.strokeCap = Paint.Cap.ROUND

        gradientPaint = Paint()
        gradientPaint.isAntiAlias = true
        gradientPaint.strokeWidth = strokeWidth
        gradientPaint.style = Paint.Style.STROKE
        gradientPaint.strokeCap = Paint.Cap.ROUND

        gradientMatrix = Matrix()
        // Before measurement, measuredWidth and measuredHeight are 0, so these gradients are
        // centred at the origin; onDraw replaces them through the set*GradientColors helpers,
        // which use the measured centre.
        gradient = SweepGradient(
            measuredWidth / 2f,
            measuredHeight / 2f,
            unfinishedStrokeColor,
            errorColor
        )
        gradientFinished = SweepGradient(
            measuredWidth / 2f,
            measuredHeight / 2f,
            finishedStrokeColor,
            finishedStrokeColorEnd
        )
    }

    private fun initByAttributes(attributes: TypedArray) {
        errorColor = attributes.getColor(R.styleable.arc_progress_arc_error_color, default_error_color)
        finishedStrokeColor =
            attributes.getColor(R.styleable.arc_progress_arc_finished_color, default_finished_color)
        finishedStrokeColorEnd =
            attributes.getColor(
                R.styleable.arc_progress_arc_finished_color_end,
                default_finished_color_end
            )
        unfinishedStrokeColor = attributes.getColor(
            R.styleable.arc_progress_arc_unfinished_color,
            default_unfinished_color
        )
        textColor = attributes.getColor(R.styleable.arc_progress_arc_text_color, default_text_color)
        textSize = attributes.getDimension(R.styleable.arc_progress_arc_text_size, default_text_size)
        // The default of 360 makes the background a full circle.
        arcAngle = attributes.getFloat(R.styleable.arc_progress_arc_angle, DEFAULT_ARC_ANGLE)
        max = attributes.getInt(R.styleable.arc_progress_arc_max, DEFAULT_MAX)
        // Read after max so that the setter's wrap uses the configured max rather than 0.
        progress = attributes.getInt(R.styleable.arc_progress_arc_progress, DEFAULT_MIN)
        strokeWidth = attributes.getDimension(R.styleable.arc_progress_arc_stroke_width, default_stroke_width)
        suffixTextSize =
            attributes.getDimension(R.styleable.arc_progress_arc_suffix_text_size, default_suffix_text_size)
        // TextUtils.isEmpty is true for null too, so a missing or empty attribute yields the "%"
        // default.
        suffixText = if (TextUtils.isEmpty(attributes.getString(R.styleable.arc_progress_arc_suffix_text)))
            default_suffix_text
        else
            attributes.getString(R.styleable.arc_progress_arc_suffix_text)
    }

    /**
     * Re-initialize the paints and the matrix, then redraw the view.
     */
    override fun invalidate() {
        // Every redraw request rebuilds all paints, gradients and the matrix before scheduling the
        // draw, so changes to colours or stroke width take effect on the next frame.
        initPaintersAndMatrix()
        super.invalidate()
    }

    /**
     * Error mode greys every arc and shows "?" in place of the number; it overrides any alarm
     * colouring.
     */
    fun setError(isError: Boolean) {
        this.isErrorMode = isError
        invalidate()
    }

    /**
     * Does not redraw; the new level applies at the next onDraw.
     */
    fun setAlarmLevel(level: Int) {
        alarmLevel = level
    }

    /**
     * When set, onDraw colours the finished arc toward errorColor at or above the alarm level,
     * instead of drawing the separate alarm gradient arc.
     */
    fun setInvertedGradient(isInverted: Boolean) {
        useInvertedGradient = isInverted
    }

    override fun getSuggestedMinimumHeight(): Int {
        return min_size
    }

    override fun getSuggestedMinimumWidth(): Int {
        return min_size
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)

        val width = MeasureSpec.getSize(widthMeasureSpec)

        // The oval is inset by half the stroke so the stroke stays inside the view: width 300,
        // height 300 and stroke 10 give 5, 5, 295, 295.
        rectF[strokeWidth / 2f, strokeWidth / 2f, width - strokeWidth / 2f] =
            MeasureSpec.getSize(heightMeasureSpec) - strokeWidth / 2f
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Finished sweep in degrees: progress 25, max 100 and arcAngle 360 give 90.
        val angle = progress / max.toFloat() * arcAngle
        // -90 starts the finished arc at the top; at progress 0 the sweep is 0 and the start
        // becomes 0.01.
        val start = if (progress == 0) 0.01f else -90f

        var usedUnfinishedColor = unfinishedStrokeColor
        var usedFinishedColor = finishedStrokeColor
        var usedFinishedColorEnd = finishedStrokeColorEnd
        var needsGradient = false

        // Inverted mode: progress exactly 100 (a literal, not max) paints the finished arc solid
        // errorColor, and progress at or above the level blends it from the unfinished colour to
        // errorColor. Normal mode: progress 0 turns the background red, and progress from 1 up to
        // the level adds a gradient arc; for example, a level of 20 with progress 15 sets
        // needsGradient.
        if (alarmLevel != INVALID_ERROR_LEVEL) {
            if (useInvertedGradient) {
                when {
                    progress == 100 -> {
                        usedFinishedColor = errorColor
                        usedFinishedColorEnd = errorColor
                    }
                    progress >= alarmLevel -> {
                        usedFinishedColor = unfinishedStrokeColor
                        usedFinishedColorEnd = errorColor
                    }
                }
            } else {
                if (progress == 0) {
                    usedUnfinishedColor = errorColor
                } else if (progress <= alarmLevel) {
                    needsGradient = true
                }
            }
        }

        // Cleared so no gradient from the previous frame remains on the paint.
        gradientPaint.shader = null

        // Runs after the alarm choices so that error mode always wins.
        if (isErrorMode) {
            usedUnfinishedColor = unfinishedStrokeColor
            usedFinishedColor = unfinishedStrokeColor
            usedFinishedColorEnd = unfinishedStrokeColor
            needsGradient = false
        }

        paint.color = usedUnfinishedColor
        // The background ring always spans the full arcAngle from the top, whatever the progress.
        canvas.drawArc(rectF, -90f, arcAngle, false, paint)

        if (needsGradient) {
            // With angle 54, gradientStart is 54 and gradientSweep is 405 - 54 = 351.
            val gradientStart = angle + DRAW_START_ANGLE
            val gradientSweep = 450 - 45f - gradientStart
            // The gradient's colour start is rotated 5 degrees before the arc's start.
            gradientMatrix.setRotate(gradientStart - 5f, measuredWidth / 2f, measuredHeight / 2f)
            setGradientColors(usedUnfinishedColor, errorColor)
            gradient.setLocalMatrix(gradientMatrix)
            gradientPaint.shader = gradient
            canvas.drawArc(rectF, gradientStart, gradientSweep, false, gradientPaint)
        }

        gradientMatrix.setRotate(start - 45f, measuredWidth / 2f, measuredHeight / 2f)
        setFinishedGradientColors(usedFinishedColor, usedFinishedColorEnd)
        gradientFinished.setLocalMatrix(gradientMatrix)
        gradientPaint.shader = gradientFinished
        // Drawn last among the arcs so the finished portion lies over both the background and the
        // alarm gradient.
        canvas.drawArc(rectF, start, angle, false, gradientPaint)

        // draw progress text
        var progressText = this.progress.toString()

        val suffix = this.suffixText
        if (isErrorMode) {
            // In error mode the number is replaced by "?", but the suffix is still drawn.
            progressText = "?"
        }
        if (!TextUtils.isEmpty(progressText)) {
            // draw text
            textPaint!!.color = textColor
            textPaint!!.textSize = textSize
            // Centres the number and suffix together: width 300, number 40 wide and suffix 20 wide
            // give (300 - 40) / 2 - 10 = 120.
            val xPos = (width - textPaint!!.measureText(progressText)) / 2f - textPaint!!.measureText(suffix) / 2f


            // Ascent is negative, so this sum is negative and (height - textHeight) / 2 lowers the
            // baseline by half the glyph height. For example, height 300, ascent -30 and descent 8
            // give -22 and a baseline of 161.
            val textHeight = textPaint!!.descent() + textPaint!!.ascent()

            val yPosForSuffix = (height - textHeight) / 2f
            canvas.drawText(progressText, xPos, yPosForSuffix, textPaint!!)

            // draw suffix
            textPaint!!.textSize = suffixTextSize
            // The suffix baseline shifts by the difference between the two heights: with
            // textHeight -22 and suffixHeight -11, the baseline 161 becomes 150.
            val suffixHeight = textPaint!!.descent() + textPaint!!.ascent()
            canvas.drawText(
                suffix!!, (width + textPaint!!.measureText(progressText)) / 2f - textPaint!!.measureText(suffix) / 2f, yPosForSuffix
                        + textHeight - suffixHeight, textPaint!!
            )

        }
    }

    /**
     * Rebuilds the alarm gradient around the current measured centre with the colours chosen for
     * this frame.
     */
    private fun setGradientColors(colorStart: Int, colorEnd: Int) {
        gradient = SweepGradient(measuredWidth / 2f, measuredHeight / 2f, colorStart, colorEnd)
    }

    /**
     * Rebuilds the finished-arc gradient the same way, from usedFinishedColor to
     * usedFinishedColorEnd.
     */
    private fun setFinishedGradientColors(colorStart: Int, colorEnd: Int) {
        gradientFinished = SweepGradient(measuredWidth / 2f, measuredHeight / 2f, colorStart, colorEnd)
    }

    /**
     * save the instance state for the progress
     */
    override fun onSaveInstanceState(): Parcelable? {
        // Only these properties are stored; the alarm level, error mode, the inverted flag,
        // errorColor and the finished end colour are not written.
        val bundle = Bundle()
        bundle.putParcelable(INSTANCE_STATE, super.onSaveInstanceState())
        bundle.putFloat(INSTANCE_STROKE_WIDTH, strokeWidth)
        bundle.putFloat(INSTANCE_SUFFIX_TEXT_SIZE, suffixTextSize)
        bundle.putFloat(INSTANCE_TEXT_SIZE, textSize)
        bundle.putInt(INSTANCE_TEXT_COLOR, textColor)
        bundle.putInt(INSTANCE_PROGRESS, progress)
        bundle.putInt(INSTANCE_MAX, max)
        bundle.putInt(INSTANCE_FINISHED_STROKE_COLOR, finishedStrokeColor)
        bundle.putInt(INSTANCE_UNFINISHED_STROKE_COLOR, unfinishedStrokeColor)
        bundle.putFloat(INSTANCE_ARC_ANGLE, arcAngle)
        bundle.putString(INSTANCE_SUFFIX, suffixText)
        return bundle
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        if (state is Bundle) {
            // Restored before progress so the progress setter wraps against the restored max; a
            // missing key reads as 0, which the max setter ignores.
            max = state.getInt(INSTANCE_MAX)
            progress = state.getInt(INSTANCE_PROGRESS)
            strokeWidth = state.getFloat(INSTANCE_STROKE_WIDTH)
            suffixTextSize = state.getFloat(INSTANCE_SUFFIX_TEXT_SIZE)
            textSize = state.getFloat(INSTANCE_TEXT_SIZE)
            textColor = state.getInt(INSTANCE_TEXT_COLOR)
            suffixText = state.getString(INSTANCE_SUFFIX)
            finishedStrokeColor = state.getInt(INSTANCE_FINISHED_STROKE_COLOR)
            unfinishedStrokeColor = state.getInt(INSTANCE_UNFINISHED_STROKE_COLOR)

            // Rebuilds the paints so that the restored stroke width and colours are used.
            initPaintersAndMatrix()
            val savedState = state.getParcelable<Parcelable>(INSTANCE_STATE)
            super.onRestoreInstanceState(savedState)
        } else {
            super.onRestoreInstanceState(state)
        }

    }

    companion object {
        /**
         * Added to the finished sweep to give the alarm gradient arc's start angle.
         */
        private const val DRAW_START_ANGLE = 0f

        /**
         * the default of {@link #arcAngle}
         */
        private const val DEFAULT_ARC_ANGLE = 360f

        /**
         * the default of { @link #max}
         */
        private const val DEFAULT_MAX = 100

        private const val DEFAULT_MIN = 0

        /**
         * Sentinel meaning no alarm level is set.
         */
        private const val INVALID_ERROR_LEVEL = -1

        /**
         * instance state keys
         */
        private const val INSTANCE_STATE = "saved_instance"
        private const val INSTANCE_STROKE_WIDTH = "stroke_width"
        private const val INSTANCE_SUFFIX_TEXT_SIZE = "suffix_text_size"
        private const val INSTANCE_TEXT_COLOR = "text_color"
        private const val INSTANCE_TEXT_SIZE = "text_size"
        private const val INSTANCE_PROGRESS = "progress"
        private const val INSTANCE_MAX = "max"
        private const val INSTANCE_FINISHED_STROKE_COLOR = "finished_stroke_color"
        private const val INSTANCE_UNFINISHED_STROKE_COLOR = "unfinished_stroke_color"
        private const val INSTANCE_ARC_ANGLE = "arc_angle"
        private const val INSTANCE_SUFFIX = "suffix"
    }
}
