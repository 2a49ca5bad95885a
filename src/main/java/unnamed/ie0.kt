package unnamed

/** 可变 Int 盒子（ShowStats* 读 `.a`） */
class ie0(@JvmField var a: Int)
