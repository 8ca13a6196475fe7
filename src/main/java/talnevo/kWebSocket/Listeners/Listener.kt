/*
 * Base for connection handlers: Server picks the first listener whose filter accepts a new client.
 * It then calls processConnection, processEvent for each non-control message, and processClosed
 * once. broadcast sends to a copy of boundClients taken under its lock.
 */
package talnevo.kWebSocket.Listeners

import talnevo.kWebSocket.Client
import talnevo.kWebSocket.Event
import talnevo.kWebSocket.Message.Sendable

abstract class Listener {
    val boundClients: MutableList<Client> = mutableListOf()

    fun bindClient(c: Client) {
        boundClients.add(c)
    }

    fun unbindClient(c: Client) {
        boundClients.remove(c)
    }

    fun broadcast(message: Sendable) {
        for (c in synchronized(boundClients) { boundClients.toList() })
            c.send(message)
    }

    open fun filter(c: Client): Boolean = true

    abstract fun processConnection(c: Client)

    abstract fun processEvent(e: Event)

    abstract fun processClosed(e: Event)
}
