package app.renlera.sdk

import android.app.Activity
import android.app.Application
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import app.common.RenleraWebView
import app.renlera.sdk.init.model.Identity

/**
 * Entry point: shows Renlera's page in a web view over the host's activities.
 */
object Renlera {

  internal val activitySet = LinkedHashSet<Activity>()
  internal var webView: RenleraWebView? = null
  private lateinit var pageUrl: String
  private var debugMode = false

  fun init(application: Application, identity: Identity? = null, debugMode: Boolean = false) {
    this.debugMode = debugMode
    val page = Uri.parse("https://renlera.app/webview.html").buildUpon()
    identity?.id?.let { page.appendQueryParameter("id", it) }
    identity?.identity?.let { page.appendQueryParameter("identity", it) }
    pageUrl = page.build().toString()
    application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
      override fun onActivityResumed(activity: Activity) {
        activitySet.add(activity)
        show(activity)
      }

      override fun onActivityPaused(activity: Activity) {
        activitySet.remove(activity)
      }

      override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
      override fun onActivityStarted(activity: Activity) {}
      override fun onActivityStopped(activity: Activity) {}
      override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
      override fun onActivityDestroyed(activity: Activity) {}
    })
  }

  internal fun recover() {
    webView = null
    activitySet.firstOrNull()?.let(::show)
  }

  private fun show(activity: Activity) {
    val view = webView ?: RenleraWebView(activity.application, debugMode, pageUrl).also { webView = it }
    (view.parent as? ViewGroup)?.removeView(view)
    activity.findViewById<ViewGroup>(android.R.id.content)?.addView(view)
  }
}
