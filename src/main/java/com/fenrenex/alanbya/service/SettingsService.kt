/*
 * load returns a new, empty Settings on each call; nothing is read.
 */
package com.fenrenex.alanbya.service

import com.fenrenex.alanbya.model.Settings

class SettingsService {
    fun load() = Settings()
}
