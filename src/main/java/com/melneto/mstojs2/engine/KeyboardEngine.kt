package com.melneto.mstojs2.engine

object KeyboardEngine {

    /**
     * 默认键位：键码 1..15 → 点击坐标，每行 5 键、共 3 行，键码 1 在左上。
     * 取自 MsTransferActivity 的默认 AT 坐标（x=[770,1000,1230,1450,1660]，y=[230,440,650]）。
     */
    object DefaultPositions {
        private val X = floatArrayOf(770f, 1000f, 1230f, 1450f, 1660f)
        private val Y = floatArrayOf(230f, 440f, 650f)

        val layout: Map<Int, Pair<Float, Float>> =
            (1..15).associateWith { X[(it - 1) % 5] to Y[(it - 1) / 5] }
    }
}
