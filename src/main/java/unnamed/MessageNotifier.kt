/*
 * Keeps only the application context of whatever Context init receives, so no activity is held.
 * Until init runs, showMessage returns without showing anything.
 */
package unnamed

import android.content.Context
import android.widget.Toast

/** 把引擎层的错误提示以短 Toast 告诉用户；应用上下文由 BaseActivity 交进来。 */
object MessageNotifier {
    private var appCtx: Context? = null

    fun init(ctx: Context) {
        appCtx = ctx.applicationContext
    }

    fun showMessage(msg: String) {
        val ctx = appCtx ?: return
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
    }
}
