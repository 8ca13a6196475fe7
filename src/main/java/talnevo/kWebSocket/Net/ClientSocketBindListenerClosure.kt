package talnevo.kWebSocket.Net

import java.nio.channels.CompletionHandler
import talnevo.kWebSocket.Collections.JVMMultiplateformBuffer

internal class ClientSocketBindListenerClosure(val socket: ClientSocket, val buf: JVMMultiplateformBuffer) : CompletionHandler<Int, Void?> {
    override fun completed(result: Int, attachment: Void?) {
        if (result == -1) {
            socket.close()
            return
        }
        buf.nativeBuffer().flip()
        socket.handler(buf)
        socket.bindListener()
    }

    override fun failed(exc: Throwable?, attachment: Void?) {
        socket.close()
    }
}
