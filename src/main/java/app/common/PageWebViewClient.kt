/*
 * Watches navigation and load results for one RenleraWebView. Main-frame network and HTTP failures
 * are reported through onFrameLoadFailure, and a finished Renlera page resets the retry state. A
 * renderer crash tears the view down and asks it to recover. Navigation to any non-Renlera URL is
 * cancelled and handed to an external app.
 */
package app.common

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import app.renlera.sdk.Renlera

/**
 * Client that checks that every loaded URL is within a defined scope and reports frame load failures.
 */
internal class PageWebViewClient(
  private val webView: RenleraWebView
) : WebViewClient() {

  override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
    super.onReceivedError(view, request, error)
    if (view == webView && request.isForMainFrame) {
      webView.onFrameLoadFailure(
        request.url?.toString(),
        "network_error:" + error.errorCode + " " + (error.description ?: "")
      )
    }
  }

  /* old version of onReceivedError */
  override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
    super.onReceivedError(view, errorCode, description, failingUrl)
    // This older callback has no main-frame flag, so failures are reported only for URLs the web
    // view accepts as allowed.
    if (view != webView || !webView.isAllowedUrl(view, failingUrl)) {
      return
    }
    webView.onFrameLoadFailure(failingUrl, "network_error:" + errorCode + " " + (description ?: ""))
  }

  override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
    super.onReceivedHttpError(view, request, errorResponse)
    if (view == webView && request.isForMainFrame) {
      if (errorResponse.statusCode >= 400) {
        webView.onFrameLoadFailure(
          request.url?.toString(),
          "http_error:" + errorResponse.statusCode
        )
      }
    }
  }

  override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
    if (view == webView) {
      Logger.e("Core", "Renlera frame renderer gone")
      // Inspection and mirroring stop and frames are hidden before the crashed view is detached
      // from its parent, and then onRecover takes over.
      webView.inspect = false
      webView.mirror?.stop()

      webView.hideAllFrames()

      val parentForRenleraWebView = webView.parent as? ViewGroup
      parentForRenleraWebView?.removeView(webView)

      webView.onRecover()
    }

    // Returning true for every view tells the system the crash was handled, so the app process is
    // not killed.
    return true
  }

  override fun onPageFinished(view: WebView, url: String) {
    super.onPageFinished(view, url)
    // about:blank is excluded so that clearing the page does not count as a successful load.
    if (url != "about:blank" && webView.isRenleraUrl(url)) {
      webView.retryCount = 0
      webView.isHandlingLoadFailure = false
    }

    if (webView.sdkLoaded) {
      // Once the SDK is loaded, the mirror is stopped and started again after each finished load,
      // and any failure is only logged.
      Handler(Looper.getMainLooper()).post {
        try {
          webView.mirror?.stop()
          webView.mirror?.start(null)
        } catch (e: Exception) {
          Logger.e("Core", "error while restarting mirror after reload", e)
        }
      }
    }
  }

  override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
    return handleExternalUrl(Uri.parse(url))
  }

  override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
    return handleExternalUrl(request.url)
  }

  private fun handleExternalUrl(uri: Uri): Boolean {
    // only Renlera's webview.html page stays in the webview,
    // other links are opened outside of it
    if (webView.isRenleraUrl(uri.toString())) {
      return false
    }

    val activity = Renlera.activitySet.firstOrNull()

    try {
      activity?.startActivity(Intent(Intent.ACTION_VIEW, uri))
    } catch (e: ActivityNotFoundException) {
      Logger.e("Core", "no app opens $uri", e)
    }

    // Returning true cancels the load in the web view even when no activity exists or no app can
    // open the URI.
    return true
  }
}
