/*
 * Pairs a client with a message, or with an empty CLOSE message when none is given.
 */
package talnevo.kWebSocket

import talnevo.kWebSocket.Message.Builder
import talnevo.kWebSocket.Message.Message

class Event(val client: Client, val message: Message = Message(Builder.CLOSE, ByteArray(0)))
