package talnevo.kWebSocket.Collections

/*
    Chunks one after the other; each one is a view of its own, so that writing it leaves the source untouched
 */
class JVMLargeMultiplateformBuffer(chunks: List<JVMMultiplateformBuffer>) : MultiplateformBuffer {
    private val chunks = chunks.map { JVMMultiplateformBuffer(it.nativeBuffer().duplicate()) }

    override fun size(): Long = chunks.map { it.size() }.sum()

    /**
     * Only the first chunk is written to.
     */
    override fun putInt(value: Int) = chunks.first().putInt(value)

    /**
     * The chunks are duplicated again, so the result shares bytes but not positions.
     */
    override fun plus(other: MultiplateformBuffer): MultiplateformBuffer = JVMLargeMultiplateformBuffer(chunks + other.split())

    override fun split(): List<JVMMultiplateformBuffer> = chunks

    /**
     * Chunks are joined in order, e.g. 2 + 3 bytes give 5.
     */
    override fun toArray(): ByteArray = chunks.fold(ByteArray(0)) { acc, chunk -> acc + chunk.toArray() }
}
