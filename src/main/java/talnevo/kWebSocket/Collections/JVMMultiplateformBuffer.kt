/*
 * Adapts a ByteBuffer to MultiplateformBuffer; plus copies no bytes but returns a chunked
 * JVMLargeMultiplateformBuffer over both sides.
 */
package talnevo.kWebSocket.Collections

import java.nio.ByteBuffer

/*
    Its content lies between the ByteBuffer's position and limit
 */
class JVMMultiplateformBuffer(private val buffer: ByteBuffer) : MultiplateformBuffer {
    private var cursor = 0

    constructor(size: Int) : this(ByteBuffer.allocate(size))
    constructor(bytes: ByteArray) : this(ByteBuffer.wrap(bytes))

    fun nativeBuffer(): ByteBuffer = buffer

    override fun size(): Long = buffer.remaining().toLong()

    override fun putInt(value: Int) {
        // An absolute put leaves position unchanged, so consecutive ints land 4 bytes apart from
        // the start of the content.
        buffer.putInt(buffer.position() + cursor, value)
        cursor += Int.SIZE_BYTES
    }

    override fun plus(other: MultiplateformBuffer): MultiplateformBuffer = JVMLargeMultiplateformBuffer(split() + other.split())

    override fun split(): List<JVMMultiplateformBuffer> = listOf(this)

    override fun toArray(): ByteArray {
        val bytes = ByteArray(buffer.remaining())
        // Reading from a duplicate keeps this buffer's position, so toArray can be called
        // repeatedly.
        buffer.duplicate().get(bytes)
        return bytes
    }
}
