package com.misabex.musicplayer

import android.os.Looper
import android.webkit.WebView

import java.time.Duration

import org.robolectric.Shadows.shadowOf

/** Calls a JavaScript bridge of the WebView by name, as the page does. */
fun WebView.callBridge(name: String, method: String, vararg args: Any?): Any? {
    val bridge = shadowOf(this).getJavascriptInterface(name)
    return bridge.javaClass.methods.first { it.name == method }.apply { isAccessible = true }.invoke(bridge, *args)
}

/** Runs what the main thread has due within the next [millis] ms. */
fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
