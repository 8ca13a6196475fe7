package talnevo.kWebSocket.Net

import java.nio.ByteBuffer
import java.nio.channels.CompletionHandler
import java.util.concurrent.atomic.AtomicReference

/*
    Writes one chunk whole, then goes on with the next one
 */
internal class ClientSocketWriteWriteFuncClosure(
        val socket: ClientSocket, val iterateRef: AtomicReference<(() -> Unit)?>, val handler: (Boolean) -> Unit
) : (ByteBuffer) -> Unit {
    override fun invoke(buf: ByteBuffer) {
        try {
            socket.socket.write(buf, null, object : CompletionHandler<Int, Void?> {
                override fun completed(result: Int, attachment: Void?) {
                    if (buf.hasRemaining()) invoke(buf) else iterateRef.get()!!()
                }

                override fun failed(exc: Throwable?, attachment: Void?) {
                    handler(false)
                }
            })
        } catch (e: Exception) {
            handler(false)
        }
    }
}
