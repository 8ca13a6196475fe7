/*
 * Wraps one connected socket: sent messages are queued and written one at a time, and each write's
 * callback starts the next. Once a CLOSE has been written, or a write reports failure, the socket
 * is closed and the queue is not drained further. Keep-alive PINGs enter the same queue from one
 * daemon timer shared by all clients.
 */
package talnevo.kWebSocket

import java.util.ArrayDeque
import java.util.Timer
import kotlin.concurrent.timerTask
import talnevo.kWebSocket.Collections.MultiplateformBuffer
import talnevo.kWebSocket.Message.Builder
import talnevo.kWebSocket.Message.Message
import talnevo.kWebSocket.Message.Sendable
import talnevo.kWebSocket.Net.ClientSocket

class Client(val url: String, private val socket: ClientSocket) {
    val data: MutableMap<String, Any> = HashMap()

    // A socket takes one write at a time: the others wait here, in the order of the calls
    private val queue = ArrayDeque<Pair<MultiplateformBuffer, Boolean>>()
    private var writing = false

    fun send(message: Sendable) {
        val closing = message is Message && message.opcode == Builder.CLOSE
        synchronized(queue) {
            queue.add(Pair(message.toBytes(), closing))
            // A write is already running, and its callback will take this message from the queue.
            if (writing) return
            writing = true
        }
        writeNext()
    }

    private fun writeNext() {
        val (bytes, closing) = synchronized(queue) {
            queue.poll() ?: run {
                writing = false
                return
            }
        }
        socket.write(bytes) { if (it && !closing) writeNext() else socket.close() }
    }

    fun enableKeepAlive() {
        pinger.schedule(timerTask {
            if (socket.isClosed) cancel() else send(Message(Builder.PING, ByteArray(0)))
        }, Config.keepAliveInterval, Config.keepAliveInterval)
    }

    companion object {
        private val pinger = Timer(true)
    }
}
