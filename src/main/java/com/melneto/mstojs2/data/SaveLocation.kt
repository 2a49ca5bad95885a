package com.melneto.mstojs2.data

import android.content.Context
import java.io.File

/** 导出文件的存放位置：应用的外部文件目录（不可用时退回内部 files 目录）。 */
object SaveLocation {

    private fun baseDir(ctx: Context): File = ctx.getExternalFilesDir(null) ?: ctx.filesDir

    /** 写入 name，返回写入的文件 */
    fun writeText(ctx: Context, name: String, text: String): File =
        File(baseDir(ctx), name).also { it.writeText(text) }

    /** 写入 subDir/name（目录不存在时创建），返回写入的文件 */
    fun writeBytes(ctx: Context, subDir: String, name: String, bytes: ByteArray): File {
        val dir = File(baseDir(ctx), subDir).apply { mkdirs() }
        return File(dir, name).also { it.writeBytes(bytes) }
    }

    /** 给用户看的目录路径 */
    fun displayPath(ctx: Context): String = baseDir(ctx).absolutePath
}
