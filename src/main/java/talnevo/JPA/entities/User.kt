/*
 * JPA entity for a user, stored in the users table; the user-room join belongs to Room's
 * connectedusers, and the message link belongs to Message's user field.
 */
package talnevo.JPA.entities

import javax.persistence.*

@Entity
@Table(name = "users")
class User {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Int = 0
    var username: String = ""
    var apikey: String = ""
    @ManyToMany
    var channels: MutableList<Channel> = mutableListOf()
    @ManyToMany(mappedBy = "connectedusers")
    var room: MutableSet<Room> = mutableSetOf()
    @OneToMany(mappedBy = "user")
    var messages: MutableList<Message> = mutableListOf()
}
