/*
 * Builds the factory for persistence unit talnevo once; create returns a new EntityManager on
 * every call.
 */
package talnevo.JPA.services

import javax.persistence.EntityManager
import javax.persistence.Persistence

object EntityManagerFactory {
    private val factory = Persistence.createEntityManagerFactory("talnevo")

    fun create(): EntityManager = factory.createEntityManager()
}
