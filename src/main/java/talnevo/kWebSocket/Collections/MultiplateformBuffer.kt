/*
 * Byte buffer interface: split always yields JVMMultiplateformBuffer chunks, and allocation gives
 * one zero-filled heap ByteBuffer.
 */
package talnevo.kWebSocket.Collections

interface MultiplateformBuffer {
    fun size(): Long
    fun putInt(value: Int)
    fun plus(other: MultiplateformBuffer): MultiplateformBuffer
    fun split(): List<JVMMultiplateformBuffer>
    fun toArray(): ByteArray
}

fun allocMultiplateformBuffer(size: Long): MultiplateformBuffer = JVMMultiplateformBuffer(size.toInt())
