/*
 * Builds a weather summary in two network steps: resolveAddr reads province and city from the zone
 * JSON, then fetch searches the weather page for that place and pulls each field out of the HTML
 * with its own regex. A failed location lookup turns into blank names and a fallback city, but a
 * failed weather-page request propagates to the caller. lastRawLocationJson is the only shared
 * state; fetch fills it, and getLastRawLocationJson reads it afterwards.
 */
package com.melneto.mstojs2.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * 调 m.tianqi.com 拿天气，顺带用 b 站 zone 接口拿省市。
 */
object WeatherFetcher {

    data class WeatherInfo(
        val city: String,
        val province: String,
        val temp: String,
        val weather: String,
        val tempRange: String,
        val wind: String,
        val tip: String,
    )

    /** 对外：先拿省市再查天气页面，解析不到的字段兜底空串 */
    @Throws(IOException::class)
    fun fetch(): WeatherInfo {
        val (province, city) = resolveAddr()
        /**
         * Prefers city, then province, then the fixed name, so a blank city with province "X"
         * searches for "X".
         */
        val cityOrProv = city.ifBlank { province.ifBlank { "上海" } }

        val html = httpGet("https://m.tianqi.com/prov/search?keyword=${URLEncoder.encode(cityOrProv, "utf-8")}")
        val realCity = Regex("""<h1>([^<]+)天气</h1>""").find(html)?.groupValues?.get(1)
            ?.trim()
            ?: cityOrProv
        /**
         * One match supplies both the temperature and the description, so if it fails both are
         * empty and temp becomes just "°C".
         */
        val temp = Regex("""class="now">\s*([^<\s]+)\s*<i>°C</i></dd>\s*<dd class="txt">\s*([^<]+)\s*</dd>""", RegexOption.DOT_MATCHES_ALL)
            .find(html)
        val tempCur = temp?.groupValues?.get(1)?.trim().orEmpty()
        val weather = temp?.groupValues?.get(2)?.trim().orEmpty()
        val wrange = Regex("""class="wea[^"]*"[^>]*>([^<]*)<""").find(html)?.groupValues?.get(1)
            ?.trim().orEmpty()
        val wind = Regex("""class="win[^"]*"[^>]*>([^<]*)<""").find(html)?.groupValues?.get(1)
            ?.trim().orEmpty()
        val tip = Regex("""class="tip"[^>]*>([^<]*)<""").find(html)?.groupValues?.get(1)
            ?.trim().orEmpty()

        return WeatherInfo(
            city = realCity,
            province = province,
            temp = tempCur + "°C",
            weather = weather,
            tempRange = if (wrange.contains("~")) wrange.substringAfter(" ").trim() else tempCur + "°C",
            wind = wind,
            tip = tip,
        )
    }

    /** 最近一次 zone 接口返回的原始 JSON */
    private var lastRawLocationJson: String? = null

    /** 返回 Triple(province, city, "")，失败时全为空串 */
    private fun resolveAddr(): Triple<String, String, String> {
        return try {
            val body = httpGet("https://api.bilibili.com/x/web-interface/zone")
            // Saved before parsing, so the raw body is kept even when neither field is found.
            lastRawLocationJson = body
            val province = pickJsonString(body, "province")
            val city = pickJsonString(body, "city")
            Triple(province, city, "")
        } catch (_: Exception) {
            Triple("", "", "")
        }
    }

    /**
     * Null until a zone request succeeds.
     */
    fun getLastRawLocationJson(): String? = lastRawLocationJson

    /**
     * 从天气文本判定图标类型。全是纯字符串 contains 判定。
     */
    fun resolveIconType(weather: String): IconType = when {
        // The first matching branch wins, so text containing both 云 and 雨 maps to CLOUD, not RAIN.
        weather.contains("云") -> IconType.CLOUD
        weather.contains("阴") && !weather.contains("云") -> IconType.OVERCAST
        weather.contains("雷") -> IconType.THUNDER
        weather.contains("雪") -> IconType.SNOW
        weather.contains("雨") -> IconType.RAIN
        weather.contains("雾") -> IconType.FOG
        weather.contains("冰") -> IconType.ICE
        else -> IconType.SUNNY
    }

    /** 天气图标类型 */
    enum class IconType { CLOUD, OVERCAST, THUNDER, SNOW, RAIN, FOG, ICE, SUNNY, UNKNOWN }

    @Throws(IOException::class)
    private fun httpGet(url: String): String {
        val u = URL(url)
        val conn = u.openConnection() as HttpURLConnection
        return try {
            conn.connectTimeout = 12_000
            conn.readTimeout = 12_000
            conn.requestMethod = "GET"
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36")
            conn.setRequestProperty("Accept", "*/*")
            // A non-200 status throws IllegalStateException, not IOException.
            if (conn.responseCode != 200) throw IllegalStateException("HTTP ${conn.responseCode}")
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs after the body is fully read, or after a failure.
            conn.disconnect()
        }
    }

    // 简易 JSON string pick，只取第一处 "key":"value"
    private fun pickJsonString(json: String, key: String): String {
        // Matches only quoted string values, and the key goes into the pattern unescaped.
        val re = Regex(""""$key"\s*:\s*"([^"]*)"""")
        return re.find(json)?.groupValues?.get(1).orEmpty()
    }
}
