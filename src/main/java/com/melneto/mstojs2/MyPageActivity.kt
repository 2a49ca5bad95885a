/*
 * Personal center for a logged-in user: onCreate bails out to AccountActivity when AccountStore
 * has no session. Otherwise it caches uid and token and wires each button to a job. task launches
 * those jobs on lifecycleScope with Dispatchers.IO. refresh redraws the names from the store and
 * starts the stats load, and onResume recounts the notification badges from MsgStore. The
 * top-level showStats helpers box the counters into Ref.IntRef before passing them to
 * ShowStatsWithLevel or ShowStatsNoLikes.
 */
package com.melneto.mstojs2

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import com.melneto.mstojs2.data.AccountStore
import com.melneto.mstojs2.data.LocalScoresStore
import com.melneto.mstojs2.ui.UiUtils
import com.melneto.mstojs2.ui.showAutoFocus
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import unnamed.StringFormatter

internal fun showStats(skeleton: View, likeNum: TextView, likes: Int, userType2: TextView, lv: Int, followNum: TextView,
                       following: Int, fansNum: TextView, fans: Int, msgNewDot: View, hasUnread: Boolean) =
    ShowStatsWithLevel(skeleton, likeNum, intRef(likes), userType2, lv, followNum, intRef(following), fansNum, intRef(fans), msgNewDot, hasUnread).run()

internal fun showStatsFallback(skeleton: View, likeNum: TextView, followNum: TextView, following: Int, fansNum: TextView,
                               fans: Int, msgNewDot: View, hasUnread: Boolean) =
    ShowStatsNoLikes(skeleton, likeNum, followNum, intRef(following), fansNum, intRef(fans), msgNewDot, hasUnread).run()

/**
 * Wraps an Int in a mutable Ref.IntRef holder set to value.
 */
private fun intRef(value: Int) = Ref.IntRef().apply { element = value }

/** 个人中心：资料、统计、消息入口，以及喜欢列表 / 更新历史 / 云端备份 / 改昵称 / 重置密码 / 注销 / 退出登录。 */
class MyPageActivity : BaseActivity() {
    lateinit var store: AccountStore
    private lateinit var uid: String
    private lateinit var token: String
    // 统计加载完成后骨架会被移出布局，之后 findViewById 找不到它，这里留住引用
    private val skeleton by lazy { findViewById<View>(R.id.loading) }

    /**
     * Each entry pairs a notification row, its badge TextView and a type string. onCreate uses the
     * row and type to open NotifyListActivity, and onResume uses the badge and type to show
     * counts.
     */
    private val notifyRows = listOf(
        Triple(R.id.row_notify_follow, R.id.badge_follow, "follow"),
        Triple(R.id.row_notify_official, R.id.badge_official, "official"),
        Triple(R.id.row_notify_like, R.id.badge_like, "like"),
        Triple(R.id.row_notify_comment, R.id.badge_comment, "comment"),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = AccountStore(this)
        // Redirects to login and finishes, so the user returns to the previous screen, not here.
        // The early return also skips setContentView and the non-null reads below.
        if (!store.isLoggedIn) {
            toast("未登录，请先登录！")
            startActivity(Intent(this, AccountActivity::class.java))
            finish()
            return
        }
        // isLoggedIn has just checked that both values are non-blank.
        uid = store.objectId!!
        token = store.sessionToken!!
        setContentView(R.layout.activity_mypage)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        click(R.id.btnLike) { task { FetchLikesCoroutine(uid, this).run() } }
        // 更新历史直接写 TextView，留在主线程
        click(R.id.btnHistory) { lifecycleScope.launch { UpdateHistoryCoroutine(this@MyPageActivity, findViewById(R.id.tvBoard)).run() } }
        click(R.id.btnUpload) {
            // Snapshots all local scores into one JSON string on the main thread before the upload
            // moves to IO.
            val payload = JSONObject(LocalScoresStore(this).all()).toString()
            task { backupToCloudBody(uid, payload) }
        }
        click(R.id.btn_change) {
            val email = store.email
            // Without a stored email, no reset request is sent.
            if (email == null) toast("未绑定邮箱，无法重置密码") else task { changePasswordBody(email) }
        }
        click(R.id.btnEdit) { editNickName() }
        click(R.id.btnClear) {
            AlertDialog.Builder(this)
                .setTitle("注销账号")
                .setMessage("注销后账号和已发布的乐谱都会被删除，且无法恢复")
                .setPositiveButton("注销") { _, _ -> task { DeleteAccountTask(uid, token, this).run() } }
                .setNegativeButton("取消", null)
                .show()
        }
        click(R.id.btnExit) {
            // Clears every stored field, so isLoggedIn becomes false and reopening this page
            // redirects to login.
            store.logout()
            toast("已退出登录")
            finish()
        }
        for ((row, _, type) in notifyRows) click(row) {
            startActivity(Intent(this, NotifyListActivity::class.java).putExtra(NotifyListActivity.EXTRA_TYPE, type))
        }
        refresh()
    }

