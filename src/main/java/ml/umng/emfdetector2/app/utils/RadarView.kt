/*
 * Draws a radar face centred in the view: four evenly spaced rings when enabled, and a line from
 * the centre to the edge. setShowCircles and setColor only change state, so they show on the next
 * draw. After startAnimation, each draw advances the angle and schedules the next draw, so the
 * line keeps turning.
 */
package ml.umng.emfdetector2.app.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlin.math.sin

/** Range circles and, once started, a turning sweep line. */
class RadarView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.GREEN; style = Paint.Style.STROKE; strokeWidth = 4f }
    private var showCircles = false
    private var turning = false
    private var angle = 0.0

    fun setShowCircles(show: Boolean) {
        showCircles = show
    }

    fun setColor(color: Int) {
        paint.color = color
    }

    fun startAnimation() {
        turning = true
    }

    override fun onDraw(canvas: Canvas) {
        val x = width / 2f
        val y = height / 2f
        // The stroke width is taken off so the outer ring stays inside the view. For example, a
        // 400×600 view gives min(200, 300) − 4 = 196.
        val radius = minOf(x, y) - paint.strokeWidth
        if (showCircles) for (i in 1..4) canvas.drawCircle(x, y, radius * i / 4, paint)
        canvas.drawLine(x, y, x + radius * cos(angle).toFloat(), y + radius * sin(angle).toFloat(), paint)
        if (turning) {
            // At 0.05 rad per frame and at least 20 ms between frames, a full turn takes at least
            // about 2.5 s.
            angle += 0.05
            postInvalidateDelayed(20)
        }
    }
}
