/*
 * Anything a Client can send, turned into bytes by toBytes.
 */
package talnevo.kWebSocket.Message

import talnevo.kWebSocket.Collections.MultiplateformBuffer

interface Sendable {
    fun toBytes(): MultiplateformBuffer
}
