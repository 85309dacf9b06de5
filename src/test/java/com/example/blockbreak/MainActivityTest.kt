/*
 * Checks the title screen as the app first opens. Its texts must appear in draw order with the
 * saved high score, the version label near the bottom-right corner, and one green Start button
 * with its label centred on it.
 */
package com.example.blockbreak

import android.graphics.Color
import android.graphics.PointF
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The README's start: opens the app on a phone-sized screen and reads its title screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
class MainActivityTest {
    @Test
    fun opensOnTitleScreenWithSavedHighScore() {
        // commit() writes at once, so the app reads 420 when launched.
        prefs().edit().putInt("highScore", 420).commit()
        val view = launch(created = true)
        val title = view.frame()
        println("Title screen, ${view.width} x ${view.height}: ${title.texts.keys}")
        assertEquals(listOf("Block Break", "High Score: 420", "Start", "ver.1.0"), title.texts.keys.toList())
        assertEquals(PointF(view.width - 20f, view.height - 20f), title.texts["ver.1.0"])
        val (button, color) = title.rects.single()
        assertEquals(Color.GREEN, color)
        assertEquals(button.centerX(), title.texts["Start"]!!.x)
        // Destroying the surface stops the game thread that launch(created = true) started.
        view.surface(created = false)
    }
}
