/*
 * Lets the user mark a region on a zoomable image by dragging either a freehand stroke or a circle
 * or square, and hands the finished outline to onDrawFinishedListener. Touches come in through
 * onTouchEvent, which sends single-finger gestures to handleFreeHandDrawingAction and everything
 * else to the base view for panning and zooming. Freehand points are stored in source (image)
 * coordinates in sPoints. Shapes are kept as the view-coordinate corners vStart and vPrevious.
 * onDraw redraws the dashed outline each frame, and reset() discards the selection so a new one
 * can be drawn.
 */
package com.solmerel.your.whatsappsticker

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import kotlin.math.abs

class FreehandView(context: Context, attr: AttributeSet? = null) :
    SubsamplingScaleImageView(context, attr), View.OnTouchListener {

    private val paint = Paint()
    private val vPath = Path()
    /**
     * Last accepted finger position in view pixels; shape mode reads it as the opposite corner of
     * the shape.
     */
    private var vPrevious: PointF? = null
    private var vStart: PointF? = null
    /**
     * Points in image coordinates, so the stroke stays on the same pixels after pan or zoom; while
     * non-null and not drawing, a finished selection exists and touches go to the base view.
     */
    private var sPoints: MutableList<PointF>? = null
    private val vPoint = PointF()
    /**
     * Reused by onDraw on every frame instead of allocating a new point per segment.
     */
    private var vPrev: PointF = PointF()
    private var strokeWidth = 0
    private lateinit var dashedEffect: DashPathEffect
    private var cutPathColor = 0
    var onDrawFinishedListener: ((Path) -> Unit)? = null
    var onDrawStartListener: (() -> Unit)? = null
    var onHideControls: (() -> Unit)? = null
    var onShowControls: (() -> Unit)? = null
    var selectorType = SelectorType.Freehand

    init {
        initialise()
        // Dashes are 10 px on and 20 px off, starting at phase 0.
        dashedEffect = DashPathEffect(floatArrayOf(10f, 20f), 0f)
        cutPathColor = ContextCompat.getColor(context, R.color.colorPrimary)
    }


    /**
     * True only while a drag has recorded a point since the last finger-up.
     */
    private var drawing = false

    private fun initialise() {
        setOnTouchListener(this)
        val density = resources.displayMetrics.densityDpi.toFloat()
        // Scales with screen density: 480 dpi gives 8 px and 160 dpi gives 2 px, since 2.67 is
        // truncated.
        strokeWidth = (density / 60f).toInt()
    }


    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        return onTouchEvent(motionEvent)
    }


    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                onHideControls?.invoke()
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_POINTER_UP -> {
                onShowControls?.invoke()
            }
        }

        // After a selection is finished, every gesture pans and zooms until reset() clears
        // sPoints.
        if (sPoints != null && !drawing) return super.onTouchEvent(event)
        // A drawing gesture consumes the event; multi-finger events or an unready image fall
        // through to the base view's pan and zoom.
        return event.pointerCount == 1 && handleFreeHandDrawingAction(event) || super.onTouchEvent(
            event
        )
    }

    private fun handleFreeHandDrawingAction(event: MotionEvent): Boolean {
        if (!isReady) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {

                // Stored in view pixels; ACTION_MOVE converts it to image coordinates only when it
                // creates the first point.
                vStart = PointF(event.x, event.y)
                vPrevious = PointF(event.x, event.y)
                onDrawStartListener?.invoke()
                return true
            }
            MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP -> {
                if (onDrawFinishedListener != null) {
                    if (selectorType == SelectorType.Freehand) {
                        if (sPoints != null ) {
                            // Strokes of 10 or fewer points are dropped and the selection is
                            // cleared, so a tap does not become a selection.
                            if (sPoints!!.size > 10) {
                                val nPath = Path()
                                val firstPoint = sPoints!![0]
                                nPath.moveTo(firstPoint.x, firstPoint.y)
                                var previousP = sPoints!![0]
                                // Each segment is a quadratic curve with the previous point as
                                // control, ending halfway to the next point; for
                                // (0,0),(10,0),(10,10) the ends are (5,0) then (10,5).
                                for (i in 1 until sPoints!!.size) {
                                    var nPoint = sPoints!![i]
                                    val midX: Float =
                                        (previousP.x + nPoint.x) / 2
                                    val midY: Float =
                                        (previousP.y + nPoint.y) / 2
                                    nPath.quadTo(
                                        previousP.x,
                                        previousP.y,
                                        midX,
                                        midY
                                    )
                                    previousP = nPoint
                                }
                                // Close the shape with a curve back to the first point
                                // The closing curve runs from the last midpoint back to the first
                                // point, so the listener always gets a closed outline.
                                val midX: Float =
                                    (firstPoint.x + previousP.x) / 2
                                val midY: Float =
                                    (firstPoint.y + previousP.y) / 2
                                nPath.quadTo(
                                    midX,
                                    midY,
                                    firstPoint.x,
                                    firstPoint.y
                                )
                                onDrawFinishedListener!!.invoke(nPath)
                            } else {
                                reset()
                            }
                        }
                    } else {
                        // A shape is accepted only if the drag spans at least 5 stroke widths on
                        // either axis, for example 40 view pixels when strokeWidth is 8.
                        if (abs(vStart!!.x - vPrevious!!.x) >= strokeWidth * 5 || abs(vStart!!.y - vPrevious!!.y) >= strokeWidth * 5) {
                            onDrawFinishedListener?.invoke(
                                getPathForShape(selectorType, true)
                            )
                        } else {
                            reset()
                        }
                    }
                }
                // Clearing vStart and vPrevious hides the live shape outline. sPoints is kept, so
                // the selection stays blocked until reset().
                invalidate()
                drawing = false
                vStart = null
                vPrevious = null
                return true
            }
            MotionEvent.ACTION_MOVE -> {

                // Dereferenced with !!, so this assumes the image is ready;
                // handleFreeHandDrawingAction returned early above if it is not.
                val sCoord = viewToSourceCoord(event.x, event.y)
                val fPoint = PointF(sCoord!!.x, sCoord.y)
                val startPoint =
                    if (vStart != null) PointF(
                        viewToSourceCoord(vStart!!)!!.x,
                        viewToSourceCoord(vStart!!)!!.y
                    ) else null
                if (vStart != null) {
                    /**
                     * Minimum distance between recorded points, derived from the stroke width
                     * and scaled by the current zoom level.
                     */
                    val diff = strokeWidth * 3 / scale


                    // With strokeWidth 8 the threshold is 24/scale, so 12 view pixels at scale 2.
                    // It is compared against raw view-pixel movement below.
                    if (selectorType != SelectorType.Freehand) {
                        // Shape mode stores only the start point, which marks a selection in
                        // progress; the live shape comes from vStart and vPrevious.
                        if (sPoints == null) {
                            sPoints = ArrayList()
                            sPoints!!.add(startPoint!!)
                        }
                        vPrevious!!.x = event.x
                        vPrevious!!.y = event.y
                        drawing = true
                    } else {
                        val dx = abs(event.x - vPrevious!!.x)
                        val dy = abs(event.y - vPrevious!!.y)
                        // Moves shorter than the threshold are ignored, and vPrevious is not
                        // advanced, so slow motion builds up until it crosses the threshold.
                        if (dx >= diff || dy >= diff) {
                            if (sPoints == null) {
                                sPoints = ArrayList()
                                sPoints!!.add(startPoint!!)
                            }
                            sPoints!!.add(fPoint)
                            vPrevious!!.x = event.x
                            vPrevious!!.y = event.y
                            drawing = true
                        }
                    }
                    invalidate()
                }
                return true
            }
            // A second finger is consumed here so it does not start a zoom during a drag.
            MotionEvent.ACTION_POINTER_DOWN -> return true

        }

        return true
    }


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        //After reset invalidate is called which then triggers ondraw to call again.
        if (!isReady) return
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeWidth = strokeWidth.toFloat()
        paint.color = cutPathColor
        paint.pathEffect = dashedEffect

        //Freehand mode
        if (selectorType == SelectorType.Freehand) {
            // Needs at least two points to draw a segment. Unlike the path sent on finger-up, this
            // preview is not closed back to the start.
            if (sPoints != null && sPoints!!.size >= 2) {
                //Implement a smooth line by using quadratic curves
                vPath.reset()
                val fPoint = sPoints!![0]
                // Converted from image to view coordinates on every draw, so the outline follows
                // the current pan and zoom.
                sourceToViewCoord(fPoint.x, fPoint.y, vPrev)
                vPath.moveTo(vPrev.x, vPrev.y)
                for (i in 1 until sPoints!!.size) {
                    val nPoint = sPoints!![i]
                    sourceToViewCoord(nPoint.x, nPoint.y, vPoint)
                    vPath.quadTo(vPrev.x, vPrev.y, (vPoint.x + vPrev.x) / 2, (vPoint.y + vPrev.y) / 2)
                    vPrev.set(vPoint)
                }
                canvas.drawPath(vPath, paint)
            }
        } else {
            // Both corners are set only between finger-down and finger-up, so the shape preview
            // vanishes when the gesture ends.
            if (vStart != null && vPrevious != null) {
                canvas.drawPath(
                    getPathForShape(selectorType),
                    paint
                )
            }
        }
    }


    private fun getPathForShape(
        selectorType: SelectorType,
        translateToSource: Boolean = false
    ): Path {
        val path = Path()
        // With translateToSource the corners are converted to image coordinates for the listener;
        // otherwise they stay in view pixels for onDraw.
        val newStart = if (translateToSource) viewToSourceCoord(
            PointF(
                vStart!!.x,
                vStart!!.y
            )
        ) else PointF(vStart!!.x, vStart!!.y)
        val newPrevious = if (translateToSource) viewToSourceCoord(
            PointF(
                vPrevious!!.x,
                vPrevious!!.y
            )
        ) else PointF(vPrevious!!.x, vPrevious!!.y)
        // The start point is the first corner only when it lies left of and above the current
        // point; in every other case the current point comes first.
        val rectF = if (newStart!!.x < newPrevious!!.x && newStart.y < newPrevious.y) RectF(
            newStart.x,
            newStart.y,
            newPrevious.x,
            newPrevious.y
        ) else RectF(
            newPrevious.x,
            newPrevious.y,
            newStart.x,
            newStart.y
        )

        // Any other selector type leaves the path empty.
        if (selectorType == SelectorType.Circle) path.addOval(rectF, Path.Direction.CW)
        if (selectorType == SelectorType.Square) path.addRect(rectF, Path.Direction.CW)
        return path
    }

    /**
     * Lets the next single-finger gesture start a new selection, and redraws the view without the
     * dashed outline.
     */
    fun reset() {
        sPoints = null
        invalidate()
    }

}
