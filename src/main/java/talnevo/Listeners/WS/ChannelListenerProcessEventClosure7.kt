package talnevo.Listeners.WS

import javax.persistence.EntityManager
import talnevo.JPA.entities.Message
import talnevo.JPA.entities.Room
import talnevo.JPA.entities.User

internal class ChannelListenerProcessEventClosure7(val message: Message, val user: User, val room: Room): (EntityManager) -> Unit{
    override fun invoke(em: EntityManager) {
        em.persist(message)
        em.persist(user)
        em.persist(room)
    }
}
