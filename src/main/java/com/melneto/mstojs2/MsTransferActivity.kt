/*
 * Converts a score between the two text fields' formats and exports the first field's score in
 * three more formats, copying each result to the clipboard; exports also write it to a file.
 * onCreate ties each button to one handler, and each handler reads the fields, calls ScoreInterop,
 * then reports through copyText and toast, with exports also going through saveFile. Coordinate
 * grids for two exports live in the private "mstree" preferences under zdyXy and zdyXy2, which
 * editCoord edits and parseXy reads. A null result from ScoreInterop ends a handler silently,
 * while an IllegalArgumentException has its message shown.
 */
package com.melneto.mstojs2

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.melneto.mstojs2.data.AccountStore
import com.melneto.mstojs2.data.SaveLocation
import com.melneto.mstojs2.engine.ScoreInterop
import com.melneto.mstojs2.ui.ThemeManager
import com.melneto.mstojs2.ui.UiUtils
import com.melneto.mstojs2.ui.showAutoFocus
import unnamed.StringFormatter

class MsTransferActivity : BaseActivity() {
    private lateinit var etSmtj: EditText
    private lateinit var etSm: EditText
    /**
     * Lazy, so the preferences open on first use; editCoord writes and the exports read the same
     * keys.
     */
    private val sp by lazy { getSharedPreferences("mstree", Context.MODE_PRIVATE) }

    // 默认自定义坐标
    private val defaultXyAjjl = "x=[770,1070,1270,1470,1670]\ny=[890,670,450]"
    /**
     * Each default holds five x and three y values, so parseXy fills every slot and editCoord
     * accepts it unchanged.
     */
    private val defaultXyAt = "x=[770,1000,1230,1450,1660]\ny=[230,440,650]"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val primary = ThemeManager.primaryColor(this)
        val onPrimary = ThemeManager.onPrimaryColor(this)
        setContentView(R.layout.activity_mstransfer)
        UiUtils.setupCollapsingAppBar(this, "乐谱互通", primary, onPrimary) { finish() }

        etSmtj = findViewById(R.id.skymstojs)
        etSm = findViewById(R.id.skymusic)

        // A blank or missing extra leaves the first field untouched.
        intent.getStringExtra("skyms")?.takeIf { it.isNotBlank() }?.let { etSmtj.setText(it) }

