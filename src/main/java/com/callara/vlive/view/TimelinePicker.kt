/*
 * Draws a horizontal time track, centred on viewStartTime, with hourly ticks, segment markers, a
 * movable indicator and a pointer at the last clicked time, and lets D-pad left/right move the
 * indicator one stepMillis at a time. Layout must run before drawing, because onLayout calls
 * updateScale, which derives msPerPixel and the other scale fields from the view's width and
 * height; every draw and scroll method converts between time and x through msPerPixel with the
 * centre of the view as viewStartTime. Key presses update indicatedTime and report onSeek on each
 * step, key release reports onSeekEnd, and clicks record clickedTime before forwarding to the
 * caller's listener.
 */
package com.callara.vlive.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.text.format.DateUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import com.callara.vlive.lib.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlin.math.abs

@SuppressLint("SimpleDateFormat")
class TimelinePicker @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), View.OnClickListener {

    /**
     * One marked time range on the track; startTime and endTime are epoch milliseconds, and
     * endTime is treated as exclusive by segmentAt.
     */
    class Segment {
        var startTime = 0L
        var endTime = 0L
        var label: String? = null

        private var cachedDate: Date? = null
        /**
         * Reuses one Date per segment and overwrites its time with startTime on every read, so a
         * caller that keeps the returned object sees it change on later reads.
         */
        val date: Date
            get() {
                val date = cachedDate ?: Date().apply { cachedDate = this }
                date.time = startTime
                return date
            }

        var tag: Any? = null
    }

    interface SeekListener {
        fun onSeek(time: Long, segment: Segment?)

        fun onSeekEnd(time: Long, segment: Segment?)
    }

    companion object

    private var clickListener: OnClickListener? = null

    private var seekListener: SeekListener? = null

    /**
     * Read once at construction from the TimelinePicker styleable, defaulting to white; the typed
     * array is recycled right after the colour is taken.
     */
    private val themeColor = context.obtainStyledAttributes(
        attrs,
        R.styleable.TimelinePicker
    ).run {
        getColor(R.styleable.TimelinePicker_themeColor, Color.WHITE).also {
            recycle()
        }
    }

    /**
     * Milliseconds per pixel and pixels per hour, set in updateScale; for width 1920 with 4
     * visible hours, msPerPixel is 14,400,000 / 1920 = 7500 and pixelsPerHour is 480.
     */
    private var msPerPixel = 0.0
    private var pixelsPerHour = 0.0
    private var lineY = 0
    private var lineYRatio = 0.0

    /**
     * Measured in steps of stepMillis, not in pixels; clamped to plus or minus the maxOffset
     * computed in scrollBy.
     */
    private var scrollOffset = 0
    private var stepMillis = 0

    private lateinit var linePaint: Paint
    private lateinit var potPaint: Paint
    private lateinit var indicatorLeftPaint: Paint
    private lateinit var indicatorRightPaint: Paint
    private lateinit var indicatorTimeTextPaint: Paint
    private lateinit var timeScaleTextPaint: Paint
    private lateinit var segmentTextPaint: Paint

    private var indicatorHeight = 0
    private var dotRadius = 0

    private var visibleHourCount = 0.0
    private var scrollRange = 0

    var indicatedTime = 0L
        private set

    /**
     * The time shown at the horizontal centre of the view; every x position is width / 2 plus
     * (time - viewStartTime) / msPerPixel.
     */
    private var viewStartTime = 0L

    /**
     * The seekable range is anchorTime - pastRange to anchorTime + futureRange; scrollBy keeps
     * viewStartTime within it, and drawTrack highlights it.
     */
    private var pastRange = 0L
    private var futureRange = 0L
    private var anchorTime = 0L
    private var clickedTime = 0L
    private var limitToNow = false

    private var baseHours = 4.0
    private var initialZoom = 1.0
    private var zoomScale = 1.0

    private val timeFormat = SimpleDateFormat("HH:mm")
    private val segments = mutableListOf<Segment>()
    private val indicatorDate = Date()

