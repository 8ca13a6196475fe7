package talnevo.Listeners.WS

import java.util.concurrent.atomic.AtomicReference
import javax.persistence.EntityManager
import talnevo.JPA.entities.Channel
import talnevo.JPA.entities.User

internal class ChannelListenerProcessEventClosure4(val chan: Channel, val user: AtomicReference<User?>) : (EntityManager) -> Unit {
    override fun invoke(entityManager: EntityManager) {
        try {
            val roomIterator = chan.rooms.iterator() //We get into channel's rooms
            while (roomIterator.hasNext()) {
                val room = roomIterator.next()
                val uIte = room.connectedusers.iterator()
                while (uIte.hasNext()) {
                    val u = uIte.next()
                    if (u.id == user.get()!!.id) {
                        uIte.remove()
                        entityManager.persist(room)
                    }
                }
            }
        } catch (e: Exception) {
            println("[DEBUG] Exception du sheitan (roomSwitch) : " + e)
        }
    }
}
