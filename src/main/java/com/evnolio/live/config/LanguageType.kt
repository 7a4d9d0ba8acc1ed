/*
 * Pairs each language entry with an integer code, numbered 1 through 4 in declaration order.
 */
package com.evnolio.live.config

enum class LanguageType(val value: Int) {
    ZH(1), EN(2), AR(3), ZHT(4)
}
