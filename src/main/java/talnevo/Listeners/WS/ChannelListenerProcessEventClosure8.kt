package talnevo.Listeners.WS

import javax.persistence.EntityManager
import talnevo.JPA.entities.Message

internal class ChannelListenerProcessEventClosure8(val message: Message): (EntityManager) -> Unit{
    override fun invoke(em: EntityManager) {
        em.persist(message)
    }
}
