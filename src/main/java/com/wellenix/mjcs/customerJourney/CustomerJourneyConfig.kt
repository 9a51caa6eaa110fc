/*
 * Holds every setting for one customer journey run. It can be created through its constructor or
 * through Builder, whose defaults match the constructor's. The settings travel between components
 * as a Parcelable. writeToParcel writes the fields in one fixed order, and CREATOR reads them back
 * in that same order, so the two must change together. If no journeyId is given, each instance
 * gets a new random UUID.
 */
package com.wellenix.mjcs.customerJourney

import android.os.Parcel
import android.os.Parcelable
import com.renvovo.idscan.bento.enterprice.Credentials
import com.renvovo.idscan.bento.enterprice.data.Certificate
import com.wellenix.bento.annotation.Beta
import com.wellenix.mjcs.scanner.DocumentScannerConfig
import java.util.UUID

@Beta
class CustomerJourneyConfig(
    var baseUrl: String,
    var credentials: Credentials,
    var certificates: List<Certificate> = emptyList(),
    var journeyDefinitionId: String = "",
    var documentScannerConfig: DocumentScannerConfig = DocumentScannerConfig.Builder().build(),
    var journeyId: String = UUID.randomUUID().toString(),
    var isTranslucentActivity: Boolean = false,
) : Parcelable {

    /**
     * baseUrl and credentials are required; everything else has a default. Because this is a data
     * class, its generated equals, hashCode and copy cover only baseUrl and credentials, not the
     * settings held in its body.
     */
    data class Builder(
        private var baseUrl: String,
        private var credentials: Credentials
    ) {
        private var isTranslucentActivity = false
        private var certificates: List<Certificate> = emptyList()
        private var journeyDefinitionId: String = ""
        private var documentScannerConfig: DocumentScannerConfig = DocumentScannerConfig.Builder().build()
        /**
         * A fresh UUID is drawn for each Builder, so two builders produce different journey ids
         * unless setJourneyId is called.
         */
        private var journeyId: String = UUID.randomUUID().toString()

        fun setBaseUrl(baseUrl: String): Builder = apply {
            this.baseUrl = baseUrl
        }

        fun setCredentials(credentials: Credentials) = apply {
            this.credentials = credentials
        }

        /**
         * Replaces any earlier credentials with a new Credentials instance given only this token.
         * Whichever of setToken and setCredentials is called last wins.
         */
        fun setToken(token: String): Builder = apply {
            credentials = Credentials()
                .setToken(token)
        }

        fun setCertificates(certificates: List<Certificate>): Builder = apply {
            this.certificates = certificates
        }

        fun setJourneyDefinitionId(id: String): Builder = apply {
            this.journeyDefinitionId = id
        }

        fun setDocumentScannerConfig(config: DocumentScannerConfig): Builder = apply {
            this.documentScannerConfig = config
        }

        fun setJourneyId(journeyId: String): Builder = apply {
            this.journeyId = journeyId
        }

        fun setIsTranslucentActivity(isTranslucent: Boolean) = apply {
            this.isTranslucentActivity = isTranslucent
        }

        fun build() = CustomerJourneyConfig(
            baseUrl,
            credentials,
            certificates,
            journeyDefinitionId,
            documentScannerConfig,
            journeyId,
            isTranslucentActivity,
        )
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CustomerJourneyConfig> = object : Parcelable.Creator<CustomerJourneyConfig> {
            // The reads mirror writeToParcel: URL, credentials, certificate count then
            // certificates, definition id, scanner config, journey id, then the flag. Any null
            // from readString or readParcelable throws at the non-null assertion.
            @Suppress("Ktlint")
            override fun createFromParcel(parcel: Parcel) = CustomerJourneyConfig(
                parcel.readString()!!,
                parcel.readParcelable(CustomerJourneyConfig::class.java.classLoader)!!,
                mutableListOf<Certificate>().apply {
                    // Reads the count written before the certificates, then reads that many
                    // entries; a count of 0 yields an empty list.
                    repeat(times = parcel.readInt()) {
                        parcel.readParcelable<Certificate>(CustomerJourneyConfig::class.java.classLoader)!!
                            .let(this::add)
                    }
                },
                parcel.readString()!!,
                DocumentScannerConfig.CREATOR.createFromParcel(parcel),
                parcel.readString()!!,
                parcel.readInt() != 0,
            )

            override fun newArray(size: Int) = arrayOfNulls<CustomerJourneyConfig?>(size)
        }
    }

    override fun describeContents(): Int = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(baseUrl)
        dest.writeParcelable(credentials, flags)
        // The size goes first so the reader knows how many certificates follow.
        dest.writeInt(certificates.size)
        for (certificate in certificates) {
            dest.writeParcelable(certificate, flags)
        }
        dest.writeString(journeyDefinitionId)
        // The scanner config is written inline rather than through writeParcelable, so no class
        // name is stored; the reader calls DocumentScannerConfig.CREATOR directly.
        documentScannerConfig.writeToParcel(dest, flags)
        dest.writeString(journeyId)
        // Booleans are stored as 1 or 0; the reader treats any nonzero value as true.
        dest.writeInt(if (isTranslucentActivity) 1 else 0)
    }
}
