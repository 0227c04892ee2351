package com.evvirix.adnavplayer.lite

import android.content.Context
import com.evvirix.adnavplayer.data.DeviceApi
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Сеть плеера: один OkHttpClient и Retrofit [DeviceApi] поверх него. Каждый вызов к серверу
 * проходит через [ServerClock.interceptor] и [ScreenStatus.interceptor]. Доверяем системным CA
 * и двум корням ISRG из ресурсов (на старых боксах их в системе нет).
 */
object Net {
    lateinit var client: OkHttpClient
        private set
    lateinit var api: DeviceApi
        private set

    /** [baseUrl] — адрес сервера устройств, по умолчанию из ресурса `api_base_url`. */
    fun init(context: Context, baseUrl: String = context.getString(R.string.api_base_url)) {
        val trust = trustManager(context)
        // The SSL context and OkHttp's sslSocketFactory are given the same trust manager, which
        // OkHttp requires so that its certificate checks match the socket's.
        val ssl = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trust), null) }
        client = OkHttpClient.Builder()
            .addInterceptor(ServerClock.interceptor)
            .addInterceptor(ScreenStatus.interceptor)
            .sslSocketFactory(ssl.socketFactory, trust)
            .build()
        api = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(DeviceApi::class.java)
    }

    /** Системные CA плюс сертификаты из res/raw в одном хранилище. */
    private fun trustManager(context: Context): X509TrustManager {
        val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
        // Initialising with a null store loads the platform default CAs. Copying its accepted
        // issuers into this store keeps system roots trusted alongside the raw ones.
        x509(null).acceptedIssuers.forEachIndexed { i, cert -> store.setCertificateEntry("system-$i", cert) }
        val factory = CertificateFactory.getInstance("X.509")
        for (id in listOf(R.raw.isrg_root_x1, R.raw.isrg_root_x2)) {
            // The alias includes the resource id, so the two roots get distinct entries and
            // neither overwrites the other.
            context.resources.openRawResource(id).use { store.setCertificateEntry("raw-$id", factory.generateCertificate(it)) }
        }
        return x509(store)
    }

    /**
     * Only the first X509 manager from the factory is used.
     */
    private fun x509(store: KeyStore?): X509TrustManager =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
            .trustManagers.filterIsInstance<X509TrustManager>().first()
}
