/*
 * Shows the device's logcat output on screen and lets the user filter it by level, clear it and
 * share it. loadLogs runs `logcat -d` on an IO coroutine and collects the output. It then switches
 * to the main thread, replaces allLines and resets the view. appendMore moves allLines into tvLog
 * one page at a time. The fields `rendered` and `loading` are shared between the scroll listener,
 * loadLogs and appendMore, and are only changed on the main thread.
 */
package com.melneto.mstojs2

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Filter
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 加载 logcat：按级别下拉 + 底部加载更多 + 分享 */
class LogcatActivity : BaseActivity() {

    private lateinit var tvLog: TextView
    private lateinit var scroll: ScrollView
    private lateinit var spinner: MaterialAutoCompleteTextView
    private lateinit var loadMore: View
    /**
     * An empty code means no level filter. Any other code is added to the logcat command as a
     * `*:<code>` filter spec.
     */
    private var currentLevel = ""
    private var loading = false
    /**
     * Counts lines from allLines already shown. It always stays between 0 and allLines.size.
     */
    private var rendered = 0                 // 已渲染到 tvLog 的行数
    private val allLines = mutableListOf<String>()
    /**
     * Lines added per page. For example, 1000 loaded lines are shown over 4 calls to appendMore.
     */
    private val PAGE = 250

    private val levelNames = arrayOf("全部", "错误(E)", "警告(W)", "信息(I)", "调试(D)", "详细(V)")
    /**
     * Indexed in parallel with levelNames, so a dropdown position selects both the label and its
     * logcat priority.
     */
    private val levelCodes = arrayOf("", "E", "W", "I", "D", "V")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_logcat)
        findViewById<View>(R.id.menuBtn).setOnClickListener { finish() }
        tvLog = findViewById(R.id.tvLog)
        scroll = findViewById(R.id.scroll)
        spinner = findViewById(R.id.spLevel)
        loadMore = findViewById(R.id.loadMore)

        spinner.setAdapter(object : ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, levelNames) {
            // This filter ignores the typed text and always returns every level. The dropdown
            // therefore keeps all options even while the field shows a selected name.
            override fun getFilter() = object : Filter() {
                override fun performFiltering(constraint: CharSequence?): FilterResults = FilterResults().also {
                    it.values = levelNames.asList()
                    it.count = levelNames.size
                }

                override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                    notifyDataSetChanged()
                }
            }
        })
        // Passing false shows the default label without running the filter or opening the popup.
        spinner.setText(levelNames[0], false)
        spinner.setOnItemClickListener { _, _, position, _ ->
            currentLevel = levelCodes[position]
            loadLogs()         // 切换级别 → 重新加载
        }

        findViewById<Button>(R.id.btnRefresh).setOnClickListener { loadLogs() }
        findViewById<Button>(R.id.btnClear).setOnClickListener { clearLogs() }
        findViewById<Button>(R.id.btnSend).setOnClickListener { sendLogs() }

        // 滚动监听：滚到底附近时继续加载更多
        scroll.viewTreeObserver.addOnScrollChangedListener {
            // Skips the check while a page is being added or after everything is rendered, so
            // pages are not appended twice.
            if (loading || rendered >= allLines.size) return@addOnScrollChangedListener
            // Triggers when the content's bottom is less than half a viewport below the visible
            // bottom. For example, bottom 5000, scrollY 3800 and height 1000 gives 200 < 500, so a
            // page is appended.
            val nearBottom = scroll.getChildAt(0).bottom - (scroll.scrollY + scroll.height) < scroll.height / 2
            if (nearBottom) appendMore()
        }
        loadLogs()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish(); return true
    }

    /** 加载当前级别的历史日志到内存 */
    private fun loadLogs() {
        // Blocks the scroll listener until the first page of the new load has been rendered.
        loading = true
        loadMore.visibility = View.VISIBLE
        lifecycleScope.launch(Dispatchers.IO) {
            val cmd = if (currentLevel.isEmpty())
                arrayOf("logcat", "-d", "-v", "long")
            else
                arrayOf("logcat", "-d", "-v", "long", "*:${currentLevel}")
            val result = mutableListOf<String>()
            try {
                val process = Runtime.getRuntime().exec(cmd)
                val reader = BufferedReader(InputStreamReader(process.inputStream, "UTF-8"))
                reader.use {
                    var l: String?
                    var n = 0
                    while (reader.readLine().also { l = it } != null) {
                        result.add(l!!)
                        // The counter is checked after each add, so at most 8001 lines are kept.
                        if (++n > 8000) break
                    }
                }
                process.waitFor()
            } catch (e: Exception) {
                // A failure is shown to the user as a single log line instead of being thrown.
                result.add("读取日志失败：${e.message}")
            }
            withContext(Dispatchers.Main) {
                allLines.clear()
                allLines.addAll(result)
                rendered = 0
                tvLog.text = ""      // 重新加载清空已渲染的旧内容，避免重新拼接造成重复
                appendMore(scrollToBottom = true)   // 加载完成后跳到底部
            }
        }
    }

    /** 把 allLines[rendered, rendered+PAGE) 追加到 TextView */
    fun appendMore(scrollToBottom: Boolean = false) {
        // With nothing left to show, this only hides the load-more view and clears the loading
        // flag.
        if (rendered >= allLines.size) {
            loadMore.visibility = View.GONE; loading = false; return
        }
        loading = true
        // Clamps to the end of the list. For example, rendered 500 with size 620 gives end 620.
        val end = minOf(rendered + PAGE, allLines.size)
        val sb = StringBuilder()
        for (i in rendered until end) sb.appendLine(allLines[i])
        rendered = end
        tvLog.append(sb)
        if (rendered >= allLines.size) {
            loadMore.visibility = View.GONE; loading = false
        } else {
            loadMore.visibility = View.VISIBLE; loading = false
        }
        // Posting waits until the appended text has been laid out, so the scroll reaches the real
        // bottom.
        if (scrollToBottom) scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
    }
    /** 清空 logcat 缓冲区并重新拉取（拉最新一批日志） */

    private fun clearLogs() {
        try {
            // A failure here is ignored, and the view is still cleared and reloaded.
            Runtime.getRuntime().exec(arrayOf("logcat", "-c")).waitFor()
        } catch (e: Exception) { /* 忽略 */
        }
        allLines.clear(); rendered = 0; tvLog.text = ""
        loadMore.visibility = View.GONE; loading = false
        toast("已清空"); loadLogs()
    }

    // ---------- 分享 ----------
    private fun sendLogs() {
        // Shares every loaded line, including pages not yet rendered.
        val content = if (allLines.isEmpty()) "（暂无日志）" else allLines.joinToString("\n")
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "光遇乐谱转js 运行日志")
            putExtra(Intent.EXTRA_TEXT, content); }, "发送日志"))
    }

    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()
}
