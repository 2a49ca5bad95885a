package unnamed

object StringUtils {
    /** 第一个分隔符之后的部分；没有分隔符时返回原文 */
    fun afterDelimiter(text: String, delimiter: String): String = text.substringAfter(delimiter)
}
