/*
 * Exercises the score transfer screen through its two text boxes: one for the special score with
 * an interval block and one for the SM score with a trailing speed. Each press fills both boxes,
 * clicks a button and reads the latest toast, while the clipboard and any saved file carry the
 * output. Tests cover converting both ways, three export formats with their files, the error
 * messages that must leave the clipboard untouched, and the two coordinate dialogs whose values
 * are stored in "mstree" preferences and used by later exports.
 */
package com.melneto.mstojs2

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.melneto.mstojs2.data.AccountStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.CloudStub

@RunWith(RobolectricTestRunner::class)
class MsTransferActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val smtj = "c5,d5-e5~c4g5【间隔】300,150,600【勿删】"

    /**
     * Passes the score as the "skyms" extra only when one is given, so the plain open() starts
     * with no incoming score.
     */
    private fun open(skyms: String? = null): MsTransferActivity =
        Robolectric.buildActivity(MsTransferActivity::class.java,
            Intent(app, MsTransferActivity::class.java).apply { skyms?.let { putExtra("skyms", it) } }).setup().get()

    /** 填两个框、按按钮，返回 toast */
    private fun MsTransferActivity.press(id: Int, smtj: String = "", sm: String = ""): String? {
        findViewById<EditText>(R.id.skymstojs).setText(smtj)
        findViewById<EditText>(R.id.skymusic).setText(sm)
        // Resets toasts before the click so a message left from an earlier press cannot be
        // returned as this one's result; idling afterwards lets posted work finish.
        ShadowToast.reset()
        findViewById<android.view.View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowToast.getTextOfLatestToast()
    }

    private fun clip() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .primaryClip?.getItemAt(0)?.text?.toString()

    /** toast 「已复制，已保存至<路径>」：文件内容与剪贴板相同 */
    private fun assertSaved(toast: String?, name: String) {
        // The saved file's path is whatever follows the fixed prefix in the toast.
        val path = toast!!.substringAfter("已复制，已保存至")
        assertEquals(name, File(path).name)
        assertEquals(clip(), File(path).readText())
    }

    @Test
    fun mainScreenHandsItsScoreToTheFirstBox() {
        CloudStub().use { stub ->
            val main = Start.launch(stub)
            main.findViewById<EditText>(R.id.yuepu).setText("c4-d4")
            main.findViewById<android.view.View>(R.id.msJsCard).performClick()
            val next = shadowOf(main).nextStartedActivity
            val a = Robolectric.buildActivity(MsTransferActivity::class.java, next).setup().get()
            assertEquals("c4-d4", a.findViewById<EditText>(R.id.skymstojs).text.toString())
        }
        // A blank incoming score leaves the first box empty.
        assertEquals("", open("  ").findViewById<EditText>(R.id.skymstojs).text.toString())
    }

    @Test
    fun convertBothWaysAndItsMessages() {
        val a = open()
        // Each SM note with its w mark becomes one special note followed by a separator, so w4, w8
        // and w16 turn into ",", "-" and "~", and the bracketed pair becomes the joined chord
        // c4g5.
        assertEquals("已复制", a.press(R.id.btn, sm = "m1 w4 m2 w8 m3 w16 (l1 m5)【100】"))
        assertEquals(smtj, clip())
        // 转回 SM：速度由最长间隔得出，每个符号回到原来的 w 记号
        assertEquals("已复制，速度建议设为100", a.press(R.id.btn, smtj = smtj))
        // On the way back the chord's brackets are dropped, and every symbol ends with a space,
        // including the last.
        assertEquals("m1 w4 m2 w8 m3 w16 l1 m5 ", clip())
        assertEquals("请填入乐谱", a.press(R.id.btn))
        // Filling both boxes is refused, since only one direction can be converted at a time.
        assertEquals("请将要转换的乐谱填入一个文本框", a.press(R.id.btn, smtj, "m1 w4【100】"))
        // 错误的乐谱：ScoreInterop 经 MessageNotifier 告诉用户，剪贴板不变
        assertEquals("乐谱格式有误，请检查是否含有w1,w2等速度标识", a.press(R.id.btn, sm = "m1 m2【100】"))
        assertEquals("请在乐谱结尾用【】包裹速度，如：【100】", a.press(R.id.btn, sm = "m1 w4 m2"))
        // A speed of 0 gets the same message as a missing speed.
        assertEquals("请在乐谱结尾用【】包裹速度，如：【100】", a.press(R.id.btn, sm = "m1 w4 m2【0】"))
        assertEquals("请填入带有【间隔】的专用乐谱", a.press(R.id.btn, smtj = "c5,d5"))
        assertEquals("请确保三个间隔各不相同", a.press(R.id.btn, smtj = "c5,d5【间隔】300,300,600【勿删】"))
        // None of the failed presses above changed the clipboard.
        assertEquals("m1 w4 m2 w8 m3 w16 l1 m5 ", clip())
        assertEquals("已复制，速度建议设为150", a.press(R.id.btn, smtj = "c5,c4~【间隔】50,200,800【勿删】"))
        assertEquals("m1 w4 w4 l1 w8 ", clip())
    }

    @Test
    fun exportsCopySaveAndName() {
        val a = open()
        // "&" between notes gives Delay 0 and "-" gives Delay 300, the first interval; each touch
        // lists the row coordinate before the column.
        assertSaved(a.press(R.id.ajjl, smtj = "c4&c6-【间隔】300,150,600【勿删】"), "ajjl.txt")
        assertEquals("TouchDownEvent 890,770,3\nTouchUpEvent 3\nDelay 0\nTouchDownEvent 450,1670,3\nTouchUpEvent 3\nDelay 300\n", clip())
        // The AT format lists x before y, and "," waits 600,000 µs, the 600 ms third interval.
        assertSaved(a.press(R.id.at, smtj = "c4,c6【间隔】300,150,600【勿删】"), "at.txt")
        assertEquals("appActivate(\"com.netease.sky\");\ntap(770,230);usleep(3000);\nusleep(600000);\ntap(1660,650);usleep(3000);\n", clip())
        // STT 作者：昵称，否则用户名，否则固定名
        val acc = AccountStore(a)
        // Each round sets the nickname and the username in the account store and expects the
        // author taken from the first one present.
        for ((nick, user, author) in listOf(Triple("小明", "ming", "小明"), Triple(null, "ming", "ming"), Triple(null, null, "软件用户"))) {
            acc.update("UserName", nick); acc.update("username", user)
            assertSaved(a.press(R.id.stt, smtj = smtj), "stt.json")
            assertEquals(author, Regex("\"author\":\"(.*?)\"").find(clip()!!)!!.groupValues[1])
        }
        // Offsets add up to 600 for ",", then 300 for "-", then 150 for "~", so the chord c4g5
        // starts at 1050 with keys 0 and 11.
        assertTrue(clip()!!.contains("\"bpm\":400") && clip()!!.contains("{\"time\":1050,\"key\":\"1Key0\"},{\"time\":1050,\"key\":\"1Key11\"}"))
        // 错误的乐谱：坏字符、缺【间隔】、只填 SM 框、都不填
        assertEquals("乐谱出现错误字符:x4", a.press(R.id.stt, smtj = "c4-x4【间隔】300,150,600【勿删】"))
        for (id in listOf(R.id.ajjl, R.id.at, R.id.stt)) {
            assertEquals("请填入带有【间隔】的专用乐谱", a.press(id, smtj = "c4-d4"))
            assertEquals("暂不支持该乐谱转换", a.press(id, sm = "m1 w4【100】"))
            assertEquals("请填入乐谱", a.press(id))
        }
        // The failed export with the bad character never reached the clipboard.
        assertFalse(clip()!!.contains("x4"))
    }

    private fun MsTransferActivity.editCoord(id: Int, text: String?, button: Int): String? {
        ShadowToast.reset()
        findViewById<android.view.View>(id).performClick()
        // Clicking the button is expected to have opened an AlertDialog; its first text field
        // holds the coordinates.
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        val et = firstEdit(d.window!!.decorView)!!
        text?.let { et.setText(it) }
        d.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * Depth-first search in child order; returns the first EditText found, or null if the tree has
     * none.
     */
    private fun firstEdit(v: android.view.View): EditText? = when (v) {
        is EditText -> v
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { firstEdit(v.getChildAt(it)) }
        else -> null
    }

    @Test
    fun coordinateEditorsStoreRefuseAndReset() {
        val a = open()
        val sp = a.getSharedPreferences("mstree", Context.MODE_PRIVATE)
        assertEquals("修改成功", a.editCoord(R.id.zdy, "x=[1,2,3,4,5]\ny=[7,8,9]", DialogInterface.BUTTON_POSITIVE))
        // The accepted text is stored verbatim under zdyXy.
        assertEquals("x=[1,2,3,4,5]\ny=[7,8,9]", sp.getString("zdyXy", null))
        a.press(R.id.ajjl, smtj = "c6【间隔】300,150,600【勿删】")
        // c6 maps to the last row and last column, so the touch reads y[2]=9, x[4]=5.
        assertEquals("TouchDownEvent 9,5,3\nTouchUpEvent 3\n", clip())
        // 0 或缺数都拒绝，原值不动
        for (bad in listOf("x=[1,2,0,4,5]\ny=[7,8,9]", "x=[1,2,3,4]\ny=[7,8,9]", "x=[1,2,3,4,5]"))
            assertEquals("坐标数据有误", a.editCoord(R.id.zdy, bad, DialogInterface.BUTTON_POSITIVE))
        // After the three refusals the earlier custom value is still stored.
        assertEquals("x=[1,2,3,4,5]\ny=[7,8,9]", sp.getString("zdyXy", null))
        assertEquals("已重置", a.editCoord(R.id.zdy, null, DialogInterface.BUTTON_NEUTRAL))
        // The neutral button restores the defaults, the same values that gave c4 → 890,770 and c6
        // → 450,1670 above.
        assertEquals("x=[770,1070,1270,1470,1670]\ny=[890,670,450]", sp.getString("zdyXy", null))
        // AT 坐标：另一个键，对话框先显示默认值
        assertEquals("修改成功", a.editCoord(R.id.zdy2, "x=[11,12,13,14,15]\ny=[21,22,23]", DialogInterface.BUTTON_POSITIVE))
        assertEquals("x=[11,12,13,14,15]\ny=[21,22,23]", sp.getString("zdyXy2", null))
        a.press(R.id.at, smtj = "d4【间隔】300,150,600【勿删】")
        // d4 is the second column of the first row: x[1]=12, y[0]=21.
        assertEquals("appActivate(\"com.netease.sky\");\ntap(12,21);usleep(3000);\n", clip())
        assertEquals("已重置", a.editCoord(R.id.zdy2, null, DialogInterface.BUTTON_NEUTRAL))
        assertEquals("x=[770,1000,1230,1450,1660]\ny=[230,440,650]", sp.getString("zdyXy2", null))
    }
}
