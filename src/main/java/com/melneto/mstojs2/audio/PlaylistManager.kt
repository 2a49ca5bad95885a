/*
 * Keeps the playlist in memory as an immutable list in all and mirrors it to SharedPreferences as
 * a Gson JSON array. init must run before add or remove persist anything, because save does
 * nothing while sp is null. Writers are synchronized and replace all with a new list, so readers
 * always see a complete snapshot.
 */
package com.melneto.mstojs2.audio

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson

/**
 * 播放列表：按加入顺序保存，以 objectId 区分；以 JSON 存于 SharedPreferences。
 * all 为只读快照，播放线程与主线程都可读取。
 */
object PlaylistManager {

    data class PlaylistItem(
        val objectId: String,
        val name: String,
        val author: String,
        val content: String,
        val encrypted: Boolean
    )

    private const val SP_NAME = "playlist"
    private const val KEY_ITEMS = "items"
    private val gson = Gson()
    private var sp: SharedPreferences? = null

    @Volatile var all: List<PlaylistItem> = emptyList()
        private set

    /** 首次调用时读入已保存的列表，之后再调用不重复读取。 */
    @Synchronized fun init(ctx: Context) {
        if (sp != null) return
        val p = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        sp = p
        val json = p.getString(KEY_ITEMS, null) ?: return
        // A null parse result leaves the list empty.
        all = gson.fromJson(json, Array<PlaylistItem>::class.java)?.toList() ?: emptyList()
    }

    fun indexOf(objectId: String): Int = all.indexOfFirst { it.objectId == objectId }

    /** 已有同一 objectId 时原位替换，否则追加到末尾。 */
    @Synchronized fun add(item: PlaylistItem) {
        val idx = indexOf(item.objectId)
        // Replacement keeps the position, so re-adding the second item updates it in place instead
        // of moving it to the end.
        all = if (idx >= 0) all.toMutableList().also { it[idx] = item } else all + item
        save()
    }

    @Synchronized fun remove(objectId: String) {
        all = all.filterNot { it.objectId == objectId }
        save()
    }

    private fun save() {
        sp?.edit()?.putString(KEY_ITEMS, gson.toJson(all))?.apply()
    }
}
