/*
 * JPA entity for a chat message; room and user are required, and timestamp holds the creation time
 * in milliseconds.
 */
package talnevo.JPA.entities

import javax.persistence.*

@Entity
class Message(
    var content: String,
    @ManyToOne(optional = false) var room: Room,
    @ManyToOne(optional = false) var user: User
) {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Int = 0
    var timestamp: Long = System.currentTimeMillis()
}
