/*
 * Home screen: an editable score field that can be played through PlayerController, plus buttons
 * that launch the transfer, my-page, log and web screens. onCreate also starts EndpointManager
 * warm-up and the Blacklist check in separate coroutines, loads weather into the top row, and
 * posts the first-run coach-mark tour. A score sent with the yuepu extra fills the editor both on
 * creation and through onNewIntent. coach holds the live tour so that a block dialog or onDestroy
 * can dismiss it.
 */
package com.melneto.mstojs2

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.melneto.mstojs2.audio.PlayerController
import com.melneto.mstojs2.engine.TextScoreParser
import com.melneto.mstojs2.net.AppUpdateChecker
import com.melneto.mstojs2.net.Blacklist
import com.melneto.mstojs2.net.EndpointManager
import com.melneto.mstojs2.net.WeatherFetcher
import com.melneto.mstojs2.net.WeatherFetcher.IconType
import com.melneto.mstojs2.ui.CoachMarkController
import com.melneto.mstojs2.ui.CoachMarkOverlay.CoachMarkStep
import com.melneto.mstojs2.ui.UpdateDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 首页：乐谱编辑框 + 各功能入口；启动时做线路预热、封禁检查、更新检查、首次引导与天气。 */
class MainActivity : BaseActivity() {
    private lateinit var etScore: EditText
    private var coach: CoachMarkController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        etScore = findViewById(R.id.yuepu)
        // Handles a score passed in the launching intent; onNewIntent covers later deliveries to
        // this same instance.
        fillFrom(intent)

        findViewById<View>(R.id.btnPlay).setOnClickListener { playOrStop() }
        findViewById<View>(R.id.msJsCard).setOnClickListener {
            // Passes the editor's current text as the skyms extra, so the transfer screen starts
            // from whatever is typed, even if it is unsaved.
            startActivity(Intent(this, MsTransferActivity::class.java).putExtra("skyms", etScore.text.toString()))
        }
        findViewById<View>(R.id.btnEnter).setOnClickListener { startActivity(Intent(this, MyPageActivity::class.java)) }
        findViewById<View>(R.id.btnTips).setOnClickListener { startActivity(Intent(this, LogcatActivity::class.java)) }
        findViewById<View>(R.id.help).setOnClickListener {
            startActivity(Intent(this, WebViewActivity::class.java).putExtra("url", EndpointManager.siteBase()).putExtra("title", "乐谱站"))
        }

