/*
 * Unit tests of the frame codec: frames built by Builder decode back at each length size, and
 * Decoder copes with masking, fragments and one-byte reads. InteropMessage is checked across a
 * chunk boundary and for its length-prefixed bytes.
 */
package talnevo.kWebSocket.Message

import java.nio.ByteBuffer
import kotlin.experimental.xor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import talnevo.kWebSocket.Collections.JVMMultiplateformBuffer
import talnevo.kWebSocket.Message.Builder.buildCloseToken
import talnevo.kWebSocket.Message.Builder.buildTextMessage

class MessageTest {
    @Test
    fun interopMessageIsItsUtf8TextBehindItsLength() {
        val bytes = "héllo wörld ✓".toByteArray()
        // The "é" lies across the two chunks
        val message = InteropMessage(JVMMultiplateformBuffer(bytes.copyOfRange(0, 2)).plus(JVMMultiplateformBuffer(bytes.copyOfRange(2, bytes.size))))
        assertEquals("héllo wörld ✓", message.string)
        val wire = ByteBuffer.wrap(message.toBytes().toArray())
        assertEquals(bytes.size, wire.int)
        assertArrayEquals(bytes, ByteArray(wire.remaining()).also { wire.get(it) })
    }

    @Test
    fun builtFramesDecodeBack() {
        // Lengths 5, 200 and 70000 take 7-, 16- and 64-bit length fields, so the headers are 2, 4
        // and 10 bytes.
        for ((length, header) in listOf(5 to 2, 200 to 4, 70000 to 10)) {
            val text = "x".repeat(length)
            val frame = buildTextMessage(text).toBytes().toArray()
            assertEquals(length + header, frame.size)
            assertEquals(listOf(text), Decoder().feed(frame).map { it.string })
        }
        val close = Decoder().feed(buildCloseToken("Channel deleted").toBytes().toArray()).single()
        assertEquals(Builder.CLOSE, close.opcode)
        // The close payload is the two-byte status 1000, then the reason.
        assertEquals(1000, ByteBuffer.wrap(close.payload).short.toInt())
        assertEquals("Channel deleted", String(close.payload, 2, close.payload.size - 2))
    }

    @Test
    fun decoderJoinsMaskedContinuationFramesReadByteByByte() {
        val mask = byteArrayOf(1, 2, 3, 4)
        // A masked client frame: the mask bit plus a 7-bit length, the four mask bytes, then the
        // payload XORed with them.
        fun frame(head: Int, text: String) = byteArrayOf(head.toByte(), (0x80 or text.length).toByte()) + mask +
                text.toByteArray().mapIndexed { i, b -> b xor mask[i % 4] }.toByteArray()
        // TEXT without FIN, then a PING, then a final continuation: the PING comes out first and
        // the text is joined.
        val bytes = frame(Builder.TEXT, "hel") + frame(0x80 or Builder.PING, "") + frame(0x80, "lo")
        val decoder = Decoder()
        val messages = bytes.flatMap { decoder.feed(byteArrayOf(it)) }
        assertEquals(listOf(Builder.PING to "", Builder.TEXT to "hello"), messages.map { it.opcode to it.string })
    }
}
