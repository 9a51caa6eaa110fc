// Stand-in for the Cordova app that hosts the plugin (the host app is not part of this project):
// a CordovaActivity that loads res/xml/config.xml, where the feature Gbg maps to
// com.dralarix.gbg.Gbg, so Cordova's PluginManager creates the plugin and hands it the JavaScript
// bridge's calls. The page is Cordova's web view; the results the plugin sends to the page are also
// kept by [RecordingWebView] so that a caller outside the page can read them.
package com.dralarix.gbg.host

import android.os.Bundle
import org.apache.cordova.CordovaActivity
import org.apache.cordova.CordovaWebView
import org.apache.cordova.CordovaWebViewImpl
import org.apache.cordova.PluginManager
import org.apache.cordova.PluginResult
import java.util.concurrent.LinkedBlockingQueue

class GbgHostActivity : CordovaActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadUrl(launchUrl)
    }

    override fun makeWebView(): CordovaWebView = RecordingWebView(makeWebViewEngine())

    val pluginManager: PluginManager get() = appView.pluginManager

    val webView: RecordingWebView get() = appView as RecordingWebView
}

/** Cordova's web view, which also keeps each plugin result with its callback id. */
class RecordingWebView(engine: org.apache.cordova.CordovaWebViewEngine) : CordovaWebViewImpl(engine) {

    class Result(val callbackId: String, val status: Int, val message: String)

    val results = LinkedBlockingQueue<Result>()

    override fun sendPluginResult(cr: PluginResult, callbackId: String) {
        results.add(Result(callbackId, cr.status, cr.message))
        super.sendPluginResult(cr, callbackId)
    }
}
