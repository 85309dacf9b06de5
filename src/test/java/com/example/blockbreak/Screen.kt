/*
 * Lets tests run and read a GameView without pixels. launch builds MainActivity and feeds the
 * surface callbacks, touch sends MotionEvents, and frame draws the view into a recording Frame.
 * Frame keeps each text's last position, every rectangle with its colour, and the last circle as
 * the ball. Tests call launch or playing first, then alternate touch, update and frame.
 */
package com.example.blockbreak

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PointF
import android.graphics.RectF
import android.view.MotionEvent
import android.view.ViewGroup
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What GameView drew in one frame: Robolectric's own canvas keeps no pixels. */
class Frame : Canvas() {
    /**
     * Keyed by text, so a repeated string keeps only its last position. The linked map keeps draw
     * order for assertions on the key list.
     */
    val texts = linkedMapOf<String, PointF>()
    val rects = mutableListOf<Pair<RectF, Int>>()
    var ball: PointF? = null

    override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
        texts[text] = PointF(x, y)
    }

    override fun drawRect(rect: RectF, paint: Paint) {
        // The rect is copied, so a later change to the caller's RectF does not alter what was
        // recorded.
        rects += RectF(rect) to paint.color
    }

    override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
        rects += RectF(left, top, right, bottom) to paint.color
    }

    override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) {
        ball = PointF(cx, cy)
    }

    fun blocks(color: Int) = rects.count { it.second == color }

    /**
     * Throws unless exactly one white rectangle was drawn.
     */
    val paddle get() = rects.single { it.second == Color.WHITE }.first
}

fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("BlockBreakPrefs", Context.MODE_PRIVATE)

/** Opens the app and hands the GameView its surface's size, as Android does once it is laid out. */
fun launch(created: Boolean = false): GameView {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val view = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as GameView
    if (created) view.surface(created = true)
    shadowOf(view).fakeSurfaceHolder.emitSurfaceChanged(PixelFormat.RGBA_8888, view.width, view.height)
    return view
}

/** Creates or destroys the surface, as Android does when the app comes back or is left. */
fun GameView.surface(created: Boolean) {
    // Every callback registered on the holder is told, as the real surface would tell it.
    for (callback in shadowOf(this).fakeSurfaceHolder.callbacks) {
        if (created) callback.surfaceCreated(holder) else callback.surfaceDestroyed(holder)
    }
}

/**
 * Each call builds a fresh Frame, so earlier frames keep their records.
 */
fun GameView.frame() = Frame().also { draw(it) }

fun GameView.touch(action: Int, x: Float, y: Float) {
    // Down time, event time and meta state are all 0, for a single pointer at (x, y).
    dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
}

/** Launches the app and touches its Start button. */
fun playing(): GameView {
    val view = launch()
    val button = view.frame().rects.single().first
    view.touch(MotionEvent.ACTION_DOWN, button.centerX(), button.centerY())
    return view
}
