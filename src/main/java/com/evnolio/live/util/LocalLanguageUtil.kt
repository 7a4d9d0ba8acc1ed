/*
 * The choice is kept under the key "language" in private preferences of the same name, and saving
 * it applies it at once. setApplicationLanguage maps the stored value to a Locale, falling back to
 * the first system locale for 0 or any unknown value. It then sets the JVM default and updates the
 * configuration of both the given context's and the application's resources.
 */
package com.evnolio.live.util

import android.content.Context
import android.os.LocaleList
import com.evnolio.live.config.LanguageType
import java.util.Locale

/**
 * Stores the chosen language (a config.LanguageType value) and applies it to the app's resources.
 */
object LocalLanguageUtil {
    private const val PREFS = "language"

    fun getSystemLocale(): Locale = LocaleList.getDefault()[0]

    /** The saved language, 0 when none was chosen. */
    fun getSelectLanguage(ctx: Context): Int = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("language", 0)

    fun saveSelectLanguage(ctx: Context, index: Int) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("language", index).apply()
        setApplicationLanguage(ctx)
    }

    fun setApplicationLanguage(ctx: Context) {
        val locale = when (getSelectLanguage(ctx)) {
            LanguageType.ZH.value -> Locale.SIMPLIFIED_CHINESE
            LanguageType.EN.value -> Locale.ENGLISH
            LanguageType.AR.value -> Locale("ar")
            LanguageType.ZHT.value -> Locale.TRADITIONAL_CHINESE
            else -> getSystemLocale()
        }
        Locale.setDefault(locale)
        // The context passed in may be an activity whose Resources object differs from the
        // application's, so both are updated.
        for (res in listOf(ctx.resources, ctx.applicationContext.resources)) {
            val config = res.configuration
            config.setLocale(locale)
            res.updateConfiguration(config, res.displayMetrics)
        }
    }
}
