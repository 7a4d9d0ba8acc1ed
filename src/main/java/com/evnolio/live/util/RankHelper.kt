package com.evnolio.live.util

import androidx.annotation.DrawableRes
import com.evnolio.live.R

/** The badge a user's level is shown on. */
class RankHelper private constructor() {
    /** One badge for men (gender 1) and one for women; the level is written on it. */
    @DrawableRes
    fun getRankIconBy(level: Int, gender: Int): Int = if (gender == 1) R.drawable.bg_rank_male else R.drawable.bg_rank_female

    companion object {
        private val helper = RankHelper()

        fun getHelper() = helper
    }
}
