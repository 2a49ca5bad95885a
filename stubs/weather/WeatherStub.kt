// 本文件是 WeatherFetcher（net/WeatherFetcher.kt）所访问两站的本地替身：api.bilibili.com 的 zone 接口（按 IP 给省市）
// 与 m.tianqi.com 的天气搜索页（prov/search?keyword=城市）。它是跑在 mockwebserver3 上的 HTTPS 代理：接受到这两个主机的
// CONNECT 隧道（别的主机一律拒绝），用启动时由 JDK 的 keytool 生成的自签证书（两个主机名都在其中）做 TLS，再按请求和
// 设进来的数据回答。app 代码不变，经 JVM 自己的设置指向它：系统属性 https.proxyHost/https.proxyPort（HttpURLConnection
// 的默认代理选择）与 HttpsURLConnection 的默认 SSLSocketFactory（只信该证书）。close() 还原这些设置。
package stubs

import java.io.File
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest

/**
 * Acts as a local HTTPS proxy for the zone and weather-search endpoints, answering from the
 * mutable province, city and cities fields, which tests may change between requests. start()
 * builds a keytool-signed TLS context and installs a dispatcher. On each connection's thread, that
 * dispatcher answers CONNECT in plaintext and flags the tunnel in a thread-local, so peek() lets
 * TLS proceed. It then routes the next request to answer(). Only after the server is running does
 * start() repoint the JVM proxy properties and the default socket factory. close() restores both
 * before stopping the server, so start() and close() must be paired.
 */
class WeatherStub : AutoCloseable {
    companion object {
        const val ZONE_HOST = "api.bilibili.com"
        const val WEATHER_HOST = "m.tianqi.com"
    }

    /** 一座城市的天气：当前气温（数字）、天气、全天区间（如「多云 18~25°C」）、风、提示 */
    data class Weather(val temp: String, val text: String, val range: String, val wind: String, val tip: String)

    /** zone 接口答的省、市；province 为 null 时该接口答 500 */
    @Volatile var province: String? = null
    @Volatile var city: String = ""
    /** 城市名 → 天气；没有的城市，天气页答 404 */
    val cities: MutableMap<String, Weather> = ConcurrentHashMap()
    /** 收到的请求（含 CONNECT） */
    val requests: MutableList<RecordedRequest> = CopyOnWriteArrayList()

    private val server = MockWebServer()
    private val saved = mutableMapOf<String, String?>()
    private val savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
    // 本连接上隧道已建好（下一步是 TLS）：每条连接在自己的线程上处理，CONNECT 之后、隧道里首个请求之前为 true
    private val tunnelled = ThreadLocal.withInitial { false }

    /** 启动，并把本 JVM 的 HTTPS 指向本代理 */
    fun start(): WeatherStub {
        val ctx = sslContext()
        server.useHttps(ctx.socketFactory)
        server.dispatcher = object : Dispatcher() {
            // 新连接的第一个请求是 CONNECT，要先在明文里答，再做 TLS
            override fun peek(): MockResponse =
                if (tunnelled.get()) MockResponse() else MockResponse.Builder().inTunnel().build()

            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                if (request.method == "CONNECT") {
                    val ok = request.target.substringBefore(':') in listOf(ZONE_HOST, WEATHER_HOST)
                    tunnelled.set(ok)
                    return MockResponse.Builder().inTunnel().code(if (ok) 200 else 403).build()
                }
                tunnelled.set(false)
                return answer(request)
            }
        }
        server.start()
        for ((k, v) in listOf("https.proxyHost" to "localhost", "https.proxyPort" to server.port.toString())) {
            saved[k] = System.getProperty(k); System.setProperty(k, v)
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.socketFactory)
        return this
    }

    override fun close() {
        for ((k, v) in saved) if (v == null) System.clearProperty(k) else System.setProperty(k, v)
        HttpsURLConnection.setDefaultSSLSocketFactory(savedFactory)
        server.close()
    }

    private fun answer(r: RecordedRequest): MockResponse {
        val host = r.headers["Host"]?.substringBefore(':')
        val path = r.target.substringBefore('?')
        return when {
            host == ZONE_HOST && path == "/x/web-interface/zone" -> province?.let {
                json("""{"code":0,"data":{"country":"中国","province":"$it","city":"$city"}}""")
            } ?: MockResponse.Builder().code(500).build()
            host == WEATHER_HOST && path == "/prov/search" -> {
                val keyword = URLDecoder.decode(r.target.substringAfter("keyword=", "").substringBefore('&'), "utf-8")
                cities[keyword]?.let { page(keyword, it) } ?: MockResponse.Builder().code(404).body("<h1>404</h1>").build()
            }
            else -> MockResponse.Builder().code(404).build()
        }
    }

    private fun json(s: String) = MockResponse.Builder().setHeader("Content-Type", "application/json; charset=utf-8").body(s).build()

    private fun page(name: String, w: Weather) = MockResponse.Builder()
        .setHeader("Content-Type", "text/html; charset=utf-8")
        .body(
            """<html><body><h1>${name}天气</h1><dl>
            |<dd class="now">${w.temp}<i>°C</i></dd>
            |<dd class="txt">${w.text}</dd>
            |<dd class="weather">${w.range}</dd>
            |<dd class="wind">${w.wind}</dd>
            |<dd class="tip">${w.tip}</dd></dl></body></html>""".trimMargin()
        ).build()

    /** 两个主机名的自签证书（keytool 生成），服务端用它的私钥，客户端只信它 */
    private fun sslContext(): SSLContext {
        val dir = File(System.getProperty("java.io.tmpdir"))
        val p12 = File.createTempFile("weather-stub", ".p12", dir).apply { delete() }
        val pass = "weather-stub"
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val p = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
            "-dname", "CN=$WEATHER_HOST", "-ext", "SAN=dns:$WEATHER_HOST,dns:$ZONE_HOST",
            "-storetype", "PKCS12", "-keystore", p12.path, "-storepass", pass, "-keypass", pass,
        ).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { "keytool: $out" }
        val ks = KeyStore.getInstance("PKCS12").apply { p12.inputStream().use { load(it, pass.toCharArray()) } }
        p12.delete()
        val trust = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null); setCertificateEntry("stub", ks.getCertificate("stub")) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass.toCharArray()) }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, tmf.trustManagers, null) }
    }
}
