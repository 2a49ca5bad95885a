// CloudStub 的查询与写入规则：where 条件、order 排序、请求体里的字段操作（Increment、Add …）。
package stubs

// Date 类型 {"__type":"Date","iso":..} 按其 iso 文本比较
private fun plain(v: Any?): Any? = (v as? Map<*, *>)?.takeIf { it["__type"] == "Date" }?.get("iso") ?: v

// 相等；数组字段含有该值也算（如 likeList 里有某 uid）
private fun eq(a: Any?, b: Any?): Boolean = plain(a) == plain(b) || (a is List<*> && a.any { plain(it) == plain(b) })

private fun cmp(a: Any?, b: Any?): Int? {
    val (x, y) = plain(a) to plain(b)
    if (x == null || y == null) return null
    return if (x is Number && y is Number) x.toDouble().compareTo(y.toDouble()) else x.toString().compareTo(y.toString())
}

/**
 * Operators not listed here, such as $select, $inQuery or $options beside $regex, throw, and route
 * answers 400 with code 107, whereas the REST query syntax this copies accepts them.
 */
private fun test(op: String, v: Any?, arg: Any?): Boolean = when (op) {
    "\$ne" -> !eq(v, arg)
    "\$in" -> (arg as List<*>).any { eq(v, it) }
    "\$nin" -> (arg as List<*>).none { eq(v, it) }
    "\$all" -> (arg as List<*>).all { eq(v, it) }
    "\$gt" -> cmp(v, arg)?.let { it > 0 } == true
    "\$gte" -> cmp(v, arg)?.let { it >= 0 } == true
    "\$lt" -> cmp(v, arg)?.let { it < 0 } == true
    "\$lte" -> cmp(v, arg)?.let { it <= 0 } == true
    "\$exists" -> (v != null) == (arg == true)
    "\$regex" -> v is String && Regex(arg.toString()).containsMatchIn(v)
    else -> throw IllegalArgumentException("unsupported operator $op")
}

/** 行是否满足 where：每个键相等，或满足其 $操作符；$or 为条件列表之一成立 */
@Suppress("UNCHECKED_CAST")
internal fun matches(row: Map<String, Any?>, where: Map<String, Any?>): Boolean = where.all { (k, cond) ->
    if (k == "\$or") return@all (cond as List<*>).any { matches(row, it as Map<String, Any?>) }
    val ops = (cond as? Map<*, *>)?.takeIf { c -> c.isNotEmpty() && c.keys.all { it.toString().startsWith("$") } }
    ops?.all { (op, arg) -> test(op.toString(), row[k], arg) } ?: eq(row[k], cond)
}

/** order="a,-b"：逗号分隔，前缀 - 为降序；空值排前 */
internal fun orderBy(spec: String): Comparator<Map<String, Any?>> =
    spec.split(',').map { it.trim() }.filter { it.isNotEmpty() }.map { f ->
        val key = f.removePrefix("-")
        val c = Comparator<Map<String, Any?>> { a, b -> cmp(a[key], b[key]) ?: compareValues(plain(a[key]) != null, plain(b[key]) != null) }
        if (f.startsWith("-")) c.reversed() else c
    }.fold(Comparator { _, _ -> 0 }) { acc, c -> acc.thenComparing(c) }

/** 把请求体写进行：普通值直接覆盖，{"__op":..} 按操作改字段 */
internal fun applyOps(row: MutableMap<String, Any?>, body: Map<String, Any?>) {
    for ((k, v) in body) {
        val op = v as? Map<*, *>
        val list = { x: Any? -> (x as? List<*>).orEmpty() }
        row[k] = when (op?.get("__op")) {
            null -> v
            "Increment" -> ((row[k] as? Number)?.toDouble() ?: 0.0) + ((op["amount"] as? Number)?.toDouble() ?: 1.0)
            "Delete" -> { row.remove(k); continue }
            "Add" -> list(row[k]) + list(op["objects"])
            "AddUnique" -> (list(row[k]) + list(op["objects"])).distinct()
            "Remove" -> list(row[k]) - list(op["objects"]).toSet()
            else -> throw IllegalArgumentException("unsupported op ${op["__op"]}")
        }
    }
}
