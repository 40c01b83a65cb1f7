/*
 * Retrofit turns each annotated method into an HTTP call, and the companion's invoke builds the
 * instance, so ApiService(baseUrl) reads like a constructor. The methods are suspend and return
 * Response, so callers check isSuccessful and a null body themselves. Gson parses successful
 * bodies into the model types.
 */
package am.mediastre.mediastreamplatformsdkandroid.api

import am.mediastre.mediastreamplatformsdkandroid.model.auto.AutoAppConfigResponse
import am.mediastre.mediastreamplatformsdkandroid.model.auto.AutoAppUrlResponse
import am.mediastre.mediastreamplatformsdkandroid.model.auto.AutoTabDetailsResponse
import am.mediastre.mediastreamplatformsdkandroid.model.auto.GetEpisodesResponse
import am.mediastre.mediastreamplatformsdkandroid.model.auto.GetShowResponse
import am.mediastre.mediastreamplatformsdkandroid.model.auto.PodCastTabDetailsResponse
import am.mediastre.mediastreamplatformsdkandroid.model.config.ConfigMain
import am.mediastre.mediastreamplatformsdkandroid.model.config.DaiConfigModel
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * Platform calls. Every url is a full URL; the base URL only completes relative ones.
 * The Android Auto data calls are GraphQL POSTs with the client id header.
 */
interface ApiService {

    @GET
    suspend fun getDaiConfig(@Url url: String): Response<DaiConfigModel>

    /**
     * Headers are given per call as a map.
     */
    @GET
    suspend fun getMediaInfo(
        @Url url: String,
        @HeaderMap headers: Map<String, String>
    ): Response<ConfigMain>

    /**
     * The body is left raw as a ResponseBody for the caller to read and close.
     */
    @GET
    suspend fun retrieveCurrentSong(@Url url: String): Response<ResponseBody>

    @GET
    suspend fun getAppUrl(@Url url: String): Response<AutoAppUrlResponse>

    @GET
    suspend fun getAutoConfig(@Url url: String): Response<AutoAppConfigResponse>

    /**
     * The body is the caller's prebuilt RequestBody, sent as it is; the client id goes in the
     * x-client-id header.
     */
    @POST
    suspend fun getAutoDataLive(
        @Url url: String,
        @Body body: RequestBody,
        @Header("x-client-id") xClientId: String
    ): Response<AutoTabDetailsResponse>

    @POST
    suspend fun getAutoDataPodcast(
        @Url url: String,
        @Body body: RequestBody,
        @Header("x-client-id") xClientId: String
    ): Response<PodCastTabDetailsResponse>

    @POST
    suspend fun getAutoDataPodcastShow(
        @Url url: String,
        @Body body: RequestBody,
        @Header("x-client-id") xClientId: String
    ): Response<GetShowResponse>

    @POST
    suspend fun getAutoDataEpisodes(
        @Url url: String,
        @Body body: RequestBody,
        @Header("x-client-id") xClientId: String
    ): Response<GetEpisodesResponse>

    companion object {
        // Builds a new OkHttpClient and Retrofit on every call; Retrofit rejects a baseUrl whose
        // path does not end in a slash.
        operator fun invoke(baseUrl: String): ApiService {
            val client = OkHttpClient.Builder().build()
            return Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService::class.java)
        }
    }
}
