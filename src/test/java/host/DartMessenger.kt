/*
 * Stands in for the Dart side of Flutter method channels. Plugins register one handler per
 * channel, and call() turns a JSON string into Flutter-style arguments and dispatches them. Every
 * reply, error, unhandled call or native-invoked event becomes one text line, kept in lines and
 * passed to print. Tests compare lines with literal strings, so the formats written here are
 * exactly what they match.
 */
package host

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Collections

/**
 * Plays Dart for the plugins: sends each call to the handler its channel registered and writes
 * down, one line each, what comes back (replies, errors and the events native code invokes).
 */
class DartMessenger(private val print: (String) -> Unit = {}) : BinaryMessenger {
    // One handler per channel name: a later registration replaces the earlier one, and a null
    // handler unregisters it.
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    // serializeNulls keeps null-valued map entries in the printed JSON. With HTML escaping off,
    // characters such as = and < print as themselves.
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    // Synchronised so that lines may be added from more than one thread.
    val lines: MutableList<String> = Collections.synchronizedList(mutableListOf())

    override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun invokeMethod(channel: String, method: String, arguments: Any?) =
        write("event $channel $method ${gson.toJson(arguments)}")

    /** Sends one Dart call; jsonArguments arrive as Flutter delivers them (HashMap, ArrayList, …). */
    fun call(channel: String, method: String, jsonArguments: String? = null) {
        val arguments = jsonArguments?.let { toFlutter(JsonParser.parseString(it)) }
        // A channel with no handler is recorded as notImplemented, and nothing is invoked.
        val handler = handlers[channel] ?: return write("notImplemented $channel $method")
        handler.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) = write("reply $channel $method ${gson.toJson(result)}")
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) =
                write("error $channel $method $errorCode $errorMessage")
            override fun notImplemented() = write("notImplemented $channel $method")
        })
    }

    private fun write(line: String) {
        lines.add(line)
        print(line)
    }

    private fun toFlutter(json: JsonElement): Any? = when {
        json.isJsonObject -> HashMap(json.asJsonObject.entrySet().associate { it.key to toFlutter(it.value) })
        json.isJsonArray -> ArrayList(json.asJsonArray.map { toFlutter(it) })
        json.isJsonNull -> null
        json.asJsonPrimitive.isBoolean -> json.asBoolean
        json.asJsonPrimitive.isString -> json.asString
        // Whole numbers become Int and the rest Double: 3 and 3.0 both give 3, while 2.5 stays
        // 2.5.
        json.asBigDecimal.stripTrailingZeros().scale() <= 0 -> json.asInt
        else -> json.asDouble
    }
}
