/*
 * Upper-cases a string's first character through a companion-object helper.
 */
package com.jaltebex.octopus.plugin.utils

class Utils {
    companion object {
        fun uppercaseFirstSymbol(s: String): String {
            // Requires a non-empty string, because s[0] throws on empty input.
            val c = s[0]
            return s.replaceFirst(c, c.uppercaseChar())
        }
    }
}