    init {
        isClickable = true
        // Registers with super directly, since this class's setOnClickListener only stores the
        // caller's listener; onClick can then record clickedTime before forwarding.
        super.setOnClickListener(this)
        initPaints()
        initDefaults()
    }

    private fun initPaints() {
        linePaint = Paint().apply {
            color = themeColor
            strokeWidth = resources.getDimensionPixelSize(R.dimen.px2).toFloat()
        }
        potPaint = Paint().apply {
            color = themeColor
            style = Paint.Style.FILL
        }
        timeScaleTextPaint = Paint().apply {
            color = themeColor
            textSize = resources.getDimensionPixelSize(R.dimen.px24).toFloat()
            textAlign = Paint.Align.CENTER
        }
        indicatorTimeTextPaint = Paint().apply {
            color = themeColor
            textSize = resources.getDimensionPixelSize(R.dimen.px24).toFloat()
            textAlign = Paint.Align.CENTER
        }
        segmentTextPaint = Paint().apply {
            color = themeColor
            textSize = resources.getDimensionPixelSize(R.dimen.px24).toFloat()
            textAlign = Paint.Align.CENTER
        }
        indicatorLeftPaint = Paint().apply {
            color = themeColor
            alpha = 102 // 40%
            style = Paint.Style.FILL
        }
        indicatorRightPaint = Paint().apply {
            color = themeColor
            alpha = 38 // 15%
            style = Paint.Style.FILL
        }
    }

    private fun initDefaults() {
        // Each D-pad press moves the indicator by two minutes; both seekable ranges default to 30
        // days around the creation time.
        stepMillis = 2 * DateUtils.MINUTE_IN_MILLIS.toInt()
        viewStartTime = System.currentTimeMillis()
        indicatedTime = viewStartTime
        anchorTime = viewStartTime
        futureRange = DateUtils.DAY_IN_MILLIS * 30
        pastRange = DateUtils.DAY_IN_MILLIS * 30

        indicatorHeight = resources.getDimensionPixelSize(R.dimen.px48)

        dotRadius = resources.getDimensionPixelSize(R.dimen.px4)
    }

    /**
     * visibleHourCount is the span that fits across the full width; scrollRange is 80% of half the
     * width, the distance in pixels the indicator may move from the centre before the view itself
     * scrolls.
     */
    private fun updateScale() {
        visibleHourCount = baseHours * zoomScale
        val totalMillis = visibleHourCount * DateUtils.HOUR_IN_MILLIS
        msPerPixel = totalMillis / width
        pixelsPerHour = DateUtils.HOUR_IN_MILLIS / msPerPixel
        lineYRatio = 0.3
        lineY = (height * lineYRatio).toInt()
        scrollRange = (0.8 * (width / 2)).toInt()
    }

    /**
     * Returns the first segment in insertion order whose range holds the timestamp, with the start
     * excluded (timestamp must be above startTime) and the end excluded; with limitToNow an end in
     * the future is cut to the current time.
     */
    private fun segmentAt(timestamp: Long): Segment? {
        val now = System.currentTimeMillis()
        for (seg in segments) {
            val start = seg.startTime
            val end = if (limitToNow && seg.endTime > now) now else seg.endTime
            if (start + 1 <= timestamp && end > timestamp) {
                return seg
            }
        }
        return null
    }

