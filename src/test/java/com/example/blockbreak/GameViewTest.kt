/*
 * Drives a GameView through Robolectric and checks what it draws through Frame rather than pixels.
 * Most tests step the game by calling update() by hand. Where a surface is created, the GameThread
 * steps it on its own. Helpers steer the paddle by touch to land the ball at chosen points or to
 * miss it. The high score is preset and read back through the shared preferences.
 */
package com.example.blockbreak

import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import kotlin.math.abs
import kotlin.math.sign
import kotlin.math.sqrt

/**
 * The qualifiers give a screen 1080 px wide, 360 dp at xxhdpi's 3x density, which the paddle and
 * ball positions below depend on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
class GameViewTest {
    @Test
    fun startButtonStartsPlay() {
        val view = launch()
        val title = view.frame()
        val button = title.rects.single().first
        // A touch 10 px left of the button misses it, so the title texts must stay unchanged.
        view.touch(ACTION_DOWN, button.left - 10f, button.centerY())
        assertEquals(title.texts, view.frame().texts)

        view.touch(ACTION_DOWN, button.centerX(), button.centerY())
        val play = view.frame()
        assertEquals(listOf("Score : 0"), play.texts.keys.toList())
        assertEquals(160, play.blocks(Color.CYAN))
        assertTrue(play.rects.filter { it.second == Color.CYAN }.all { it.first.top > 200f })
        // The paddle is 250 px wide, centred at 540, half of 1080, with its top 200 px above the
        // bottom. The ball starts 20 px above that top.
        assertEquals(RectF(415f, view.height - 200f, 665f, view.height - 160f), play.paddle)
        assertEquals(PointF(540f, view.height - 220f), play.ball)
        // The ball moves up on the first update, so play begins with it already launched.
        view.update()
        assertTrue(view.frame().ball!!.y < play.ball!!.y)
    }

    @Test
    fun touchAndDragCentreThePaddle() {
        val view = playing()
        // The paddle centres on the touch's x whatever the y, for both down and move.
        view.touch(ACTION_DOWN, 300f, 1800f)
        assertEquals(300f, view.frame().paddle.centerX())
        view.touch(ACTION_MOVE, 800f, 1900f)
        assertEquals(800f, view.frame().paddle.centerX())
    }

    @Test
    fun gameThreadPlaysWhileTheSurfaceExists() {
        val view = playing()
        // Creating the surface starts the GameThread, which must score a block with no update()
        // call here. The loop polls for up to 5 s.
        view.surface(created = true)
        val deadline = System.currentTimeMillis() + 5000
        while ("Score : 10" !in view.frame().texts) {
            assertTrue(System.currentTimeMillis() < deadline)
            Thread.sleep(10)
        }
        // Destroying the surface must stop the thread, so the ball stays put.
        view.surface(created = false)
        assertFalse(ballMoves(view))
    }

    @Test
    fun clearingTheWallStartsTheNextLevel() {
        val view = playing()
        var frame = view.frame()
        var frames = 0
        // frames / 1000 % 5 - 2 steps the offset through -60, -30, 0, 30 and 60 px, changing every
        // 1000 frames. For example, frame 2500 gives 2 - 2 = 0, a centre hit.
        while (frame.blocks(Color.MAGENTA) == 0) {
            // Hits at five points of the paddle in turn, so that the ball reaches every block.
            view.touch(ACTION_MOVE, frame.ball!!.x + (frames / 1000 % 5 - 2) * 30f, 0f)
            view.update()
            frame = view.frame()
            assertTrue(++frames < 100_000) // a ball stuck at a side wall never clears it
        }
        // The next level shows 160 magenta blocks and halves the paddle from 250 to 125 px. The
        // ball sits on the paddle's centre, and the score is 160 blocks at 10 each, 1600.
        assertEquals(160, frame.blocks(Color.MAGENTA))
        assertEquals(0, frame.blocks(Color.CYAN))
        assertEquals(125f, frame.paddle.width())
        assertEquals(frame.paddle.centerX(), frame.ball!!.x)
        assertTrue("Score : 1600" in frame.texts)
        // One step faster at every 50 points up to 1550; the last block goes to the next level.
        val launched = next(view)
        // 43 is 12, the first level's step (sqrt 144 below), plus one px for each of the 31
        // fifties up to 1550.
        assertEquals(43f, PointF(launched.x - frame.ball!!.x, launched.y - frame.ball!!.y).length(), 0.01f)
        // Landing just past the edge of the narrower paddle still sends the ball back up.
        val landed = landOnPaddle(view, 77.5f)
        assertTrue(next(view).y < landed.y)
    }

    @Test
    fun fallingPastTheBottomSavesAHigherScore() {
        prefs().edit().putInt("highScore", 5).commit()
        val (score, title) = loseGame(playing())
        assertTrue(score > 5)
        assertTrue("High Score: $score" in title.texts)
        assertEquals(score, prefs().getInt("highScore", 0))
    }

    @Test
    fun aLowerScoreKeepsTheHighScore() {
        prefs().edit().putInt("highScore", 100_000).commit()
        val (_, title) = loseGame(playing())
        assertTrue("High Score: 100000" in title.texts)
        assertEquals(100_000, prefs().getInt("highScore", 0))
    }

    @Test
    fun comingBackRunsANewGameThread() {
        val view = playing()
        // The first create and destroy pair leaves a finished thread. Since a Thread can be
        // started only once, the second create must start a fresh one.
        view.surface(created = true)
        view.surface(created = false)
        view.surface(created = true)
        assertTrue(ballMoves(view))
        view.surface(created = false)
        assertFalse(ballMoves(view))
    }

    @Test
    fun aCentreHitOnThePaddleKeepsSidewaysMotion() {
        val view = playing()
        val ball = landOnPaddle(view, 0f)
        val after = next(view)
        // A centre hit keeps the 1.5 px sideways step and sends the rest of the 12 px step upward:
        // sqrt(144 - 2.25) ≈ 11.91.
        assertEquals(1.5f, abs(after.x - ball.x), 0.01f)
        assertEquals(-sqrt(144f - 1.5f * 1.5f), after.y - ball.y, 0.01f)
    }

    /** Where the ball is drawn after one update(). */
    private fun next(view: GameView): PointF {
        view.update()
        return view.frame().ball!!
    }

    /** Steers until the ball lands [behind] px behind the paddle's centre, against its motion; where it lands. */
    private fun landOnPaddle(view: GameView, behind: Float): PointF {
        // The ball's centre rests 20 px above the paddle top, the same gap as at launch, so this y
        // marks a landing.
        val restY = view.frame().paddle.top - 20f
        var before = view.frame().ball!!
        var ball = next(view)
        // The paddle is centred where the ball will be, shifted back, until the ball lands on it.
        // Shifted back, the paddle still catches a ball that a side wall turns.
        while (ball.y <= before.y || ball.y != restY) {
            val dx = ball.x - before.x
            // Aims at the ball's next x, ball.x + dx, moved back by behind against dx. For
            // example, a ball at 500 moving +5 with behind 77.5 puts the paddle's centre at 427.5.
            view.touch(ACTION_MOVE, ball.x + dx - sign(dx) * behind, 0f)
            before = ball
            ball = next(view)
        }
        return ball
    }

    private fun ballMoves(view: GameView): Boolean {
        val before = view.frame().ball
        // 200 ms spans about twelve 16 ms frames, so a running thread moves the ball in that time.
        Thread.sleep(200)
        return view.frame().ball != before
    }

    /** Keeps the paddle off the screen until the ball falls past the bottom; the last score and the title. */
    private fun loseGame(view: GameView): Pair<Int, Frame> {
        // At -1000 px the paddle's centre is far left of the screen, so it never catches the ball.
        view.touch(ACTION_DOWN, -1000f, 0f)
        var frame = view.frame()
        var score = 0
        while (frame.ball != null) {
            // The score is read before each update, so the value kept is the last one shown in
            // play.
            score = frame.texts.keys.single().removePrefix("Score : ").toInt()
            view.update()
            frame = view.frame()
        }
        return score to frame
    }
}
