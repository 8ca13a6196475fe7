/*
 * Sends a JSON object to a client as one text message holding its serialized string.
 */
package talnevo.Utils

import org.json.JSONObject
import talnevo.kWebSocket.Client
import talnevo.kWebSocket.Message.Builder.buildTextMessage

fun Client.sendJSON(j: JSONObject) {
    this.send(buildTextMessage(j.toString()))
}
