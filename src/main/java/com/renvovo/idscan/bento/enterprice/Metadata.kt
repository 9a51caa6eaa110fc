package com.renvovo.idscan.bento.enterprice

import com.renvovo.idscan.bento.enterprice.journey.Action

/**
 * One metadata entry sent with an upload. It is written and read by [MetaDataAdapter] as
 * {Name, Value, Step, Type}.
 */
data class Metadata(
    val name: String,
    val value: String,
    val step: Action,
    val type: Type
) {
    /**
     * getEnumByString matches case-sensitively: "JSON" gives JSON, but "json" falls back to
     * SIMPLE.
     */
    enum class Type(val value: String) {
        SIMPLE("SIMPLE"),
        JSON("JSON");

        companion object {
            /** An unknown or missing type is read as SIMPLE. */
            fun getEnumByString(value: String?): Type = values().firstOrNull { it.value == value } ?: SIMPLE
        }
    }
}
