/*
 * Holds a login's username, password, area, grant type and optional token, and passes them between
 * Android components as a Parcelable or out as JSON through Gson. The chained setters change this
 * instance and return it.
 */
package com.renvovo.idscan.bento.enterprice

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

class Credentials(
    var username: String = "",
    var password: String = "",
    var area: String = AREA_UPLOAD,
    var grantType: String = "password",
    var token: String? = null
) : Parcelable {

    /**
     * Starts from the all-default primary constructor, so grantType stays "password" and token
     * stays null.
     */
    constructor(username: String, password: String) : this() {
        this.username = username
        this.password = password
        this.area = AREA_UPLOAD
    }

    /**
     * Writes one "key: value" line per field, each ending in a newline; token is left out.
     */
    override fun toString(): String {
        return StringBuilder()
            .append(USERNAME).append(": ").append(username).append('\n')
            .append(PASSWORD).append(": ").append(password).append('\n')
            .append(AREA).append(": ").append(area).append('\n')
            .append(GRAND_TYPE).append(": ").append(grantType)
            .append('\n').toString()
    }

    /**
     * Gson uses the Kotlin field names, so the key is grantType, not grant_type, and a null token
     * is omitted by default.
     */
    fun generateCredentialsJson(): String {
        val gson = Gson()
        return gson.toJson(this)
    }

    fun setUserName(username: String): Credentials {
        this.username = username
        return this
    }

    fun setPassword_2(password: String): Credentials {
        this.password = password
        return this
    }

    fun setToken(token: String): Credentials {
        this.token = token
        return this
    }

    fun setArea_2(area: String): Credentials {
        this.area = area
        return this
    }

    fun setGrantType_2(grantType: String): Credentials {
        this.grantType = grantType
        return this
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * This order is the parcel format; createFromParcel must read the five strings back in the
     * same order.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(username)
        out.writeString(password)
        out.writeString(area)
        out.writeString(grantType)
        out.writeString(token)
    }

    companion object {

        const val USERNAME = "username"
        const val PASSWORD = "password"
        const val AREA = "area"
        const val GRAND_TYPE = "grant_type"
        const val AREA_UPLOAD = "scanning"

        @JvmField
        val CREATOR: Parcelable.Creator<Credentials> = object : Parcelable.Creator<Credentials> {
            override fun createFromParcel(parcel: Parcel): Credentials {
                // The first four reads use !!, so a null in any of them throws
                // NullPointerException; only token may come back null.
                return Credentials(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<Credentials?> {
                return arrayOfNulls(size)
            }
        }
    }
}
