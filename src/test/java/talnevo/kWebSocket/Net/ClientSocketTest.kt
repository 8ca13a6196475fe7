/*
 * Checks ClientSocket.write over a loopback connection. A 32 MiB write must arrive whole with true
 * in its callback, and a write tried while another is pending must be answered with false.
 */
package talnevo.kWebSocket.Net

import java.net.InetSocketAddress
import java.net.Socket
import java.nio.channels.AsynchronousServerSocketChannel
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertEquals
import org.junit.Test
import talnevo.kWebSocket.Collections.JVMMultiplateformBuffer

class ClientSocketTest {
    @Test
    fun writeSendsTheWholeBufferAndAnswersAWriteThatCannotStart() {
        val server = AsynchronousServerSocketChannel.open().bind(InetSocketAddress("127.0.0.1", 0))
        val peer = Socket("127.0.0.1", (server.localAddress as InetSocketAddress).port).apply { soTimeout = 2000 }
        val socket = ClientSocket(server.accept().get(5, SECONDS))
        val size = 32 shl 20
        val first = LinkedBlockingQueue<Boolean>()
        socket.write(JVMMultiplateformBuffer(size)) { first.add(it) }
        val buf = ByteArray(1 shl 16)
        var read = 0L
        // check throws if read returns -1 at end of stream, and soTimeout ends a stalled read
        // after 2 s; runCatching turns both into a short count that the assertion reports.
        runCatching { while (read < size) read += peer.getInputStream().read(buf).also { check(it > 0) } }
        assertEquals(listOf(true, size.toLong()), listOf(first.poll(5, SECONDS), read))

        // The peer reads no more, so this write stays pending and the next one cannot start
        socket.write(JVMMultiplateformBuffer(size)) {}
        // Gives the pending write time to start before the next one is tried.
        Thread.sleep(200)
        val second = LinkedBlockingQueue<Boolean>()
        socket.write(JVMMultiplateformBuffer(1)) { second.add(it) }
        assertEquals(false, second.poll(5, SECONDS))
    }
}
