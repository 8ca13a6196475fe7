package talnevo.JPA.entities

import javax.persistence.*

@Entity
class Room {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Int = 0
    var name: String = ""
    // 0 = public: after a leave, only the public rooms are detailed
    var type: Int = 0
    // Owning side of the user link; User.room maps back through this set.
    @ManyToMany
    var connectedusers: MutableSet<User> = mutableSetOf()
    @OneToMany(mappedBy = "room")
    var messages: MutableList<Message> = mutableListOf()
}
