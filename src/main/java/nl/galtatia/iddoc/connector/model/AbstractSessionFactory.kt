package nl.galtatia.iddoc.connector.model

import android.util.Log
import java.net.MalformedURLException
import java.net.URL
import nl.galtatia.iddoc.connector.api.ConnectorConfiguration
import nl.galtatia.iddoc.connector.http.HttpRequest
import org.json.JSONObject

abstract class AbstractSessionFactory {
    companion object

    /**
     * Constructs a HttpRequest based on the supplied parameters. If a non-null `postData` object is
     * provided, it is used as JSON body of the request.
     *
     * @param actionPath Path of the action to perform, relative to the base URL
     * @param postData Data to be sent along in the request, may be null
     * @param connectorConfiguration Configuration to be used for the request
     * @return HTTPRequest object for the action path
     */
    protected fun createRequest(
        actionPath: String,
        postData: JSONObject?,
        connectorConfiguration: ConnectorConfiguration
    ): HttpRequest {
        var url = connectorConfiguration.baseURL
        try {
            // actionPath is resolved by URL rules, so it replaces the last segment of a base URL
            // that has no trailing slash.
            url = URL(url, actionPath)
        } catch (e: MalformedURLException) {
            //
            // This should not happen - we cannot create the URL if the setting base URL is invalid,
            // and thus we shouldn't have been able to get this far
            //
            Log.e(
                "AbstractSessionFactory",
                "We should not be able to reach this point with a bad base URL",
                e
            )
        }
        // If the postData is present, use it as JSON request body
        val body = if (postData == null) null else JsonRequestBody(postData)
        // If resolution fails, the base URL itself is used.
        return HttpRequest(url, connectorConfiguration, body)
    }
}
