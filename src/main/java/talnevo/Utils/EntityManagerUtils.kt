package talnevo.Utils

import javax.persistence.EntityManager

fun EntityManager.withTransaction(lambda: (EntityManager) -> Unit) {
    transaction.begin()
    lambda.invoke(this)
    transaction.commit()
}
