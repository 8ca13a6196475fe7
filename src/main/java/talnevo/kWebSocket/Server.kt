/*
 * Accepts connections, completes the WebSocket opening handshake and routes decoded frames to one
 * Listener per connection. Each socket first gathers the HTTP request, and handshake then
 * registers a read handler that feeds a Decoder. Control frames are answered here: CLOSE is
 * echoed, PING gets a PONG with the same payload, and PONG is ignored. Other messages, the
 * connection and its closing go to the listener through guard.
 */
package talnevo.kWebSocket

import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.atomic.AtomicBoolean
import talnevo.kWebSocket.Collections.JVMMultiplateformBuffer
import talnevo.kWebSocket.Listeners.Listener
import talnevo.kWebSocket.Message.Builder
import talnevo.kWebSocket.Message.Decoder
import talnevo.kWebSocket.Message.Message
import talnevo.kWebSocket.Message.Sendable
import talnevo.kWebSocket.Net.ClientSocket
import talnevo.kWebSocket.Net.ServerSocket

class Server(port: Int, address: String) {
    private val listeners = mutableListOf<Listener>()
    val socket = ServerSocket(port, address) { accept(it) }

    fun addListener(listener: Listener) {
        synchronized(listeners) { listeners.add(listener) }
    }

    // Reads the HTTP upgrade request, which may come in several reads
    private fun accept(socket: ClientSocket) {
        var request = ByteArray(0)
        socket.handleRead { buf ->
            request += buf.toArray()
            // ISO-8859-1 maps each byte to one char, so the blank line's index is also a byte
            // offset into request.
            val head = String(request, Charsets.ISO_8859_1)
            val end = head.indexOf("\r\n\r\n")
            if (end >= 0)
                handshake(socket, head.substring(0, end), request.copyOfRange(end + 4, request.size))
        }
    }

    private fun handshake(socket: ClientSocket, head: String, rest: ByteArray) {
        val key = Regex("^Sec-WebSocket-Key:\\s*(\\S+)", setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE)).find(head)
        // The path is the request line's second word, e.g. "GET /channel/1 HTTP/1.1" gives
        // "/channel/1".
        val client = Client(head.substringAfter(' ').substringBefore(' '), socket)
        val listener = synchronized(listeners) { listeners.firstOrNull { it.filter(client) } }
        if (key == null || listener == null) {
            socket.close()
            return
        }
        // SHA-1 of the key followed by the fixed GUID, Base64 encoded, as the WebSocket protocol
        // requires.
        val accept = MessageDigest.getInstance("SHA-1").digest((key.groupValues[1] + GUID).toByteArray())
        val response = "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                "Sec-WebSocket-Accept: ${Base64.getEncoder().encodeToString(accept)}\r\n\r\n"
        // The response is queued like any message, so it goes out before frames the listener
        // sends.
        client.send(object : Sendable {
            override fun toBytes() = JVMMultiplateformBuffer(response.toByteArray())
        })

        val closed = AtomicBoolean(false)
        // processClosed runs at most once, however often this handler is called.
        socket.handleClose { if (!closed.getAndSet(true)) guard { listener.processClosed(Event(client)) } }
        guard { listener.processConnection(client) }
        val decoder = Decoder()
        val read = { bytes: ByteArray ->
            for (m in decoder.feed(bytes)) when (m.opcode) {
                Builder.CLOSE -> client.send(Message(Builder.CLOSE, m.payload))
                Builder.PING -> client.send(Message(Builder.PONG, m.payload))
                Builder.PONG -> {}
                else -> guard { listener.processEvent(Event(client, m)) }
            }
        }
        socket.handleRead { read(it.toArray()) }
        // Frames that came with the request are decoded only after processConnection.
        read(rest)
    }

    // An exception thrown by a listener is printed, and the connection goes on
    private fun guard(call: () -> Unit) {
        try {
            call()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        const val GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
    }
}
