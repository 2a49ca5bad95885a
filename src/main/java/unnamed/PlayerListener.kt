/*
 * Receives each player state change with the state, title, track id, and the elapsed and total
 * values.
 */
package unnamed

import com.melneto.mstojs2.audio.PlayerController

/**
 * 播放状态回调。函数值经 SAM 转换传入时，Kotlin 生成的包装按所包函数判等，
 * 所以同一个函数值 add 之后再 remove 能真正移除。
 */
fun interface PlayerListener {
    fun onStateChanged(state: PlayerController.State, title: String, trackId: String, elapsed: Long, total: Long)
}
