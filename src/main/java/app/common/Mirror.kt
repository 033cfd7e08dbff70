package app.common

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import app.renlera.sdk.Renlera
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream

/**
 * Sends the activity on screen to the page once a second while started.
 */
internal class Mirror(
  private val webView: RenleraWebView
) {
  private var mode = CaptureMode.OUTLINE
  private val handler = Handler(Looper.getMainLooper())
  private val tick: Runnable = Runnable {
    send()
    handler.postDelayed(tick, 1000)
  }

  fun start(mode: CaptureMode?) {
    if (mode != null) this.mode = mode
    handler.removeCallbacks(tick)
    handler.post(tick)
  }

  fun stop() {
    handler.removeCallbacks(tick)
  }

  private fun send() {
    val root = Renlera.activitySet.firstOrNull()?.window?.decorView?.rootView ?: return
    val json = JSONObject().put("command", "mirror").put("mode", mode.name)
    if (mode != CaptureMode.SCREENSHOT) json.put("outline", outline(root, JSONArray()))
    if (mode != CaptureMode.OUTLINE && root.width > 0 && root.height > 0) json.put("screenshot", screenshot(root))
    webView.postToPage(json)
  }

  private fun outline(view: View, bounds: JSONArray): JSONArray {
    if (view.visibility != View.VISIBLE) return bounds
    val location = IntArray(2)
    view.getLocationOnScreen(location)
    bounds.put(JSONArray().put(location[0]).put(location[1]).put(view.width).put(view.height))
    if (view is ViewGroup) for (i in 0 until view.childCount) outline(view.getChildAt(i), bounds)
    return bounds
  }

  private fun screenshot(root: View): String {
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    val png = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, png)
    return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)
  }
}
