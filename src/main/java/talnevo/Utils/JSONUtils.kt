/*
 * Small builders for org.json values: each creates an empty object or array, lets a receiver
 * lambda fill it, and returns it.
 */
package talnevo.Utils

import org.json.JSONArray
import org.json.JSONObject
import talnevo.kWebSocket.Message.Message

fun json(error: Int, message: String = "", lambda: JSONObject.() -> Unit = {}): JSONObject {
    val json = JSONObject()

    // These keys are set before the lambda runs, so the lambda can overwrite them or add more.
    json.put("error", error)
    json.put("message", message)

    lambda.invoke(json)

    return json
}

fun json(lambda: JSONObject.() -> Unit = {}): JSONObject {
    val json = JSONObject()

    lambda.invoke(json)

    return json
}

fun jsonArray(lambda: JSONArray.() -> Unit = {}): JSONArray {
    val json = JSONArray()

    lambda.invoke(json)

    return json
}

/**
 * Parses the message text as a JSON object; org.json throws JSONException when the text is not
 * one.
 */
fun jsonFromMessage(msg: Message): JSONObject {
    return JSONObject(msg.string)
}
