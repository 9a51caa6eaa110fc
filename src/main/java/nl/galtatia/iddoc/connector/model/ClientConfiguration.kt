/*
 * Holds client settings read from a versioned JSON configuration. Every setter is private, so only
 * the companion parse fills in an instance. parseConfig reads the "config" object and the
 * "version" number, and applies each block of fields only from the version that introduced it, so
 * a higher version reads all earlier fields too. Versions below 2 are rejected, and a
 * JSONException from a missing key or a wrong type becomes an IllegalArgumentException.
 */
package nl.galtatia.iddoc.connector.model

import java.io.Serializable
import java.security.cert.Certificate
import nl.galtatia.mrtd.model.DGsEnum
import nl.galtatia.mrtd.model.SessionType
import org.json.JSONException
import org.json.JSONObject

open class ClientConfiguration : Serializable {
    var sessionType = SessionType.STANDARD
        private set
    private var dataGroups: Set<DGsEnum> = emptySet()
    private var ocrCommit = true
    var isVizCommit = true
        private set
    var isAnalyticsPostingEnabled = false
        private set
    private var excludeVizAndDataGroupsData = false
    var certificate: Certificate? = null
        private set

    open val isOcrCommit: Boolean
        get() = ocrCommit

    val isExcludeVizAndDataGroupsData: Boolean
        get() = excludeVizAndDataGroupsData

    fun getDataGroups(): Set<DGsEnum>? {
        // An empty set is reported as null, so callers see null both when no filter was read and
        // when the filter is empty.
        return if (dataGroups.isNotEmpty()) dataGroups else null
    }

    private fun setExcludeVizAndDataGroupsData(excludeVizAndDataGroupsData: Boolean) {
        this.excludeVizAndDataGroupsData = excludeVizAndDataGroupsData
    }

    private fun setDataGroups(dataGroups: Set<DGsEnum>) {
        this.dataGroups = dataGroups
    }

    private fun setSessionType(sessionType: SessionType) {
        this.sessionType = sessionType
    }

    private fun setOcrCommit(ocrCommit: Boolean) {
        this.ocrCommit = ocrCommit
    }

    private fun setVizCommit(vizCommit: Boolean) {
        this.isVizCommit = vizCommit
    }

    private fun setAnalyticsPostingEnabled(analyticsEnabled: Boolean) {
        this.isAnalyticsPostingEnabled = analyticsEnabled
    }

    private fun setCertificate(certificate: Certificate?) {
        this.certificate = certificate
    }

    companion object {

        @Throws(JSONException::class)
        private fun parseConfig(json: JSONObject): ClientConfiguration {
            var cConfig = ClientConfiguration()

            val innerJson = json.getJSONObject("config")
            val configVersion = json.getInt("version")

            // Example: version 3 reads the session type, the optional DG filter and the viz/ocr
            // commit flags; analytics stays false and the certificate stays null.
            if (configVersion >= 2) {
                try {
                    val sessionType = innerJson.optString("application_session_type")
                    // A missing key yields an empty string, and valueOf throws
                    // IllegalArgumentException for that or for any unknown name, which falls back
                    // to STANDARD.
                    cConfig.setSessionType(SessionType.valueOf(sessionType))
                } catch (e: IllegalArgumentException) {
                    cConfig.setSessionType(SessionType.STANDARD)
                }

                if (innerJson.getBoolean("dgs_filter_enabled")) {
                    cConfig.setDataGroups(JsonUtils.readDgFilter(innerJson, "icao_dgs_filter"))
                }
            }
            if (configVersion >= 3) {
                cConfig.setVizCommit(innerJson.getJSONObject("viz").getBoolean("commit"))
                cConfig.setOcrCommit(innerJson.getJSONObject("ocr").getBoolean("commit"))
            }

            // Only version 4 reads the analytics flag from a top-level key. From version 5 the
            // "analytics" object sets it, together with the exclude flag.
            if (configVersion == 4) {
                cConfig.setAnalyticsPostingEnabled(innerJson.getBoolean("analytics_posting_enabled"))
                cConfig.setExcludeVizAndDataGroupsData(false)
            }

            if (configVersion >= 4) {
                cConfig.setCertificate(JsonUtils.readCertificate(innerJson, "transport_encryption_certificate"))
            }

            if (configVersion >= 5) {
                val analytics = innerJson.getJSONObject("analytics")
                cConfig.setAnalyticsPostingEnabled(analytics.getBoolean("posting_enabled"))
                cConfig.setExcludeVizAndDataGroupsData(analytics.getBoolean("exclude_viz_and_data_groups_data"))
            }

            // For version 1 none of the blocks above run, so only "config" and "version" have been
            // read before this throw. It passes through parse unchanged, because parse only
            // catches JSONException.
            if (configVersion < 2) {
                throw IllegalArgumentException("No longer supported config version ($configVersion)!")
            }
            return cConfig
        }

        /**
         * Parse the ClientConfiguration from a JSON object.
         *
         * @param json ClientConfiguration serialized as JSONObject.
         * @return Parsed ClientConfiguration.
         */
        @JvmStatic
        @Throws(IllegalArgumentException::class)
        fun parse(json: JSONObject): ClientConfiguration {
            try {
                return parseConfig(json)
            } catch (e: JSONException) {
                throw IllegalArgumentException("Unable to parse client configuration!")
            }

        }

    }

}
