/*
 * Runs a block-breaking game on a SurfaceView, with a title screen that shows the saved high score
 * and a start button, and a playing state with a ball, a touch-driven paddle and a 20-by-8 grid of
 * blocks. The surface callbacks create, start and stop a GameThread that is given this view and
 * its holder, and they place the paddle and start button from the surface size. Touches either
 * start a game or move the paddle. update moves the ball, resolves wall, paddle and block
 * collisions, and goes back to the title when the ball falls off the bottom. draw renders
 * whichever state is current, and update, draw and startGame are synchronized on the view, so they
 * never run at the same time.
 */
package com.example.blockbreak

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class GameView(context: Context) : SurfaceView(context), SurfaceHolder.Callback {

    /* --- 定数 --- */
    private val ballRadius = 20f
    /**
     * Paddle width at the start of each game; nextLevel halves the current width with a floor of
     * 50, so level 2 gets 125, level 3 gets 62.5, and later levels get 50.
     */
    private val initialPaddleWidth = 250f
    private val paddleHeight = 40f
    private val versionText = "ver.1.0"
    private val numBlockColumns = 8 // ブロックの列数
    private val numBlockRows = 20  // ブロックの行数
    private val blockHeight = 60f // ブロックの高さ
    private val blockMargin = 5f // ブロック間の隙間
    /**
     * createBlocks gives each level one color, cycling through these five, so level 6 reuses cyan.
     */
    private val blockColors = listOf(Color.CYAN, Color.MAGENTA, Color.YELLOW, Color.RED, Color.GREEN)

    /* --- 画面オブジェクト --- */
    private var thread: GameThread
    private val ballPaint = Paint().apply { color = Color.WHITE }
    private val paddlePaint = Paint().apply { color = Color.WHITE }
    private val scorePaint = Paint().apply {
        color = Color.WHITE
        textSize = 80f
        textAlign = Paint.Align.CENTER
    }

    /* --- ゲーム状態 --- */
    private enum class GameState { TITLE, PLAYING }
    /**
     * Only a press on the start button moves this to PLAYING, and only the ball leaving the bottom
     * edge sets it back to TITLE.
     */
    private var gameState = GameState.TITLE

    /* --- 画面表示用Paintオブジェクト --- */
    private val titlePaint = Paint().apply {
        color = Color.WHITE
        textSize = 120f
        textAlign = Paint.Align.CENTER
    }
    private val startButtonPaint = Paint().apply { color = Color.GREEN }
    private val startButtonTextPaint = Paint().apply {
        color = Color.WHITE
        textSize = 60f
        textAlign = Paint.Align.CENTER
    }
    private var startButtonRect = RectF()
    private val versionPaint = Paint().apply {
        color = Color.WHITE
        textSize = 40f
        textAlign = Paint.Align.RIGHT
    }
    // ハイスコア表示用Paint
    private val highScorePaint = Paint().apply {
        color = Color.YELLOW
        textSize = 70f
        textAlign = Paint.Align.CENTER
    }


    /* --- ボール --- */
    private var ballX: Float = 200f
    private var ballY: Float = 200f
    private var ballDX: Float = 0f
    private var ballDY: Float = 0f
    /**
     * Length of the ball's velocity per update; startGame resets it to 12, and it rises by 1 when
     * a block hit brings the score to a multiple of 50.
     */
    private var totalBallSpeed = 12f

    /* --- パドル --- */
    private var paddleX: Float = 0f
    /**
     * Set in surfaceChanged to 200 px above the bottom edge.
     */
    private var paddleY: Float = 0f
    private var paddleWidth: Float = initialPaddleWidth

    /* --- スコア --- */
    private var score = 0

    /* --- SharedPreferences for High Score --- */
    private val sharedPreferences = context.getSharedPreferences("BlockBreakPrefs", Context.MODE_PRIVATE)
    /**
     * Loaded from preferences in init and written back only when a game ends with a larger score.
     */
    private var highScore = 0

    /* --- レベル --- */
    private var level = 1

    /* --- ブロック --- */
    private val blocks = mutableListOf<RectF>()
    /**
     * Matched to blocks by index; broken blocks are marked false instead of removed, so the
     * indices stay stable.
     */
    private val blockVisibility = mutableListOf<Boolean>()
    private val blockPaint = Paint()
    /**
     * Recomputed from the current view width on every read; on an 800 px wide view each column is
     * 100 px.
     */
    private val blockWidth: Float
        get() = width.toFloat() / numBlockColumns // 画面の幅に合わせてブロックの幅を動的に計算


    init {
        holder.addCallback(this)
        thread = GameThread(holder, this)
        highScore = sharedPreferences.getInt("highScore", 0)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // A Thread can be started only once, so a new GameThread is built when the surface returns
        // after the old one terminated.
        if (thread.state == Thread.State.TERMINATED) thread = GameThread(holder, this)
        thread.setRunning(true)
        thread.start()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // Runs on every size change, so it also recenters the paddle during a game.
        paddleX = width / 2f - paddleWidth / 2f
        paddleY = height - 200f
        // スタートボタンの形をここで設定
        val buttonWidth = 400f
        val buttonHeight = 150f
        // The button's top edge sits 50 px below the vertical center, and draw puts the title and
        // high score text above the center.
        val buttonTop = height / 2f + 50f
        startButtonRect = RectF(
            width / 2f - buttonWidth / 2,
            buttonTop,
            width / 2f + buttonWidth / 2,
            buttonTop + buttonHeight
        )
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        thread.setRunning(false)
        // Waits until the game thread has finished, and retries the join whenever the wait is
        // interrupted.
        var retry = true
        while (retry) {
            try {
                thread.join()
                retry = false
            } catch (e: InterruptedException) {
                // Do nothing and try again
            }
        }
    }

    // Touches start a game on the UI thread while the game thread updates and draws.
    @Synchronized
    private fun startGame() {
        // createBlocks must run after level is reset because it colors blocks by level, and
        // resetBall must run after paddleWidth is reset because it centers the ball on the paddle.
        gameState = GameState.PLAYING
        totalBallSpeed = 12f
        score = 0 // ゲーム開始時にスコアをリセット
        level = 1 // ゲーム開始時にレベルをリセット
        paddleWidth = initialPaddleWidth
        createBlocks()
        resetBall()
    }

    private fun nextLevel() {
        level++
        paddleWidth = (paddleWidth / 2f).coerceAtLeast(50f)
        createBlocks()
        resetBall()
    }

    /**
     * レベルに応じてブロックを生成します。
     */
    private fun createBlocks() {
        blocks.clear()
        blockVisibility.clear()

        // Level 1 uses index 0 (cyan), and level 7 uses (7-1)%5 = 1 (magenta).
        blockPaint.color = blockColors[(level - 1) % blockColors.size] // インデックスは0から始まるので1を引く

        for (row in 0 until numBlockRows) {
            for (col in 0 until numBlockColumns) {
                // With blockWidth 100, column 2 of row 3 spans x 205 to 295 and y 385 to 435,
                // leaving 10 px between neighbors; the grid fills y 200 to 1400.
                val left = col * blockWidth + blockMargin
                val top = 200f + row * blockHeight + blockMargin // 画面上部から配置開始
                val right = left + blockWidth - (2 * blockMargin)
                val bottom = top + blockHeight - (2 * blockMargin)
                blocks.add(RectF(left, top, right, bottom))
                blockVisibility.add(true)
            }
        }
    }

    private fun resetBall() {
        ballX = paddleX + paddleWidth / 2f
        ballY = paddleY - ballRadius
        // The launch angle is uniform between 60 and 120 degrees, so at speed 12 ballDX ranges
        // from +6 to -6 and ballDY ranges from -10.39 to -12, always upward.
        val angle = Math.toRadians(60.0 + Math.random() * 60.0)
        ballDX = (totalBallSpeed * cos(angle)).toFloat()
        ballDY = (-totalBallSpeed * sin(angle)).toFloat()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (gameState) {
            GameState.TITLE -> {
                // Only a press inside the button counts; moves and releases on the title screen
                // are ignored.
                if (event.action == MotionEvent.ACTION_DOWN && startButtonRect.contains(event.x, event.y)) {
                    startGame()
                }
            }
            GameState.PLAYING -> {
                when (event.action) {
                    MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                        // Centers the paddle horizontally on the touch point; paddleY is left as
                        // it is.
                        paddleX = event.x - paddleWidth / 2
                    }
                }
            }
        }
        // Returning true consumes the press, so the later moves of the same gesture keep arriving
        // here.
        return true
    }

    @Synchronized
    fun update() {
        if (gameState != GameState.PLAYING) return

        ballX += ballDX
        ballY += ballDY

        // The direction flips only while the ball moves toward the wall it has passed, so a ball
        // that still overlaps the wall after bouncing is not flipped back.
        if (ballX < ballRadius && ballDX < 0 || ballX > width - ballRadius && ballDX > 0) ballDX *= -1
        // 画面上部の壁（スコア表示エリアの下）に当たったらバウンド
        if (ballY - ballRadius < 200f) { // スコア表示エリアを考慮して200pxあたりにしておく
            ballY = 200f + ballRadius // ボールが貫通しないように位置を補正
            ballDY *= -1
        }
        // The game ends once the ball's center passes the bottom edge.
        if (ballY > height) {
            // ゲームオーバー処理: ハイスコア更新
            if (score > highScore) {
                highScore = score
                val editor = sharedPreferences.edit()
                editor.putInt("highScore", highScore)
                editor.commit() // commit()で即座に保存
            }
            gameState = GameState.TITLE
        }

        // Only a falling ball whose vertical extent overlaps the paddle's band is tested, so a
        // ball that has already bounced upward is not caught again.
        if (ballDY > 0 && ballY + ballRadius >= paddleY && ballY - ballRadius <= paddleY + paddleHeight) {
            // ボールとパドルが接触しているかの簡易的なチェック（より正確なら RectF.intersects を使う）
            if (ballX + ballRadius >= paddleX && ballX - ballRadius <= paddleX + paddleWidth) {
                // Maps the contact to -1 at the left end, 0 at the center and +1 at the right end;
                // with width 250, a hit 62.5 px right of center gives 0.5, which is 37.5 degrees
                // from vertical, so ballDX is about 7.3 and ballDY about -9.5 at speed 12.
                val hitPos = ((ballX - (paddleX + paddleWidth / 2f)) / (paddleWidth / 2f)).coerceIn(-1f, 1f)
                val angle = hitPos * Math.toRadians(75.0)
                // 当たった位置の反射角に合わせて速度を設定
                ballDX = (totalBallSpeed * sin(angle)).toFloat()
                ballDY = (-totalBallSpeed * cos(angle)).toFloat()

                // A sideways motion under 1 px becomes 1.5 px, and ballDY is recomputed so the
                // total speed still equals totalBallSpeed. A ballDX of exactly 0 becomes +1.5.
                if (abs(ballDX) < 1.0f) {
                    ballDX = if (ballDX >= 0) 1.5f else -1.5f
                    ballDY = -sqrt(totalBallSpeed * totalBallSpeed - ballDX * ballDX)
                }
                // パドルに当たったらボールをすぐに押し返す（貫通を防ぐ）
                ballY = paddleY - ballRadius // ボールが貫通しないように位置を補正
            }
        }


        for (i in blocks.indices) {
            if (blockVisibility[i]) {
                // Uses the ball's bounding square, so a block touching only a corner of that
                // square still counts as hit.
                val ballRect = RectF(
                    ballX - ballRadius,
                    ballY - ballRadius,
                    ballX + ballRadius,
                    ballY + ballRadius
                )
                if (RectF.intersects(blocks[i], ballRect)) {
                    // Only the first visible block in list order is broken in one update.
                    blockVisibility[i] = false
                    score += 10

                    // 全てのブロックが消えたかどうかをチェック
                    if (blockVisibility.all { !it }) {
                        // nextLevel rebuilds the grid and relaunches the ball, so the reflection
                        // and speed change below are skipped for the last block.
                        nextLevel()
                        return // すぐにreturnして次のupdateまで処理を中断
                    }

                    // Only the vertical component reverses, whichever side of the block was hit.
                    ballDY *= -1 // Y方向の反射

                    // ボールの速度調整 (例: 50点ごとに少し速く)
                    if (score % 50 == 0 && score > 0) {
                        totalBallSpeed += 1f
                    }
                    // 速度を再計算して反射角度を維持
                    val currentSpeed = sqrt(ballDX * ballDX + ballDY * ballDY)
                    // Keeps the direction but applies the new speed; (6, 10.39) at speed 12
                    // becomes (6.5, 11.26) at speed 13.
                    if(currentSpeed > 0) {
                        ballDX = (ballDX / currentSpeed) * totalBallSpeed
                        ballDY = (ballDY / currentSpeed) * totalBallSpeed
                    }

                    break // 1つのブロックを壊したらループを抜ける
                }
            }
        }
    }

    @Synchronized
    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        // Clears the whole frame to black before either screen is drawn.
        canvas.drawColor(Color.BLACK)

        when (gameState) {
            GameState.TITLE -> {
                canvas.drawText("Block Break", width / 2f, height / 2f - 250, titlePaint)

                // ハイスコア表示
                canvas.drawText("High Score: $highScore", width / 2f, height / 2f - 100, highScorePaint)

                canvas.drawRect(startButtonRect, startButtonPaint)
                canvas.drawText(
                    "Start",
                    startButtonRect.centerX(),
                    startButtonRect.centerY() + (startButtonTextPaint.descent() - startButtonTextPaint.ascent()) / 2 - startButtonTextPaint.descent(),
                    startButtonTextPaint
                )
                canvas.drawText(versionText, width - 20f, height - 20f, versionPaint)
            }
            GameState.PLAYING -> {
                // Drawn at y 180, above the 200 px line where update bounces the ball off the top.
                canvas.drawText("Score : $score", width / 2f, 180f, scorePaint)

                // ブロックの描画
                blocks.forEachIndexed { index, block ->
                    if (blockVisibility[index]) {
                        canvas.drawRect(block, blockPaint)
                    }
                }

                canvas.drawCircle(ballX, ballY, ballRadius, ballPaint)
                canvas.drawRect(paddleX, paddleY, paddleX + paddleWidth, paddleY + paddleHeight, paddlePaint)
            }
        }
    }
}
