/*
 * Acts as a thin host screen that forwards onCreate, back presses and onDestroy to a lazily
 * created AppRepository, and skips the default back handling when it returns true.
 */
package com.ixvoro.ant.land

import android.app.Activity
import android.os.Bundle
import com.ixvoro.theme.AppRepository

class Main : Activity() {

    private val appRepository by lazy { AppRepository(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appRepository.create()
    }

    override fun onBackPressed() {
        if (appRepository.backPressed()) return

        super.onBackPressed()
    }

    override fun onDestroy() {
        appRepository.destroy()
        super.onDestroy()
    }
}
