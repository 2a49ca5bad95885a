package unnamed

/** 乐谱文本中一个音符所占的字符区间（TextScoreParser 给出） */
typealias CharSpan = IntRange
