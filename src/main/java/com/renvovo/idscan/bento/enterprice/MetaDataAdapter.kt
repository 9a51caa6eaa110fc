/*
 * Converts Metadata to and from a JSON object with the keys Name, Value, Step and Type, so both
 * directions use the same key names.
 */
package com.renvovo.idscan.bento.enterprice

import com.renvovo.idscan.bento.enterprice.journey.Action
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class MetaDataAdapter : JsonDeserializer<Metadata>, JsonSerializer<Metadata> {

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Metadata? {

        // Absent keys fall back to empty strings, and an absent Step to Action.Unknown. Type is
        // passed as a possibly null string to getEnumByString.
        val name: String = json?.asJsonObject?.get("Name")?.asString ?: ""
        val value: String = json?.asJsonObject?.get("Value")?.asString ?: ""
        val step: Action = json?.asJsonObject?.get("Step")?.asString?.let { parseAction(it) } ?: Action.Unknown
        val type: Metadata.Type = Metadata.Type.getEnumByString(json?.asJsonObject?.get("Type")?.asString)
        return Metadata(name, value, step, type)
    }

    override fun serialize(src: Metadata, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        val result = JsonObject()
        result.addProperty("Name", src.name)
        result.addProperty("Value", src.value)
        // Step is written as rawAction and Type as its value, the strings that deserialize reads
        // back.
        result.addProperty("Step", src.step.rawAction)
        result.addProperty("Type", src.type.value)
        return result
    }
}
