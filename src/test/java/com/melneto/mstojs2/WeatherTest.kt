/*
 * Checks the home-screen weather row and WeatherFetcher against WeatherStub, whose province, city
 * and per-city weather each test sets. One test launches the app with a CloudStub and waits for
 * the row. One calls fetch directly to see the fallbacks and the error. One fixes the order in
 * which weather descriptions are matched to icon types.
 */
package com.melneto.mstojs2

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.melneto.mstojs2.net.WeatherFetcher
import com.melneto.mstojs2.net.WeatherFetcher.IconType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.CloudStub
import stubs.WeatherStub
import stubs.WeatherStub.Weather

/** 首页天气行：WeatherFetcher 经 JVM 的 HTTPS 代理设置连到 stubs/weather 的两站替身 */
@RunWith(RobolectricTestRunner::class)
class WeatherTest {
    @Test
    fun mainShowsWeatherOfZoneCity() = CloudStub().use { cloud ->
        WeatherStub().start().use { w ->
            w.province = "浙江"; w.city = "杭州"
            w.cities["杭州"] = Weather("25", "多云", "多云 18~25°C", "东南风2级", "适宜出行")
            val a = Start.launch(cloud)
            val row = a.findViewById<View>(R.id.top)
            Start.waitFor("weather line") { row.visibility == View.VISIBLE }
            // The line joins the city, the weather, the current temperature with °C, the ~ part of
            // the range text without its leading 多云, and the wind; the tip does not appear.
            assertEquals("杭州 多云 25°C 18~25°C 东南风2级", a.findViewById<TextView>(R.id.topText).text.toString())
            assertEquals(R.drawable.ic_weather_cloud, shadowOf(a.findViewById<ImageView>(R.id.kvIcon).drawable).createdFromResId)
        }
    }

    @Test
    fun fallbacksAndFailure() = WeatherStub().start().use { w ->
        // zone 失败 → 查上海；区间里没有 ~ → 用当前气温
        w.cities["上海"] = Weather("30", "雷阵雨", "雷阵雨", "南风3级", "带伞")
        val sh = WeatherFetcher.fetch()
        assertEquals(listOf("上海", "", "30°C", "雷阵雨", "30°C", "南风3级", "带伞"),
            listOf(sh.city, sh.province, sh.temp, sh.weather, sh.tempRange, sh.wind, sh.tip))
        // 没有市 → 按省查；天气页非 200 → 抛出
        w.province = "浙江"
        // The message carries the status code, and the stub's last recorded request is the
        // province search with the keyword percent-encoded as UTF-8.
        assertEquals("HTTP 404", assertThrows(IllegalStateException::class.java) { WeatherFetcher.fetch() }.message)
        assertEquals("/prov/search?keyword=%E6%B5%99%E6%B1%9F", w.requests.last().target)
    }

    @Test
    fun iconTypeFirstMatchWins() {
        // Several descriptions hold more than one keyword (多云转阴 has 多云 and 阴, 雨夹雪 has 雨 and 雪, 雷阵雨
        // has 雨), so these pairs pin which keyword is tried first.
        val cases = mapOf("多云转阴" to IconType.CLOUD, "阴" to IconType.OVERCAST, "雷阵雨" to IconType.THUNDER,
            "雨夹雪" to IconType.SNOW, "小雨" to IconType.RAIN, "大雾" to IconType.FOG, "冰雹" to IconType.ICE, "晴" to IconType.SUNNY)
        assertEquals(cases, cases.mapValues { WeatherFetcher.resolveIconType(it.key) })
    }
}
