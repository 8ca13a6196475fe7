/*
 * feed appends input to pending and parses whole frames from its front until a header or payload
 * is incomplete, returning the messages that call completed. Control frames (opcode 8 and up) come
 * out at once, even between pieces of a fragmented message; data frames collect in fragments until
 * one has FIN set.
 */
package talnevo.kWebSocket.Message

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import kotlin.experimental.xor

/*
    Rebuilds the messages of one connection from its reads: a read may hold part of a frame or several frames,
    masked frames are unmasked, and a message sent in continuation frames is joined
 */
class Decoder {
    private var pending = ByteArray(0)
    private val fragments = ByteArrayOutputStream()
    private var fragmentsOpcode = 0

    fun feed(bytes: ByteArray): List<Message> {
        pending += bytes
        val messages = mutableListOf<Message>()
        while (pending.size >= 2) {
            val buf = ByteBuffer.wrap(pending)
            val head = buf.get().toInt()
            val second = buf.get().toInt()
            var length = (second and 0x7f).toLong()
            // A length of 126 announces a 16-bit unsigned length and 127 a 64-bit one; when those
            // bytes are missing, the loop waits for more input.
            if (length == 126L && buf.remaining() >= 2) length = (buf.short.toInt() and 0xffff).toLong()
            else if (length == 127L && buf.remaining() >= 8) length = buf.long
            else if (length >= 126L) break
            val mask = ByteArray(if (second and 0x80 != 0) 4 else 0)
            if (buf.remaining() < mask.size + length) break
            buf.get(mask)
            val payload = ByteArray(length.toInt())
            buf.get(payload)
            if (mask.isNotEmpty()) for (i in payload.indices) payload[i] = payload[i] xor mask[i % 4]
            pending = pending.copyOfRange(buf.position(), pending.size)

            val opcode = head and 0x0f
            if (opcode >= Builder.CLOSE) {
                messages.add(Message(opcode, payload))
                continue
            }
            // Continuation frames carry opcode 0 and keep the first frame's opcode: TEXT "hel"
            // followed by a final continuation "lo" gives TEXT "hello".
            if (opcode != 0) fragmentsOpcode = opcode
            fragments.write(payload)
            if (head and 0x80 != 0) {
                messages.add(Message(fragmentsOpcode, fragments.toByteArray()))
                fragments.reset()
            }
        }
        return messages
    }
}
