package com.fenrenex.alanbya.activity

import android.os.Bundle
import com.fenrenex.alanbya.R

class PlayerActivity : CommonActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
    }
}
