/*
 * WebSocket opcode constants used by Decoder, Server and Client, and builders for text and close
 * messages.
 */
package talnevo.kWebSocket.Message

import java.nio.ByteBuffer

object Builder {
    const val TEXT = 0x1
    const val CLOSE = 0x8
    const val PING = 0x9
    const val PONG = 0xA

    /**
     * toByteArray encodes as UTF-8.
     */
    fun buildTextMessage(s: String) = Message(TEXT, s.toByteArray())

    // Status 1000 (normal closure), then the reason
    fun buildCloseToken(reason: String) = Message(CLOSE, ByteBuffer.allocate(2).putShort(1000).array() + reason.toByteArray())
}
