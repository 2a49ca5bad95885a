package com.melneto.mstojs2.engine

import android.util.Base64

/**
 * 乐谱内容的识别与还原。
 * 加密内容格式：固定前缀 [ENC_PREFIX] + UTF-8 文本的 Base64。
 */
object ScoreInfo {
    private const val ENC_PREFIX = "MSENC:"

    fun isEncrypted(content: String): Boolean = content.startsWith(ENC_PREFIX)

    fun decrypt(content: String): String =
        String(Base64.decode(content.removePrefix(ENC_PREFIX), Base64.DEFAULT), Charsets.UTF_8)

    /** JSON 乐谱（{ 或 [ 开头）经 ScoreImporter 转为文本乐谱；其他内容无需转换，返回 null。 */
    fun maybeConvert(raw: String): String? {
        val s = raw.trim()
        return if (s.startsWith("{") || s.startsWith("[")) ScoreImporter.importText(s) else null
    }
}
