package talnevo.Listeners.WS

import java.util.concurrent.atomic.AtomicReference
import javax.persistence.EntityManager
import talnevo.JPA.entities.Room
import talnevo.JPA.entities.User

internal class ChannelListenerProcessEventClosure5(val room: Room, val user: AtomicReference<User?>) : (EntityManager) -> Unit {
    override fun invoke(entityManager: EntityManager) {
        entityManager.persist(room)
        entityManager.persist(user.get())
    }

}
