package com.melneto.mstojs2.ui

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog

/** 聊天骨架屏的一行：灰色圆形头像 + 灰色气泡，自己的消息靠右。 */
fun skeletonRow(ctx: Context, isMine: Boolean): View {
    val d = ctx.resources.displayMetrics.density
    fun px(dp: Int) = (dp * d).toInt()
    val grey = if (ThemeManager.isDarkPalette(ctx)) 0xFF3A3A3E.toInt() else 0xFFE2E3E8.toInt()
    val avatar = View(ctx).apply {
        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(grey) }
    }
    val bubble = View(ctx).apply {
        background = GradientDrawable().apply { cornerRadius = 14f * d; setColor(grey) }
    }
    return LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = if (isMine) Gravity.END else Gravity.START
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .also { it.topMargin = px(8); it.bottomMargin = px(8) }
        val avatarLp = LinearLayout.LayoutParams(px(36), px(36))
        // 自己的气泡略短，两侧交替时更像真实对话
        val bubbleLp = LinearLayout.LayoutParams(px(if (isMine) 150 else 200), px(40))
        if (isMine) {
            bubbleLp.marginEnd = px(8)
            addView(bubble, bubbleLp); addView(avatar, avatarLp)
        } else {
            bubbleLp.marginStart = px(8)
            addView(avatar, avatarLp); addView(bubble, bubbleLp)
        }
    }
}

/** 显示对话框，让其中第一个输入框获得焦点并弹出键盘。 */
fun showAutoFocus(builder: AlertDialog.Builder): AlertDialog {
    val dialog = builder.create()
    dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    showSkinned(dialog)
    val et = dialog.window?.decorView?.let { firstEditText(it) } ?: return dialog
    et.requestFocus()
    et.setSelection(et.text.length)
    return dialog
}

/** 显示对话框，按钮文字用主题主色。 */
fun showSkinned(dialog: AlertDialog): AlertDialog {
    dialog.show()
    val primary = ThemeManager.primaryColor(dialog.context)
    // 按钮在 show() 之后才创建
    for (which in intArrayOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)) {
        dialog.getButton(which)?.setTextColor(primary)
    }
    return dialog
}

private fun firstEditText(v: View): EditText? {
    if (v is EditText) return v
    if (v is ViewGroup) for (i in 0 until v.childCount) firstEditText(v.getChildAt(i))?.let { return it }
    return null
}