        findViewById<Button>(R.id.btn).setOnClickListener { convert() }
        findViewById<Button>(R.id.ajjl).setOnClickListener { exportAjjl() }
        findViewById<Button>(R.id.at).setOnClickListener { exportAt() }
        findViewById<Button>(R.id.stt).setOnClickListener { exportStt() }
        findViewById<Button>(R.id.zdy).setOnClickListener { editCoord("zdyXy", defaultXyAjjl) }
        findViewById<Button>(R.id.zdy2).setOnClickListener { editCoord("zdyXy2", defaultXyAt) }
    }

    private fun convert() {
        val smtj = StringFormatter.text(etSmtj)
        val sm = StringFormatter.text(etSm)
        try {
            when {
                // Direction is chosen by which single field has text; both filled or both empty
                // only show a toast.
                smtj.isNotEmpty() && sm.isEmpty() -> {
                    // The speed is only suggested in the toast, not applied anywhere.
                    val (text, speed) = ScoreInterop.smtjToSm(smtj) ?: return
                    copyText(text)
                    toast("已复制，速度建议设为$speed")
                }
                smtj.isEmpty() && sm.isNotEmpty() -> {
                    copyText(ScoreInterop.smToSmtj(sm) ?: return)
                    toast("已复制")
                }
                smtj.isEmpty() && sm.isEmpty() -> toast("请填入乐谱")
                else -> toast("请将要转换的乐谱填入一个文本框")
            }
        } catch (e: IllegalArgumentException) {
            toast(e.message ?: "转换失败")
        }
    }

    private fun copyText(text: String) {
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("score", text))
    }

    /**
     * def serves both when nothing is stored under key and as the reset value.
     */
    private fun editCoord(key: String, def: String) {
        val group = UiUtils.paddedEditText(this)
        val etV = (group.getChildAt(0) as EditText).apply {
            setText(sp.getString(key, def) ?: def)
            hint = "x=[x1,x2,x3,x4,x5]\ny=[y1,y2,y3]"
        }
        AlertDialog.Builder(this).run {
            setTitle("修改坐标")
            setView(group)
            setPositiveButton("确定") { _, _ ->
                val str = StringFormatter.text(etV)
                try {
                    val (x, y) = parseXy(str)
                    // parseXy leaves unfilled slots at 0, so a zero means too few numbers or an
                    // explicit 0; for example "x=[770,abc,1270]" gives x=[770,1270,0,0,0] and is
                    // rejected without saving.
                    if (x.contains(0) || y.contains(0)) toast("坐标数据有误")
                    else { sp.edit().putString(key, str).apply(); toast("修改成功") }
                } catch (e: Exception) { toast("坐标数据有误") }
            }
            setNeutralButton("重置") { _, _ -> StringFormatter.putString(sp, key, def); toast("已重置") }
            setNegativeButton("取消", null)
            showAutoFocus(this)
        }
    }

    private fun exportAjjl() {
        val skymstojs = StringFormatter.text(etSmtj)
        val skymusic = StringFormatter.text(etSm)
        try {
            if (skymstojs.isNotEmpty()) {
                // The stored grid is parsed on every press, so an edit applies to the next export.
                val (x, y) = parseXy(sp.getString("zdyXy", defaultXyAjjl) ?: defaultXyAjjl)
                val ajjl = ScoreInterop.smtjToAjjl(skymstojs, x, y) ?: return
                // A failed save gives a null path; the text is still copied and the toast says the
                // save failed.
                val path = saveFile("ajjl.txt", ajjl)
                copyText(ajjl)
                toast(copiedAndSaved(path))
            } else if (skymusic.isNotEmpty()) {
                // Only the first field can be exported; text in the second field alone is reported
                // as unsupported.
                toast("暂不支持该乐谱转换")
            } else toast("请填入乐谱")
        } catch (e: IllegalArgumentException) {
            toast(e.message ?: "转换失败")
        }
    }

    private fun exportAt() {
        val skymstojs = StringFormatter.text(etSmtj)
        val skymusic = StringFormatter.text(etSm)
        try {
            if (skymstojs.isNotEmpty()) {
                val (x, y) = parseXy(sp.getString("zdyXy2", defaultXyAt) ?: defaultXyAt)
                val at = ScoreInterop.smtjToAt(skymstojs, x, y) ?: return
                val path = saveFile("at.txt", at)
                copyText(at)
                toast(copiedAndSaved(path))
            } else if (skymusic.isNotEmpty()) {
                toast("暂不支持该乐谱转换")
            } else toast("请填入乐谱")
        } catch (e: IllegalArgumentException) {
            toast(e.message ?: "转换失败")
        }
    }

    private fun exportStt() {
        val skymstojs = StringFormatter.text(etSmtj)
        val skymusic = StringFormatter.text(etSm)
        try {
            if (skymstojs.isNotEmpty()) {
                val acc = AccountStore(this)
                // Falls back from nickname to username to a fixed label, so smtjToStt always gets
                // a name.
                val nick = acc.getNickName() ?: acc.getUsername() ?: "软件用户"
                val stt = ScoreInterop.smtjToStt(skymstojs, nick) ?: return
                val path = saveFile("stt.json", stt)
                copyText(stt)
                toast(copiedAndSaved(path))
            } else if (skymusic.isNotEmpty()) {
                toast("暂不支持该乐谱转换")
            } else toast("请填入乐谱")
        } catch (e: IllegalArgumentException) {
            toast(e.message ?: "转换失败")
        }
    }

    // 从 "x=[a,b,c,d,e]\ny=[f,g,h]" 解析坐标，非数字项被跳过
    private fun parseXy(raw: String): Pair<IntArray, IntArray> {
        // Fixed sizes: missing entries stay 0 and extra entries are dropped by the index checks
        // below.
        val x = IntArray(5); val y = IntArray(3)
        // The lazy .*? stops at the first closing bracket; entries failing toIntOrNull are removed
        // before indexing, so later values shift left into their slots. Without an "x=[...]" part,
        // all of x stays 0.
        Regex("x=\\[(.*?)\\]").find(raw)?.groupValues?.getOrNull(1)?.split(",")
            ?.mapNotNull { it.trim().toIntOrNull() }?.forEachIndexed { i, v ->
                if (i < 5) x[i] = v
            }
        Regex("y=\\[(.*?)\\]").find(raw)?.groupValues?.getOrNull(1)?.split(",")
            ?.mapNotNull { it.trim().toIntOrNull() }?.forEachIndexed { i, v ->
                if (i < 3) y[i] = v
            }
        return x to y
    }

    // 保存文本到存储位置，返回显示路径，失败返回 null
    private fun saveFile(fileName: String, content: String): String? {
        return try {
            // Any exception while writing becomes a null return, which copiedAndSaved turns into
            // the save-failed message.
            SaveLocation.writeText(this, fileName, content)
            "${SaveLocation.displayPath(this)}/$fileName"
        } catch (_: Exception) { null }
    }

    private fun copiedAndSaved(path: String?) = if (path != null) "已复制，已保存至$path" else "已复制，保存失败"

    /**
     * Every handler reports results and errors through this short toast.
     */
    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
