/*
 * Lists the liked scores: onCreate reads the likeIds extra and sends one sky_ms query with an $in
 * filter on objectId and the author expanded. The returned rows fill an ArrayAdapter of raw row
 * maps. Each row renders its name and author with placeholders, and a tap opens DetailActivity
 * with that row's objectId.
 */
package com.melneto.mstojs2

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import com.melneto.mstojs2.net.CloudBase
import kotlinx.coroutines.launch

/** 我喜欢的乐谱（likeIds extra）：按 id 查出列表，点一行打开详情。 */
class ShareActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        val ids = intent.getStringArrayListExtra("likeIds").orEmpty()
        val list = findViewById<ListView>(R.id.list)
        val emptyHint = findViewById<TextView>(R.id.emptyHint)
        val adapter = object : ArrayAdapter<Map<String, Any?>>(this, 0) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // Reuses the recycled row view when one is given, inflating only when convertView
                // is null.
                val v = convertView ?: layoutInflater.inflate(R.layout.activity_share_item, parent, false)
                val row = getItem(position)!!
                v.findViewById<TextView>(R.id.itemName).text = row["name"] as? String ?: "未命名"
                v.findViewById<TextView>(R.id.itemAuthor).text = authorOf(row["author"]).ifBlank { "未知作者" }
                return v
            }
        }
        list.adapter = adapter
        list.setOnItemClickListener { _, _, pos, _ ->
            startActivity(Intent(this, DetailActivity::class.java).putExtra("objectId", adapter.getItem(pos)!!["objectId"] as? String))
        }
        lifecycleScope.launch {
            // limit equals the number of ids so all requested rows can come back in one page; with
            // an empty list, the query still runs with limit 0.
            val q = CloudBase.classQuery("sky_ms", mapOf("objectId" to mapOf("\$in" to ids)), limit = ids.size, include = "author")
            // Failure is kept as a Result so the empty-state text can tell a network failure from
            // no matches; a results value that is not a list counts as empty.
            val rows = runCatching { CloudBase.api.query("sky_ms", q)["results"] as? List<*> }
            findViewById<View>(R.id.loading).visibility = View.GONE
            // Entries that are not maps are dropped.
            adapter.addAll(rows.getOrNull().orEmpty().filterIsInstance<Map<String, Any?>>())
            if (adapter.isEmpty) {
                emptyHint.text = if (rows.isFailure) "加载失败，请检查网络" else "没有找到这些乐谱"
                emptyHint.visibility = View.VISIBLE
            }
        }
    }
}
