package com.privira.android

import android.graphics.Color

data class PriviraPalette(
    val background: Int,
    val surface: Int,
    val ink: Int,
    val muted: Int,
    val border: Int,
    val soft: Int,
    val blue: Int,
    val cyan: Int,
    val gold: Int,
    val green: Int,
    val red: Int,
    val selection: Int,
) {
    companion object {
        /**
         * Color.parseColor throws on a malformed hex string, so a bad literal fails when light()
         * or dark() is called.
         */
        private fun c(value: String) = Color.parseColor(value)

        /**
         * Both palettes fill the same fields, so callers can switch themes without other changes.
         */
        fun light() = PriviraPalette(
            background = c("#EDF3F7"), surface = c("#FFFFFF"), ink = c("#0A1D2D"),
            muted = c("#596E7E"), border = c("#CBD9E2"), soft = c("#E8EFF4"),
            blue = c("#0D6DB7"), cyan = c("#078ED4"), gold = c("#C98B0A"),
            green = c("#087443"), red = c("#BA3442"), selection = c("#EAF5FC"),
        )

        fun dark() = PriviraPalette(
            background = c("#0A111D"), surface = c("#101D2D"), ink = c("#EEF4F8"),
            muted = c("#A8B7C9"), border = c("#25364B"), soft = c("#14273B"),
            blue = c("#078FE0"), cyan = c("#16B8FF"), gold = c("#F4B51B"),
            green = c("#2DD17D"), red = c("#FF5C64"), selection = c("#102D43"),
        )
    }
}
