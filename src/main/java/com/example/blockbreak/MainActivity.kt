/*
 * Shows the game by setting a newly created GameView as the activity's whole content, with no
 * layout resource.
 */
package com.example.blockbreak

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // レイアウトを使わず、直接GameViewを割り当てます。
        setContentView(GameView(this))
    }
}
