/*
 * Adjusts browser-side WebView behavior for a RenleraWebView. Media permission requests are
 * granted only to the origin of the loaded page, file chooser requests go through
 * RenleraFilePickerActivity, and default console logging is suppressed unless the web view is in
 * debug mode. The first activity in Renlera.activitySet hosts both the permission prompts and the
 * picker launch.
 */
package app.common

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.core.app.ActivityCompat
import app.renlera.sdk.Renlera
import app.renlera.sdk.RenleraFilePickerActivity

/**
 * Specialized WebChromeClient for the webview.
 *
 * Used by the webview to tweak the default Android webview behaviors.
 */
internal class ChromeWebClient(
  private val webView: RenleraWebView
) : WebChromeClient() {

  override fun onPermissionRequest(request: PermissionRequest) {
    // Requests from any origin whose scheme, host and port differ from the loaded page's are
    // denied outright.
    if (!isFromLoadedPage(request.origin)) {
      request.deny()
      return
    }

    val permissions = arrayOf(
      Manifest.permission.CAMERA,
      Manifest.permission.RECORD_AUDIO,
      Manifest.permission.MODIFY_AUDIO_SETTINGS
    )

    // requestPermissions only starts an asynchronous system prompt, so the web request is granted
    // below without waiting for the user's answer.
    Renlera.activitySet.firstOrNull()?.let {
      for (permission in permissions) {
        if (ActivityCompat.checkSelfPermission(it, permission) != PackageManager.PERMISSION_GRANTED) {
          // Permission is not granted
          ActivityCompat.requestPermissions(it, permissions, 1)
        }
      }
    }

    request.grant(request.resources)
  }

  private fun isFromLoadedPage(origin: Uri?): Boolean {
    val pageUrl = webView.url?.let { Uri.parse(it) } ?: return false
    // Ports compare as parsed, so an origin with an explicit port 443 does not match a page URL
    // without a port, whose port is -1.
    if (origin == null || origin.host.isNullOrEmpty()) return false
    return origin.scheme.equals(pageUrl.scheme, ignoreCase = true) &&
      origin.host.equals(pageUrl.host, ignoreCase = true) &&
      origin.port == pageUrl.port
  }

  override fun onShowFileChooser(
    webView: WebView?,
    filePathCallback: ValueCallback<Array<Uri>>?,
    params: FileChooserParams?
  ): Boolean {
    val activity = Renlera.activitySet.firstOrNull() ?: return false
    if (filePathCallback == null || params == null) return false

    // An earlier callback that is still pending is answered with null first, which closes that
    // chooser request before the shared slot is replaced.
    RenleraFilePickerActivity.callback?.onReceiveValue(null)
    RenleraFilePickerActivity.callback = filePathCallback

    try {
      val intent = params.createIntent()
      val intentRenleraWrapper = Intent(activity, RenleraFilePickerActivity::class.java)
      intentRenleraWrapper.putExtra("renlera_file_chooser_intent", intent)

      activity.startActivity(intentRenleraWrapper)
      return true
    } catch (e: Exception) {
      Logger.e("FilePicker", "error while launching file picker", e)
      RenleraFilePickerActivity.callback = null
      filePathCallback.onReceiveValue(null)
      return false
    }
  }

  override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
    // if in debug mode, always log console messages
    // native android log console message must be handled manually
    return !webView.debugMode
  }
}
