package com.misabex.musicplayer

/** Adresse de base de l'app web (la page chargée est `<appUrl>/app`). */
object BuildConfigFallback {
    const val appUrl = "https://app.example"
}
