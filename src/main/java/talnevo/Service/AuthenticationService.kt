/*
 * Resolves a token to the User whose apikey equals it, using a JPA criteria query on a fresh
 * entity manager opened for each call.
 */
package talnevo.Service

import talnevo.JPA.entities.User
import talnevo.JPA.services.EntityManagerFactory

class AuthenticationService {
    companion object {
        fun checkToken(token: String): User? {
            val em = EntityManagerFactory.create()
            val cb = em.criteriaBuilder
            val query = cb.createQuery()
            val root = query.from(User::class.java)
            val rq = root.get<Any>("apikey")
            query.where(cb.equal(rq, token))
            // Any lookup failure (no match, several matches) means the token is not valid
            return try {
                val res = em.createQuery(query)
                res.singleResult as User
            } catch (e: Exception) {
                null
            } finally {
                // Closes the per-call manager on both success and failure, after the result has
                // been computed.
                em.close()
            }
        }
    }
}