    /**
     * The indicator first moves within the view; once it passes maxOffset steps from centre,
     * viewStartTime absorbs the excess. With width 1920 and msPerPixel 7500, maxOffset is 768 *
     * 7500 / 120,000 = 48 steps, so the 49th step right shifts viewStartTime by one step and holds
     * scrollOffset at 48.
     */
    private fun scrollBy(delta: Int) {
        val direction = delta / abs(delta)
        val maxOffset = (scrollRange * msPerPixel / stepMillis).toInt()
        // indicator offset from the view centre, in steps
        scrollOffset += delta
        val absOffset = abs(scrollOffset)
        if (absOffset > maxOffset) {
            viewStartTime += (absOffset - maxOffset) * direction * stepMillis
            // scope is scrollRange expressed in milliseconds, 5,760,000 in the example above;
            // clamping with it keeps the indicator's furthest position at the edge of the seekable
            // range.
            val scope = scrollRange * msPerPixel
            if ((direction == 1) && (viewStartTime + scope >= anchorTime + futureRange)) {
                viewStartTime = (anchorTime + futureRange - scope).toLong()
            } else if (direction == -1) {
                if (viewStartTime - scope <= anchorTime - pastRange) {
                    viewStartTime = (anchorTime - pastRange + scope).toLong()
                }
            }
            scrollOffset = direction * maxOffset
        }
        // Recomputed on each step from the view start and the offset, then reported to the seek
        // listener together with the segment it falls in.
        indicatedTime = viewStartTime + scrollOffset * stepMillis
        seekListener?.onSeek(indicatedTime, segmentAt(indicatedTime))
        postInvalidate()
    }

    private fun scrollLeft() {
        scrollBy(-1)
    }

    private fun scrollRight() {
        scrollBy(1)
    }

    /**
     * Each tick carries a full date-time label at the top padding; its line runs from half a text
     * height below the label down to the track's top edge.
     */
    private fun drawTick(canvas: Canvas, xPos: Int, timestamp: Date) {
        val timeText = SimpleDateFormat.getDateTimeInstance().format(timestamp)
        val bounds = Rect()
        timeScaleTextPaint.getTextBounds(timeText, 0, timeText.length, bounds)
        val tickHeight = bounds.height()
        val bottom = paddingTop + tickHeight
        canvas.drawLine(
            xPos.toFloat(),
            (bottom + 0.5 * tickHeight).toInt().toFloat(),
            xPos.toFloat(),
            lineY.toFloat(),
            linePaint
        )
        canvas.drawText(timeText, xPos.toFloat(), bottom.toFloat(), timeScaleTextPaint)
    }

    /**
     * Alternate segments by list index place their labels one row (1.2 text heights) higher, so
     * neighbouring labels do not overlap; the marker line runs from the track down to a dot above
     * the labels.
     */
    private fun drawSegment(canvas: Canvas, segment: Segment, index: Int, startX: Long) {
        val label = timeFormat.format(segment.date)
        val labelYOffset = index % 2 * timeScaleTextPaint.textSize * 1.2f
        var textY = height.toFloat() - labelYOffset - paddingBottom

        canvas.drawText(label, startX.toFloat(), textY, segmentTextPaint)
        textY -= dotRadius * 2 + timeScaleTextPaint.textSize
        segment.label?.let {
            canvas.drawText(it, startX.toFloat(), textY, segmentTextPaint)
        }
        val y0 = (textY - dotRadius * 2 - timeScaleTextPaint.textSize).toInt()
        canvas.drawLine(startX.toFloat(), lineY.toFloat(), startX.toFloat(), y0.toFloat(), linePaint)
        canvas.drawCircle(startX.toFloat(), y0.toFloat(), dotRadius.toFloat(), potPaint)
    }

