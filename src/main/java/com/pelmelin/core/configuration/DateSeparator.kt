/*
 * Date separator choices whose toString yields the separator character itself.
 */
package com.pelmelin.core.configuration

enum class DateSeparator(private val separatorChar: String) {
    HYPHENS("-"),
    STROKES("/"),
    DOTS("."),
    SPACES(" ");

    override fun toString(): String = separatorChar
}
