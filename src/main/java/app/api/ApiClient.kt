/*
 * Declares three app-server endpoints as a Retrofit interface, which ApiClient wraps. ApiClient
 * creates the Retrofit proxy once, when it is constructed, and forwards each call to it unchanged.
 * Every method returns a Call that has not run yet, so the caller chooses whether to execute or
 * enqueue it and handles the response.
 */
package app.api

import com.ixrarix.global.model.AppInfoReqData
import com.ixrarix.global.model.AppInfoResData
import com.ixrarix.global.model.CountryCodeApiData
import com.ixrarix.global.model.PushInfoReqData
import com.ixrarix.util.RetrofitManager
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** The app server's API. */
interface AppApi {
    @POST("api/app/info")
    fun fetchAppInfo(@Body data: AppInfoReqData): Call<AppInfoResData>

    @POST("api/push/agreement")
    fun postPushInfo(@Body data: PushInfoReqData): Call<Any>

    /**
     * The language goes out as the lnggCd query parameter, so fetchCountryCode("en") requests
     * api/country-codes?lnggCd=en.
     */
    @GET("api/country-codes")
    fun fetchCountryCode(@Query("lnggCd") language: String): Call<CountryCodeApiData>
}

/** Calls to the app server, on the Retrofit that RetrofitManager builds. */
class ApiClient {
    /**
     * Created when this ApiClient is constructed and shared by all three calls.
     */
    private val api: AppApi = RetrofitManager.build().create(AppApi::class.java)

    fun fetchAppInfo(data: AppInfoReqData): Call<AppInfoResData> = api.fetchAppInfo(data)

    fun postPushInfo(data: PushInfoReqData): Call<Any> = api.postPushInfo(data)

    fun fetchCountryCode(language: String): Call<CountryCodeApiData> = api.fetchCountryCode(language)
}
