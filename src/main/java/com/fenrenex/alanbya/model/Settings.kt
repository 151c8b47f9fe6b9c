package com.fenrenex.alanbya.model

/** The app's settings; the screens read none yet. */
class Settings