    private fun drawPointer(canvas: Canvas) {
        // The pointer is a downward triangle whose tip sits on the track's top edge at the x of
        // clickedTime, with a base two pointer sizes above it.
        val pointerX = ((clickedTime - viewStartTime) / msPerPixel).toLong() + width / 2
        val pointerSize =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PX,
                9f,
                resources.displayMetrics
            )
        val path = Path().apply {
            moveTo(pointerX.toFloat(), lineY.toFloat())
            lineTo((pointerX + pointerSize).toFloat(), (lineY - 2 * pointerSize).toFloat())
            lineTo((pointerX - pointerSize).toFloat(), (lineY - 2 * pointerSize).toFloat())
            close()
        }
        canvas.drawPath(path, linePaint)
    }

    private fun drawIndicator(canvas: Canvas) {
        // Same x as indicatedTime, since indicatedTime equals viewStartTime plus scrollOffset
        // steps.
        val lineX = (width / 2 + scrollOffset * stepMillis / msPerPixel).toFloat()
        indicatorDate.time = indicatedTime
        val timeStr = timeFormat.format(indicatorDate)

        // Draw the small circle at the top (lineY).
        canvas.drawCircle(lineX, lineY.toFloat(), dotRadius.toFloat(), potPaint)
        // Draw the vertical line from lineY down to lineY + indicatorHeight.
        canvas.drawLine(
            lineX,
            lineY.toFloat(),
            lineX,
            (lineY + indicatorHeight).toFloat(),
            linePaint
        )
        // Draw the small circle at the bottom (lineY + indicatorHeight).
        canvas.drawCircle(
            lineX,
            (lineY + indicatorHeight).toFloat(),
            dotRadius.toFloat(),
            potPaint
        )
        // Draw the time text further beneath the bottom circle.
        val textY = (lineY + indicatorHeight) + indicatorTimeTextPaint.textSize * 1.5
        canvas.drawText(
            timeStr,
            lineX,
            textY.toFloat(),
            indicatorTimeTextPaint
        )
    }

    /**
     * A segment is drawn when any of its range falls within 240 px beyond either edge, and its
     * marker goes at the start clamped to that margin.
     */
    private fun drawSegments(canvas: Canvas) {
        segments.forEachIndexed { index, segment ->
            val startTime = segment.startTime
            var endTime = segment.endTime
            if (limitToNow && startTime > System.currentTimeMillis()) {
                // This return leaves drawSegments itself, not just the lambda, so with limitToNow
                // no segment after the first one starting in the future is drawn.
                return
            }
            if (limitToNow && endTime > System.currentTimeMillis()) {
                endTime = System.currentTimeMillis()
            }
            val startX =
                ((startTime - viewStartTime) / msPerPixel).toLong() + width / 2
            val endX =
                ((endTime - viewStartTime) / msPerPixel).toLong() + width / 2
            val offset =
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_PX,
                    240f,
                    resources.displayMetrics
                )
            val visibleStartX = maxOf(startX, -offset.toLong())
            val visibleEndX = minOf(endX, width + offset.toLong())
            if (visibleEndX > visibleStartX) {
                drawSegment(canvas, segment, index, visibleStartX)
            }
        }
    }

    private fun drawTrack(canvas: Canvas) {
        // top edge of the track
        var yPos = lineY
        canvas.drawLine(0f, yPos.toFloat(), width.toFloat(), yPos.toFloat(), linePaint)
        // bottom edge of the track
        yPos += indicatorHeight
        canvas.drawLine(0f, yPos.toFloat(), width.toFloat(), yPos.toFloat(), linePaint)
        // highlight the seekable range, split at the indicator
        run {
            val now = System.currentTimeMillis()
            val pastStart = anchorTime - pastRange
            val futureEndRaw = anchorTime + futureRange
            val futureEnd = if (limitToNow) now else futureEndRaw

            val startMs = width / 2 + ((pastStart - viewStartTime) / msPerPixel).toLong()
            val leftX: Long = startMs
            val endMs = width / 2 + ((futureEnd - viewStartTime) / msPerPixel).toLong()
            val rightX: Long = endMs
            val indicatorX =
                width / 2 + ((indicatedTime - viewStartTime) / msPerPixel).toLong()
            // When the indicator lies inside the seekable range, the part before it uses the 40%
            // paint and the part after it the 15% paint; otherwise the whole range uses the 40%
            // paint.
            if (leftX > indicatorX || rightX < indicatorX) {
                drawHighlight(canvas, leftX, rightX, true)
            } else {
                drawHighlight(canvas, leftX, indicatorX, true)
                drawHighlight(canvas, indicatorX, rightX, false)
            }
        }
    }

    private fun drawTicks(canvas: Canvas) {
        val c = Calendar.getInstance()
        indicatorDate.time = viewStartTime
        c.time = indicatorDate
        val m = c.get(Calendar.MINUTE)
        // x of the whole hour at or before viewStartTime; at 30 minutes past with msPerPixel 7500,
        // it is 1,800,000 / 7500 = 240 px left of centre.
        val xOffset = width / 2 - (60 * m * DateUtils.SECOND_IN_MILLIS / msPerPixel).toInt()
        val h = c.get(Calendar.HOUR_OF_DAY)
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)
        // draw time labels for visible hours
        c.set(year, month, day, h, 0, 0)
        var i = 0
        while (i <= visibleHourCount) {
            c.add(Calendar.HOUR, -i)
            drawTick(canvas, (xOffset - i * pixelsPerHour).toInt(), c.time)
            c.set(year, month, day, h, 0, 0)
            i++
        }
        i = 1
        while (i <= visibleHourCount) {
            c.add(Calendar.HOUR, i)
            drawTick(canvas, (xOffset + i * pixelsPerHour).toInt(), c.time)
            c.set(year, month, day, h, 0, 0)
            i++
        }
    }

    private fun drawHighlight(canvas: Canvas, startX: Long, endX: Long, isLeft: Boolean) {
        val rect = Rect(startX.toInt(), lineY, endX.toInt(), lineY + indicatorHeight)
        val paint = if (isLeft) indicatorLeftPaint else indicatorRightPaint
        canvas.drawRect(rect, paint)
    }

    /**
     * Duplicates are judged by equals, which Segment does not override, so only the same instance
     * is skipped; no redraw is posted here.
     */
    fun addSegment(segment: Segment) {
        if (!segments.contains(segment)) {
            segments.add(segment)
        }
    }

    fun clearSegments() {
        segments.clear()
        postInvalidate()
    }

    fun getIndicatedSegment(): Segment? {
        return segmentAt(indicatedTime)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        invalidate()
    }

    override fun onClick(v: View?) {
        clickedTime = indicatedTime
        invalidate()
        clickListener?.onClick(v)
    }

    /**
     * Draw order sets the layering: track and highlight first, then ticks, segment markers,
     * indicator, and the clicked-time pointer on top.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawTrack(canvas)
        drawTicks(canvas)
        drawSegments(canvas)
        drawIndicator(canvas)
        drawPointer(canvas)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        var consumed = true
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> scrollLeft()
            KeyEvent.KEYCODE_DPAD_RIGHT -> scrollRight()
            else -> consumed = super.onKeyDown(keyCode, event)
        }
        return consumed
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        var consumed = true
        // Release of either D-pad direction reports the final indicated time and its segment once;
        // other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            seekListener?.onSeekEnd(
                indicatedTime,
                segmentAt(indicatedTime)
            )
        } else {
            consumed = super.onKeyUp(keyCode, event)
        }
        return consumed
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        updateScale()
    }

    /**
     * Re-centres everything on the timestamp and makes it the new anchor; a range argument of zero
     * or below keeps the current range, so setTime leaves both ranges unchanged.
     */
    @JvmOverloads
    fun resetTo(
        timestamp: Long,
        pastRangeMillis: Long = -1L,
        futureRangeMillis: Long = -1L
    ) {
        indicatedTime = timestamp
        clickedTime = timestamp
        viewStartTime = timestamp
        anchorTime = timestamp
        scrollOffset = 0
        if (pastRangeMillis > 0) {
            pastRange = pastRangeMillis
        }
        if (futureRangeMillis > 0) {
            futureRange = futureRangeMillis
        }
        postInvalidate()
    }

    override fun setOnClickListener(listener: OnClickListener?) {
        clickListener = listener
    }

    fun setSeekListener(listener: SeekListener) {
        seekListener = listener
    }

    fun setLimitToNow(limit: Boolean) {
        limitToNow = limit
        postInvalidate()
    }

    fun setTime(timestamp: Long) {
        resetTo(timestamp)
    }
}
