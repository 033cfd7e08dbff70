package app.renlera.sdk

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.*
import android.view.*
import android.webkit.*
import app.common.*
import app.renlera.sdk.init.model.Identity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RenleraTest {
  private val app = RuntimeEnvironment.getApplication()
  private val controller = Robolectric.buildActivity(Activity::class.java)
  private val activity = controller.get()
  private lateinit var webView: RenleraWebView
  private val client get() = shadowOf(webView).webViewClient
  private val chrome get() = shadowOf(webView).webChromeClient!!
  private val sent get() = shadowOf(webView).lastEvaluatedJavascript
  private fun content(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content)

  private fun start(debugMode: Boolean = false) {
    Renlera.activitySet.clear()
    Renlera.webView = null
    Renlera.init(app, Identity("u1", "alt"), debugMode)
    controller.setup()
    webView = Renlera.webView!!
  }

  private fun post(message: String) {
    (shadowOf(webView).getJavascriptInterface("Renlera") as MessageBridge).postMessage(message)
    idle(0)
  }

  private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

  @Test
  fun initShowsTheSetUpPageOverTheResumedActivity() {
    start()
    assertEquals("https://renlera.app/webview.html?id=u1&identity=alt", webView.url)
    assertTrue(webView.settings.javaScriptEnabled)
    assertSame(content(activity), webView.parent)
    controller.pause()
    val next = Robolectric.buildActivity(Activity::class.java).setup().get()
    assertEquals(listOf(next), Renlera.activitySet.toList())
    assertSame(content(next), webView.parent)
  }

  @Test
  fun messagesAreHandledAndAnswered() {
    start()
    post("not json")
    post("{\"command\":\"other\"}")
    assertFalse(webView.sdkLoaded)
    assertNull(sent)
    post("{\"command\":\"loaded\"}")
    assertTrue(webView.sdkLoaded)
    app.applicationInfo.metaData = Bundle().apply { putString("app.renlera.sdk.PLATFORM", "flutter") }
    post("{\"command\":\"getPlatform\"}")
    assertEquals("window.postMessage({\"command\":\"getPlatform\",\"platform\":\"flutter\"}, '*')", sent)
  }

  @Test
  fun mirrorSendsTheScreenEverySecondUntilStopped() {
    start()
    post("{\"command\":\"startMirror\",\"mode\":2}")
    assertTrue(sent.contains("\"mode\":\"FULL\",\"outline\":[[0,0,"))
    assertTrue(sent.contains("\"screenshot\":\"iVBOR"))
    webView.evaluateJavascript("marker", null)
    idle(1)
    assertNotEquals("marker", sent)
    post("{\"command\":\"stopMirror\"}")
    webView.evaluateJavascript("marker", null)
    idle(2)
    assertEquals("marker", sent)
  }

  @Test
  fun failedLoadsAreRetriedThreeTimesThenHidden() {
    start()
    repeat(3) {
      repeat(2) { client.onReceivedError(webView, -2, "down", webView.url) }
      idle(1)
    }
    assertEquals(3, webView.retryCount)
    client.onReceivedError(webView, -2, "down", "https://example.com/")
    assertEquals(View.VISIBLE, webView.visibility)
    client.onReceivedError(webView, -2, "down", webView.url)
    assertEquals(View.GONE, webView.visibility)
  }

  @Test
  fun crashedRendererIsReplaced() {
    start()
    client.onRenderProcessGone(webView, object : RenderProcessGoneDetail() {
      override fun didCrash() = true
      override fun rendererPriorityAtExit() = 0
    })
    assertNull(webView.parent)
    assertSame(content(activity), Renlera.webView!!.parent)
  }

  @Test
  fun onlyRenleraPageStaysInTheWebView() {
    start()
    assertFalse(client.shouldOverrideUrlLoading(webView, "http://localhost:8080/webview.html"))
    assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/"))
    assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
    shadowOf(app).checkActivities(true)
    assertTrue(client.shouldOverrideUrlLoading(webView, "nope:x"))
  }

  @Test
  fun permissionsAreGrantedToThePageOriginOnly() {
    start()
    var answer: Any? = null
    fun request(origin: String) = chrome.onPermissionRequest(object : PermissionRequest() {
      override fun getOrigin() = Uri.parse(origin)
      override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
      override fun grant(resources: Array<String>) { answer = "granted" }
      override fun deny() { answer = "denied" }
    })
    request("https://example.com")
    assertEquals("denied", answer)
    request("https://renlera.app")
    assertEquals("granted", answer)
    assertTrue(Manifest.permission.CAMERA in shadowOf(activity).lastRequestedPermission.requestedPermissions)
  }

  @Test
  fun fileChooserHandsThePickedFilesOrNull() {
    start()
    var picked: Array<Uri>? = arrayOf()
    val chooser = Intent(Intent.ACTION_GET_CONTENT)
    assertTrue(chrome.onShowFileChooser(webView, { picked = it }, object : WebChromeClient.FileChooserParams() {
      override fun getMode() = MODE_OPEN
      override fun getAcceptTypes() = null
      override fun isCaptureEnabled() = false
      override fun getTitle() = null
      override fun getFilenameHint() = null
      override fun createIntent() = chooser
    }))
    // Robolectric has no WebView provider for FileChooserParams.parseResult: this one reads the picked file
    val types = listOf("", "\$Statics").map { Class.forName("android.webkit.WebViewFactoryProvider$it") }
    lateinit var provider: Any
    provider = Proxy.newProxyInstance(types[0].classLoader, types.toTypedArray()) { _, _, args ->
      if (args == null) provider else arrayOf((args[1] as Intent).data)
    }
    val factory = Class.forName("android.webkit.WebViewFactory")
    ReflectionHelpers.setStaticField(factory, "sProviderInstance", provider)
    val picker = Robolectric.buildActivity(RenleraFilePickerActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
    val file = Uri.parse("content://f")
    shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(file))
    ReflectionHelpers.setStaticField(factory, "sProviderInstance", null)
    assertArrayEquals(arrayOf(file), picked)
    assertTrue(picker.isFinishing)

    RenleraFilePickerActivity.callback = ValueCallback { picked = it }
    shadowOf(app).checkActivities(true)
    Robolectric.buildActivity(RenleraFilePickerActivity::class.java, Intent().putExtra("renlera_file_chooser_intent", chooser)).setup()
    assertNull(picked)
  }

  @Test
  fun consoleIsLoggedInDebugModeOnly() {
    val message = ConsoleMessage("hi", "", 1, ConsoleMessage.MessageLevel.LOG)
    start()
    assertTrue(chrome.onConsoleMessage(message))
    start(debugMode = true)
    assertFalse(chrome.onConsoleMessage(message))
  }
}
