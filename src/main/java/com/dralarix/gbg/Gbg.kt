/*
 * Bridges JavaScript calls from a Cordova web view to a customer journey screen and reports its
 * outcome back as JSON. execute copies five positional string arguments into a shared JSONObject,
 * keeps the callback and, for "gbgInit", either starts the journey through initGbg or first asks
 * for the camera permission and resumes in onRequestPermissionResult. initGbg builds a
 * CustomerJourneyConfig and launches CustomerJourneyActivity. Results arrive later through a
 * listener attached to the MjcsEventService that initialize registers on a background thread. That
 * listener, the definition listener and the permission handler all read the arguments and callback
 * left by the latest execute call.
 */
package com.dralarix.gbg

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat
import androidx.preference.PreferenceManager

import com.renvovo.idscan.bento.enterprice.AdditionalDataEntry
import com.renvovo.idscan.bento.enterprice.Credentials
import com.renvovo.idscan.bento.enterprice.journey.Action
import com.renvovo.idscan.bento.enterprice.response.ResponseJourney
import com.renvovo.idscan.bento.enterprice.response.data.JourneyDefinition
import com.renvovo.idscan.bento.enterprice.response.data.ResponseVersionInfo
import com.wellenix.mjcs.CustomerJourneyEventListener
import com.wellenix.mjcs.MJCS
import com.wellenix.mjcs.MjcsEventService
import com.wellenix.mjcs.MultiJourneyDefinitionListener
import com.wellenix.mjcs.customerJourney.CustomerJourneyActivity
import com.wellenix.mjcs.customerJourney.CustomerJourneyConfig
import com.wellenix.mjcs.customerJourney.CustomerJourneyError
import com.wellenix.mjcs.customerJourney.EnterpriseRequestModifier

