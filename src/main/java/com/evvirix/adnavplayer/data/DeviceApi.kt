/*
 * Retrofit interface covering the device's calls to its server: registration, status and command
 * exchange, configuration and content fetches, access resolution, token refresh, event upload and
 * app updates. Authenticated calls take the Authorization header value from the caller on every
 * call. Several GETs accept an ETag through If-None-Match, and Retrofit leaves the header out when
 * that value is null. All methods except announce return Response, so callers check the status and
 * body themselves.
 */
package com.evvirix.adnavplayer.data

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

interface DeviceApi {

    /**
     * Sent without an Authorization header, as is announce.
     */
    @POST("api/v1/device/activate")
    suspend fun activate(@Body request: ActivateRequest): Response<ActivateResponse>

    @POST("api/v1/device/heartbeat")
    suspend fun sendHeartbeat(
        @Header("Authorization") authorization: String,
        @Body request: HeartbeatRequest
    ): Response<HeartbeatResponse>

    @GET("api/v1/device/commands/next")
    suspend fun getCommands(
        @Header("Authorization") authorization: String
    ): Response<DeviceCommandsResponse>

    /**
     * With a stored ETag in ifNoneMatch the server may answer 304; Response.isSuccessful is then
     * false, since it covers only 200 to 299, and body() is null.
     */
    @GET("api/v1/device/config")
    suspend fun getConfig(
        @Header("Authorization") authorization: String,
        @Header("If-None-Match") ifNoneMatch: String? = null,
    ): Response<DeviceConfigResponse>

    /**
     * commandId fills the path segment, so an id of abc posts to api/v1/device/commands/abc/ack.
     */
    @POST("api/v1/device/commands/{commandId}/ack")
    suspend fun ackCommand(
        @Path("commandId") commandId: String,
        @Header("Authorization") authorization: String,
        @Body request: CommandAckRequest
    ): Response<CommandAckResponse>

    /**
     * screen_id is appended as a query parameter only when it is non-null; ifNoneMatch behaves as
     * it does in getConfig.
     */
    @GET("api/v1/device/packages/current")
    suspend fun getCurrentPackage(
        @Header("Authorization") authorization: String,
        @Header("If-None-Match") ifNoneMatch: String? = null,
        @Query("screen_id") screenId: String? = null,
    ): Response<CurrentPackageResponse>

    /**
     * There is no fixed path: the caller supplies url on each call, and Retrofit resolves a
     * relative url against the base URL, while an absolute one replaces it.
     */
    @POST
    suspend fun resolveAssets(
        @Url url: String,
        @Header("Authorization") authorization: String,
        @Body request: AssetsAccessRequest
    ): Response<AssetsAccessResponse>

    /**
     * Uses the same per-call URL handling as resolveAssets, with a LogoAccessRequest body.
     */
    @POST
    suspend fun resolveLogo(
        @Url url: String,
        @Header("Authorization") authorization: String,
        @Body request: LogoAccessRequest
    ): Response<LogoAccessResponse>

    // Per-screen feeds config, returned as a raw body. ETag-gated.
    @GET("api/v1/device/feeds")
    suspend fun getFeeds(
        @Header("Authorization") authorization: String,
        @Header("If-None-Match") ifNoneMatch: String? = null,
        @Query("screen_id") screenId: String? = null,
    ): Response<ResponseBody>

    /**
     * Sends the current Authorization value and expects a RefreshTokenResponse.
     */
    @POST("api/v1/device/auth/refresh")
    suspend fun refreshToken(
        @Header("Authorization") authorization: String
    ): Response<RefreshTokenResponse>

    @POST("api/v1/device/events/playback")
    suspend fun uploadPlaybackEvents(
        @Header("Authorization") authorization: String,
        @Body request: PlaybackEventsUploadRequest,
    ): Response<PlaybackEventsUploadResponse>

    /**
     * Returns the body directly rather than Response, so a non-2xx status surfaces as a thrown
     * HttpException instead of a value to inspect.
     */
    @POST("api/v1/device/announce")
    suspend fun announce(@Body request: AnnounceRequest): AnnounceResponse

    // Latest released APK metadata for the channel. ETag-gated via `ifNoneMatch`.
    @GET("api/v1/device/app/latest")
    suspend fun getLatestApp(
        @Header("Authorization") authorization: String,
        @Header("If-None-Match") ifNoneMatch: String? = null,
        @Query("channel") channel: String? = null,
    ): Response<AppReleaseDto>

    // Downloads the APK for `versionCode`; @Streaming avoids buffering the whole body.
    @Streaming
    @GET("api/v1/device/app/download/{versionCode}")
    suspend fun downloadApp(
        @Header("Authorization") authorization: String,
        @Path("versionCode") versionCode: Int,
        @Query("channel") channel: String? = null,
    ): Response<ResponseBody>
}
