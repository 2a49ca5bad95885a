/*
 * Signs a user in: the button handler reads the two fields and sends a login request through
 * CloudBase.api on lifecycleScope. On success it hands the returned user map to
 * AccountStore.saveLogin, sets RESULT_OK and finishes. On failure it shows a message that refusal
 * builds from the HTTP error body.
 */
package com.melneto.mstojs2

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import com.melneto.mstojs2.data.AccountStore
import com.melneto.mstojs2.net.CloudBase
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException
import unnamed.StringFormatter

/**
 * 登录：用户名 + 密码，成功后写入 AccountStore 并关闭本页。
 * 送来的页面（我的、通知、私信）打开本页时已自行关闭，所以回到的是用户进入它之前的那一页。
 */
class AccountActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        val etUser = findViewById<EditText>(R.id.etUser)
        val etPwd = findViewById<EditText>(R.id.etPwd)
        val btn = findViewById<Button>(R.id.btnLogin)
        btn.setOnClickListener {
            val user = StringFormatter.text(etUser)
            val pwd = etPwd.text.toString()
            // 空字段不发请求
            if (user.isEmpty() || pwd.isEmpty()) {
                toast("请输入用户名和密码")
                return@setOnClickListener
            }
            // The button is disabled while the request is in flight, so repeated taps don't send
            // duplicate logins; it is re-enabled before the result is examined, so both success
            // and failure leave it usable.
            btn.isEnabled = false
            lifecycleScope.launch {
                // runCatching turns any thrown exception, including HttpException for non-2xx
                // replies and I/O errors, into a failed Result instead of crashing the coroutine.
                val result = runCatching { CloudBase.api.login(mapOf("username" to user, "password" to pwd)) }
                btn.isEnabled = true
                result.onSuccess {
                    AccountStore(this@AccountActivity).saveLogin(it)
                    toast("登录成功")
                    setResult(RESULT_OK)
                    finish()
                }.onFailure { toast(refusal(it)) }
            }
        }
    }

    // 服务端拒绝时返回 {"code":..,"error":".."}，显示其中的 error；连不上服务端或服务端出错（无此回答）则提示网络
    private fun refusal(t: Throwable): String {
        // Only an HttpException carries a response body; for any other throwable, or a body that
        // is not JSON, msg is null. optString gives an empty string when the key is absent, and
        // the blank check below treats that like null.
        val msg = (t as? HttpException)?.let { e -> runCatching { JSONObject(e.response()?.errorBody()?.string().orEmpty()).optString("error") }.getOrNull() }
        return msg?.takeIf { it.isNotBlank() }?.let { "登录失败：$it" } ?: "登录失败，请检查网络"
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
