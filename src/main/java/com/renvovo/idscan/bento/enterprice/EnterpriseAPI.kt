/*
 * Declares the Retrofit endpoints of the enterprise service, all under the idscanenterprisesvc
 * path, each returning a Call that the caller executes or enqueues. login posts the credential
 * fields as a URL-encoded form. The other calls, except version, send the caller's Authorization
 * value, and all of those but uploadDataChecks also send a Cookie header. The header names come
 * from the companion constants.
 */
package com.renvovo.idscan.bento.enterprice

import com.renvovo.idscan.bento.enterprice.data.RequestDataChecks
import com.renvovo.idscan.bento.enterprice.data.SkipNfc
import com.renvovo.idscan.bento.enterprice.data.liveness.RequestPassiveLiveness
import com.renvovo.idscan.bento.enterprice.data.liveness.ResponsePassiveLiveness
import com.renvovo.idscan.bento.enterprice.response.ResponseJourney
import com.renvovo.idscan.bento.enterprice.response.data.JourneyDefinition
import com.renvovo.idscan.bento.enterprice.response.data.ResponseVersionInfo

import okhttp3.MultipartBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface EnterpriseAPI {

    @FormUrlEncoded
    @POST("idscanenterprisesvc/token")
    fun login(
        @Field("username") username: String?,
        @Field("password") password: String?,
        @Field("area") area: String?,
        @Field("grant_type") grantType: String?
    ): Call<ResponseLogin>

    /**
     * In this multipart form of liveness, the two Int results go as named parts turned into bodies
     * by the Retrofit converter. livenessPart, json, each photo and each metadata entry are
     * prebuilt parts that carry their own names.
     */
    @Multipart
    @POST("idscanenterprisesvc/journey/liveness/")
    fun liveness(
        @Header(AUTHORIZATION) token: String,
        @Header(COOKIE) cookie: String,
        @Part livenessPart: MultipartBody.Part,
        @Part("FinalResult") finalResult: Int,
        @Part("FailureReasonResult") failureReason: Int,
        @Part photos: List<MultipartBody.Part>,
        @Part json: MultipartBody.Part,
        @Part metaData: Set<MultipartBody.Part>
    ): Call<ResponseUpload>

    /**
     * Uses the same path as the multipart overload, but sends a RequestLiveness as the converted
     * request body.
     */
    @POST("idscanenterprisesvc/journey/liveness/")
    fun liveness(
        @Header(AUTHORIZATION) token: String,
        @Header(COOKIE) cookie: String,
        @Body livenessResult: RequestLiveness
    ): Call<ResponseUpload>

    @POST("idscanenterprisesvc/journey/upload")
    fun send(
        @Header(AUTHORIZATION) token: String,
        @Header(COOKIE) cookie: String,
        @Body requestSend: RequestSend
    ): Call<ResponseUpload>

    @POST("idscanenterprisesvc/datachecks/upload")
    fun uploadDataChecks(
        @Header(AUTHORIZATION) token: String,
        @Body dataChecksRequest: RequestDataChecks
    ): Call<ResponseUpload>

    /**
     * channelType goes out as a query string, and the reply is parsed as a list of
     * JourneyDefinition.
     */
    @GET("idscanenterprisesvc/journeydefinition/getall")
    fun journeys(
        @Header(AUTHORIZATION) token: String,
        @Header(COOKIE) cookie: String,
        @Query("channelType") channelType: String
    ): Call<List<JourneyDefinition>>

    /**
     * The scanReference argument is sent as the journeyid query parameter.
     */
    @GET("idscanenterprisesvc/journey/get/")
    fun retrieveJourney(
        @Header(AUTHORIZATION) token: String,
        @Header(COOKIE) cookie: String,
        @Query("journeyid") scanReference: String
    ): Call<ResponseJourney>

    /**
     * Sends no Authorization or Cookie header.
     */
    @GET("idscanenterprisesvc/versioninfo/get")
    fun version(): Call<ResponseVersionInfo>

    /**
     * Call<Void> means no response body is parsed, so success shows only in the response status.
     */
    @POST("idscanenterprisesvc/nfc/skip")
    fun skipNfc(
        @Header(AUTHORIZATION) token: String,
        @Header(COOKIE) cookie: String,
        @Body skipNfcRequest: SkipNfc
    ): Call<Void>

    @POST("idscanenterprisesvc/liveness/performLiveness/")
    fun passiveLiveness(
        @Header(AUTHORIZATION) token: String,
        @Header(COOKIE) cookie: String,
        @Body passiveLivenessRequest: RequestPassiveLiveness
    ): Call<ResponsePassiveLiveness>

    companion object {
        const val AUTHORIZATION = "Authorization"
        const val COOKIE = "Cookie"
    }
}