        // Called synchronously, so it has finished before the coroutines below are launched.
        EndpointManager.init(this)
        // 线路探测较慢，单独跑，不挡封禁检查
        lifecycleScope.launch { EndpointManager.warmUp(this@MainActivity) }
        UpdateDialog.installUpdatePresenters()
        lifecycleScope.launch {
            // The update check runs only from onAllowed, so a blocked user never sees an update
            // prompt. onBlocked shows a non-cancelable dialog whose only button finishes the
            // screen.
            Blacklist.guard(this@MainActivity, onBlocked = { reason -> showBlocked(reason) },
                onAllowed = { AppUpdateChecker.check(this@MainActivity) })
        }
        loadWeather()
        val sp = getSharedPreferences("app", Context.MODE_PRIVATE)
        // 只在第一次进入时引导；看完或跳过都记为已看
        if (!sp.getBoolean("coach_main_seen", false)) window.decorView.post { startTour(sp) }
    }

    // PlaylistSheet 以 SINGLE_TOP + REORDER_TO_FRONT 送来 "yuepu"，已有的首页在这里接收
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent replaces what getIntent returns, so later reads see the newest extras rather
        // than the original launch intent.
        setIntent(intent)
        fillFrom(intent)
    }

    private fun fillFrom(i: Intent) {
        // Without the extra, the editor keeps its current text.
        i.getStringExtra("yuepu")?.let { etScore.setText(it) }
    }

    private fun playOrStop() {
        // 自然播完后停在开头（PAUSED），这时再点是重新播放而不是停止
        if (PlayerController.isActive(PlayerController.TRACK_EDITOR) && !PlayerController.endedNaturally) {
            PlayerController.stop()
            toast("已停止")
            return
        }
        val text = etScore.text.toString()
        if (text.isBlank()) { toast("请填入乐谱"); return }
        try {
            // A ParseException is turned into a toast with its message; other exception types are
            // not caught here.
            val score = TextScoreParser.parse(text)
            // TRACK_EDITOR identifies the editor's score to PlayerController, and it is the id
            // that isActive checks above.
            PlayerController.play(this, score, "编辑中的乐谱", PlayerController.TRACK_EDITOR)
            toast("开始播放")
        } catch (e: TextScoreParser.ParseException) {
            toast(e.message ?: "乐谱解析失败")
        }
    }

    private fun showBlocked(reason: String) {
        // Dismisses any open tour first so it doesn't sit over the blocking dialog.
        coach?.dismiss()
        AlertDialog.Builder(this)
            .setTitle("无法使用")
            .setMessage(reason)
            .setCancelable(false)
            .setPositiveButton("退出") { _, _ -> finish() }
            .show()
    }

    private fun loadWeather() {
        val row = findViewById<View>(R.id.top)
        lifecycleScope.launch {
            // The fetch runs on the IO dispatcher and any exception becomes null; the result is
            // then applied back on the main thread.
            val info = withContext(Dispatchers.IO) { runCatching { WeatherFetcher.fetch() }.getOrNull() }
            // With no weather, the whole top row is hidden rather than shown with empty text.
            if (info == null) { row.visibility = View.GONE; return@launch }
            findViewById<ImageView>(R.id.kvIcon).setImageResource(weatherIcon(WeatherFetcher.resolveIconType(info.weather)))
            // Blank fields are dropped before joining, so no doubled spaces appear. For example,
            // city, weather and temp set with tempRange and wind empty give just those three words
            // separated by single spaces.
            findViewById<TextView>(R.id.topText).text =
                listOf(info.city, info.weather, info.temp, info.tempRange, info.wind).filter { it.isNotBlank() }.joinToString(" ")
            row.visibility = View.VISIBLE
        }
    }

    private fun weatherIcon(t: IconType) = when (t) {
        IconType.CLOUD -> R.drawable.ic_weather_cloud
        IconType.OVERCAST -> R.drawable.ic_weather_overcast
        IconType.THUNDER -> R.drawable.ic_weather_thunder
        IconType.SNOW -> R.drawable.ic_weather_snow
        IconType.RAIN -> R.drawable.ic_weather_rain
        IconType.FOG -> R.drawable.ic_weather_fog
        IconType.ICE -> R.drawable.ic_weather_ice
        IconType.SUNNY -> R.drawable.ic_weather_sunny
        IconType.UNKNOWN -> R.drawable.ic_weather_unknown
    }

    private fun startTour(sp: SharedPreferences) {
        // The tour is posted to the decor view, so the activity may already be finishing when it
        // runs; in that case the tour is skipped.
        if (isFinishing) return
        val steps = listOf(
            CoachMarkStep(etScore, "乐谱编辑", "在这里输入或粘贴乐谱文本"),
            CoachMarkStep(findViewById(R.id.btnPlay), "试听", "点击播放编辑框中的乐谱，再点一次停止"),
            CoachMarkStep(findViewById(R.id.msJsCard), "乐谱互通", "把乐谱转换成其他格式或导出脚本"),
            CoachMarkStep(findViewById(R.id.btnEnter), "我的", "登录后查看作品、喜欢与消息"),
        )
        // The callback's flag decides whether the tour counts as seen, and it is recorded only
        // when true. coach is cleared either way, so later dismiss calls do nothing.
        coach = CoachMarkController(this, steps) { seen ->
            if (seen) sp.edit().putBoolean("coach_main_seen", true).apply()
            coach = null
        }.also { it.show() }
    }

    override fun onDestroy() {
        // Dismisses a tour that is still showing so it does not outlive the activity.
        coach?.dismiss()
        super.onDestroy()
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
