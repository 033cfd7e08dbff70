package app.common

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import app.renlera.sdk.Renlera
import org.json.JSONObject

/**
 * The web view that shows Renlera's page over the host's screens.
 */
internal class RenleraWebView(
  context: Context,
  val debugMode: Boolean,
  private val pageUrl: String
) : WebView(context) {

  var sdkLoaded = false
  var inspect = false
  var retryCount = 0
  var isHandlingLoadFailure = false
  val mirror: Mirror? = Mirror(this)

  init {
    settings.javaScriptEnabled = true
    webViewClient = PageWebViewClient(this)
    webChromeClient = ChromeWebClient(this)
    addJavascriptInterface(MessageBridge(this), "Renlera")
    loadUrl(pageUrl)
  }

  fun handleMessage(message: String) {
    try {
      val json = JSONObject(message)
      when (json.optString("command")) {
        "loaded" -> sdkLoaded = true
        "startMirror" -> mirror?.start(if (json.has("mode")) CaptureMode.values()[json.getInt("mode")] else null)
        "stopMirror" -> mirror?.stop()
        "getPlatform" -> postToPage(
          JSONObject().put("command", "getPlatform")
            .put("platform", AppMetadata.instance.getPlatform(context) ?: JSONObject.NULL)
        )
        else -> Logger.e("Command", "unknown command: $message")
      }
    } catch (e: Exception) {
      Logger.e("Command", "invalid message: $message", e)
    }
  }

  fun postToPage(json: JSONObject) {
    evaluateJavascript("window.postMessage($json, '*')", null)
  }

  fun onFrameLoadFailure(url: String?, reason: String) {
    Logger.e("Core", "Renlera frame failed to load $url: $reason")
    if (isHandlingLoadFailure) return
    if (retryCount >= 3) {
      hideAllFrames()
      return
    }
    isHandlingLoadFailure = true
    retryCount++
    Handler(Looper.getMainLooper()).postDelayed({
      isHandlingLoadFailure = false
      loadUrl(pageUrl)
    }, 1000)
  }

  fun isRenleraUrl(url: String) = Uri.parse(url).let { uri ->
    (uri.host?.contains("renlera.app") == true || uri.host?.contains("localhost") == true) &&
      uri.path?.contains("webview.html") == true
  }

  fun isAllowedUrl(view: WebView, url: String?) = url != null && url == view.url

  fun hideAllFrames() {
    visibility = View.GONE
  }

  fun onRecover() = Renlera.recover()
}
