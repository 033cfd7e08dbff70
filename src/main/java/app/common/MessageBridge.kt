/*
 * Exposes postMessage to page JavaScript and hands each message to the web view's handleMessage on
 * the main thread, because JavaScript interface calls arrive on a background thread.
 */
package app.common

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

/**
 * Object to receive events from the webview.
 */
internal class MessageBridge(
  val webView: RenleraWebView
) {
  /**
   * Receive events from the webview.
   *
   * The message is handled on the main thread.
   *
   * @param message Event message.
   */
  @JavascriptInterface
  @Suppress("unused")
  fun postMessage(message: String) {
    Handler(Looper.getMainLooper()).post {
      webView.handleMessage(message)
    }
  }
}
