package talnevo.Listeners.WS

import javax.persistence.EntityManager
import talnevo.JPA.entities.Channel
import talnevo.JPA.entities.User

internal class ChannelListenerProcessClosedClosure2(val chan: Channel, val user: User) : (EntityManager) -> Unit {
    override fun invoke(entityManager: EntityManager) {
        try {
            val roomIterator = chan.rooms.iterator() //We get into channel's rooms
            while (roomIterator.hasNext()) {
                val room = roomIterator.next()
                val uIte = room.connectedusers.iterator()
                while (uIte.hasNext()) {
                    val u = uIte.next()
                    if (u.id == user.id) {
                        uIte.remove()
                        entityManager.persist(room)
                    }
                }
            }
        } catch (e: Exception) {
            println("[DEBUG] Exception du sheitan (deco) : " + e)
        }
    }
}