import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaInterface
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.CordovaWebView
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Gbg : CordovaPlugin() {
    /**
     * Assigned only inside the registration callback started by initialize; because it is
     * lateinit, reading it before that callback has run throws.
     */
    lateinit var service: MjcsEventService

    /**
     * Holds the keys journeyDefinitionId, profile, sessionToken, customReference and baseUrl,
     * replaced as a whole on every execute call.
     */
    private lateinit var arguments: JSONObject

    companion object {
        /**
         * Lets onRequestPermissionResult ignore results for permission requests that other plugins
         * made.
         */
        private const val CAMERA_REQUEST_CODE = 121
        private const val MAP_KEY = "key"
        private const val MAP_VALUE = "value"
    }

    /**
     * Lazy, so the preferences are only looked up on first use, when cordova has been set and its
     * activity is available.
     */
    private val prefs: SharedPreferences by lazy {
      PreferenceManager.getDefaultSharedPreferences(cordova.activity.applicationContext)
    }

    private lateinit var publicCallbackContext: CallbackContext

    override fun initialize(cordova: CordovaInterface, webView: CordovaWebView) {
        super.initialize(cordova, webView)
        // register the event service, then attach the listeners
        cordova.threadPool.execute {
            MjcsEventService.registerService(cordova.activity) { mjcsEventService ->
                service = mjcsEventService
                setCustomerJourneyEventListener()
                setJourneyDefinition()
            }
        }
    }

    override fun pluginInitialize() {
        MJCS.init(cordova.activity.applicationContext)
    }

    override fun execute(action: String, args: JSONArray?, callbackContext: CallbackContext): Boolean {
        publicCallbackContext = callbackContext
        arguments = JSONObject()
        arguments.put("journeyDefinitionId", args?.getString(0))
        arguments.put("profile", args?.getString(1))
        arguments.put("sessionToken", args?.getString(2))
        arguments.put("customReference",  args?.getString(3))
        arguments.put("baseUrl", args?.getString(4))
        // Actions other than "gbgInit" still return true, but they never answer the callback.
        when (action) {
            "gbgInit" -> {
                if (ActivityCompat.checkSelfPermission(cordova.activity.applicationContext, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED)
                {
                    cordova.requestPermission(this, CAMERA_REQUEST_CODE, Manifest.permission.CAMERA);
                    // No journey starts while the camera permission is missing. The journey starts
                    // from onRequestPermissionResult once the permission is granted.
                    return true
                }
                initGbg(callbackContext, arguments)
            }
            else -> {
                return true
            }
        }
        return true
    }

    override fun onRequestPermissionResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode != CAMERA_REQUEST_CODE) return
        // An empty grantResults array, as happens when the request is interrupted, takes the same
        // path as a denial.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initGbg(publicCallbackContext, arguments)
        } else {
            publicCallbackContext.error("Camera permission denied")
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onPause(multitasking: Boolean) { // app paused
        super.onPause(multitasking)
    }

    override fun onReset() { // web view reset
        super.onReset()
    }

    override fun onDestroy() {
        // The listener is detached before the service is unregistered, so the journey stops
        // sending results to this plugin's callback.
        service.setCustomerJourneyEventListener(null)
        service.unregisterService(cordova.activity.applicationContext)
        super.onDestroy()
    }

    private lateinit var customerJourneyEventListener: CustomerJourneyEventListener
    /**
     * Runs from the registration callback, after service has been assigned, so the call to
     * setCustomerJourneyEventListener at the end has a service to use.
     */
    fun setCustomerJourneyEventListener() {
        customerJourneyEventListener = object : CustomerJourneyEventListener {
            // Every outgoing enterprise request gets the caller's customReference added to its
            // additional data. getString throws if execute stored no customReference.
            override fun onEnterpriseRequest(modifier: EnterpriseRequestModifier, requiredAction: Action): EnterpriseRequestModifier {
                val entries = modifier.additionalData
                entries.add(AdditionalDataEntry("customReference", arguments.getString("customReference")))
                return modifier
            }
            override fun onJourneyCompleted(journeyResponse: ResponseJourney) {
                // Success sends {journeyId, response}, where response is the journey's
                // highLevelResult.
                val pluginResult = PluginResult(PluginResult.Status.OK, parseCustomerJourneySuccess(journeyResponse))
                publicCallbackContext.sendPluginResult(pluginResult)
            }
            override fun onJourneyFailed(cause: CustomerJourneyError) {
                val pluginResult = PluginResult(PluginResult.Status.ERROR)
                // The error JSON carries journeyId, the code as a string and the message.
                publicCallbackContext.error(parseCustomerJourneyError(cause))
                publicCallbackContext.sendPluginResult(pluginResult)
            }
            override fun onServerInfo(info: ResponseVersionInfo) {}
            override fun onJourneyCanceled(cause: CustomerJourneyError) {
                val pluginResult = PluginResult(PluginResult.Status.ERROR)
                publicCallbackContext.error(parseCustomerJourneyError(cause))
                publicCallbackContext.sendPluginResult(pluginResult)
            }
        }

        service.setCustomerJourneyEventListener(customerJourneyEventListener)
    }

    /**
     * Ignores the offered list and always picks the journeyDefinitionId stored by the latest
     * execute call.
     */
    private val multipleJourneyDefinitionListener: MultiJourneyDefinitionListener = object : MultiJourneyDefinitionListener {
        override fun onList(list: List<JourneyDefinition>): String {
            return arguments.getString("journeyDefinitionId")
        }
    }

    fun setJourneyDefinition() {
        // The preference defaults to false, and false passes null, so no definition listener is
        // set.
        val enableMultipleJourneys = prefs.getBoolean("customer_journey_definition", false)
        service.setMultiJourneyDefinitionListener(if (enableMultipleJourneys) multipleJourneyDefinitionListener else null)
    }

    private fun parseCustomerJourneySuccess(journeyResponse: ResponseJourney): JSONObject {
        val result = JSONObject()
        result.put("journeyId", journeyResponse.journeyId)
        result.put("response", journeyResponse.highLevelResult)
        return result
    }

    private fun parseCustomerJourneyError(cause: CustomerJourneyError): JSONObject {
        val result = JSONObject()
        result.put("journeyId", cause.journeyId)
        result.put("errorCode", cause.code.toString())
        result.put("error", cause.message)
        return result
    }

    /**
     * Works on the UI thread because it starts an activity. A JSONException from a missing
     * argument key is caught here and reported to the caller instead of escaping the runnable.
     */
    private fun initGbg(callbackContext: CallbackContext, arguments: JSONObject) {
        cordova.activity.runOnUiThread {
            try {
                val credentials = Credentials()
                credentials.token = arguments.getString("sessionToken")

                val baseUrl = arguments.getString("baseUrl")
                // An empty certificate list is passed to the builder, and the journey definition
                // id is set from the caller's first argument.
                val config = CustomerJourneyConfig.Builder(baseUrl, credentials)
                    .setCertificates(emptyList())
                    .setJourneyDefinitionId(arguments.getString("journeyDefinitionId"))
                    .build()

                val intent = Intent(cordova.activity.applicationContext, CustomerJourneyActivity::class.java)
                // The config travels to CustomerJourneyActivity as an intent extra. The outcome
                // does not come back through this method; it arrives through
                // customerJourneyEventListener.
                intent.putExtra(CustomerJourneyActivity.EXTRA_CONFIG, config)
                cordova.activity.startActivity(intent)
            } catch (e: JSONException) {
                val pluginResult = PluginResult(PluginResult.Status.ERROR)
                e.printStackTrace()
                callbackContext.error("Error encountered: $e")
                callbackContext.sendPluginResult(pluginResult)
            } catch (e: java.lang.ClassNotFoundException) {
                val pluginResult = PluginResult(PluginResult.Status.ERROR)
                e.printStackTrace()
                callbackContext.error("Error encountered: $e")
                callbackContext.sendPluginResult(pluginResult)
            }
        }
    }
}
