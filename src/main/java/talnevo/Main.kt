/*
 * Starts the WebSocket server and registers a ChannelListener for each channel in the database,
 * also storing it in ServiceContainer under "channel" plus the id, e.g. channel2.
 */
package talnevo

import talnevo.JPA.entities.Channel
import talnevo.JPA.services.EntityManagerFactory
import talnevo.Listeners.WS.ChannelListener
import talnevo.Service.ServiceContainer
import talnevo.kWebSocket.Server

fun main(args: Array<String>) {
    // A port argument that is not a number makes toInt throw NumberFormatException.
    val port = args.getOrNull(0)?.toInt() ?: 8080
    val address = args.getOrNull(1) ?: "127.0.0.1"
    val server = Server(port, address)
    val em = EntityManagerFactory.create()
    for (chan in em.createQuery("SELECT c FROM Channel c", Channel::class.java).resultList) {
        val listener = ChannelListener(chan.id)
        server.addListener(listener)
        ServiceContainer["channel${chan.id}"] = listener
    }
    println("talnevo listening on ws://$address:$port/channel/ID")
}
