package talnevo.kWebSocket.Message

import java.nio.ByteBuffer
import talnevo.UTF8Encoding.decode
import talnevo.kWebSocket.Collections.JVMMultiplateformBuffer
import talnevo.kWebSocket.Collections.MultiplateformBuffer

/*
    A WebSocket message: its opcode and its whole payload
 */
class Message(val opcode: Int, val payload: ByteArray) : Sendable {
    val string: String
        get() = decode(payload)

    // The server's frame: FIN, opcode, 7-, 16- or 64-bit length, unmasked payload
    override fun toBytes(): MultiplateformBuffer {
        val header = ByteBuffer.allocate(10)
        header.put((0x80 or opcode).toByte())
        when {
            // For example, 200 bytes give 126 followed by 0x00C8, a header of 4 bytes.
            payload.size < 126 -> header.put(payload.size.toByte())
            payload.size < 65536 -> header.put(126.toByte()).putShort(payload.size.toShort())
            else -> header.put(127.toByte()).putLong(payload.size.toLong())
        }
        // After the flip the buffer spans only the 2, 4 or 10 bytes written.
        header.flip()
        return JVMMultiplateformBuffer(header).plus(JVMMultiplateformBuffer(payload))
    }
}
