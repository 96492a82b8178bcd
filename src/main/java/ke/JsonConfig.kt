/*
 * Holds the JSON serializer settings that buildJsonConfig produces. JsonDefaults.Default gives the
 * starting values, and a JsonConfigBuilder carries them to the caller's lambda. The result comes
 * back as a JsonConfigPair of a fixed JsonConfig and a serializers module.
 */
package ke

import kotlinx.serialization.modules.EmptySerializersModule
import kotlinx.serialization.modules.SerializersModule

class JsonConfig(
    val ignoreUnknownKeys: Boolean,
    val prettyPrint: Boolean,
    val explicitNulls: Boolean,
    val prettyPrintIndent: String,
    val coerceInputValues: Boolean,
    val allowSpecialFloatingPointValues: Boolean,
    val classDiscriminator: String
)

/** The settings that buildJsonConfig copies from the defaults and hands to the caller to change. */
class JsonConfigBuilder {
    var explicitNulls = false
    var ignoreUnknownKeys = false
    var prettyPrint = false
    var prettyPrintIndent = ""
    var coerceInputValues = false
    var classDiscriminator = ""
    var allowSpecialFloatingPointValues = false
    var serializersModule: SerializersModule = EmptySerializersModule()
}

class JsonConfigPair(val config: JsonConfig, val serializersModule: SerializersModule)

open class JsonDefaults(val configuration: JsonConfig, val serializersModule: SerializersModule) {
    /**
     * The arguments follow JsonConfig's order: explicitNulls is true, the indent is four spaces
     * and the discriminator is "type".
     */
    companion object Default : JsonDefaults(
        JsonConfig(false, false, true, "    ", false, false, "type"),
        EmptySerializersModule()
    )
}
