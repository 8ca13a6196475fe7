package talnevo.kWebSocket

object Config {
    /**
     * Values are read when used, so changes only affect later calls.
     */
    var clientBufferSize = 4096
    // Milliseconds between two keep-alive pings
    var keepAliveInterval = 30000L
}
