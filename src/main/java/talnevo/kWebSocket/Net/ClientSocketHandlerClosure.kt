package talnevo.kWebSocket.Net

import talnevo.kWebSocket.Collections.MultiplateformBuffer

/*
    Read handler of a ClientSocket until handleRead sets one: the bytes are dropped
 */
internal object ClientSocketHandlerClosure : (MultiplateformBuffer) -> Unit {
    override fun invoke(buf: MultiplateformBuffer) {}
}
