/*
 * Trimmed text from an input field, and one string preference saved with apply, which writes to
 * disk asynchronously.
 */
package unnamed

import android.content.SharedPreferences
import android.widget.EditText

object StringFormatter {
    /** 输入框去掉首尾空白后的文本 */
    fun text(et: EditText): String = et.text.toString().trim()

    /** 写入并 apply */
    fun putString(prefs: SharedPreferences, key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }
}
