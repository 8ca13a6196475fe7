/*
 * Listens on the given address and port using its own cached thread pool and accepts connections
 * in a loop. Each accepted channel is wrapped in a ClientSocket and passed to the handler.
 */
package talnevo.kWebSocket.Net

import java.net.InetSocketAddress
import java.nio.channels.AsynchronousChannelGroup
import java.nio.channels.AsynchronousServerSocketChannel
import java.nio.channels.AsynchronousSocketChannel
import java.nio.channels.CompletionHandler
import java.util.concurrent.Executors

class ServerSocket(port : Int, address : String, handler : (ClientSocket) -> Unit) {
    var isClosed = true
        private set
    val threadPool = AsynchronousChannelGroup.withCachedThreadPool(Executors.newCachedThreadPool(), 8)
    val handler = handler
    val socket : AsynchronousServerSocketChannel = AsynchronousServerSocketChannel.open(threadPool).bind(InetSocketAddress(address, port))
    init {
        this.isClosed = false
        this@ServerSocket.socket.accept(null, object : CompletionHandler<AsynchronousSocketChannel, Void?> {
            override fun completed(ch: AsynchronousSocketChannel, att: Void?) {
                // The next accept is issued before the handler runs, so a slow handler does not
                // hold up new connections.
                this@ServerSocket.socket.accept(null, this)
                this@ServerSocket.handler(ClientSocket(ch))
            }

            override fun failed(exc: Throwable, att: Void?) {
                // A failed accept is only printed and no new accept is issued, so accepting stops.
                exc.printStackTrace()
            }
        })
    }

    fun close() {
        this@ServerSocket.socket.close()
        this.isClosed = true
    }
}