    override fun onResume() {
        super.onResume()
        if (isFinishing) return
        // 从通知列表回来时该类型已清零
        val msg = getMsgStore()
        for ((_, badge, type) in notifyRows) findViewById<TextView>(badge).apply {
            val n = msg.count(type)
            // Counts above 99 are capped as "99+", so 150 shows 99+ and 7 shows 7; zero hides the
            // badge.
            text = if (n > 99) "99+" else n.toString()
            visibility = if (n > 0) View.VISIBLE else View.GONE
        }
    }

    /** 按本地登录信息重画资料，并重新拉取统计 */
    fun refresh() {
        // Falls back from nickname to login name and then to a placeholder.
        findViewById<TextView>(R.id.userName).text = store.getNickName() ?: store.getUsername() ?: "未设置昵称"
        findViewById<TextView>(R.id.tvUserId).text = "账号：${store.getUsername().orEmpty()}"
        val stats = LoadStatsCoroutine(uid, this, skeleton, findViewById(R.id.likeNum),
            findViewById(R.id.userType2), findViewById(R.id.followNum), findViewById(R.id.fansNum), findViewById(R.id.msgNewDot))
        // The views are looked up here on the main thread and handed to LoadStatsCoroutine;
        // skeleton is the lazily kept reference that survives its removal from the layout.
        task { stats.run() }
    }

    fun deleteAccountDone(ok: Boolean) = doDeleteAccountBody(ok)

    /** 等级：每首投稿记 10 分、每个赞记 1 分，按累计分达到的档位数给 Lv.1 ~ Lv.8 */
    fun computeLv(songs: Int, likes: Int): Int {
        // For example, 3 songs and 45 likes give 75, which reaches 0, 20 and 60, so Lv.3; a score
        // of 2500 or more gives 8.
        val score = songs * 10 + likes
        return LV_STEPS.count { score >= it }
    }

    fun hasLocalUnread(): Boolean = getMsgStore().hasUnread()

    private fun editNickName() {
        val group = UiUtils.paddedEditText(this)
        val et = (group.getChildAt(0) as EditText).apply { setText(store.getNickName().orEmpty()); hint = "昵称" }
        AlertDialog.Builder(this).run {
            setTitle("修改昵称")
            setView(group)
            setPositiveButton("确定") { _, _ ->
                val v = StringFormatter.text(et)
                // An empty name is refused locally. Otherwise UpdateUserFieldTask runs on IO, with
                // a callback that writes the new UserName into AccountStore.
                if (v.isEmpty()) toast("昵称不能为空")
                else task { UpdateUserFieldTask(uid, token, "UserName", v, { store.update("UserName", v) }, this@MyPageActivity, "昵称已修改").execute() }
            }
            setNegativeButton("取消", null)
            showAutoFocus(this)
        }
    }

    // 各任务自己切回主线程报告结果
    private fun task(block: suspend () -> Unit) = lifecycleScope.launch(Dispatchers.IO) { block() }

    private fun click(id: Int, action: () -> Unit) = findViewById<View>(id).setOnClickListener { action() }

    fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    private companion object {
        // The level is the number of entries at or below the score, so eight entries cap it at
        // Lv.8 and the leading 0 guarantees at least Lv.1.
        val LV_STEPS = intArrayOf(0, 20, 60, 150, 300, 600, 1200, 2500)
    }
}
