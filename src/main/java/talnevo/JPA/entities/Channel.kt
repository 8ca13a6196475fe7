/*
 * JPA entity for a channel; its rooms are joined through a channel_id column in the room table.
 */
package talnevo.JPA.entities

import javax.persistence.*

@Entity
class Channel {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Int = 0
    var name: String = ""
    var link: String = ""
    @OneToMany @JoinColumn(name = "channel_id")
    var rooms: MutableList<Room> = mutableListOf()
}
