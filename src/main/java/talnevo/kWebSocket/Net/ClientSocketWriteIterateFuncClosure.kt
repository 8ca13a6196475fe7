package talnevo.kWebSocket.Net

/*
    Held by iterateRef until ClientSocket.write sets the real iteration
 */
internal object ClientSocketWriteIterateFuncClosure : () -> Unit {
    override fun invoke() {}
}
