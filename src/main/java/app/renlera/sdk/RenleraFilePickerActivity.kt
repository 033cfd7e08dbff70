package app.renlera.sdk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import app.common.Logger

/**
 * Invisible activity that runs the web view's file chooser and hands its result to [callback].
 */
class RenleraFilePickerActivity : Activity() {

  companion object {
    internal var callback: ValueCallback<Array<Uri>>? = null
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    try {
      startActivityForResult(intent.getParcelableExtra<Intent>("renlera_file_chooser_intent")!!, 1)
    } catch (e: Exception) {
      Logger.e("FilePicker", "no app can pick a file", e)
      deliver(null)
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    deliver(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
  }

  private fun deliver(result: Array<Uri>?) {
    callback?.onReceiveValue(result)
    callback = null
    finish()
  }
}
