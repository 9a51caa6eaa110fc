/*
 * Supported UI languages; reading locale builds a new Locale from the lowercase language code each
 * time.
 */
package com.pelmelin.core.configuration

import java.util.Locale

enum class Language {
    EN,
    NL,
    ES,
    FR;

    val locale: Locale
        get() = when (this) {
            EN -> Locale("en")
            ES -> Locale("es")
            FR -> Locale("fr")
            NL -> Locale("nl")
        }
}
