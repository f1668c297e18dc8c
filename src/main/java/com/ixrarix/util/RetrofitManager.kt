/*
 * Builds Retrofit instances for two backends, each on its own OkHttp client whose TLS is set up by
 * configureClient against the platform default trust store. build targets the main base URL with
 * 10-second timeouts; buildMobileKey targets the mobile key base URL with five-minute timeouts.
 * Both run response bodies through NullOnEmptyConverterFactory first, which hands non-empty bodies
 * to a Gson converter that only maps @Expose fields. Every call creates a new client and Retrofit
 * instance; nothing is cached between calls.
 */
package com.ixrarix.util

import android.content.Context
import logging.AppLogger
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import app.config.ServerConfig
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException
import java.lang.reflect.Type
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Converter
import retrofit2.Retrofit

object RetrofitManager {

    /**
     * When true, getClient adds a body-level logging interceptor; build and buildMobileKey do not
     * read this flag and always log at NONE.
     */
    private val PRINT_LOG = false

    /**
     * Values are in seconds and are used by build and by getClient when isLongTimeout is false.
     */
    private const val CONNECT_TIMEOUT = 10L
    private const val WRITE_TIMEOUT = 10L
    private const val READ_TIMEOUT = 10L

    /**
     * Returns 25-second timeouts when isLongTimeout is true, otherwise the 10-second constants;
     * context is not read, and the client does not go through configureClient, so it keeps
     * OkHttp's default TLS setup.
     */
    private fun getClient(context: Context, isLongTimeout: Boolean): OkHttpClient {
        val builder = OkHttpClient().newBuilder()
        builder.apply {
            if (isLongTimeout) {
                connectTimeout(25, TimeUnit.SECONDS)
                writeTimeout(25, TimeUnit.SECONDS)
                readTimeout(25, TimeUnit.SECONDS)
            } else {
                connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
            }
            // Turns off OkHttp's HTTP response cache for this client.
            cache(null)
            if (PRINT_LOG) {
                val loggingInterceptor = HttpLoggingInterceptor()
                loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY)
                addInterceptor(loggingInterceptor)
            }
            // Passes every request on unchanged.
            addInterceptor { chain ->
                chain.proceed(chain.request())
            }
        }
        return builder.build()
    }

    fun build(): Retrofit {
        // With excludeFieldsWithoutExposeAnnotation, fields lacking @Expose are skipped in both
        // directions and keep their default values after parsing.
        val gson: Gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.NONE
        // configureClient only sets the socket factory, so applying the timeouts after it does not
        // undo anything it configured.
        val builder = configureClient(OkHttpClient().newBuilder())
            .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
            .addInterceptor(logging)
        val retrofit: Retrofit = Retrofit.Builder()
            .baseUrl(ServerConfig.UrlHelper.baseUrl())
            .client(builder.build())
            .addConverterFactory(NullOnEmptyConverterFactory())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
        return retrofit
    }

    /**
     * Same pipeline as build, but with the mobile key base URL and five-minute timeouts for all
     * three phases.
     */
    fun buildMobileKey(): Retrofit {
        val baseUrl = ServerConfig.UrlHelper.mobileKeyBaseUrl()
        val gson: Gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.NONE
        val builder = configureClient(OkHttpClient().newBuilder())
            .connectTimeout(5, TimeUnit.MINUTES)
            .writeTimeout(5, TimeUnit.MINUTES)
            .readTimeout(5, TimeUnit.MINUTES)
            .addInterceptor(logging)

        val retrofit: Retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(
                builder.build()
            )
            .addConverterFactory(NullOnEmptyConverterFactory())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
        return retrofit
    }

    // Yields null instead of failing when the response body is empty
    class NullOnEmptyConverterFactory: Converter.Factory(){

        /**
         * Gives the anonymous converter below a reference to this factory so it can name it as the
         * one to skip.
         */
        fun converterFactory(): NullOnEmptyConverterFactory = this

        override fun responseBodyConverter(
            type: Type,
            annotations: Array<Annotation>,
            retrofit: Retrofit
        ): Converter<ResponseBody, *>? {
            return object : Converter<ResponseBody, Any?> {
                /**
                 * nextResponseBodyConverter looks past this factory and returns the next one able
                 * to handle type, here the Gson converter; it is resolved once per
                 * responseBodyConverter call.
                 */
                val nextResponseBodyConverter: Converter<ResponseBody, Any?> =
                    retrofit.nextResponseBodyConverter(
                        converterFactory(),
                        type,
                        annotations
                    )

                override fun convert(value: ResponseBody): Any? {
                    var retValue: Any? = null
                    try {
                        // contentLength is -1 when the length is unknown, so such bodies still go
                        // to the delegate; only a declared length of 0 yields null.
                        if(value.contentLength() != 0L){
                            retValue = nextResponseBodyConverter.convert(value)
                        }
                    } catch (e: IOException){}
                    return retValue
                }
            }
        }
    }

    private fun configureClient(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        try {
            // Server certificates are checked against the platform's default trust store
            val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // A null KeyStore makes the factory load the system's default CA certificates.
            trustManagerFactory.init(null as KeyStore?)
            val trustManagers = trustManagerFactory.trustManagers
            val sslContext: SSLContext = SSLContext.getInstance("TLS")
            // No key managers are passed, so no client certificate is offered during the
            // handshake.
            sslContext.init(null, trustManagers, SecureRandom())
            val sslSocketFactory = sslContext.getSocketFactory()
            // The first trust manager is cast to X509TrustManager; if that cast fails, the generic
            // catch below handles it.
            builder.sslSocketFactory(sslSocketFactory, trustManagers[0] as X509TrustManager)
        } catch (e: KeyManagementException) {
            e.message?.let { AppLogger.error(it) }
        } catch (e: Exception) {
            e.message?.let { AppLogger.error(it) }
        }

        return builder
    }

}
