/*
 * Wraps a raw buffer as a sendable message. It decodes the buffer to a string when built, and for
 * sending it prefixes the bytes with their count as an Int.
 */
package talnevo.kWebSocket.Message

import talnevo.UTF8Encoding.decode
import talnevo.kWebSocket.Collections.MultiplateformBuffer
import talnevo.kWebSocket.Collections.allocMultiplateformBuffer

class InteropMessage(private val raw : MultiplateformBuffer) : Sendable {
    var string : String  = ""
    override fun toBytes(): MultiplateformBuffer {
        val format : MultiplateformBuffer = allocMultiplateformBuffer(Int.SIZE_BYTES.toLong())
        format.putInt(raw.size().toInt())
        return format.plus(raw)
    }

    init {
        this.string = decode(this.raw.toArray())
    }
    val size = raw.size()
}
