/*
 * Runs a block inside a transaction and commits it when the block returns normally.
 */
package talnevo.Utils

import javax.persistence.EntityManager

fun EntityManager.withTransaction(lambda: (EntityManager) -> Unit) {
    transaction.begin()
    try {
        lambda.invoke(this)
        transaction.commit()
    } finally {
        // If the block or the commit throws, the still-active transaction is rolled back and the
        // exception propagates; after a successful commit the transaction is inactive.
        if (transaction.isActive) transaction.rollback()
    }
}
