/*
 * Runs the game loop on its own thread: each pass updates the GameView, draws it when the surface
 * gives a canvas, then sleeps out the rest of the frame. setRunning(true) must come before
 * start(), or the loop ends at once.
 */
package com.example.blockbreak

import android.graphics.Canvas
import android.view.SurfaceHolder

/**
 * The game loop: while running, about 60 times a second it updates the GameView and, when the
 * surface gives a canvas, draws the GameView on it.
 */
class GameThread(private val surfaceHolder: SurfaceHolder, private val gameView: GameView) : Thread() {
    /**
     * Integer division gives 16 ms, about 62 frames a second.
     */
    private val frameMillis = 1000L / 60

    @Volatile
    private var running = false

    fun setRunning(isRunning: Boolean) {
        running = isRunning
    }

    override fun run() {
        while (running) {
            val frameStart = System.currentTimeMillis()
            val canvas: Canvas? = surfaceHolder.lockCanvas()
            try {
                gameView.update()
                if (canvas != null) gameView.draw(canvas)
            } finally {
                // Unlocking in finally posts the canvas even if update or draw throws.
                if (canvas != null) surfaceHolder.unlockCanvasAndPost(canvas)
            }
            val wait = frameMillis - (System.currentTimeMillis() - frameStart)
            if (wait > 0) sleep(wait)
        }
    }
}
