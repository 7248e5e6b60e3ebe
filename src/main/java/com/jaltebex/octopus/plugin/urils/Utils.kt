/*
 * Uppercases a string's first character via a companion-object helper.
 */
package com.jaltebex.octopus.plugin.urils

class Utils {
    companion object {
        fun uppercaseFirstSymbol(s: String): String {
            // Requires a non-empty string, because indexing an empty one throws.
            val first = s[0]
            return s.replaceFirst(first, Character.toUpperCase(first))
        }
    }
}
